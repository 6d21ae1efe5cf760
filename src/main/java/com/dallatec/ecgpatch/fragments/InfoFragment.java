/*
 * Displays three user-editable items read from Storage: a free-text note, an activity mode and a
 * set of symptoms. Each change is written back to Storage and reported to the host through
 * OnInfoChangeListener. onCreateView finds the views, fills them from Storage and starts the
 * slide-in animations. A click on each row opens its own dialog, and a click on the background
 * triggers the activity's back handling. Note and symptom confirmations call writeNote with flags
 * and then the matching eliminate method, while mode changes call the no-argument writeNote.
 */
package com.dallatec.ecgpatch.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.utility.UtilityFunctions;

import java.util.Arrays;

public class InfoFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The dialog handlers call it without checking for
     * null.
     */
    private OnInfoChangeListener mListener;
    private final String TAG = InfoFragment.class.getSimpleName();

    private TextView noteText, modeText, alarmText;
    private RelativeLayout noteLayout, modeLayout, alarmLayout;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        initView(view);
        // setContent has to follow initView because it writes into the text views that initView
        // finds.
        setContent();

        initAnimation();
        return view;
    }

    private void setContent() {
        noteText.setText(Storage.getNote(getContext()));
        modeText.setText(UtilityFunctions.getActivityStr(getContext(), Storage.getMode(getContext())));
        alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), Storage.getAlarm(getContext())));
    }

    private void initView(View view){
        noteText = view.findViewById(R.id.note_text);
        modeText = view.findViewById(R.id.mode_text);
        alarmText = view.findViewById(R.id.alarm_text);

        noteLayout = view.findViewById(R.id.note_layout);
        modeLayout = view.findViewById(R.id.mode_layout);
        alarmLayout = view.findViewById(R.id.alarm_layout);

        // A marquee scrolls only on a single-line view that is selected, so all three calls are
        // needed for long text to move.
        noteText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        noteText.setSelected(true);
        noteText.setSingleLine();

        alarmText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        alarmText.setSelected(true);
        alarmText.setSingleLine();

        noteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteDialog();
            }
        });

        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeAlertDialog();
            }
        });

        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alarmDialog();
            }
        });

        // Clicks that the three rows do not consume reach the root view and act as a back press.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initAnimation(){
        Animation enterRightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_right);
        // The note and alarm rows share one Animation instance and slide in from the right; the
        // mode row slides in from the left.
        noteLayout.setAnimation(enterRightAnimation);
        alarmLayout.setAnimation(enterRightAnimation);

        Animation enterLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
        modeLayout.setAnimation(enterLeftAnimation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoChangeListener) {
            mListener = (OnInfoChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Opens a custom dialog prefilled with the stored note. Pressing Enter does the same as the
     * done button.
     */
    private void noteDialog()
    {
        final Dialog noteDialog = new Dialog(getContext());
        noteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noteDialog.setContentView(R.layout.dialog_note);

        WindowManager.LayoutParams params = noteDialog.getWindow().getAttributes();
        params.windowAnimations = R.style.DialogAnimation;
        noteDialog.getWindow().setAttributes(params);

        TextView noteTitle = noteDialog.findViewById(R.id.titleNote);
        noteTitle.setText(R.string.addNoteVal);
        final EditText inputNote = noteDialog.findViewById(R.id.inputNote);
        inputNote.setHint(getString(R.string.AddNoteHint));
        inputNote.setText(Storage.getNote(getContext()));
        final TextView doneBtn = noteDialog.findViewById(R.id.doneBtn);

        inputNote.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching ACTION_DOWN alone means one Enter press saves once instead of once for
                // the down event and once for the up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    doneBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty input is saved as an empty note; nothing is rejected.
                String note = inputNote.getText().toString();
                noteText.setText(note);
                // Storage is written before the listener calls, so a host that reads Storage
                // inside writeNote sees the new note.
                Storage.setNote(getContext(), note);
                Log.d(TAG, "note: " + Storage.getNote(getContext()));
                mListener.writeNote(true, false);
                mListener.eliminateNote();
                noteDialog.dismiss();
            }
        });

        noteDialog.show();
    }

    private void modeAlertDialog()
    {
        AlertDialog.Builder modeBuilder = new AlertDialog.Builder(getContext());
        modeBuilder.setTitle(R.string.dlg_chooseMode);
        // The stored index preselects an item. A stored -1 leaves every item unchecked.
        int checkedItem = Storage.getMode(getContext());

        // With a null listener, taps only move the check mark; the choice is read back from the
        // ListView when OK is pressed.
        modeBuilder.setSingleChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.ACTIVITY_LIST), checkedItem, null);

        modeBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                ListView myLV = ((AlertDialog)dialog).getListView();
                Log.d(InfoFragment.class.getCanonicalName(),"i : " + myLV.getCheckedItemPosition());
                // getCheckedItemPosition gives -1 when nothing is checked, so pressing OK with no
                // selection stores the same -1 that "none" stores.
                Storage.setMode(getContext(), myLV.getCheckedItemPosition());
                modeText.setText(UtilityFunctions.getActivityStr(getContext(), myLV.getCheckedItemPosition()));
                mListener.writeNote();
            }
        });

        modeBuilder.setNegativeButton(R.string.none, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // -1 marks "no mode", and the displayed text is cleared to match.
                Storage.setMode(getContext(), -1);
                modeText.setText("");
                mListener.writeNote();
            }
        });

        // Cancel closes the dialog without touching Storage or the listener.
        modeBuilder.setNeutralButton(R.string.cancelVal, null);

        Dialog dialog = modeBuilder.create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }


    /**
     * Multi-choice symptom picker. Each toggle is recorded into symptoms, which uses the same
     * indexes as SYMPTOMS_LIST. Storage and the listener are updated only when OK is pressed.
     */
    private void alarmDialog()
    {
        AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(getContext());
        alarmBuilder.setTitle(R.string.dlg_howFeel);

        final boolean[] symptoms = Storage.getAlarm(getContext());

        alarmBuilder.setMultiChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.SYMPTOMS_LIST), Storage.getAlarm(getContext()), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                symptoms[which] = isChecked;
            }
        });

        alarmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), symptoms));
                Storage.setAlarm(getContext(), symptoms);
                Log.d(TAG, "symptoms : " + Arrays.toString(symptoms));
                // The flags are the reverse of the note dialog's (true, false), so the host can
                // tell a symptom change from a note change.
                mListener.writeNote(false, true);
                mListener.eliminateAlarm();
            }
        });

        Dialog dialog = alarmBuilder.create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }


    /**
     * The host must implement this; onAttach throws otherwise.
     */
    public interface OnInfoChangeListener{
        void writeNote();
        void writeNote(boolean status, boolean clear);
        void eliminateNote();
        void eliminateAlarm();
    }
}
