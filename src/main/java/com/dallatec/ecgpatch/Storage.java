package com.dallatec.ecgpatch;

import android.content.Context;
import android.util.Log;

import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Validity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

/**
 * This Class handles all the data stored on the android Shared Preferences.
 */
public class Storage {
    /**
     * Settings live in two files: G.SP, the default preferences, and the "GHapp" file, mode 0
     * (private). A key must always be read from the same file it was written to. Methods that use
     * G.SP need G.onCreate to have run first.
     */
    public static final String TAG = "Storage";




    /**
     * Get USER id from the Shared Preference.
     *
     * @param context The Context.
     * @return User ID.
     */
    public static String getUserId(Context context) {
        // The context parameter is not used; the value comes from G.SP.
        return G.SP.getString("USER_ID", Config.DEFAULT_PACKET_ID);
    }

    /**
     * This will set the USER id to the Shared Preference.
     *
     * @param context The Context.
     * @param userId  The new value of the USER id.
     */
    public static void setUserId(Context context, String userId) {
        try {
            // commit writes synchronously and blocks the caller. Any exception is logged and
            // reported, never thrown to the caller.
            G.SP.edit().putString("USER_ID", userId).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * This methode will retrieve the scale for view from shared preference.
     *
     * @param context The Context.
     * @return The scale used in visualisation.
     */
    public static float getScaleOnView(Context context) {
        // Without a stored value the default is LibConfig.GAIN_RAW_VALUE_FOR_12BIT.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getFloat("ScaleOnView", LibConfig.GAIN_RAW_VALUE_FOR_12BIT);
    }

    /**
     * This methode  will put the scale to shared preference.
     *
     * @param context The Context.
     * @param scale   Scale used in visualisation.
     */
    public static void setScaleOnView(Context context, float scale) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putFloat("ScaleOnView", scale).commit();
    }

    /**
     * This methode will get the gain from shared preference.
     *
     * @param context The Context.
     * @return The gain should be used in visualisation.
     */
    public static int getGain(Context context) {
        // Defaults to 1. There is no setter, so this value is read-only here.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("GAIN", 1);
    }

    /**
     * This methode  will get the speed value need to be reported in the report from shared preference.
     *
     * @param context The Context.
     * @return The reporting speed should be used in generating ecg report.
     */
    public static int getReportingSpeed(Context context) {
        // Defaults to 25 when nothing has been saved.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("REPORT_SPEED", 25);
    }

    /**
     * This methode will save the speed to shared preference.
     *
     * @param context The Context.
     * @param speed   Save the speed used in generating ecg report.
     */
    public static void setReportingSpeed(Context context, int speed) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("REPORT_SPEED", speed).commit();
    }

    /**
     * This methode will return the gain from shared preference.
     *
     * @param context The Context.
     * @return The gain should be used in generating ecg report.
     */
    public static int getReportingGain(Context context) {
        // Defaults to 10 when nothing has been saved.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("REPORT_GAIN", 10);
    }

