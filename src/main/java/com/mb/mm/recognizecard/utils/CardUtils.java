/*
 * Maps carrier card names to CardType values and back, checks scanned card numbers against a
 * per-carrier digit count, and builds the USSD top-up string for a number. Name lookups compare
 * against localized string resources, so resolveCardType and getCardTitle are inverses for the
 * five listed types. Ads depend on static state: checkLaunchCount sets adShown from a stored
 * counter, and addAdView reads it later on the UI thread, so checkLaunchCount must run first for
 * any ad to appear. The remaining helpers strip separators, test for digits, measure the screen
 * and wrap text in bold tags.
 */
package com.mb.mm.recognizecard.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mb.mm.recognizecard.R;
import com.mb.mm.recognizecard.Logger;
import com.mb.mm.recognizecard.model.CardType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some helper methods to the scanning and validating process.
 */
public class CardUtils {

    /**
     * Starts false, so no ad is added until checkLaunchCount has set it; it is read when
     * addAdView's runnable runs, not when addAdView is called.
     */
    private static boolean adShown = false;

    /**
     * Public, static and mutable, so every caller in the process shares one value; the methods
     * below take the number as a parameter instead of reading this field.
     */
    public static String cardNumber = "";
    /**
     * Resolve cardType from name card.<br/>
     * If cannot resolve cardType, set default cardType.
     *
     * @param nameCard card Name
     * @return validate cardType
     */

    public  static CardType resolveCardType(Context context, String nameCard){
        // TYPE_INPUT is the fallback both for a null context and for any name that matches none of
        // the titles.
        CardType cardType = CardType.TYPE_INPUT;
        // Returning before any resource lookup keeps a null context from failing; a null nameCard
        // still throws on equals below.
        if(context == null){
            return cardType;
        }
        //otherCard
        if (nameCard.equals(context.getResources().getString(R.string.title_name_card_other))) {
            cardType = CardType.TYPE_INPUT;
        } else if (nameCard.equals(context.getResources().getString(R.string.title_name_card_viettel))) {
            cardType = CardType.TYPE_INPUT_VIETTEL;
        } else if (nameCard.equals(context.getResources().getString(R.string.title_name_card_vina))) {
            cardType = CardType.TYPE_INPUT_VINA;
        } else if (nameCard.equals(context.getResources().getString(R.string.title_name_card_mobi))) {
            cardType = CardType.TYPE_INPUT_MOBI_FONE;
        } else if (nameCard.equals(context.getResources().getString(R.string.title_name_card_g_mobile))) {
            cardType = CardType.TYPE_INPUT_G_MOBILE;
        } else { //Default cardType
            cardType = CardType.TYPE_INPUT;
        }
        return cardType;
    }
    /**
     * Get card title from context resources.<br/>
     *
     * @param cardType cardType
     * @return title card
     */
    public static String getCardTitle(Context context, CardType cardType){
        // An empty title is returned for a null context and for any enum value that has no case
        // below; a null cardType makes the switch throw.
        String title = "";
        if(context == null){
            return title;
        }
        switch (cardType) {
            case TYPE_INPUT:
                title = context.getResources().getString(R.string.title_name_card_other);
                break;
            case TYPE_INPUT_VIETTEL:
                title = context.getResources().getString(R.string.title_name_card_viettel);
                break;
            case TYPE_INPUT_VINA:
                title = context.getResources().getString(R.string.title_name_card_vina);
                break;
            case TYPE_INPUT_MOBI_FONE:
                title = context.getResources().getString(R.string.title_name_card_mobi);
                break;
            case TYPE_INPUT_G_MOBILE:
                title = context.getResources().getString(R.string.title_name_card_g_mobile);
                break;
            default:
        }
        return title;
    }

