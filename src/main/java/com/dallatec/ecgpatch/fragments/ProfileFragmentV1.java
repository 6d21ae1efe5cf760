/*
 * Shows the user's profile from Storage for editing, saves changes both locally and to the server,
 * and offers a logout confirmation. onCreateView inflates the layout, then initView binds the
 * views and fills them from Storage, then initOnClick attaches the handlers; initOnClick needs the
 * fields that initView sets. The done button checks the inputs, writes name, birth year and gender
 * value to Storage, then sends them with the stored phone number through updateServer, whose
 * callback writes the outcome into tvMsg. The logout dialog clears the app activation time and
 * restarts the app at MainActivity or SignInActivity in a fresh task.
 */
package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.activities.SignInActivity;
import com.dallatec.ecgpatch.utility.JR;
import com.dallatec.ecgpatch.utility.ServerRequest;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;

public class ProfileFragmentV1 extends Fragment {
    private ImageView btnGoBack;
    private TextView doneBtn;
    private EditText txtProfilePhone;
    private EditText txtProfileName;
    private EditText txtProfileBirthYear;
    private Spinner spProfileGender;
    private TextView tvMsg;
    private LinearLayout llLogout;

    /**
     * Indexed by spinner position, so the genders array in resources must list its entries in this
     * order; position 0 is the "none" entry that the done button rejects, and position 2 maps to
     * "male" and "2".
     */
    final String[] GENDER_ON_SERVER = {"none", "female", "male"};
    /**
     * Each value equals its own position, which lets initView turn the stored value straight back
     * into a spinner selection.
     */
    final String[] GENDER_VAL_ON_SERVER = {"0", "1", "2"};

