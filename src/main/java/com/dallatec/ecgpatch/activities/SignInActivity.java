/*
 * Runs the two-step phone sign-in. signIn checks the number and asks the web service to start; on
 * success it swaps the phone panel for four code boxes. verify joins the boxes and sends them with
 * the number, read again from etPhone. Both steps report through tvMsg, and showMessage falls back
 * to a generic retry text when the reply has no message. A successful verification stores the
 * phone number, a valid user id if the reply carries one, and the activation time, then replaces
 * this activity with MainActivity.
 */
package com.dallatec.ecgpatch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.utility.GenericKeyEvent;
import com.dallatec.ecgpatch.utility.JR;
import com.dallatec.ecgpatch.utility.ServerRequest;
import com.dallatec.ecgpatch.utility.SmsSRHelper;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;

/**
 * The launcher: an activated app goes straight to MainActivity; otherwise the user signs in with
 * a phone number and the 4-digit code the web service sends.
 */
public class SignInActivity extends AppCompatActivity {

    private EditText etPhone;
    private EditText[] digits;
    private View llPhone;
    private View llCode;
    private TextView tvMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes before setContentView, so an activated app never inflates the sign-in
        // layout. The return keeps the view lookups below from running.
        if (Utils.appIsActivated(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_sign_in);
        etPhone = findViewById(R.id.etPhone);
        llPhone = findViewById(R.id.llPhone);
        llCode = findViewById(R.id.llCode);
        tvMsg = findViewById(R.id.tvMsg);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        Button btnVerify = findViewById(R.id.btnVerify);
        digits = new EditText[]{findViewById(R.id.digit1), findViewById(R.id.digit2), findViewById(R.id.digit3), findViewById(R.id.digit4)};
        // Each box's key handler gets the box, the box before it and the verify button. The first
        // box has no predecessor, so Math.max(0, i - 1) hands it itself: i = 0 gives index 0.
        for (int i = 0; i < digits.length; i++)
            digits[i].setOnKeyListener(new GenericKeyEvent(digits[i], digits[Math.max(0, i - 1)], btnVerify));

        btnSignIn.setOnClickListener(v -> signIn());
        btnVerify.setOnClickListener(v -> verify());
    }

    private void signIn() {
        final String phone = etPhone.getText().toString().trim();
        // Nothing is sent for a number that fails the pattern check; the wrong-number text is
        // shown instead.
        if (!MainActivity.isMatchWithPhoneNumber(phone)) {
            tvMsg.setText(R.string.wrongPhoneNumber);
            return;
        }
        tvMsg.setText(R.string.isProcessing);
        ServerRequest.appSignInAndGetPID(this, phone, (ok, jr) -> {
            // The ok flag, a non-null reply and the reply's own Ok must all hold. Any other
            // outcome, including a null reply, goes to showMessage.
            if (ok && jr != null && jr.Ok) {
                llPhone.setVisibility(View.GONE);
                llCode.setVisibility(View.VISIBLE);
                digits[0].requestFocus();
                tvMsg.setText(R.string.enterVerifyCode);
                // SMS permission is asked only after the service has accepted the number.
                SmsSRHelper.requestSmsPermission(this);
            } else {
                showMessage(jr);
            }
        });
    }

    private void verify() {
        // A blank box adds nothing, so the code sent can be shorter than four characters.
        String code = "";
        for (EditText digit : digits)
            code += digit.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim();
        tvMsg.setText(R.string.isProcessing);
        ServerRequest.appVerifyCode(this, phone, code, (ok, jr) -> {
            // Besides Ok, the reply's Data must read as the number of the Success sign-in step. A
            // reply that is Ok at another step is shown as a message, and nothing is stored.
            if (ok && jr != null && jr.Ok && Integer.parseInt(jr.Data.toString()) == JR.SIGN_IN_STEP.Success.Val()) {
                Storage.setProfilePhoneNo(this, phone);
                if (!TextUtils.isEmpty(jr.Mess) && jr.Mess.startsWith("pid:")) {
                    // For a Mess of pid:X the stored id is X. An id that fails isValidPacketID is
                    // skipped, yet sign-in still completes.
                    String pid = jr.Mess.replace("pid:", "");
                    if (UtilityFunctions.isValidPacketID(pid))
                        Storage.setUserId(this, pid);
                }
                Storage.setAppActivationTime(this, System.currentTimeMillis());
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                showMessage(jr);
            }
        });
    }

    private void showMessage(JR jr) {
        if (jr != null && !TextUtils.isEmpty(jr.Mess))
            tvMsg.setText(jr.Mess);
        else
            tvMsg.setText(R.string.TryAgain);
    }
}