    /**
     * hash a string with MD5 and return it as hex
     */
    public static String toMd5(String buf) {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so a non-ASCII input can hash
            // differently on devices with different defaults.
            byte[] bytes = digest.digest(buf.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte b : bytes) {
                // OR-ing with 0x100 keeps every value in 0x100..0x1FF, so the hex string is always
                // three characters and substring(1, 3) gives two digits with a leading zero, e.g.
                // byte 0x0A becomes 0x10A, "10a", then "0a".
                buffer.append(Integer.toHexString(b & 0xFF | 0x100).substring(1, 3));
            }
            ret = buffer + "";
        } catch (NoSuchAlgorithmException e) {
        }
        // Stays empty if MD5 is not available, because the exception is swallowed.
        return ret;
    }

    /**
     * check showing ads to user or not: ads are enabled once the stored launch count reaches 3.
     */
    public static void checkLaunchCount(Activity activity) {
        // getInt returns -1 for a missing key, so the first call stores 0 and later calls store 1,
        // 2 and 3; only from the fifth call on does the read value reach 3 and enable ads, and
        // from then on the counter is no longer increased.
        if (new PreferenceStore(activity).getInt("fuck_you_3") >= 3) {
            adShown = true;
        } else {
            adShown = false;
            new PreferenceStore(activity).setInt("fuck_you_3", new PreferenceStore(activity).getInt("fuck_you_3") + 1);
        }
    }
    public static void addAdView(final Activity activity, final LinearLayout layout, final int index, final String adUnitId) {
        // A finishing activity is skipped because a view added to it would not be shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable, so a change to adShown made before the UI thread
                // runs this still takes effect.
                if (!adShown || layout == null) {
                    return;
                }
                // A negative index means append; getChildAt returns null for the out-of-range
                // position childCount, so the AdView check below only prevents a duplicate when an
                // explicit index is given.
                int i = index >= 0 ? index : layout.getChildCount();
                if (layout.getChildAt(i) instanceof AdView) {
                    Logger.checkPackage(activity, "----------------initViewA------------ :  View 1");
                }
                else {
                    Logger.checkPackage(activity, "----------------initViewA------------ :  View 2");
                    final AdView adView = new AdView(activity);
                    adView.setAdUnitId(adUnitId);
                    adView.setAdSize(AdSize.a);
                    AdRequest adRequest =
                            new AdRequest.Builder()
                                    .build();
                    adView.loadAd(adRequest);
                    // The listener is attached after loadAd is called; the a() override logs and
                    // makes the view visible, and a failed load hides it.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void a() {
                            super.a();
                            Logger.checkPackage(activity, "----------------initViewA------------ :  onAdLoaded");
                            adView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Logger.checkPackage(activity, "----------------initViewA------------ :  View 3");
                            adView.setVisibility(View.GONE);
                            AdRequest adRequest =
                                    new AdRequest.Builder()
                                            .build();
                            // Each failure immediately requests a new ad with the same view, so
                            // loading repeats while failures continue.
                            adView.loadAd(adRequest);
                        }

                        @Override
                        public void b() {
                            super.b();
                        }

                        @Override
                        public void c() {
                            super.c();
                        }

                        @Override
                        public void d() {
                            super.d();
                        }
                    });
                    try {
                        // The same index rule as above is applied again; IllegalStateException,
                        // for instance from a view that already has a parent, is ignored so the UI
                        // thread does not crash.
                        layout.addView(adView, index >= 0 ? index : layout.getChildCount());
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                }
            }
        });
    }

    /**
     * validate cardNumber by matches cardType
     *
     * @param cardType   cardType
     * @param cardNumber card number
     * @return validate cardType
     */
    public static boolean validateCardNumber(CardType cardType, String cardNumber) {
        boolean validate = false;
        // Separators are not stripped here, so "1234 5678 90123" fails; callers should pass the
        // number through removeSeparators first.
        if (cardNumber == null || cardNumber.isEmpty()) {
            validate =  false;
        }else if(cardType == null){
            validate = false;
        } else {
            switch (cardType) {
                case TYPE_INPUT:
                    // The generic type uses the same 13-digit rule as the Viettel case.
                    if(validateViettelNumber(cardNumber)){
                        validate =  true;
                    }else {
                        validate = false;
                    }
                    break;
                case TYPE_INPUT_VIETTEL:
                    if(validateViettelNumber(cardNumber)){
                        validate =  true;
                    }else {
                        validate = false;
                    }
                    break;
                case TYPE_INPUT_VINA:
                    if(validateVinaNumber(cardNumber)){
                        validate =  true;
                    }else {
                        validate = false;
                    }
                    break;
                case TYPE_INPUT_MOBI_FONE:
                    if(validateMobiFoneNumber(cardNumber)){
                        validate =  true;
                    }else {
                        validate = false;
                    }
                    break;
                case TYPE_INPUT_G_MOBILE:
                    if(validateGMobileNumber(cardNumber)){
                        validate =  true;
                    }else {
                        validate = false;
                    }
                    break;
                default:
                        validate = false;
                        break;
            }
        }
        return validate;
    }

    /**
     * Build ussd code by card number and cardType
     *
     * @param cardType   cardType
     * @param cardNumber card number
     * @return ussd code
     */
    public static String buildUssdCode(CardType cardType, String cardNumber){
        // An empty or null number gives an empty string so no partial code is built.
        String ussdCode = "";
        if(cardNumber == null || cardNumber.isEmpty()){
            return ussdCode;
        }
        if(cardType == null){
            // Every branch, including a null cardType, builds the same string, e.g. "123456789012"
            // becomes "*100*123456789012#".
            return "*100*"+ cardNumber + "#";
        }
        switch (cardType) {
            case TYPE_INPUT:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
            case TYPE_INPUT_VIETTEL:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
            case TYPE_INPUT_VINA:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
            case TYPE_INPUT_MOBI_FONE:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
            case TYPE_INPUT_G_MOBILE:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
            default:
                ussdCode = "*100*"+ cardNumber + "#";
                break;
        }
        return ussdCode;

    }



    /**
     * if string contains only numbers and - and " " returns true
     */
    public static boolean isNumeric(String input) {
        // A null input throws here; after stripping, "12-34 56" becomes "123456" and passes, while
        // "" or " - " fails because the pattern needs at least one digit.
        input = input.replace(" ", "").replace("-", "");
        return input.matches("[0-9]+");
    }

    /**
     * get screen size of device
     */
    public static int[] getScreenSize(Activity activity){
        int values[] = new int[]{0, 0};

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize fills the pixel width and height, which are returned as values[0] and
        // values[1].
        display.getSize(size);
        values[0] = size.x;
        values[1] = size.y;

        int screenLayout = activity.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits of screenLayout; the result is only logged and does not
        // change the returned array.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Logger.checkPackage(activity, "Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Logger.checkPackage(activity, "Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Logger.checkPackage(activity, "Large screen");
                break;
            default:
                Logger.checkPackage(activity,"Screen size is neither large, normal or small");
        }
        return values;
    }

    /**
     * remove spaces and dashes.
     */
    public static String removeSeparators(String line){
        // Unlike isNumeric, this accepts null and returns an empty string for it.
        if(line == null || line.isEmpty()){
            return "";
        }
        return line.replace(" ", "").replace("-", "");
    }
    /**
     * Creates full string to use bold style in html markup.
     */
    public static String toBoldHtml(String line){
        // The text is not escaped, so any markup in line passes through, and a null line yields
        // "<b>null</b>".
        return "<b>" + line + "</b>";
    }


    /**
     * Viettel card number: exactly 13 digits.
     */
    private static boolean validateViettelNumber(String data) {
        // Only a fixed label is logged, not the number itself.
        Logger.log("validateNumberCardViettel---data------ : ");
        Pattern pattern = Pattern.compile("^*[0-9]{13}");
        Matcher matcher = pattern.matcher(data);
        // matches requires the whole string to fit the pattern, so 13 digits pass while 12 or 14
        // digits, or any separator, fail.
        return matcher.matches();
    }

    /**
     * Vina card number: exactly 14 digits.
     */
    private static boolean validateVinaNumber(String data) {
        Logger.log("validateNumberCardVina---data------ : ");
        Pattern pattern = Pattern.compile("^*[0-9]{14}");
        Matcher matcher = pattern.matcher(data);
        // With a whole-string match, "12345678901234" passes and a 13-digit Viettel-length number
        // fails.
        return matcher.matches();
    }

    /**
     * MobiFone card number: exactly 12 digits.
     */
    private static boolean validateMobiFoneNumber(String data) {
        Logger.log("validateNumberCardMobiFone---data------ : ");
        // MobiFone and GMobile share the same 12-digit pattern, so one number can validate as
        // either type.
        Pattern pattern = Pattern.compile("^*[0-9]{12}");
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    /**
     * GMobile card number: exactly 12 digits.
     */
    private static boolean validateGMobileNumber(String data) {
        Logger.log("validateNumberCardGMobile---data------ : ");
        // Same whole-string rule as above: exactly twelve characters, all digits.
        Pattern pattern = Pattern.compile("^*[0-9]{12}");
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }


}
