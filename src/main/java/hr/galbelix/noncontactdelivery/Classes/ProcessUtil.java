/*
 * Groups static helpers for device ID and app version lookup and for state kept in the default
 * SharedPreferences: last login time, distributor ID and a manual-input flag. It also normalises
 * barcodes and controls toasts and the soft keyboard. All preference accessors go through
 * getSettings, and the setters write with commit, so the value is stored before they return. The
 * UI helpers run their work on the main thread and log exceptions instead of throwing them.
 */
package hr.galbelix.noncontactdelivery.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class ProcessUtil {

    public static final String apiKey = "YOUR_API_KEY";

    public static final String siteURLPrefix = "delivery.example";
    /**
     * Built by prefixing the scheme onto siteURLPrefix, so changing the prefix changes both
     * constants.
     */
    public static final String siteURL = "https://" + siteURLPrefix;

    private final static String TAG = ProcessUtil.class.getSimpleName();

    /**
     * Shared across calls so that each new toast can cancel the previous one. It is only touched
     * inside runOnUiThread, so it is read and written on the UI thread.
     */
    private static Toast toast = null;

    /**
     * Returns the platform's Settings.Secure ANDROID_ID string for this device and app signing
     * key.
     */
    public static String getDeviceID(Activity activity) {
        return Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Falls back to "default" when the package lookup throws, after reporting the exception to
     * Crashlytics and logging it.
     */
    public static String getVersion() {
        String ver = "default";
        try {
            Context context = NCD_Application.getAppContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            ver = info.versionName;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("Install", ex.getMessage());
        }
        return ver;
    }

    /**
     * Returns null if the preference lookup throws; the exception is reported to Crashlytics.
     */
    public static SharedPreferences getSettings() {
        SharedPreferences sp = null;
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(NCD_Application.getAppContext());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return sp;
    }

    private static final String loginKey = "lastlogin";
    private static String distributorKey = "distributorID";
    private static final String hasManualInputKey = "hasManualInput";

    /**
     * With no stored login, the default is three calendar days before now. For example, a call
     * made at noon on the 10th with no key returns the millis for noon on the 7th.
     */
    public static long getLastLoginDate() {
        Date lastLoginInterval = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(lastLoginInterval);
        c.add(Calendar.DAY_OF_YEAR, -3);
        return getSettings().getLong(loginKey, c.getTimeInMillis());
    }

    public static void setLastLoginDate() {

        SharedPreferences.Editor editor = getSettings().edit();
        editor.putLong(loginKey, new Date().getTime());
        editor.commit();
    }

    public static void setHasManualInput(Boolean canManualInput) {

        SharedPreferences.Editor editor = getSettings().edit();
        // The Boolean argument is unboxed here, so passing null throws NullPointerException.
        editor.putBoolean(hasManualInputKey, canManualInput);
        editor.commit();
    }

    public static Boolean hasManualInput() {
        return getSettings().getBoolean(hasManualInputKey, false);
    }

    /**
     * Removes only the login timestamp, so getLastLoginDate reverts to its three-days-ago default
     * while the distributor ID and manual-input flag stay stored.
     */
    public static void logoutUser() {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.remove(loginKey);
        editor.commit();
    }

    public static void setDistributorID(Integer newDistributorID) {
        SharedPreferences.Editor editor = getSettings().edit();
        // The Integer is unboxed, so null throws NullPointerException.
        editor.putInt(distributorKey, newDistributorID);
        editor.commit();
    }

    public static Integer getDistributorID() {
        // Returns -1 when no distributor ID has been stored.
        return getSettings().getInt(distributorKey, -1);
    }

    /**
     * Returns an 8-character number, or "" when the input does not fit. With the 7-character
     * prefix, "019100112345678999" becomes "12345678999" and then "12345678". The 6-character
     * prefix is stripped the same way. Input with neither prefix must already be exactly 8
     * characters and is returned unchanged. The characters are not checked for digits, and a null
     * barcode throws.
     */
    public static String parseNumber(String barcode) {
        boolean isGood = true;
        if (barcode.startsWith("0191001")) {
            barcode = barcode.substring(7);
            if (barcode.length() >= 8) {
                barcode = barcode.substring(0, 8);
            } else {
                isGood = false;
            }
        } else if (barcode.startsWith("191001")) {
            barcode = barcode.substring(6);
            if (barcode.length() >= 8) {
                barcode = barcode.substring(0, 8);
            } else {
                isGood = false;
            }
        } else if (barcode.length() != 8) {
            isGood = false;
        }
        return isGood ? barcode : "";
    }

    /**
     * Posts to the UI thread, cancels any toast still showing so only the newest text is visible,
     * then shows a long toast centered on screen.
     */
    public static void makeToast(final Activity activity, final String text) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (toast != null)
                            toast.cancel();
                    } catch (Exception ignored) {
                    }
                    toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing when the field already holds text. Otherwise it makes the field focusable and
     * focuses it, then asks the input method to show the keyboard 200 ms later, after the focus
     * request.
     */
    public static void openKeyboard(final Activity activity, final TextInputEditText input) {
        try {
            final int len = input.getText().length();
            if (len > 0)
                return;
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }, 200);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Hides the keyboard after 100 ms on the main looper. If no view has focus, getCurrentFocus
     * returns null, and the resulting exception is caught and logged, leaving the keyboard as it
     * was. HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
     */
    public static void closeKeyboard(final Activity activity) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }, 100L);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
}
