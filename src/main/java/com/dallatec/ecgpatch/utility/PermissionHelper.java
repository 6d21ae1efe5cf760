/*
 * Starts PermissionRequestActivity with the permissions, the request code and a ResultReceiver in
 * its intent. That activity asks the system once, packs the answer into a bundle, sends it back
 * through the receiver and finishes. The receiver then calls the caller's
 * onRequestPermissionsResult with the request code and the answer.
 */
package com.dallatec.ecgpatch.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for permissions from any context through PermissionRequestActivity; the answer reaches the
 * context's onRequestPermissionsResult.
 */
public class PermissionHelper {

    /**
     * The context must implement ActivityCompat.OnRequestPermissionsResultCallback; otherwise the
     * cast in onReceiveResult throws ClassCastException when the answer arrives.
     */
    public static void requestPermissions(final Context context, String[] permissions, int requestCode) {
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String permissons[] = resultData.getStringArray("permissions");
                int[] grantResults = resultData.getIntArray("grantResults");
                // forward the result to the requesting context's callback
                ((ActivityCompat.OnRequestPermissionsResultCallback)context).onRequestPermissionsResult(resultCode, permissons, grantResults);
            }
        };
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("resultReceiver", resultReceiver);
        intent.putExtra("permissions", permissions);
        intent.putExtra("requestCode", requestCode);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class PermissionRequestActivity extends AppCompatActivity {
        ResultReceiver resultReceiver;
        String[] permissions;
        int requestCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Bundle data = new Bundle();
            data.putStringArray("permissions", permissions);
            data.putIntArray("grantResults", grantResults);
            // The request code travels as the receiver's result code, and onReceiveResult passes
            // it on as the request code.
            resultReceiver.send(requestCode, data);
            // Finishing at once returns the user to the screen that asked.
            finish();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The extras are read on every start, so after a restart the fields are set again
            // before an answer can arrive.
            resultReceiver = getIntent().getParcelableExtra("resultReceiver");
            permissions = getIntent().getStringArrayExtra("permissions");
            requestCode = getIntent().getIntExtra("requestCode", 0);
            // The request is issued once per launch: the intent keeps the mark through a restart or
            // recreation, whose second request would be answered at once with empty results.
            if (!getIntent().getBooleanExtra("requested", false)) {
                getIntent().putExtra("requested", true);
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }
}
