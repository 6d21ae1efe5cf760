/*
 * Android helpers for the app layer: caching screen metrics, limiting what a packet ID field
 * accepts, formatting instants and durations, checking whether the activation code is still within
 * its validity window, opening web addresses, putting the app name into resource strings, and
 * resetting stored data for a new user. Most methods are independent, but GetDisplayMetrics fills
 * the shared DisplayMetrics field, and appIsActivated combines the activation switch in LibConfig
 * with the time kept by Storage.
 */
package com.dallatec.ecgpatch.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.dallatec.ecgpatch.G;
import com.kc.heartlogic.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class Utils {
	public static void GetDisplayMetrics(Context c) {
		// Replaces the shared static DisplayMetrics field, so the field stays null until this
		// method has run once.
		DisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(DisplayMetrics);
	}

    public static void setPacketIDEditTextFilter(EditText editText) {
        // Two filters run in order: at most 12 characters, then a check that rejects a whole
        // inserted chunk if any character is outside the allowed set.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String validChar = "abcdefghjkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ1234567890";
                for (int index = start; index < end; index++) {
                    // Returning an empty string drops the entire insertion, so pasting text with
                    // one bad character inserts nothing, while returning source keeps the input as
                    // typed.
                    if (validChar.contains("" + source.charAt(index)) == false)
                        return "";
                }
                return source;
            }
        }});
    }

    /**
     * Uses the change of base formula and truncates toward zero, e.g. log(8, 2) is ln 8 / ln 2 =
     * 3.
     */
    public static int log(int num, int base) {
        return (int) (Math.log(num) / Math.log(base));
    }

    public static String getDTStr(long utcInstant, boolean onlyTime){
        String dtFormat = "yyyy-MM-dd HH:mm:ss" + (onlyTime?"":"");
        // The instant is formatted by the library's converter with a full date and time pattern.
        return com.kc.heartlogic.Utils.UtcInstantToDateString(utcInstant,dtFormat);
    }

    public static String getDuration(long millis) {
        String printDuration = "";
        try {
            printDuration = String.format("", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));


            Date date = new Date(millis);
            DateFormat formatter = new SimpleDateFormat("");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateFormatted = formatter.format(date);
            Log.d("getDuration", "millis: " + millis + "" + printDuration + "" + dateFormatted);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any formatting exception is printed and reported to Crashlytics, and the method then
            // returns what printDuration held at that point.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return printDuration;
    }


    public static boolean appIsActivated(Context c){
        // When the library is built without activation codes, every caller sees the app as
        // activated and storage is never read.
        if(LibConfig.WithActivationCode==false) return true;
        long t = Storage.getAppActivationTime(c);
        // A zero or negative stored time means no activation was ever recorded.
        if (t <= 0) return false;
        // Three 30-day months, 7,776,000,000 ms; the long literal keeps the product in long
        // arithmetic, since the value is far larger than the int range.
        final long CodeValidityDuration = 1000l * 60 * 60 * 24 * 30 * 3;
        long d = System.currentTimeMillis() - t;
        if (d < CodeValidityDuration) return true;
        return false;
    }

    public static void openUrlInBrowser(Context context,String url){
        if (url.startsWith("http://") == false && url.startsWith("https://") == false) {
            url = "https://" + url;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    public static String makeTextCompatibleWithAppType(Context c,int formatStringResourceID) {
        // replaceAll treats "appname" as a pattern and replaces every occurrence in the resource
        // text with the appName string.
        return c.getString(formatStringResourceID).replaceAll("appname", c.getString(R.string.appName));
    }

    public static String getFullBuildVersion() {
        return "";
    }

    public static DisplayMetrics DisplayMetrics;

    /**
     * Order matters: the databases, stored MAC address and connection count are wiped and the
     * device values in G are reset first. BLE is stopped only when the activity is a MainActivity,
     * and shared preferences are cleared last.
     */
    public static void ClearAndPrepareAppForNewUser(Context c, Activity activity) {
        MainDatabase.deleteAll(c);
        HRDatabase.deleteAll(c);
        PacketDeviceInfoDatabase.deleteAll(c);
        Storage.setMacAddress(c, "");
        Storage.setConnectionTimesCount(activity.getApplicationContext(), 0);
        G.setFirmwareValue("");
        G.setHardwareValue(null);
        G.setFirmwareConfig(null);
        G.setDeviceInternalMacAddressValue("");
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).stopBLE();
        }
        G.clearSharedPref();
    }

}