    public static ProfileFragmentV1 newInstance() {
        return new ProfileFragmentV1();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_v1, container, false);
        initView(root);
        initOnClick();
        return root;
    }

    private void initView(View root) {
        btnGoBack = root.findViewById(R.id.btnGoBack);
        // The chevron drawable is used when the locale language is "fa", and ic_back for any other
        // language.
        btnGoBack.setImageResource(G.localeManager.getLanguage().equals("fa") ? R.drawable.ic_chevron_right_white_36dp : R.drawable.ic_back);
        txtProfilePhone = root.findViewById(R.id.txtProfilePhone);
        txtProfileName = root.findViewById(R.id.txtProfileName);
        txtProfileBirthYear = root.findViewById(R.id.txtProfileBirthYear);
        spProfileGender = root.findViewById(R.id.spProfileGender);
        doneBtn = root.findViewById(R.id.doneBtn);
        tvMsg = root.findViewById(R.id.tvMsg);
        llLogout = root.findViewById(R.id.llLogout);

        txtProfilePhone.setText(Storage.getProfilePhoneNo(getContext()));
        // The phone field is for display only; the done handler sends the number read from
        // Storage, not from this field.
        txtProfilePhone.setEnabled(false);
        txtProfileName.setText(Storage.getProfileName(getContext()));
        txtProfileBirthYear.setText(Storage.getProfileBirthDate(getContext()));

        spProfileGender.setAdapter(new ArrayAdapter<String>(root.getContext(), R.layout.spinner_item, getResources().getStringArray(R.array.genders)));
        // The stored gender is one of the digit strings from GENDER_VAL_ON_SERVER, so parsing it
        // gives back its spinner position, e.g. "1" selects position 1; Integer.parseInt throws
        // NumberFormatException if the stored text is not a number.
        spProfileGender.setSelection(Integer.parseInt(Storage.getProfileGender(getContext())));

    }

    private void initOnClick() {
        btnGoBack.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });

        doneBtn.setOnClickListener(view -> {
            int ok = 1;
            // An empty name, an empty birth year or the first spinner entry fails the check; the
            // message is shown and nothing is saved or sent.
            if (txtProfileName.getText().toString().length() == 0 || txtProfileBirthYear.getText().toString().length() == 0 || spProfileGender.getSelectedItemPosition() == 0) {
                ok = 0;
                tvMsg.setText(R.string.FillProfileItems);
                tvMsg.setTextColor(getResources().getColor(R.color.colorTertiary));
            }

            if (ok == 0) return;
            tvMsg.setText("");

            // Values are read once and used for both Storage and the request; Storage is written
            // first, so the local profile keeps the new values even if the server call fails.
            String name = txtProfileName.getText().toString();
            String birthDate = txtProfileBirthYear.getText().toString();
            String gender = GENDER_ON_SERVER[spProfileGender.getSelectedItemPosition()];
            String genderVal = GENDER_VAL_ON_SERVER[spProfileGender.getSelectedItemPosition()];


            //update storage
            Storage.setProfileName(getContext(), name);
            Storage.setProfileBirthDate(getContext(), birthDate);
            Storage.setProfileGender(getContext(), genderVal);

            //update server
            updateServer(Storage.getProfilePhoneNo(getContext()), name, birthDate, genderVal);

        });
        llLogout.setOnClickListener(view -> {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:  //yes
                            Storage.setAppActivationTime(getContext(), 0);
                            Intent starter = new Intent(G.context, Utils.appIsActivated(G.context) ? MainActivity.class : SignInActivity.class);
                            starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(starter);
                            getActivity().finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:  //no
                            dialog.dismiss();
                            break;
                    }
                }
            };


            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_2buttons, null);

            TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
            tvTitle.setText(R.string.confirm_logout_title);

            // This local tvMsg is the dialog's message view and hides the fragment's tvMsg field
            // inside this lambda.
            TextView tvMsg = dialogView.findViewById(R.id.tvMsg);
            tvMsg.setText(R.string.confirm_logout_msg);

            TextView btnPositive = dialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.yes);
            btnPositive.setOnClickListener(view2 -> {
                // The activation time is cleared before Utils.appIsActivated is asked, so the
                // choice between MainActivity and SignInActivity sees the cleared value.
                Storage.setAppActivationTime(getContext(), 0);

                if (alertDialog.isShowing()) alertDialog.dismiss();
                Intent starter = new Intent(G.context, Utils.appIsActivated(G.context) ? MainActivity.class : SignInActivity.class);
                // These flags start the target as the root of a new task and clear the existing
                // one, so back navigation cannot return here; finish() then ends this activity as
                // well.
                starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(starter);
                getActivity().finish();
            });

            TextView btnNegative = dialogView.findViewById(R.id.btnNegative);
            btnNegative.setText(R.string.no);
            btnNegative.setOnClickListener(view2 -> {
                if (alertDialog.isShowing()) alertDialog.dismiss();
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        });
    }

    /**
     * The callback updates tvMsg and the user id through the context taken at the call, so a
     * response that arrives after the fragment is detached is still handled.
     */
    void updateServer(String phoneNo, String name, String birthDate, String gender) {
        Context context = getContext();
        ServerRequest.updateProfileInfo(context, phoneNo, name, birthDate, gender, new ServerRequest.CallbackJRResponse() {
            @Override
            public void onHttpResponse(Boolean isSuccessful, JR result) {
                // Success needs all four: a successful call, a non-null JR, its Ok flag, and Data
                // whose text parses to the Success value of JR.SIGN_IN_STEP; any other case takes
                // the error branch.
                if (isSuccessful && result != null && result.Ok && Integer.parseInt(result.Data.toString()) == JR.SIGN_IN_STEP.Success.Val()) {
                    //update storage
                    if (!TextUtils.isEmpty(result.Mess) && result.Mess.startsWith("pid:")) {
                        String pid = result.Mess.replace("pid:", "");
                        if (UtilityFunctions.isValidPacketID(pid))
                            Storage.setUserId(context, pid);
                    }

                    tvMsg.setText(R.string.doneVal);
                    tvMsg.setTextColor(context.getResources().getColor(R.color.colorprimary));
                } else {
                    tvMsg.setTextColor(context.getResources().getColor(R.color.colorTertiary));
                    // A non-empty server message is shown as the error; a null result or an empty
                    // message falls back to the TryAgain string.
                    if (result != null && result.Mess != null && result.Mess.length() > 0) {
                        tvMsg.setText(result.Mess);
                    } else {
                        tvMsg.setText(R.string.TryAgain);
                    }
                }
            }
        });
    }
}
