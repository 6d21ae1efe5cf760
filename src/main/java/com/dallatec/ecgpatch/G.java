/*
 * Holds process-wide state for the app. On startup it opens the default shared preferences, keeps
 * the application context, marks the Bluetooth link state as unknown, loads the SQLCipher native
 * libraries and makes sure a Firebase app exists. Other code uses the public static fields
 * directly, or the static getters and setters for the battery, firmware and hardware values, which
 * live only in memory. attachBaseContext runs before onCreate and applies the stored locale, and
 * the same LocaleManager reapplies it on configuration changes. SP and context stay null until
 * onCreate has run.
 */
package com.dallatec.ecgpatch;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dallatec.ecgpatch.utility.LocaleManager;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.kc.heartlogic.LibConfig;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class will return the context and will initialize some global items like: the SharedPreference.
 */
public class G extends Application {
    private final static String TAG = G.class.getSimpleName();
    public static SharedPreferences SP;
    public static Context context;
    /**
     * Starts as disconnected, but onCreate overwrites it with 4. The BluetoothProfile states use 0
     * to 3, so 4 stands apart as the unknown state.
     */
    public static int mBLEState = BluetoothProfile.STATE_DISCONNECTED;
    public static boolean autoReconnectStatus = false;
    /**
     * The battery, firmware and hardware values stay at these defaults (0, "", null, null) until
     * their setters are called.
     */
    private static int batteryValue = 0;
    private static String firmwareValue = "";
    private static byte[] firmwareConfigValue = null;
    private static LibConfig.PCB_VERSION_TYPES hardwareValue = null;

    public static LocaleManager localeManager;

    static {
        boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SP = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d("G", "Shared Preference created");
        context = getApplicationContext();
        // 4 marks the unknown state
        mBLEState = 4;
        LibConfig.setPdfReduceFileSize(true);

        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this happens once at process start.
        SQLiteDatabase.loadLibs(context);


        try {
            // A Firebase app is initialized only when none exists yet, so no second default app is
            // created. If this check throws IllegalStateException, initialization is tried again
            // in the catch.
            if (FirebaseApp.getApps(context).isEmpty()) {

                FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));

            }
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));

        }

    }

    public static int getBatteryValue() {
        return batteryValue;
    }

    public static void setBatteryValue(int batteryValue) {
        G.batteryValue = batteryValue;
    }

    /**
     * Get the Firmware version of the conencted device
     *
     * @return String with the firmware
     */
    public static String getFirmwareValue() {
        return firmwareValue;
    }

    /**
     * Setup the Firmware version for the conencted device
     *
     * @param firmwareValue String from the firmware version
     */
    public static void setFirmwareValue(String firmwareValue) {
        G.firmwareValue = firmwareValue;
    }

    public static byte[] getFirmwareConfig() {
        return firmwareConfigValue;
    }

    public static void setFirmwareConfig(byte[] defaultConfig) {
        G.firmwareConfigValue = defaultConfig;
    }

    public static LibConfig.PCB_VERSION_TYPES getHardwareValue() {
        return hardwareValue;
    }

    public static void setHardwareValue(LibConfig.PCB_VERSION_TYPES hardwareValue) {
        G.hardwareValue = hardwareValue;
    }

    public static void setDeviceInternalMacAddressValue(String mac) {
    }

    public static void setHR(int herate) {
    }


    /**
     * This method is used to remove all the value from the SharedPreference.
     */
    public static void clearSharedPref() {
        // Clears both stores, the default preferences and the "GHapp" file, because Storage keeps
        // keys in each. SP and context must already be set by onCreate. commit writes to disk
        // before returning.
        SharedPreferences.Editor editor = SP.edit();
        editor.clear().commit();
        SharedPreferences.Editor edit = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();


    }

    @Override
    protected void attachBaseContext(Context base) {
        // The assignment keeps the LocaleManager for onConfigurationChanged. Because this runs
        // before onCreate, localeManager exists before any configuration change can arrive.
        super.attachBaseContext((localeManager = new LocaleManager(base)).setLocale(base));
        Log.d(TAG, "attachBaseContext");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String language = newConfig.locale.getLanguage();
        // The new language is only logged; the locale chosen by LocaleManager is applied again.
        localeManager.setLocale(this);
        Log.d(TAG, "onConfigurationChanged: " + language);

    }

    static public String mBLEStateToString() {
        if (mBLEState == BluetoothProfile.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        } else if (mBLEState == BluetoothProfile.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        } else if (mBLEState == BluetoothProfile.STATE_CONNECTED) {
            return "STATE_CONNECTED";
        } else if (mBLEState == BluetoothProfile.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        } else if (mBLEState == 4) {
            return "STATE_UNKNOWN";
        } else {
            return "";
        }
    }
}
