/*
 * Non-cancelable dialog that shows a recognized card's type and number, a thumbnail of its image
 * and a banner ad, and offers four actions. onCreate sets up the window first and then builds the
 * views. The image is decoded on a background task and set on the ImageView when it finishes. Each
 * button dismisses the dialog and then calls the matching ResultDialogListener method, which gets
 * the card number for every action except rescan. The listener must therefore be set before any
 * button is pressed.
 */
package com.mb.mm.recognizecard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mb.mm.recognizecard.R;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.BitmapUtils;
import com.mb.mm.recognizecard.utils.CardUtils;

public class ResultDialog extends Dialog {
    private Activity activity;
    /**
     * Raw encoded image data; only ImageLoadTask decodes it.
     */
    private byte[] imageBytes;
    private int dialogWidth = 0;
    private ImageView imageView;
    private String cardNumber = "";
    private CardType cardType;
    private ResultDialogListener listener;


    public ResultDialog(Activity activity, int width, CardType cardType, byte[] imageBytes, String number) {
        super(activity, R.style.DialogTheme);
        this.activity = activity;
        this.imageBytes = imageBytes;
        this.cardNumber = number;
        // The given width minus the horizontal padding on both sides. For example, a width of 1080
        // with a padding dimension of 40 gives 1000. onCreate applies this width to the window.
        this.dialogWidth = (int) (width - activity.getResources().getDimension(R.dimen.confirm_ui_padding_w) * 2);
        this.cardType = cardType;
    }

    /**
     * init views
     */
    private void setupViews() {
        TextView tvTypeCard = findViewById(R.id.tv_type_card);
        TextView tvCard = findViewById(R.id.tv_card);
        // The card title and number are wrapped by toBoldHtml, put into formatted string
        // resources, and then parsed with Html.fromHtml so the inserted parts render as markup.
        tvTypeCard.setText(Html.fromHtml(activity.getResources().getString(R.string.title_type_card, CardUtils.toBoldHtml(CardUtils.getCardTitle(activity, cardType)))));
        tvCard.setText(Html.fromHtml(activity.getResources().getString(R.string.title_card_number, CardUtils.toBoldHtml(cardNumber))));

        // Kept in a field so the background image task can reach it when it finishes.
        imageView = findViewById(R.id.img_card);

        // load image
        new ImageLoadTask().execute();


        // buttons
        Button btnReScan = findViewById(R.id.btn_re_scan);
        Button btnTopup = findViewById(R.id.btn_topup);
        Button btnCopy = findViewById(R.id.btn_copy);
        Button btnTopupEdit = findViewById(R.id.btn_topup_edit);


        // events
        btnReScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Dismissing first means the dialog is already closing when the listener reacts,
                // for example by starting another screen.
                getListener().onRescan();
            }
        });


        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                getListener().onTopup(cardNumber);
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                getListener().onCopy(cardNumber);
            }
        });
        btnTopupEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                getListener().onEditTopup(cardNumber);
            }
        });

        // ads
        LinearLayout lout = findViewById(R.id.lout_container_result);
        // Adds a banner ad to the result container, using the bottom banner ad unit id from
        // resources.
        CardUtils.addAdView(activity, lout, -1, activity.getResources().getString(R.string.ADS_BANNER_AD_UNIT_ID_BOTTOM));
    }

    public ResultDialogListener getListener() {
        return listener;
    }

    public void setListener(ResultDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features cannot be requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dl_result);
        // The size is set after the content view so the computed width replaces the theme's
        // default, while the height follows the content.
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background lets the layout's own background show through.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and taps outside do not close the dialog; only its buttons do.
        this.setCancelable(false);
        CardUtils.checkLaunchCount(activity);
        // Views can be found only after setContentView, so this call comes last.
        setupViews();

    }

    public interface ResultDialogListener {
        void onRescan();

        void onTopup(String number);

        void onCopy(String number);

        void onEditTopup(String number);
    }

    /**
     * Decodes the image bytes off the main thread and hands the result to the ImageView on the
     * main thread.
     */
    class ImageLoadTask extends AsyncTask<Void, Bitmap, Bitmap> {
        protected Bitmap decodeImage(Void... voids) {
            Bitmap dataBitmap = null;

            try {
                // An OutOfMemoryError from an oversized image is caught and leaves the bitmap
                // null, so no image is shown and the app does not crash.
                dataBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } catch (OutOfMemoryError e) {
                // bitmap is too big to decode
            }
            if (dataBitmap != null) {
                // The bitmap passes through BitmapUtils.scaleBitmap with limits of 200 by 200
                // before it reaches the ImageView.
                dataBitmap = BitmapUtils.scaleBitmap(dataBitmap, 200, 200);
            }
            return dataBitmap;
        }

        protected void showImage(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap, from a failed decode, leaves the ImageView unchanged.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showImage(bitmap);
        }
    }
}
