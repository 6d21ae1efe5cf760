package com.dallatec.ecgpatch.utility;

import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionHelper$PermissionRequestActivity extends AppCompatActivity {
    ResultReceiver resultReceiver;
    String[] permissions;
    int requestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle data = new Bundle();
        data.putStringArray("permissions", permissions);
        data.putIntArray("grantResults", grantResults);
        // The request code becomes the receiver's result code so the caller can match the answer
        // to its request.
        resultReceiver.send(requestCode, data);
        // The activity exists only to host the system dialog and closes once the result is
        // forwarded.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        resultReceiver = getIntent().getParcelableExtra("resultReceiver");
        permissions = getIntent().getStringArrayExtra("permissions");
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // The request is issued from onStart, so it runs again each time the activity becomes
        // visible before it finishes.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
