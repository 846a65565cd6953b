/*
 * Shows a list of card-type titles, highlights the row whose text matches the selected card type's
 * title, and reports taps through a listener. Rows are recycled: getView inflates a row only when
 * no reused view is passed in, and a ViewHolder stored as the row's tag holds its title view. A
 * click passes the row's text, not a CardType, so callers must map the text back to a type.
 */
package com.mb.mm.recognizecard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mb.mm.recognizecard.R;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.CardUtils;

import java.util.List;

public class TypeInputAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    private LayoutInflater inflater;
    private OnTypeSelectListener listener;
    /**
     * Used only to choose the highlighted row; the constructor always overwrites this default.
     */
    private CardType selectedType = CardType.TYPE_INPUT_VIETTEL;

    public TypeInputAdapter(Context context, List<String> items, CardType selectedType) {
        this.items = items;
        this.context = context;
        this.selectedType = selectedType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OnTypeSelectListener getListener() {
        return listener;
    }

    /**
     * Returns an empty string when no list was given; a position outside the list is not checked
     * here.
     */
    public String getItemText(int position) {
        return items == null ? "" : items.get(position);
    }

    public void setListener(OnTypeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view shows nothing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemText(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so ids stay stable only while the list order is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView = view;
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tmp_type_input, viewGroup, false);
            holder = new ViewHolder(convertView);
        } else {
            // This works because the ViewHolder constructor stores itself as the view's tag, so a
            // recycled view always carries its holder.
            holder = (ViewHolder) convertView.getTag();
        }
        final String text = getItemText(i);
        if (text != null) {
            // Matching is by displayed title. If the selected type's title equals the third
            // string, that row is drawn gray with white text and every other row white with black
            // text. Both branches set colors, so a recycled row never keeps an old highlight.
            if (text.equals(CardUtils.getCardTitle(context, selectedType))) {
                holder.title.setBackgroundColor(Color.GRAY);
                holder.title.setTextColor(Color.WHITE);
            } else {
                holder.title.setBackgroundColor(Color.WHITE);
                holder.title.setTextColor(Color.BLACK);
            }


            holder.title.setText(text);

            // A new click listener is set on every bind and captures this row's text, so a
            // recycled view reports its current item, not the first one it showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so one set after the list is shown still
                    // takes effect.
                    if (getListener() != null) {
                        getListener().onTypeSelected(text);
                    }
                }
            });
        }

        return convertView;
    }

    public interface OnTypeSelectListener {
        void onTypeSelected(String type);
    }

    private class ViewHolder {
        private TextView title;

        ViewHolder(View view) {
            view.setTag(this);
            title = view.findViewById(R.id.tv_title);
        }
    }

}
