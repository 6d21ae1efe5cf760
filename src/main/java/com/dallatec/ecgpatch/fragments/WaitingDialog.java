package com.dallatec.ecgpatch.fragments;

import android.app.ProgressDialog;
import android.content.Context;

import com.dallatec.ecgpatch.R;

/**
 * A plain "please wait" dialog shown while a long task runs.
 */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.isProcessing));
        // Back and outside taps cannot close it, so whoever shows it must dismiss it.
        setCancelable(false);
    }
}
