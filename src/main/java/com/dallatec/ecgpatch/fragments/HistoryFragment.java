/*
 * Shows stored ECG recordings for a chosen day and minute, with a smoothed heart-rate chart for
 * the whole day and the details of the shown record: note, activity mode, symptoms and sync state.
 * Picking a date or time, toggling a display filter or stepping between records starts a
 * LogCalculate task. In the background it rebuilds hr_time_series, loads the records for
 * currentShownLogTime into minuteECGrecords and turns one of them into time_series through
 * drawSignalOnGraph. onPostExecute then pushes both series into the child heart-rate or data
 * fragment and fills the info card. Edits go to the current* fields and are compared with the
 * init* baseline to show or hide save and discard. Saving runs ResendData, which rebuilds the
 * packets for a chosen span with the edited values, marks them unsent and asks the activity to
 * sync.
 */
package com.dallatec.ecgpatch.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.achartengine.model.TimeSeries;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.models.TimeSelected;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.Utils;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.Invert;
import com.kc.heartlogic.dsp.MovingAverage;
import com.kc.heartlogic.wavelet.WaveletDenoiser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HistoryFragment extends Fragment
    {
        String TAG = HistoryFragment.class.getSimpleName();
        
        /**
         * Child fragment for the daily heart-rate chart. It is placed in history_container first,
         * and onFragmentTransaction swaps it with dataFragmentInstance; onPostExecute updates both
         * children, whichever one is on screen.
         */
        public HeartRateFragment heartRateFragmentInstance;
        DataFragment dataFragmentInstance;
        
        ScrollView mainScrollView;
        CardView infoCard;
        LinearLayout dispOptLayout, pdfOptLayout;
        LinearLayout invertSignalLayout, filterMovingAvgLayout;
        LinearLayout medianFilterLayout;
        LinearLayout dateLayout, timeLayout;
        RelativeLayout infoLayout, noteLayout, modeLayout, alarmLayout, sentStatusLayout;
        TextView logDate, logTime, tvExportPaper, noteText, modeText, alarmText, heartRateText, tvSentToServer;
        FragmentManager fragmentManager;
        
        TimePickerDialog tpd;
        DatePickerDialog dpd;
        TimeSeries hr_time_series; // heart rate points of the selected day
    TimeSeries time_series; // time-based ECG signal shown in the data graph
    /**
     * Filled by init_xor from the first four characters of the stored authentication string, each
     * masked to its low 8 bits, and handed to HeartRateSensor.makeFakeECGData when
     * drawSignalOnGraph fills time gaps between records.
     */
    int[] xorCode = new int[4];
        /**
         * The date and time shown in the labels and pickers; its beginning of day bounds the
         * heart-rate query in calculateHR, and syncTimeUIwithECGgraph moves it to the time of the
         * record on screen.
         */
        TimeSelected timeSelected;
        /**
         * Display filter switches, read from Storage in onCreateView and toggled by the option
         * rows; drawSignalOnGraph applies the active ones to each record it draws.
         */
        boolean invertIsActive = false, smoothIsActive = false, medianFilterIsActive= false;
        LinearLayout editButtonsLayout;
        TextView saveButton, discardButton;
        LinearLayout nextECGLayout;
        TextView nextECG_button, preECG_button;
        /**
         * Set by calculateHR to the local time of the end of the first 100-second bucket holding
         * readings, or left at the beginning of the day when there are none; passed to the
         * heart-rate fragment and the bundle.
         */
        long minXtoShow;
        RelativeLayout reportingSpeedLayout, reportingGainLayout;
        TextView reportingSpeedValue, reportingGainValue;
        /**
         * Lower y bound for the heart-rate chart: it starts at 250 and calculateHR only lowers it
         * when a bucket average is smaller, so within one fragment instance it never rises again.
         */
        int minYtoShow = 250;
    /**
     * Sync state of the edited record as the discard button and onPostExecute last set it;
     * editButtonHandler does not compare it.
     */
    boolean currentSentStat;
    /**
     * Time of the record on screen in UTC milliseconds; calculateLog queries around it, and
     * updateRecordSentStatus only touches the UI for a matching time.
     */
    long currentShownLogTime;
    /**
     * Note as edited in the dialog; initNote holds the baseline from the database or the last
     * save, and any difference shows the save and discard buttons.
     */
    private String currentNote = "";
    private String initNote = "";
    /**
     * Outputs of drawSignalOnGraph that onPostExecute copies into the info card: heartRateMean is
     * the summed per-record share of HR, and dbMode is the mode of the last record drawn (-1 means
     * none).
     */
    int heartRateMean = 0, dbMode = -1;
    private int currentMode = -1, initMode = -1;
    /**
     * dbSentStat starts true and drawSignalOnGraph clears it when any drawn record has no stored
     * row packet or one not yet sent; onPostExecute copies it into initSentStat.
     */
    boolean initSentStat=false, dbSentStat=true;

    /**
     * Symptoms of the last drawn record; onPostExecute clones it into both the baseline and the
     * edited symptom arrays.
     */
    boolean[] dbAlarm = new boolean[]{};
    /**
     * One flag per entry of UtilityFunctions.SYMPTOMS_LIST; currentSymptoms is what the dialog
     * last confirmed and initSymptoms is the baseline compared against it.
     */
    private boolean[] currentSymptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length],
                      initSymptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
    /**
     * Positions in time_series (not in a record's own signal) where a tag mark is drawn, passed
     * with the signal to the data fragment.
     */
    ArrayList<Integer> taggedSamples = new ArrayList<>();

    // loading local database
    boolean manually_load_pre_packet = false, manually_load_next_packet = false;
    /**
     * Index of the shown record within minuteECGrecords; the next and previous buttons move it,
     * and running past either end loads records beyond the current time instead.
     */
    int currentShownECGindex = 0;
    /**
     * Records found by the last calculateLog query, in the order the database returns them; only
     * the one at currentShownECGindex is drawn.
     */
    ArrayList<DBModel> minuteECGrecords;
    /**
     * Board version used to draw the signal, looked up once from the device-info table by record
     * time and kept for later draws, falling back to PCB_8.
     */
    LibConfig.PCB_VERSION_TYPES pcbVersion;
    /**
     * Trimmed note of the last drawn record that has one, followed by the literal marker "/r/n",
     * which onPostExecute strips before display.
     */
    String recordNote = "";

        public HistoryFragment () {
    
        }
    
        public static HistoryFragment newInstance () {
            return new HistoryFragment ();
        }
    
    
        /**
         * The child fragment manager is taken here because init_container, called from
         * onCreateView, uses it to place the first child.
         */
        @Override
        public void onAttach (@NonNull Context context) {
            super.onAttach (context);
            fragmentManager = getChildFragmentManager ();
        }
    
        @Override
        public void onCreate (@Nullable Bundle savedInstanceState) {
            super.onCreate (savedInstanceState);
            // Both series are created once per fragment instance, so they outlive a recreated
            // view; onResume tests hr_time_series for items to decide whether the day still needs
            // loading.
            hr_time_series = new TimeSeries ("Heart Rate Log");
            time_series = new TimeSeries ("Time Base Signal");
        }
    
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate (R.layout.fragment_history, container, false);
            // The filter flags must be loaded before initView, which marks the option rows
            // selected from them.
            invertIsActive = Storage.getInvertSignalEnabled (getContext());
            smoothIsActive = Storage.getFilterMovingAvgEnabled (getContext());
            medianFilterIsActive = Storage.getMedianFilterEnabled(getContext());
            init_container (rootView);
            initView (rootView);
            setOnClicks ();
            // init_time must run before setDateField and setTimeField because both pickers read
            // their start values from timeSelected.
            init_time ();
            setDateField ();
            setTimeField ();
            init_xor ();
            return rootView;
        }
    
        @Override
        public void onResume () {
            super.onResume ();
            // Loads only when the heart-rate series is empty, such as on the first resume after
            // onCreate; returning to a filled fragment keeps what was drawn.
            if (hr_time_series != null && hr_time_series.getItemCount () == 0) {
                hr_time_series.clear();
                Log.d(TAG, "LogCalculate instance created 1");
                set_currentShownLogTimeByUser (timeSelected.getTimeMillis());
                // Passing true makes doInBackground build only the heart-rate series and report
                // empty, so onPostExecute shows the heart-rate chart and hides the record details.
                new LogCalculate (getContext ()).execute (true);
            }
        }
    
        private void init_container (View rootView) {
            // Both children are created up front with the same flag, but only the heart-rate chart
            // is attached; the data fragment joins later through onFragmentTransaction.
            heartRateFragmentInstance = HeartRateFragment.newInstance(false);
            dataFragmentInstance = DataFragment.newInstance(false);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();
            fragmentTransaction.replace(R.id.history_container, heartRateFragmentInstance);
            fragmentTransaction.commit ();
        }
    
        private void init_time () {
            // Starts at the time of the newest heart-rate row, so the screen opens on the last
            // recorded day, and falls back to the current time when the table has no rows.
            long tc = System.currentTimeMillis ();
            HRModel dbRecord = HRDatabase.getLastRow (getContext ());
            if (dbRecord != null)
                tc = dbRecord.getTime ();
            timeSelected = new TimeSelected (tc);
            setTimeDateText ();
        }
    
        private void initView (View rootView) {
            dateLayout = rootView.findViewById (R.id.dateLayout);
            timeLayout = rootView.findViewById (R.id.timeLayout);
            logDate = rootView.findViewById (R.id.logDate);
            logTime = rootView.findViewById (R.id.logTime);
            tvExportPaper = rootView.findViewById (R.id.tvExportPaper);
            noteText = rootView.findViewById (R.id.noteLog);
            modeText = rootView.findViewById (R.id.modeLog);
            alarmText = rootView.findViewById (R.id.alarmLog);
            heartRateText = rootView.findViewById (R.id.hrLog);
            tvSentToServer = rootView.findViewById (R.id.tvSentToServer);
            noteLayout = rootView.findViewById (R.id.note_layout);
            modeLayout = rootView.findViewById (R.id.mode_layout);
            alarmLayout = rootView.findViewById (R.id.alarm_layout);
            sentStatusLayout = rootView.findViewById (R.id.sentStatusLayout);
            editButtonsLayout = rootView.findViewById (R.id.edit_buttons_layout);
            saveButton = rootView.findViewById (R.id.save_button);
            discardButton = rootView.findViewById (R.id.discard_button);
            nextECG_button = rootView.findViewById (R.id.nextECG_button);
            preECG_button = rootView.findViewById (R.id.preECG_button);
            
            medianFilterLayout= rootView.findViewById(R.id.medianFilterLayout);
            filterMovingAvgLayout = rootView.findViewById (R.id.filterMovingAvgLayout);
            invertSignalLayout = rootView.findViewById (R.id.invertSignalLayout);
            dispOptLayout = rootView.findViewById (R.id.dispOptLayout);
            pdfOptLayout = rootView.findViewById (R.id.pdfOptLayout);
            reportingSpeedLayout = rootView.findViewById (R.id.reportingSpeedLayout);
            reportingGainLayout = rootView.findViewById (R.id.reportingGainLayout);
            reportingSpeedValue = rootView.findViewById (R.id.reportingSpeedValue);
            reportingGainValue = rootView.findViewById (R.id.reportingGainValue);
            infoLayout = rootView.findViewById (R.id.infoLayout);
            nextECGLayout = rootView.findViewById (R.id.nextECGLayout);
            infoCard = rootView.findViewById (R.id.infoCard);
            mainScrollView = rootView.findViewById (R.id.mainScrollView);

            // The sync status row is always visible here; its text is set from dbSentStat or
            // initSentStat later.
            sentStatusLayout.setVisibility (View.VISIBLE);
            invertSignalLayout.setSelected (invertIsActive);
            filterMovingAvgLayout.setSelected (smoothIsActive);
            medianFilterLayout.setSelected(medianFilterIsActive);
            
            // Labels read from Storage; the picker dialogs opened from these rows in setOnClicks
            // write the newly chosen value into the same TextViews.
            reportingSpeedValue.setText (Storage.getReportingSpeed (getContext()) + "mm/s");
            reportingGainValue.setText (Storage.getReportingGain (getContext()) + "mm/mV");
            
            // The median filter row is hidden, so its click handler cannot be reached from this
            // layout, but a stored enabled flag still takes effect in drawSignalOnGraph.
            medianFilterLayout.setVisibility(View.GONE);
        }
    
        private void setOnClicks () {
            tvExportPaper.setOnClickListener (v -> {
                // Exports the shown record through the activity, naming the file "EKG_" plus its
                // time string, plus an underscore and the first 20 characters of its note when the
                // note is not blank.
                long mTime = minuteECGrecords.get(currentShownECGindex).getTime();
                String timeSt= Utils.UtcInstantToDateString (mTime, "");
                String exportFileNote = minuteECGrecords.get(currentShownECGindex).getNote();
                if (exportFileNote != null && exportFileNote.trim ().length () > 0) {
                    // For a note of "  chest pain while climbing stairs " the trimmed text is cut
                    // to 20 characters, giving "_chest pain while cl".
                    exportFileNote = "_" + exportFileNote.trim ().substring (0, Math.min(20, exportFileNote.trim ().length ()));
                }
                ((MainActivity) getActivity()).
                        exportToFile("EKG_" + timeSt + exportFileNote,
                                minuteECGrecords.get(currentShownECGindex).getTime(),
                                false,
                                true);
            });

            noteLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    noteDialog ();
                }
            });
    
            modeLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                    modeAlertDialog ();
                }
            });
    
            alarmLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    alarmDialog ();
                }
            });

            tvSentToServer.setOnClickListener (v -> {
                // Resends the shown record alone: the span runs from its time for length * 5 / 2
                // milliseconds, so a 400-sample signal gives startT + 1000.
                long startT = minuteECGrecords.get(currentShownECGindex).getTime();
                long stopT= startT + (minuteECGrecords.get(currentShownECGindex).getEcgSignal ().length * 5/2);
                // Shows the record as not synced before the packets are rebuilt; the display
                // changes only if the record is still the one on screen.
                updateRecordSentStatus(currentShownLogTime, false);
                new ResendData (getContext()).execute (startT, stopT);
            });

            // discard all the change to mode, note, symptoms on ui.
            discardButton.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Restores every edited value from its baseline and rewrites the labels, then
                    // editButtonHandler finds no differences and hides the buttons.
                    currentNote = initNote;
                    currentMode = initMode;
                    currentSymptoms = initSymptoms.clone ();
                    currentSentStat = initSentStat;
                    noteText.setText (initNote);
                    modeText.setText (UtilityFunctions.getActivityStr (getContext(), initMode));
                    alarmText.setText (UtilityFunctions.getSymptomStr (getContext(), initSymptoms));
                    tvSentToServer.setText (initSentStat ? R.string.doneVal : R.string.NotSynced);
                    editButtonHandler ();
                }
            });
            // save all the change to mode, note, symptoms, and sync status to database
            saveButton.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    openSaveDialog ();
                }
            });

            nextECG_button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Inside the loaded list, the next record is drawn directly on the click
                    // thread without a database query; past the end, a query for later records is
                    // started.
                    currentShownECGindex++;
                    if (currentShownECGindex < minuteECGrecords.size()){
                        set_currentShownLogTimeunAccurate (minuteECGrecords.get(currentShownECGindex).getTime ());
                        ArrayList<DBModel> minuteRec = new ArrayList<>();
                        minuteRec.add(0, minuteECGrecords.get(currentShownECGindex));
                        drawSignalOnGraph (currentShownLogTime, minuteRec);
                        // Only the post-execute UI refresh is reused, run directly so the info
                        // card and child fragments pick up what drawSignalOnGraph just set;
                        // nothing runs in the background.
                        new LogCalculate (getContext()).onPostExecute (false);
                        syncTimeUIwithECGgraph (currentShownLogTime);
                    }
                    else {
                        // in case we want to load the next packet...
                        manually_load_next_packet = true;
                        // With manually_load_next_packet set, calculateLog fetches records later
                        // than currentShownLogTime and clears the flag afterwards.
                        updateTimeReCalculate (currentShownLogTime, false);
                    }
                }
            });
            preECG_button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Mirrors the next button: inside the list the previous record is drawn at
                    // once; below zero, earlier records are queried and the task is told to scroll
                    // to the end of the signal.
                    currentShownECGindex--;
                    if (currentShownECGindex >= 0){
                        set_currentShownLogTimeunAccurate (minuteECGrecords.get(currentShownECGindex).getTime ());
                        ArrayList<DBModel> minuteRec = new ArrayList<>();
                        minuteRec.add(0, minuteECGrecords.get(currentShownECGindex));
                        drawSignalOnGraph (currentShownLogTime, minuteRec);
                        new LogCalculate (getContext()).onPostExecute (false);
                        syncTimeUIwithECGgraph (currentShownLogTime);
                    }
                    else {
                        manually_load_pre_packet = true;
                        updateTimeReCalculate (currentShownLogTime, true);
                    }
                }
            });

            medianFilterLayout.setOnClickListener(v -> {
                // XOR with true flips the flag; it is then saved to Storage and the current minute
                // is reloaded and redrawn with the new filter set.
                medianFilterIsActive ^= true;
                medianFilterLayout.setSelected (medianFilterIsActive);
                Storage.setMedianFilterEnabled (getContext(), medianFilterIsActive);
                new LogCalculate (getContext()).execute (false); // to update the drawing with the new filter setting
                ((MainActivity) getActivity()).writeNote();
            });

            filterMovingAvgLayout.setOnClickListener (v -> {
                smoothIsActive ^= true;
                filterMovingAvgLayout.setSelected (smoothIsActive);
                Storage.setFilterMovingAvgEnabled (getContext(), smoothIsActive);
                new LogCalculate (getContext()).execute (false); // to update the drawing with the new filter setting
                ((MainActivity) getActivity()).writeNote();
            });

            invertSignalLayout.setOnClickListener (v -> {
                invertIsActive ^= true;
                invertSignalLayout.setSelected (invertIsActive);
                Storage.setInvertSignalEnabled (getContext(), invertIsActive);
                new LogCalculate (getContext()).execute (false); // to update the drawing after inverting the signal
            });

            reportingSpeedLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    SettingFragment.reportingSpeedPickerDialog (getContext(), v, reportingSpeedValue);
                }
            });

            reportingGainLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    SettingFragment.reportingGainPickerDialog (getContext(), v, reportingGainValue);
                }
            });
        }

        private void openSaveDialog () {
            // Asks how much data to resend before saving; the list starts on its first choice,
            // index 0.
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
            builderSingle.setTitle(R.string.dlg_saveChanges);
            builderSingle.setSingleChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.RESEND_DATA_DURATION_LIST),
                    0, null);
            builderSingle.setPositiveButton (R.string.saveVal, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog) dialog).getListView();

                    // The edits become the new baseline before any database work, so the save and
                    // discard buttons hide at once and a later discard returns to the saved
                    // values.
                    initMode = currentMode;
                    initNote = currentNote;
                    initSymptoms = currentSymptoms.clone();
                    initSentStat = false;
                    editButtonHandler();

                    long startT = minuteECGrecords.get(currentShownECGindex).getTime();
                    // The chosen position indexes RESEND_DATA_DURATION_MS_LIST, so the resend span
                    // starts at the shown record and lasts that many milliseconds.
                    long stopT = startT + UtilityFunctions.RESEND_DATA_DURATION_MS_LIST[lw.getCheckedItemPosition()];

                    updateRecordSentStatus(currentShownLogTime, false);

                    new ResendData (getContext ()).execute (startT, stopT);
                }
            });

            builderSingle.setNegativeButton (R.string.cancelVal, null);
            Dialog saveDialog = builderSingle.create ();
            saveDialog.getWindow ().getAttributes ().windowAnimations = R.style.DialogAnimation;
            saveDialog.show ();
        }
    
        private void noteDialog () {
            // A title-less custom dialog for editing the note; it starts with the current edited
            // note and not the stored one.
            Dialog noteDialog = new Dialog (getContext ());
            noteDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
            noteDialog.setContentView (R.layout.dialog_note);
            WindowManager.LayoutParams dlgParam = noteDialog.getWindow ().getAttributes ();
            dlgParam.windowAnimations = R.style.DialogAnimation;
            noteDialog.getWindow ().setAttributes (dlgParam);
            
            TextView titleNote = noteDialog.findViewById (R.id.titleNote);
            titleNote.setText (R.string.addNoteVal);
            
            EditText inputNote = noteDialog.findViewById (R.id.inputNote);
            inputNote.setHint (getString (R.string.AddNoteHint));
            inputNote.setText (currentNote);
            
            TextView doneBtn = noteDialog.findViewById (R.id.doneBtn);
            
            inputNote.setOnKeyListener (new View.OnKeyListener () {
                @Override
                public boolean onKey (View v, int keyCode, KeyEvent event) {
                    // Enter on key down triggers the done button and consumes the event, so the
                    // key does not add a new line to the note.
                    if (event.getAction () == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                doneBtn.callOnClick ();
                                return true;
                        }
                    }
                    return false;
                }
            });
            
            doneBtn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    Log.d(TAG, "init Note : " + initNote);
                    // The note is trimmed before it is stored and compared, so spaces alone do not
                    // count as a change from the baseline.
                    String noteStr = inputNote.getText () .toString ().trim ();
                    Log.d(TAG, "noteStr : " + noteStr);
                    noteText.setText (noteStr);
                    currentNote = noteStr;
                    Log.d(TAG, "current Note : " + currentNote);
                    editButtonHandler();
                    noteDialog.dismiss ();
                }
            });
            noteDialog.show ();
        }
    
        private void modeAlertDialog () {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder (getContext ());
            builderSingle.setTitle (R.string.dlg_chooseMode);
            // The current mode is preselected; -1 leaves no item checked.
            builderSingle.setSingleChoiceItems (UtilityFunctions.getStringResIDValues (getContext(), UtilityFunctions.ACTIVITY_LIST),
                    currentMode, null);
    
            builderSingle.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog) dialog).getListView ();
                    modeText.setText (UtilityFunctions.getActivityStr (getContext(),
                            lw.getCheckedItemPosition ()));
                    // With nothing checked, getCheckedItemPosition returns
                    // ListView.INVALID_POSITION, which is -1, so OK without a choice clears the
                    // mode like the None button.
                    currentMode = lw.getCheckedItemPosition ();
                    editButtonHandler();
                }
            });
            
            builderSingle.setNegativeButton (R.string.none, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    modeText.setText ("");
                    // -1 is the "no mode" value used throughout, matching the value the mode
                    // dialog uses for no checked item.
                    currentMode = -1;
                    editButtonHandler();
                }
            });
            builderSingle.setNeutralButton (R.string.cancelVal, null);
            Dialog addModeDlg = builderSingle.create ();
            addModeDlg.getWindow ().getAttributes ().windowAnimations = R.style.DialogAnimation;
            addModeDlg.show ();
        }
    
        private void alarmDialog () {
        final boolean[] symptoms = new boolean [UtilityFunctions.SYMPTOMS_LIST.length];
        // The dialog edits a copy, so cancelling leaves currentSymptoms as it was.
        System.arraycopy(currentSymptoms ,0, symptoms, 0, currentSymptoms.length);
            
            AlertDialog.Builder builder = new AlertDialog.Builder (getContext ());
            builder.setTitle (R.string.dlg_howFeel);
            builder.setMultiChoiceItems (UtilityFunctions.getStringResIDValues (getContext(), UtilityFunctions.SYMPTOMS_LIST),
                    symptoms,
                    new DialogInterface.OnMultiChoiceClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int which, boolean isChecked) {
                            // Each toggle changes only the copy; currentSymptoms is untouched
                            // until OK is pressed.
                            symptoms[which] = isChecked;
                        }
                    });
            builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (final DialogInterface dialog, int which) {
                    Log.d(InfoFragment.class.getCanonicalName (), "i : " + Arrays.toString (symptoms));
                    Log.d(TAG, "init Symptoms : " + Arrays.toString (initSymptoms));
                    // The copy itself becomes currentSymptoms; the next dialog copies it again, so
                    // the dialogs never share one array.
                    currentSymptoms = symptoms;
                    Log.d(TAG, "current Symptoms : " + Arrays.toString (currentSymptoms));
                    alarmText.setText (UtilityFunctions.getSymptomStr (getContext(), currentSymptoms));
                    editButtonHandler();
                }
            });
            Dialog dlg = builder.create ();
            dlg.getWindow ().getAttributes ().windowAnimations = R.style.DialogAnimation;
            // The dialog is shown only while the activity exists and is not finishing, since
            // showing a window for a closing activity can fail.
            if (getActivity () != null && !getActivity ().isFinishing ())
                dlg.show ();
        }

        private void editButtonHandler() {
        Log.d(TAG, "init symptoms: " + Arrays.toString(initSymptoms) + ", current symptoms: " + Arrays.toString(currentSymptoms));
        // The buttons appear when the note, mode or symptoms differ from their baselines; the sync
        // state is not part of the test.
        boolean btnStat = !currentNote.equals (initNote)
                    || currentMode != initMode
                    || !Arrays.equals (currentSymptoms, initSymptoms);
            if (btnStat) {
                editButtonsLayout.setVisibility (View.VISIBLE);
                // Scrolls to the bottom so the newly visible save and discard buttons come into
                // view.
                mainScrollView.fullScroll (ScrollView.FOCUS_DOWN);
            } else {
                editButtonsLayout.setVisibility (View.GONE);
            }

        // Each changed row gets a light red background and each unchanged row a white one, so the
        // user can see which fields will be saved.
        if (!initNote.equals (currentNote))
            noteLayout.setBackgroundResource (R.color.light_red);
        else noteLayout.setBackgroundResource (R.color.white);

        if (initMode != currentMode) {
            modeLayout.setBackgroundResource (R.color.light_red);
        } else {
            modeLayout.setBackgroundResource (R.color.white);
        }

        if (!Arrays.equals(initSymptoms, currentSymptoms))
            alarmLayout.setBackgroundResource (R.color.light_red);
        else alarmLayout.setBackgroundResource (R.color.white);

        }

        private void init_xor () {
            // Takes the first four characters of the stored authentication string, keeps the low 8
            // bits of each and stores them in xorCode for the filler signal.
            String authString = Storage.getAuthentication (getContext());
            Log.d(TAG, "Authentication loaded");
            char[] auth = authString.toCharArray ();
            try {
                xorCode[0] = (int) (auth[0] & 0xff);
                xorCode[1] = (int) (auth[1] & 0xff);
                xorCode[2] = (int) (auth[2] & 0xff);
                xorCode[3] = (int) (auth[3] & 0xff);
            } catch (ArrayIndexOutOfBoundsException e){
                Log.e(TAG, e.toString());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    
        private void setDateField () {
            // Choosing a date keeps the time of day, truncates the chosen time to the whole minute
            // and reloads both the heart-rate day and the ECG records.
            dpd = new DatePickerDialog (getContext (), new DatePickerDialog.OnDateSetListener () {
                @Override
                public void onDateSet (DatePicker view, int y, int m, int d) {
                    // Emptied first so the old day's chart is not shown while the task runs;
                    // calculateHR refills it.
                    if (hr_time_series != null)
                        hr_time_series.clear();
                    timeSelected.setDate (y, m, d);
                    setTimeDateText ();
                    Log.d(TAG, "LogCalculate instance created 2");
                    set_currentShownLogTimeByUser (timeSelected.getTimeMillis());
                    new LogCalculate (getContext ()).execute (false);
                }
            }, timeSelected.getYear (), timeSelected.getMonth (), timeSelected.getDay ());
    
            dateLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    dpd.show ();
                }
            });
        }
    
        private void setTimeField () {
            // The picker uses the 24-hour format; a new time reloads the ECG minute and also
            // rebuilds the heart-rate series for the same day.
            tpd = new TimePickerDialog (getContext (), new TimePickerDialog.OnTimeSetListener () {
                @Override
                public void onTimeSet (TimePicker view, int hour, int minutes) {
                    timeSelected.setHour (hour, minutes);
                    setTimeDateText ();
                    Log.d(TAG, "LogCalculate instance created 3");
                    set_currentShownLogTimeByUser (timeSelected.getTimeMillis());
                    new LogCalculate (getContext ()).execute (false);
                }
            }, timeSelected.getHour (), timeSelected.getMinute (), true);
            timeLayout.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    tpd.show ();
                }
            });
        }
    
    
        private void setTimeDateText () {
            // The date label is formatted like "EEE dd-MMM" from the selected instant, and the
            // time label is "hour : minute" in locale digits.
            logDate.setText (Utils.UtcInstantToDateString (timeSelected.getTimeDate().getTime(), "EEE dd-MMM"));
            String logTimeValue = NumberFormat.getInstance ().format (timeSelected.getHour ()) + " : ";
            // Pads minutes below 10 with a formatted zero, so 14:09 shows as "14 : 09" and not "14
            // : 9".
            if (timeSelected.getMinute () < 10)
                logTimeValue = logTimeValue + NumberFormat.getInstance ().format (0);
            logTimeValue = logTimeValue + NumberFormat.getInstance ().format (timeSelected.getMinute ());
            logTime.setText (logTimeValue);
            try {
                // Keeps the pickers on the shown time, so reopening them starts from the record on
                // screen; any failure is logged and recorded.
                if (tpd != null) {
                    tpd.updateTime (timeSelected.getHour (), timeSelected.getMinute ());
    
                }
                if (dpd != null) {
                    dpd.updateDate (timeSelected.getYear (), timeSelected.getMonth (), timeSelected.getDay ());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace ();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    
    /**
     * true swaps in the heart-rate chart, sliding in from the left; false swaps in the data chart,
     * sliding in from the right.
     */
    public void onFragmentTransaction (boolean hrOrData) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();
            if (hrOrData) {
                fragmentTransaction.setCustomAnimations (R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.replace(R.id.history_container, heartRateFragmentInstance);
            } else {
                fragmentTransaction.setCustomAnimations (R.anim.enter_from_right, R.anim.exit_to_left);
                fragmentTransaction.replace(R.id.history_container, dataFragmentInstance);
            }
            fragmentTransaction.commit ();
        }
    
        private boolean drawSignalOnGraph(long lowerTimeLimit, ArrayList<DBModel> dbRecords) {
            // Looks up the board version only while none is cached, so it is resolved once per
            // fragment instance and PCB_8 is used when no device-info row is found.
            if(dbRecords.size() > 0){
                PacketDeviceInfoModel currPDIM = null;
                for (int i = 0; (pcbVersion == null && i < dbRecords.size()); i++) {
                    currPDIM = PacketDeviceInfoDatabase.getByTime(getContext(), dbRecords.get(0).getTime());
                    if (currPDIM != null) pcbVersion = currPDIM.getDevicePCBVersion();
                }
                if (pcbVersion == null) pcbVersion = LibConfig.PCB_VERSION_TYPES.PCB_8;
            }

            // Clears every output of the previous draw first, so an empty record list leaves blank
            // series, a zero mean and a "sent" state.
            time_series.clear();
            taggedSamples.clear();
            heartRateMean = 0;
            recordNote = "";
            dbSentStat = true;

            // The end time of the data drawn so far; starting at the first record's own time means
            // no filler is inserted before the first record.
            long prevTimeStamp = dbRecords.size() == 0 ? 0 : dbRecords.get(0).getTime ();
            for (int i = 0; i < dbRecords.size(); i++) {
                List<Integer> allPacketsSignal = new ArrayList<> ();
                Date prvDate = new Date (prevTimeStamp);
                Date currDate = new Date (dbRecords.get(i).getTime ());
                // A gap of more than 5 ms (one sample) between the end of the previous record and
                // the start of this one is filled with generated samples every 5 ms.
                if (currDate.getTime () - prvDate.getTime () > 5L) {
                    long lossStart = prvDate.getTime ();
                    long lossEnd = dbRecords.get(i).getTime ();
                    long currentLossPointer = lossStart + 5L;

                    Log.d(TAG, "lossStart:" + lossStart + " - lossEnd:" + lossEnd + " - lossPointer:" + currentLossPointer);
                    Log.d(TAG, String.format("lossStartDT: " + com.dallatec.ecgpatch.utility.Utils.getDTStr(lossStart, true)
                    + " - lossEndDT: " + com.dallatec.ecgpatch.utility.Utils.getDTStr(lossEnd, true)
                    + " - lossPointerDT: " + com.dallatec.ecgpatch.utility.Utils.getDTStr(currentLossPointer, true)));

                    // The filler count is ((lossEnd - currentLossPointer) + 1) / 5: with lossStart
                    // 1000 and lossEnd 1030, the pointer starts at 1005, the count is 26 / 5 = 5,
                    // and samples land at 1005, 1010, 1015, 1020 and 1025.
                    int[] lossSignal = HeartRateSensor.makeFakeECGData(xorCode,
                            (int) (((lossEnd - currentLossPointer) + 1) / 5L));
                    int sampleCount = -1;
                    while (currentLossPointer < lossEnd) {
                        sampleCount++;
                        Date cur_lossDT = new Date(Utils.UtcToLoc(currentLossPointer));
                        // The modulo repeats the generated array when the gap needs more samples
                        // than it returned.
                        int uartVal = lossSignal[sampleCount % lossSignal.length];
                        time_series.add (cur_lossDT, uartVal);
                        allPacketsSignal.add (uartVal);
                        Log.d(TAG, ("cur_lossPointer:" + currentLossPointer + " - lo:" + sampleCount
                                + " - rec:" + com.dallatec.ecgpatch.utility.Utils.getDTStr(currentLossPointer,
                                true) + ", " + uartVal));
                        currentLossPointer += 5L;
                    }
                }

                Date curRecTime = new Date (dbRecords.get(i).getTime ());
                // A copy of the stored samples is filtered, so the record in minuteECGrecords
                // keeps its original values for later draws and for resending.
                int[] currentSignal = ArrayUtils.clone(dbRecords.get(i).getEcgSignal());

                if (currentSignal != null) {

                    for (int j = 0; j < currentSignal.length; j++) {
                        currentSignal[j] = (int) (currentSignal[j]);
                    }

                    // smooth out the signal based on the user selection.

                    if (invertIsActive || smoothIsActive || medianFilterIsActive) {
                        // Filters work on a boxed Float copy and are applied in a fixed order:
                        // median, then smoothing, then inversion. The results are rounded back
                        // into currentSignal, a copy, so a record shown again starts from its
                        // stored samples.
                        Float[] floatTypeSignal = new Float[currentSignal.length];
                        for (int j = 0; j < currentSignal.length; j++) {
                            floatTypeSignal[j] = currentSignal [j] * 1.0f;
                        }

                        // The adaptive median filter needs the R-peak positions, so Pan-Tompkins
                        // first runs on the samples at 200 samples per second, the same rate as
                        // the 5 ms spacing.
                        if (medianFilterIsActive) {
                            PanTompkins panTompkinsObj = new PanTompkins (200);
                            ResultInfo ResultInfoObj = panTompkinsObj.runOnMVsamples (floatTypeSignal);
                            int[] pkIndices = new int[ResultInfoObj.rPeaks.size ()];
                            for (int j = 0; j < ResultInfoObj.rPeaks.size (); j++) {
                                pkIndices[j] = ResultInfoObj.rPeaks.get (j).intValue ();
                            }
                            AdaptiveMedianFilter amf = new AdaptiveMedianFilter<Integer> ();
                            floatTypeSignal = (Float[]) amf.apply (floatTypeSignal, 200, pkIndices, null);
                        }
                        //---------------------------- SMOOTHING FILTER ----------------------------//
                        if (smoothIsActive) {
                            // Config.WHICH_SMOOTHING_ACTIVE chooses between a 5-point moving
                            // average and wavelet denoising at 200 Hz; any other value leaves the
                            // signal unsmoothed.
                            switch (Config.WHICH_SMOOTHING_ACTIVE) {
                                case MOVING_AVG:
                                    floatTypeSignal = MovingAverage.exec (floatTypeSignal, 5, 1.0f);
                                    break;
                                case WAVELET:
                                    WaveletDenoiser wd = new WaveletDenoiser<Integer> ();
                                    floatTypeSignal = ArrayUtils.toObject (wd.Run (ArrayUtils.toPrimitive (floatTypeSignal), 200));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Inversion runs last, on the already filtered signal.
                        if (invertIsActive) {
                            floatTypeSignal = Invert.Run (floatTypeSignal);
                        }
                        // Rounds the filtered floats back into the int copy; floatTypeSignal has
                        // the same length as currentSignal only if each filter keeps the length.
                        for (int j = 0; j < floatTypeSignal.length; j++) {
                            currentSignal [j] = Math.round(floatTypeSignal [j]);
                        }
                    }

                    int sampleIndex = -1;
                    for (int sample : currentSignal) {
                        sampleIndex++;
                        // Each sample is placed 5 ms after the previous one, so the first sample
                        // of a record sits at its stored time + 5 ms, and the series holds local
                        // time.
                        curRecTime.setTime (curRecTime.getTime () + 5L);
                        Date pickDate = (new Date (Utils.UtcToLoc(curRecTime.getTime())));
                        time_series.add (pickDate, sample);
                        allPacketsSignal.add (sample);
                        // Tag indexes are relative to the record's own signal, so a hit stores the
                        // sample's position in time_series, which also counts earlier records and
                        // filler.
                        if (dbRecords.get(i).getTagIndexes() != null && dbRecords.get(i).getTagIndexes().contains(sampleIndex)) {
                            int seriesIndex = time_series.getItemCount() - 1;
                            if (taggedSamples.size() == 0) {
                                taggedSamples.add(seriesIndex);
                            } else {
                                int lastIndex = taggedSamples.get(taggedSamples.size() - 1);
                                int tagCyclePacketCount = HeartRateSensor.TagCyclePacketCount(dbRecords.get(i).getSampleByteCount());
                                // Integer division keeps a later tag only when the gap is large:
                                // with tagCyclePacketCount 10, a gap of 150 gives 15 > 11, but 110
                                // gives 11 and is dropped unless the sample lies in the first 10
                                // of its record.
                                boolean isFarFromLastTag = (seriesIndex - lastIndex) / tagCyclePacketCount > (tagCyclePacketCount + 1);
                                boolean isAtBeginning = (sampleIndex < tagCyclePacketCount);
                                if (isFarFromLastTag || isAtBeginning) {
                                    taggedSamples.add(seriesIndex);
                                }
                            }
                        }
                    }

                    // curRecTime now points at the last sample, so the next record's gap test
                    // measures from the end of this one.
                    prevTimeStamp = curRecTime.getTime ();
                    if (dbRecords.get(i).getNote () != null && dbRecords.get(i).getNote ().trim ().length () > 0) {
                        // Each record with a note overwrites the previous one, so only the last
                        // non-blank note survives, with the "/r/n" marker appended.
                        recordNote = dbRecords.get(i).getNote ().trim () + "/r/n";
                    }
                    // Adds each record's HR divided by the record count in integer arithmetic, so
                    // with a single record the mean is its HR, but HR 71 over two records adds 35.
                    heartRateMean += dbRecords.get(i).getHR ()/dbRecords.size ();
                    dbMode = dbRecords.get(i).getMode ();
                    dbAlarm = dbRecords.get(i).getAlarm ();
                    
                    // The sync state comes from the row packet table: a missing row or one not yet
                    // sent marks the whole drawn set as not synced.
                    RowPacketModel dbRecordResent = MainDatabase.getByDT (getContext(),
                            dbRecords.get(i).getTime ());
                    
                    if (dbRecordResent == null || !dbRecordResent.getIsSent ())
                        dbSentStat &= false;
                    Log.d(TAG, "tagIndexes in dbRecord:" + dbRecords.get(i).getTagIndexes());
                    // Writes the drawn samples of this record, including any filler before it, to
                    // a log named "history_" plus the record's time string.
                    new DataLogger (getContext (), "history_"+
                            Utils.UtcInstantToDateString (dbRecords.get(i).getTime (), ""), false)
                            .write (ArrayListHelper.ArrayToString (allPacketsSignal, false));
                }
            }
            // Reports "empty" only for an empty list; the list is still drawn, and the series
            // cleared, either way.
            return dbRecords.size()==0;
        }

        // This is for times that get selected by the user (Time of day selection)
        void set_currentShownLogTimeByUser (long tc) {
            // Truncates to a whole minute: 125000 ms becomes 120000 ms, so calculateLog's
            // 60-second window covers the selected minute from its start.
            currentShownLogTime = tc;
            Log.d(TAG, "time selected " + logTime);
            currentShownLogTime = (currentShownLogTime / 60000) * 60000;
        }

        // This is for times that get loaded internally (when we try to display a new packet)
        public void set_currentShownLogTimeunAccurate (long tc) {
            // Keeps the exact record time so the next or previous query starts from the record
            // itself, not from the minute it falls in.
            currentShownLogTime = tc;
            Log.d(TAG, "time selected unaccur " + tc);
        }

        /**
         * Moves the labels to newTime, swaps in the data chart and reloads in the background;
         * backward asks the data fragment to scroll to the end of the loaded signal.
         */
        public void updateTimeReCalculate (long newTime, boolean backward) {
            syncTimeUIwithECGgraph (newTime);
            onFragmentTransaction (false);
            Log.d(TAG, "LogCalculate instance created 4");
            new LogCalculate (getContext()).execute (false, backward);
        }
    
        private void syncTimeUIwithECGgraph (final long timeLong) {
            // Posted to the UI thread because calculateLog calls this from doInBackground and the
            // labels and pickers may only be changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String timeSt = Utils.UtcInstantToDateString (timeLong, "");
                    Log.d(TAG, "syncTimeUIwithECGgraph with " + timeSt);
                    timeSelected.setTimeMillis (timeLong);
                    setTimeDateText();
                }
            });
        }
        
        /**
         * Packs the current series and display bounds for a child fragment; the y bound is stored
         * as a long, and "pcbVer" holds the enum ordinal and is left out until a version is known.
         */
        public Bundle getTimeSeries () {
            Bundle bundle = new Bundle ();
            bundle.putSerializable ("signal", time_series);
            bundle.putSerializable ("tags", taggedSamples);
            bundle.putSerializable ("hr", hr_time_series);
            bundle.putLong ("minx", minXtoShow);
            bundle.putLong ("miny", minYtoShow);
            bundle.putLong ("beginday", timeSelected.getBeginningOfDay());
            if (pcbVersion != null) {
                bundle.putInt ("pcbVer", pcbVersion.ordinal());
            }
            return bundle;
        }
    
        public void updateRecordSentStatus (long timeMs, boolean sync) {
            // Updates the display only for the record on screen, so a status change for any other
            // time changes nothing; the context check skips it once the fragment is detached.
            if (getContext() != null && currentShownLogTime == timeMs) {
                initSentStat = sync;
                dbSentStat = sync;
                tvSentToServer.setText (sync ? R.string.doneVal : R.string.NotSynced);
            }
        }

        /**
         * Runs the load behind a waiting dialog: the heart-rate series and ECG records are read in
         * the background and the UI is updated in onPostExecute on the main thread.
         */
        private class LogCalculate extends AsyncTask<Boolean, Integer, Boolean> {
            WaitingDialog waitingDialog;
            boolean scrollToLastPart;
        
            public LogCalculate(Context context) {
                waitingDialog = new WaitingDialog(context);
            }
        
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitingDialog.show();
            }
        
            @Override
            protected Boolean doInBackground(Boolean... booleans) {
                // The heart-rate series is rebuilt on every run, whichever ECG records are loaded.
                calculateHR ();
                Log.d(TAG, "HR calculated");
                // true as the first argument stops after the heart-rate day and returns true, so
                // onPostExecute treats the ECG part as empty.
                if (booleans[0])
                    return true;
                // The optional second argument is passed to the data fragment as scrollToLastPart;
                // it defaults to false when absent.
                scrollToLastPart = booleans.length >= 2 ? booleans[1]: false;
                return calculateLog ();
            }
        
            @Override
            protected void onPostExecute (Boolean isEmpty) {

                Log.d(TAG, "on Post Execute");
                waitingDialog.dismiss ();
                // Both charts get their series whether or not they are on screen, so swapping
                // fragments later shows current data.
                if (heartRateFragmentInstance != null) {
                    heartRateFragmentInstance.updateTimeSeries (hr_time_series,
                            timeSelected.getBeginningOfDay(), minXtoShow, minYtoShow);
                }
                if (dataFragmentInstance != null) {
                    if (time_series.getItemCount() > 0)
                        dataFragmentInstance.updateTimeSeries (time_series, scrollToLastPart, taggedSamples, pcbVersion);
                    else
                        dataFragmentInstance.clearTimeSeries();
                }
                // isEmpty is false when records were drawn: the data chart is shown and the info
                // card is loaded from the values drawSignalOnGraph left behind.
                if (!isEmpty) {
                    onFragmentTransaction (false); // show the data fragment
                    // Shows the mean in bpm only when Utils.hrIsInNormalRange accepts it, and "--"
                    // otherwise.
                    heartRateText.setText (Utils.hrIsInNormalRange (heartRateMean) ? heartRateMean + "bpm" : "--");
                    if (recordNote.trim ().length () > 0) {
                        noteText.setText (recordNote.replaceAll ("/r/n", ""));
                    } else {
                        noteText.setText ("");
                    }
                    // The baseline and the edit start from the same stored note, so a freshly
                    // loaded record shows no pending changes.
                    initNote = recordNote.trim ().replaceAll ("/r/n" ,"");
                    currentNote = recordNote.trim ().replaceAll ("/r/n" ,"");
                    modeText.setText (UtilityFunctions.getActivityStr (getContext(),
                            dbMode));
                    initMode = dbMode;
                    currentMode = dbMode;

                    alarmText.setText (UtilityFunctions.getSymptomStr (getContext(), dbAlarm));
                    // Clones keep the baseline, the edited symptoms and dbAlarm as separate
                    // arrays, so ticking a symptom cannot change the baseline.
                    initSymptoms = dbAlarm.clone ();
                    currentSymptoms = dbAlarm.clone ();
                    tvSentToServer.setText (dbSentStat ? R.string.doneVal : R.string.NotSynced);
                    initSentStat = dbSentStat;
                    currentSentStat = dbSentStat;
                    infoCard.setVisibility (View.VISIBLE);
                    infoLayout.setVisibility (View.VISIBLE);
                    nextECGLayout.setVisibility (View.VISIBLE);
                    preECG_button.setVisibility (View.VISIBLE);
                    nextECG_button.setVisibility (View.VISIBLE);
                    dispOptLayout.setVisibility (View.VISIBLE);
                    pdfOptLayout.setVisibility (View.VISIBLE);
                    editButtonHandler();
                } else {
                    // Without records only the heart-rate chart is shown and the record details
                    // and display options are hidden.
                    onFragmentTransaction (true); // show the heart rate fragment
                    infoCard.setVisibility (View.GONE);
                    infoLayout.setVisibility (View.GONE);
                    nextECGLayout.setVisibility (View.GONE);
                    dispOptLayout.setVisibility (View.GONE);
                    pdfOptLayout.setVisibility (View.GONE);
                }
            }
        
            /**
             * Rebuilds hr_time_series for the selected day from the heart-rate table in 100-second
             * buckets, smoothing between filled buckets and dropping to 0 for empty ones.
             */
            private boolean calculateHR() {
                long beginning_of_day = timeSelected.getBeginningOfDay();
                Log.d(TAG, "beginning of day " + beginning_of_day);
                hr_time_series.clear();
                // The day spans 86400000 ms, 24 hours, from the beginning of the selected day.
                long end_of_day = beginning_of_day + 86400000L;
            // Falls back to G.context when the fragment is detached, so the query still runs if
            // the task outlives the view.
            Context context = getContext() == null ? G.context : getContext();
                ArrayList<HRModel> hrs = HRDatabase.getModelBaseTime(beginning_of_day, end_of_day, context);
                if (hrs.size() == 0) {
                    Log.d(TAG, String.valueOf(beginning_of_day));
                    hr_time_series.clear();
                    return false;
                }
                try {
                    // Walks backwards so removing a zero reading does not shift the readings still
                    // to be checked.
                    for (int i = hrs.size() - 1; i >= 0; i--) {
                        if (hrs.get(i).getHR() == 0) {
                            hrs.remove(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace ();
                    FirebaseCrashlytics.getInstance ().recordException (e);
                }
                
                double smoothedVal = 0;
                // Buckets end at beginning_of_day + 100000, + 200000 and so on; the first reading
                // not yet consumed decides whether the current bucket has data, which relies on
                // the rows being in ascending time order.
                long every_100_sec_time = beginning_of_day + 100000;
                int counter = 0;
                int valueCount = 1;
                minXtoShow = beginning_of_day;
                while (every_100_sec_time < end_of_day) {
                    if (counter >= hrs.size ()) {
                        break;
                    }
                    
                    // Sums every reading before the bucket end; readings from earlier empty
                    // buckets are consumed by the first bucket reached after them.
                    if (hrs.get (counter).getTime () < every_100_sec_time) {
                        
                        int sumHr = hrs.get(counter).getHR();
                        int c = counter + 1;
                        valueCount = 1;
                        while (c < hrs.size()
                                && hrs.get(c).getTime() < every_100_sec_time) {
                            sumHr += hrs.get(c).getHR();
                            valueCount++;
                            c++;
                        }
                        // The first bucket after a gap takes the plain average; later ones weigh
                        // the previous point by 1/3 and the new average by 2/3, so 60 followed by
                        // 90 gives (30 + 90) / 1.5 = 80.
                        if (smoothedVal == 0)
                            smoothedVal = (double) sumHr/valueCount;
                        else
                            smoothedVal = (smoothedVal*0.5 + (double) sumHr/valueCount)/1.5;
                        // The point is dated at the first reading of the bucket, converted to
                        // local time, not at the bucket boundary.
                        hr_time_series.add(new Date (Utils.UtcToLoc(hrs.get(counter).getTime())), smoothedVal);
                        // Uses the unsmoothed integer average, so a bucket of 58 and 61 gives 59
                        // and lowers the y bound below 60.
                        if (minYtoShow > sumHr/valueCount)
                            minYtoShow = sumHr/valueCount;
                        // Only the first filled bucket sets the x bound, because afterwards
                        // minXtoShow no longer equals the beginning of the day.
                        if (minXtoShow == beginning_of_day)
                            minXtoShow = Utils.UtcToLoc(every_100_sec_time); // the point before the signal starts
                        counter = c;
                        
                    } else {
                        // An empty bucket adds a 0 point at its end and resets smoothing, so the
                        // chart drops to zero across gaps.
                        hr_time_series.add(new Date (Utils.UtcToLoc(every_100_sec_time)),  0);
                        smoothedVal = 0;
                    }
                    every_100_sec_time = every_100_sec_time + 100000;
                }
                return true;
            }
        
            private boolean calculateLog() {
                // The flags from the previous and next buttons choose the query: records earlier
                // than, or later than, currentShownLogTime; otherwise the 60 seconds starting at
                // it.
                if (manually_load_pre_packet) {
                    minuteECGrecords = MainDatabase.getModelLowerThanTime(currentShownLogTime, getContext());
                }
                else if (manually_load_next_packet) {
                    minuteECGrecords = MainDatabase.getModelGreaterThanTime(currentShownLogTime, getContext());
                }
                else {
                    minuteECGrecords = MainDatabase.getModelBaseTime(currentShownLogTime, currentShownLogTime + 60*1000, getContext());
                }

                // With no records, both flags are cleared and the draw outputs reset, and true
                // reports an empty result so the heart-rate chart is shown.
                if (minuteECGrecords == null || minuteECGrecords.size() <= 0) {
                    manually_load_pre_packet = false;
                    manually_load_next_packet = false;
                    time_series.clear();
                    heartRateMean = 0;
                    taggedSamples.clear();
                    recordNote = "";
                    dbSentStat = true;
                    return true;
                }

                // Moves the shown time to the first record found, so a later stepping query starts
                // from it, and updates the labels on the UI thread.
                set_currentShownLogTimeunAccurate (minuteECGrecords.get(0).getTime());
                manually_load_pre_packet = false;
                manually_load_next_packet = false;
                syncTimeUIwithECGgraph (minuteECGrecords.get(0).getTime());

                ArrayList<DBModel> minuteRec = new ArrayList<>();
                currentShownECGindex = 0;
                // Only the first record is drawn and the index reset to 0; the next and previous
                // buttons then walk the rest of minuteECGrecords.
                minuteRec.add(0, minuteECGrecords.get(0));

                return drawSignalOnGraph (currentShownLogTime, minuteRec);
            }
        }
    
        /**
         * Rebuilds and stores the packets for a time span with the edited note, mode and symptoms,
         * then asks the activity to sync; the toast reports success or a retry request.
         */
        private class ResendData extends AsyncTask<Long, Integer, Boolean>{
            WaitingDialog waitingDialog;
        
            public ResendData (Context context) {
                waitingDialog = new WaitingDialog (context);
            }
        
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitingDialog.show();
            }
        
            @Override
            protected Boolean doInBackground(Long... in_longs) {
                return calculateSignal (in_longs);
            }
        
            @Override
            protected void onPostExecute (Boolean stat) {
                Log.d(TAG, "on Post Execute");
                waitingDialog.dismiss ();
                
                // stat is false only when calculateSignal caught an exception; the message text is
                // adjusted to the app type by the utility helper.
                Toast.makeText (getContext(), com.dallatec.ecgpatch.utility.Utils.makeTextCompatibleWithAppType(getContext(),
                        stat ? R.string.scheduleSendDataNotif : R.string.TryAgain), Toast.LENGTH_LONG).show ();
            }
            
            /**
             * Reads the records in [in_longs[0], in_longs[1]] by the database's time query,
             * rewrites each record's packet with the current edits and stores it as unsent.
             */
            private boolean calculateSignal (Long... in_longs) {
                try {
                    long begin_time = in_longs[0];
                    long end_time = in_longs[1];
                    Log.d(TAG, "time selected - from: " + begin_time + ",  to: " + end_time);
                    ArrayList<DBModel> dbModels = MainDatabase.getModelBaseTime(begin_time, end_time, getContext());
                    for (int p_i = 0; p_i < dbModels.size(); p_i++) {
                        DBModel currentDbRecord = dbModels.get(p_i);
    
                        Log.d(TAG, "current Mode : " + currentMode);
                        Log.d(TAG, "current Symptoms : " + currentSymptoms);
                        Log.d(TAG, "current Note : " + currentNote);
                        
                        PacketDeviceInfoModel currPDIM = PacketDeviceInfoDatabase.getByTime(getContext(),
                                currentDbRecord.getTime ());
                        
                        // Device details come from the device-info row matching the record time;
                        // without one, empty strings and PCB_8 are used.
                        String macAddress = currPDIM != null ? currPDIM.getDeviceMacAddress() : "";
                        String bleFirmwareVer = currPDIM != null ? currPDIM.getDeviceFirmwareVersion() : "";
                        String appVersion = currPDIM != null ? currPDIM.getAppVersion() : "";
                        LibConfig.PCB_VERSION_TYPES pcbVer = currPDIM != null ? currPDIM.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;
                        // The stored samples, not the filtered display copy, go into the packet,
                        // together with the edited note, mode and symptoms and the current user
                        // id.
                        byte[] currentPacket = new PacketFunctions(currentDbRecord.getEcgSignal(),
                                true,
                                currentNote,
                                currentMode,
                                currentSymptoms,
                                currentDbRecord.getScale(),
                                currentDbRecord.getBattery(),
                                currentDbRecord.getHR(),
                                Storage.getUserId(getContext()),
                                currentDbRecord.getTime(),
                                currentDbRecord.getTagIndexes(),
                                currentDbRecord.getSampleByteCount (),
                                pcbVer, macAddress, bleFirmwareVer)
                                .makePacketFromData(getContext(),
                                        currentDbRecord.getTime(),
                                        currentDbRecord.getEcgSignal(),
                                        currentDbRecord.getTagIndexes(),
                                        true);
                        
                        // The rebuilt packet replaces the row under the record's ID and time with
                        // its sent flag false, so the sync step picks it up again.
                        MainDatabase.updateRowPacket(new RowPacketModel(currentDbRecord.getID(),
                                        currentDbRecord.getTime(),
                                        currentPacket,
                                        false),
                                getContext());
                    }
    
                    // The heart-rate rows of the same span get the same note, symptoms and mode,
                    // and then the activity is asked to start syncing.
                    ArrayList<HRModel> hRModels = HRDatabase.getModelBaseTime(begin_time, end_time, getContext());
                    for (int p_i = 0; p_i < hRModels.size(); p_i++) {
                        hRModels.get(p_i).setNote(currentNote);
                        hRModels.get(p_i).setAlarm (currentSymptoms);
                        hRModels.get(p_i).setMode(currentMode);
                        HRDatabase.updateRowPacket(hRModels.get(p_i), getContext());
                    }
    
                    ((MainActivity)getActivity()).broadcastToSyncMan(getContext());

                }
                catch (Exception e) {
                    // Any failure in the rebuild, including a detached fragment, is logged and
                    // recorded, and false makes onPostExecute show the retry message.
                    e.printStackTrace ();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
                return true;
            }
        }
    }
