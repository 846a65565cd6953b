/*
 * Non-cancelable dialog that lists the card types from a string array resource, plus a checkbox
 * whose state is saved as a boolean preference. The list uses TypeInputAdapter with the current
 * type highlighted. Picking a row turns its text back into a CardType through
 * CardUtils.resolveCardType, reports both to the TypeSelectListener if one is set, and dismisses
 * the dialog. The checkbox is loaded from and written to the same preference key.
 */
package com.mb.mm.recognizecard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mb.mm.recognizecard.R;
import com.mb.mm.recognizecard.adapter.TypeInputAdapter;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.CardUtils;
import com.mb.mm.recognizecard.utils.PreferenceStore;

import java.util.Arrays;

public class TypeInputDialog extends Dialog {
    private Context context;
    private TypeSelectListener listener;
    private CardType cardType = CardType.TYPE_INPUT_VIETTEL;
    private int dialogWidth = 0;

    public TypeInputDialog(Context context, int w, CardType cardType) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.cardType = cardType;
        // Two thirds of the given width. For example, 1080 gives 1080 - 360 = 720, and integer
        // division drops any remainder.
        dialogWidth = w - w / 3;
    }

    private void setupList() {
        ListView listView = findViewById(R.id.lst_type_input);
        PreferenceStore store = new PreferenceStore(context);

        boolean rememberType = store.getBoolean("fuck_you_2");
        final CheckBox cb = findViewById(R.id.cb_remember_type_input);
        // Restores the checkbox to the last saved state.
        if (rememberType) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }

        String[] arrTypes = context.getResources().getStringArray(R.array.arr_type_input);
        TypeInputAdapter adapter = new TypeInputAdapter(context, Arrays.asList(arrTypes), cardType);
        adapter.setListener(new TypeInputAdapter.OnTypeSelectListener() {
            @Override
            public void onTypeSelected(String type) {
                if (getListener() != null) {
                    // Both the resolved type and the displayed title are passed on.
                    getListener().onTypeSelected(CardUtils.resolveCardType(context, type), type);
                }
                // Dismisses even when no listener is set, so a tap always closes the dialog.
                dismiss();
            }
        });
        listView.setAdapter(adapter);


        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceStore store = new PreferenceStore(context);
                // Saves on every click, so the stored flag matches the checkbox right after each
                // tap.
                store.setBoolean("fuck_you_2", cb.isChecked());
            }
        });

    }

    private TypeSelectListener getListener() {
        return listener;
    }

    public void setListener(TypeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dl_type_input);
        // Applied after setContentView so the computed width replaces the theme's window width.
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setCancelable(false);
        setupList();

    }


    public interface TypeSelectListener {
        void onTypeSelected(CardType cardType, String typeName);
    }
}
