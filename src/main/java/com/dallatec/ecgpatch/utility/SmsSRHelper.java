/*
 * Asks for the RECEIVE_SMS runtime permission only when it is not yet granted, using request code
 * 1010 so the activity's permission-result callback can tell this answer apart.
 */
package com.dallatec.ecgpatch.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SmsSRHelper {
    public static void requestSmsPermission(Activity activity) {
        // check permission is given
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // request permission (see result in onRequestPermissionsResult() method)
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS},
                    1010);
        }
    }
}
