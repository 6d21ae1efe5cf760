/*
 * Provides two connectivity checks. One asks ConnectivityManager whether a WiFi or mobile network
 * is connected. The other runs a single ping against a host and reports whether the process exited
 * with status 0, turning any exception into false.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NetUtil {
    private static String TAG = "NetUtil";

    /**
     * Returns true as soon as a network whose type name is WIFI or MOBILE, in any letter case,
     * reports itself connected; networks of any other type are ignored.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;

        NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();

        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                result = true;
                Log.d(TAG, "ConnectivityReceiver - Connected to WiFi");
                break;
            } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                result = true;
                Log.d(TAG, "ConnectivityReceiver - Connected to Mobile Data");
                break;
            }
        }

        return result;
    }

    public static boolean isReachableByPing(String host, int timeout) {
        try{
            String command = "ping -c 1 " + host;
            long start = System.currentTimeMillis();
                Process process = Runtime.getRuntime().exec(command);
                // A timeout of zero or less blocks until ping finishes; otherwise the thread waits
                // at most timeout milliseconds on the process object's monitor.
                if (timeout<=0) {
                    process.waitFor();
                } else {
                    // The process monitor must be held to wait on it
                    synchronized (process) {
                        process.wait(timeout);
                    }
                }
                long waitTime = System.currentTimeMillis() - start;

                // exitValue throws if ping is still running when the wait ends, and the catch
                // below turns that into a false result.
                Log.d(TAG, String.format("waitFor time %2.2f ", waitTime / 1000F) +
                        ",  exitValue: " + process.exitValue());

                // Reads only as many bytes as available() reports at this moment, so the log may
                // hold only part of ping's error output.
                int errorBytes = process.getErrorStream().available();
                if (errorBytes > 0) {
                    byte errorOut[] = new byte[errorBytes];
                    process.getErrorStream().read(errorOut);
                    Log.e(TAG, "Command error:\t" +  '"' + new String(errorOut) + '"');
                }
                // Exit status 0 means ping received a reply; any other status counts as
                // unreachable.
                return (process.exitValue() == 0);
        } catch(Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

}
