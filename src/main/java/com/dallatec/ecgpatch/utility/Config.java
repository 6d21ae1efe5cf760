/*
 * Holds app-wide switches and constants that other classes read statically, most fixed at class
 * load from the device and board type reported by LibConfig. A pocket device turns interleaving
 * off, retransmit on, and kills the service when the app closes. Log and export folders share the
 * app's external files directory as their root.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;

import com.kc.heartlogic.LibConfig;

import java.io.File;

public class Config {

    public static boolean BASELINE_ON_FOR_HISTORY = false;

    public static final boolean WITH_INTERLEAVE = !LibConfig.DeviceIsPocket();
    public static final boolean WITH_RETRANSMIT = !WITH_INTERLEAVE;

    public static boolean ENABLE_NET_PING;
    public static final boolean KILL_SERVICE_ON_APP_CLOSED = LibConfig.DeviceIsPocket();
    public static final int  SAMPLE_BIT_COUNT_IN_BLE_PACKET = ECG_SAMPLE_RESOLUTION.BIT_12.Val();
    /**
     * 12 bits divided by 8 gives 1.5, rounded up to 2 bytes per sample; 8 bits would give 1.
     */
    public static final int  SAMPLE_BYTE_COUNT_IN_DB_PACKET = (int)Math.ceil(SAMPLE_BIT_COUNT_IN_BLE_PACKET / 8.0f);
    public static final SMOOTHING_TYPE WHICH_SMOOTHING_ACTIVE = SMOOTHING_TYPE.MOVING_AVG;
    public static final boolean BUILD_FOR_ALPHA_DEVICE = LibConfig.PCBisVerAlpha();

    /**
     * Number of packets needed to hold 204 samples, rounded up; with 50 samples per packet,
     * ceil(4.08) gives 5.
     */
    public static final int BLE_PACKET_COUNT_FOR_MEDIANFILTER = (int)(Math.ceil(204.0f / HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT));
    /**
     * max(20, 408) is always 408, so this is the packet count for 408 samples, twice the
     * median-filter window.
     */
    public static final int BLE_PACKET_MIN_COUNT_FOR_Filter = (int)(Math.ceil(Math.max(20, 204 * 2) / (float)HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT));
    public static String DEFAULT_PACKET_ID = "";

    /**
     * Where the servers are: the web service's base URL, the sync server's address and port, and
     * the host that is pinged to see whether the internet is reachable.
     */
    public static String WEB_SERVICE_URL = "https://patch-server.example/webservices/";
    public static String SYNC_SERVER_IP = "203.0.113.72";
    public static int SYNC_SERVER_PORT = 6615;
    public static String PING_HOST = "google.com";

    /**
     * The alpha-board check wins over the pocket check, and the last branch covers every
     * non-pocket case, so result is set on every path.
     */
    public static boolean IsDeviceNameKnown(String deviceName) {
        boolean result = false;
        if (BUILD_FOR_ALPHA_DEVICE) {
            result = "SimpleBLEPeripheral".equals(deviceName);
        } else if (LibConfig.DeviceIsPocket()) {
            result = "ECG_POCKET".equals(deviceName);
        } else if (!LibConfig.DeviceIsPocket()) {
            result = "ECG_PATCH".equals(deviceName);
        }
        return result;
    }

    public enum SMOOTHING_TYPE {
        NONE,
        MOVING_AVG,
        WAVELET
    }

    public static final String getAppFolderPath(Context mContext) {
        File target = mContext.getExternalFilesDir("");

        return target.getAbsolutePath();
    }

    public static final String getLogFolderPath(Context mContext) {
        return getAppFolderPath(mContext) + File.separator + "log" + File.separator;
    }

    public static final String getExportFolderPath(Context mContext) {
        return getAppFolderPath(mContext) + File.separator + "export" + File.separator;
    }

}
