/*
 * Static helpers used across the app: unit conversion, number formatting for display, keyboard and
 * connectivity checks, and appending a timestamped log line to external storage. Others show
 * interstitial ads and a quota-limit dialog. The methods share no state, and each builds what it
 * needs per call, such as a fresh Random or InterstitialAd. The long overload of formatCount
 * delegates to the BigInteger one.
 */
package dev.brasano.videouploader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.brasano.videouploader.Application;
import dev.brasano.videouploader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class Utils {

    private final static String TAG ="Utils";



    /**
     * Converts density-independent pixels using the context's display metrics and rounds to the
     * nearest pixel, e.g. 16 dp at density 2.0 gives 32 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static String formatCount(long count) {
        return formatCount(new BigInteger(String.valueOf(count)));
    }

    // Shortens a count to one decimal with a suffix, e.g. 1500 -> "1,5k"
    public static String formatCount(BigInteger count) {
        String[] c = new String[]{"", "k", "m", "b", "t", "q"};
        BigInteger divisor = new BigInteger("1000");

        if (count == null) {
            return "none";
        }

        BigInteger result = count;
        int quotient = 0;

        // Divides by 1000 until the value is below 1000, counting the steps to pick the suffix;
        // e.g. 1500 gives result 1 and quotient 1, while 999 skips the loop and keeps quotient 0.
        while (result.compareTo(divisor) >= 0) {
            result = result.divide(divisor);
            quotient++;
        }
        String dec = "";
        if (quotient > 0) {
            // The decimal digit is the remainder below the last full unit, divided by a tenth of
            // that unit: for 1500, 1500 mod 1000 = 500 and 500 / 100 = 5. The digit is truncated,
            // not rounded, so 1999 gives "1,9k".
            dec = count.divideAndRemainder(new BigInteger(((long) Math.pow(1e3, quotient)) + ""))[1]
                    .divide(new BigInteger((long) Math.pow(1e3, quotient) / 10 + ""))
                    .toString();
        }

        // A zero digit is dropped, so 2000 prints "2k" rather than "2,0k"; when quotient is 0, the
        // lone comma set here is left out by the return below.
        if (dec.equalsIgnoreCase("0")) {
            dec = "";
        } else {
            dec = "," + dec;
        }
        return result.toString() + (quotient > 0 ? dec : "") + (quotient < c.length ? c[quotient] : "");
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                // Hiding needs the focused view's window token; with no focused view nothing is
                // done and no error is raised.
                if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                    inputManager.hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    public static boolean hasNetworkConnection(Context context) {
        boolean success = false;

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the mobile and Wi-Fi networks are checked.
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is only queried when mobile is not connected, and either one being CONNECTED
            // yields true.
            if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                success = true;
            } else {
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
                    success = true;
            }

        } catch (Exception e) {
            // Any failure, such as a missing service, leaves the result false instead of
            // propagating.
            e.printStackTrace();
        }

        return success;
    }


    // Groups the digits in threes separated by dots, e.g. 1234567 -> "1.234.567"
    public static String convertYoutubeNumber(BigInteger number) {
        String num = String.valueOf(number);
        StringBuilder aValue = new StringBuilder(num);
        aValue.reverse();
        StringBuilder newString = new StringBuilder();
        // Walks the reversed digits so grouping starts from the least significant end, adding a
        // dot before every third digit after the first; e.g. 1000 reverses to "0001", becomes
        // "000.1", and reverses back to "1.000".
        for (int x = 0; x < aValue.length(); )
        {
            if ( x != 0 && x % 3 == 0)
            {
                newString.append(".");
            }
            newString.append(aValue.charAt(x));
            x++;
        }
        return newString.reverse().toString();
    }

    public static void writeToFile(String data) {
        try {
            Calendar cal = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

            String log = sdf.format(cal.getTime()) + "   " + data + "\n";

            // Lines are appended to one file in the external storage root, each prefixed with a
            // day-first timestamp and three spaces.
            File file = new File(Environment.getExternalStorageDirectory(), "Creator_log.txt");

            FileOutputStream fOut = new FileOutputStream(file, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            try {
                myOutWriter.write(log);
            } finally {
                // Closing in finally releases the stream even when the write fails, while the
                // IOException still reaches the catch below.
                myOutWriter.close();
            }

        } catch (IOException e) {
            // Write failures are handed to MyLog.e instead of being thrown, so callers never see
            // them.
            MyLog.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void showRandomFullAds(final Context context, int random){
        Random randomGenerator = new Random();
        // nextInt returns 0 to random-1, so an ad is requested with chance 1/random, e.g. 1 in 5
        // for 5. random must be positive or nextInt throws, and with 1 the draw is always 0.
        int number = randomGenerator.nextInt(random);
        if(number ==1 ){
            Log.d("ads", "show full ads");
            final InterstitialAd mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            // show is called from onAdLoaded because loadAd returns before the ad has loaded, and
            // the ad can only be displayed once loading finishes.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super. onAdLoaded();
                    mInterstitialAd.show( );
                }
            });
        }
    }

    public static void showAlwaysFullAds(final Context context){
            // Same load-then-show sequence as showRandomFullAds, but with no random draw.
            final InterstitialAd mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super. onAdLoaded();
                    mInterstitialAd.show( );
                }
            });
    }
    public static void showDialogQuotaLimit(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_create_campaign, null);
        alertDialog.setView(content);
        // The dialog is created before the listeners are attached so both can capture it; each
        // button only dismisses it, and a touch outside also cancels it.
        final Dialog dialog = alertDialog.create();

        TextView tvContent = content.findViewById(R.id.tvContent);
        // The message text comes from the application context, while layout inflation and the
        // dialog use the passed context.
        tvContent.setText(Application.getGlobalContext().getString(R.string.quote_limit_go_next_app));
        Button btnOK = content.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancel = content.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

}
