package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import androidx.core.app.ActivityCompat;

class PermissionHelper$1 extends ResultReceiver {

    Context context;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String permissons[] = resultData.getStringArray("permissions");
        int[] grantResults = resultData.getIntArray("grantResults");
        // forward the result to the requesting context's callback
        ((ActivityCompat.OnRequestPermissionsResultCallback)context).onRequestPermissionsResult(resultCode, permissons, grantResults);
    }

    /**
     * A null handler means onReceiveResult runs on the thread that calls send().
     */
    protected PermissionHelper$1() {
        super(null);
    }
}