    /**
     * This methode will save the gain to shared preference.
     *
     * @param context The Context.
     * @param gain    Gain used in generating ecg report.
     */
    public static void setReportingGain(Context context, int gain) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("REPORT_GAIN", gain).commit();
    }

    /**
     * This methode will check if moving average filter is required from shared preference.
     *
     * @param context The Context.
     * @return TRUE if the moving average filter is enabled, ELSE False will be returned.
     */
    public static boolean getFilterMovingAvgEnabled(Context context) {
        // Moving-average filtering is on by default.
        return G.SP.getBoolean("FilterMovingAvg", true);
    }

    /**
     * This methode will Enable/Disable the moving average filter.
     *
     * @param context The Context.
     * @param enabled True if the filter is to be enabled, false if not.
     */
    public static void setFilterMovingAvgEnabled(Context context, boolean enabled) {
        try {
            G.SP.edit().putBoolean("FilterMovingAvg", enabled).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * This method will check if the R peak will be inverted in shared preference.
     *
     * @param context The Context.
     * @return TRUE if the signal inversion is enabled, ELSE False will be returned.
     */
    public static boolean getInvertSignalEnabled(Context context) {
        return G.SP.getBoolean("INVERT_SIGNAL", false);
    }

    /**
     * This methode will Enable/Disable the invert signal. for visualisation and report only.
     *
     * @param context The Context.
     * @param enabled True if the signal is to be inverted, false if not.
     */
    public static void setInvertSignalEnabled(Context context, boolean enabled) {
        try {
            G.SP.edit().putBoolean("INVERT_SIGNAL", enabled).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * This Method will check if median filter is required.
     *
     * @param context The Context.
     * @return True if the median filter is enabled
     */
    public static boolean getMedianFilterEnabled(Context context) {
        return G.SP.getBoolean("MEDIAN_FILTER", true);
    }

    /**
     * This Method will Enable/Disable the median filter.
     *
     * @param context The Context.
     * @param enabled True if the filter is to be enabled, false if not.
     */
    public static void setMedianFilterEnabled(Context context, boolean enabled) {
        try {
            G.SP.edit().putBoolean("MEDIAN_FILTER", enabled).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * This will return the MODE from shared preference.
     *
     * @param context The Context.
     * @return MODE.
     */
    public static int getMode(Context context) {
        // -1 means no mode has been saved.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("MODE", -1);
    }

    /**
     * This Method will save the current MODE.
     *
     * @param context The Context.
     * @param mode    Current Mode.
     */
    public static void setMode(Context context, int mode) {
        // apply writes asynchronously; a read right after it in the same process still sees the
        // new value.
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("MODE", mode).apply();
    }

    /**
     * This Method will get the NOTE from SP.
     *
     * @param context The Context.
     * @return The note.
     */
    public static String getNote(Context context) {
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getString("NOTE", "");
    }


    /**
     * This will save the NOTE.
     *
     * @param context The Context.
     * @param note    The new note.
     */
    public static void setNote(Context context, String note) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putString("NOTE", note).apply();
    }

    /**
     * This will return the ALARMS from the shared preference.
     *
     * @param context The Context.
     * @return The Alarms button status.
     */
    public static boolean[] getAlarm(Context context) {
        // The length is stored separately, so arrays of any length come back with the size they
        // were saved with. Before the first save the length is SYMPTOMS_LIST.length, with every
        // entry false.
        int alarm_len = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("ALARM_LEN", UtilityFunctions.SYMPTOMS_LIST.length);
        boolean[] currentAlarm = new boolean[alarm_len];
        for (int i = 0; i < alarm_len; i++) {
            currentAlarm[i] = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getBoolean("ALARM" + i, false);
        }
        return currentAlarm;
    }


    /**
     * This will save the ALARMS.
     *
     * @param context              The Context.
     * @param symptoms_btn_clicked The symptoms, form from symptoms array the user can selected from, need to be saved.
     */
    public static void setAlarm(Context context, boolean[] symptoms_btn_clicked) {
        // Each entry goes in its own asynchronous apply. If a shorter array is saved, the extra
        // ALARM keys from a longer earlier array remain but are no longer read.
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("ALARM_LEN", symptoms_btn_clicked.length).apply();
        for (int i = 0; i < symptoms_btn_clicked.length; i++) {
            context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putBoolean("ALARM" + i, symptoms_btn_clicked[i]).apply();
        }
    }

    /**
     * This will save the IS_NUS flag of the connected device.
     *
     * @param context  The Context.
     * @param is_a_nus The new IS_NUS value.
     */
    public static void setIsNus(Context context, boolean is_a_nus) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putBoolean("IS_NUS", is_a_nus).apply();
    }

    /**
     * This will return the authentication code as an array.
     *
     * @param context The Context.
     * @return Return the authentication code of the shared preference.
     */
    public static int[] getAuthArray(Context context) {
        int[] authArray;
        String authentication = getAuthentication(context);
        Log.d(TAG, "Authentication loaded");
        // Only the first four characters are used, each masked to its low 8 bits.
        char[] codes = authentication.toCharArray();
        try {
            // A code shorter than four characters gives an all-zero array instead of an exception.
            authArray = new int[]{codes[0] & 0xFF, codes[1] & 0xFF, codes[2] & 0xFF, codes[3] & 0xFF};
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
            authArray = new int[4];
        }
        return authArray;
    }

    /**
     * This will return the authentication code.
     *
     * @param context The Context.
     * @return The authentication code.
     */
    public static String getAuthentication(Context context) {
        // Without a stored value the default is built from Validity.InEffectivePass.
        return context.getSharedPreferences("GHapp", 0).getString("AUTHENTICATION", new String(Validity.InEffectivePass));
    }

    /**
     * This will save the authentication code to the SP.
     *
     * @param context        The Context.
     * @param authentication The new authentication code.
     */
    public static void setAuthentication(Context context, String authentication) {
        context.getSharedPreferences("GHapp", 0).edit().putString("AUTHENTICATION", authentication).apply();
    }

    /**
     * This Method Get the last mac user from the SP.
     *
     * @param context The Context.
     * @return The last connected device MAC address
     */
    public static String getMacAddress(Context context) {
        // An empty string means no device has been saved.
        return G.SP.getString("MAC_ADDRESS", "");
    }

    /**
     * This Method Save the MAC address to the SP.
     *
     * @param context The Context.
     * @param macAddr The new MAC address.
     */
    public static void setMacAddress(Context context, String macAddr) {
        // res is false if the synchronous write failed; it is only logged.
        boolean res = G.SP.edit().putString("MAC_ADDRESS", macAddr).commit();
        Log.d(TAG, "setMacAddress res:" + res + " to " + macAddr);
    }


    /**
     * This Method Get the Connection Count from the SP.
     *
     * @param context The Context.
     * @return The connection count.
     */
    public static int getConnectionTimesCount(Context context) {
        // Defaults to 0 when nothing has been saved.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getInt("CONNECTION_TIMES_COUNT", 0);
    }


    /**
     * This Method Save the Connection count to SP.
     *
     * @param context         The Context.
     * @param connectionCount The new connectionCount value.
     */
    public static void setConnectionTimesCount(Context context, int connectionCount) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("CONNECTION_TIMES_COUNT", connectionCount).apply();
    }

    /**
     * This Method Get if the notification are enable or disable.
     * True as default.
     *
     * @param context The Context.
     * @return TRUE if the notifications are enabled, FALSE if the notification are disabled
     */
    public static boolean getNotificationEnable(Context context) {
        // Notifications are enabled by default.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getBoolean("NOTIFICATION", true);
    }


    /**
     * This will set the status of the notification in the SP.
     *
     * @param context The Context.
     * @param active  If the active is True. The notifications status will be enabled. if it was False the notification will be disabled.
     */
    public static void setNotificationEnable(Context context, Boolean active) {
        // A null active would fail when it is unboxed to a boolean.
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putBoolean("NOTIFICATION", active).apply();
    }

    /**
     * This methode will get the last sync time from Shared Preference.
     * It will by default returns 0.
     *
     * @param context The Context.
     * @return the last time when the device was synced in milliseconds.
     */
    public static long getLastSyncTime(Context context) {
        // 0 means no sync has been recorded yet.
        return context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getLong("LastSyncTime", 0);
    }

    /**
     * This methode will save the last sync time to Shared Preference.
     *
     * @param context  The Context.
     * @param lastSync the last time when the device was synced in milliseconds.
     */
    public static void setLastSyncTime(Context context, long lastSync) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putLong("LastSyncTime", lastSync).apply();
    }

    /**
     * This will return the app activation time from the SP.
     * It will by default returns 0.
     *
     * @param context The Context.
     * @return The app activation time.
     */
    public static long getAppActivationTime(Context context) {
        // 0 means no activation time has been saved.
        return G.SP.getLong("APP_IS_ACTIVATED", 0);
    }

    /**
     * This will save the app activation time to the SP.
     *
     * @param context        The Context.
     * @param activationTime The new app activation time.
     */
    public static void setAppActivationTime(Context context, long activationTime) {
        try {
            // The key is named APP_IS_ACTIVATED but holds a long time value. The commit result is
            // only logged.
            boolean res = G.SP.edit().putLong("APP_IS_ACTIVATED", activationTime).commit();
            Log.d(TAG, "setAppIsActivated res:" + res + " to " + activationTime);

        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Get user Mobile Phone Number from the Shared Preference.
     *
     * @param context The Context.
     * @return User Mobile Phone Number.
     */
    public static String getProfilePhoneNo(Context context) {
        return G.SP.getString("PROFILE_PHONE_NO", "");
    }

    /**
     * This Method Save the Mobile Phone Number to the SP.
     *
     * @param context The Context.
     * @param phoneNo The new Mobile Phone Number.
     */
    public static void setProfilePhoneNo(Context context, String phoneNo) {
        try {
            G.SP.edit().putString("PROFILE_PHONE_NO", phoneNo).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Get user Name from the Shared Preference.
     *
     * @param context The Context.
     * @return User Name.
     */
    public static String getProfileName(Context context) {
        return G.SP.getString("PROFILE_Name", "");
    }

    /**
     * This Method Save the User`s Name to the SP.
     *
     * @param context The Context.
     * @param Name    The new  User`s Name.
     */
    public static void setProfileName(Context context, String Name) {
        try {
            G.SP.edit().putString("PROFILE_Name", Name).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Get user BirthDate from the Shared Preference.
     *
     * @param context The Context.
     * @return User BirthDate.
     */
    public static String getProfileBirthDate(Context context) {
        return G.SP.getString("PROFILE_BirthDate", "");
    }

    /**
     * This Method Save the User`s BirthDate to the SP.
     *
     * @param context   The Context.
     * @param BirthData The new  User`s BirthData.
     */
    public static void setProfileBirthDate(Context context, String BirthData) {
        try {
            G.SP.edit().putString("PROFILE_BirthDate", BirthData).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This Method Get the Profile Gender from shared Prefernce, it will defult returns 0.
     *
     * @param context The Context.
     * @return get User Gender
     */
    public static String getProfileGender(Context context) {
        // The gender is stored as a string, and "0" is returned when none has been saved.
        return G.SP.getString("PROFILE_GENDER", "0");
    }

    /**
     * This Method will set a new value to the Profile Gender.
     *
     * @param context The Context.
     * @param Gender  The new Gender's value.
     */
    public static void setProfileGender(Context context, String Gender) {
        try {
            G.SP.edit().putString("PROFILE_GENDER", Gender).commit();
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
