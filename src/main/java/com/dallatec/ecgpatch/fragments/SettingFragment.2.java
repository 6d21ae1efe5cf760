package com.dallatec.ecgpatch.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class SettingFragment extends Fragment {

    public static final String [] reportingSpeeds = new String[]{"25", "50"};
    public static final String [] reportingGains = new String[]{"5", "10", "20"};

    TextView scaleValue;
    RelativeLayout fwLayout;

    private static final String TAG = SettingFragment.class.getSimpleName();

    public static void reportingSpeedPickerDialog(Context context, View view, final TextView tvDispValue) {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);

        // set values for the dialog
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.reportingSpeed);
        final NumberPicker picker = dialog.findViewById(R.id.picker);
        picker.setDisplayedValues(reportingSpeeds);
        picker.setMinValue(0);
        // The max index must stay reportingSpeeds.length - 1 or the picker shows values beyond the
        // array.
        picker.setMaxValue(1);
        picker.setWrapSelectorWheel(false);
        // If the stored speed is not in reportingSpeeds, indexOf gives -1; NumberPicker clamps it
        // to the minimum, so "25" is shown.
        picker.setValue(ArrayUtils.indexOf(reportingSpeeds, "" + Storage.getReportingSpeed(context)));

        TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String speedVal = reportingSpeeds[picker.getValue()];
                tvDispValue.setText(speedVal + "mm/s");
                Storage.setReportingSpeed(context, Integer.parseInt(speedVal));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void reportingGainPickerDialog(Context context, View view, final TextView tvDispValue) {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);

        // set values for the dialog
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.reportingGain);
        final NumberPicker picker = dialog.findViewById(R.id.picker);
        picker.setDisplayedValues(reportingGains);
        picker.setMinValue(0);
        // The max index must match reportingGains.length - 1 (2 for three gains).
        picker.setMaxValue(2);
        picker.setWrapSelectorWheel(false);
        picker.setValue(ArrayUtils.indexOf(reportingGains, "" + Storage.getReportingGain(context)));

        TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen index points into reportingGains; the value is stored as an int and
                // shown in mm/mV.
                String speedVal = reportingGains[picker.getValue()];
                tvDispValue.setText(speedVal + "mm/mV");
                Storage.setReportingGain(context, Integer.parseInt(speedVal));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private BLEListener BLECallback;
    private writeNoteService noteCallback;

    public interface BLEListener {
        void stopBLE();
    }

    public interface profileListener {
        void showProfileFragment();
    }

    public interface writeNoteService {
        void writeNote();
    }

    /*
        -------------------------------- dialogs --------------------------------
    */

    private void scaleOnValueDialog(View view) {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);

        // set text values
        TextView tvTitle = dialog.findViewById(R.id.titleNote);
        tvTitle.setText(R.string.EnterScaleValue);
        final EditText inputScale = dialog.findViewById(R.id.inputNote);
        inputScale.setHint(R.string.hint_enterScaleValue);
        inputScale.setText("" + Storage.getScaleOnView(getContext()));
        // The decimal flag lets values like 1.5 be typed; anything Float.parseFloat rejects is
        // caught below and the dialog closes with the old scale kept.
        inputScale.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        final TextView continueBtn = dialog.findViewById(R.id.doneBtn);
        inputScale.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d(TAG, "key code and event " + keyCode + "  " + event);
                // Only ACTION_DOWN counts, so a single Enter press does not fire the done action
                // twice (once on down, once on up).
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    continueBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueClicked(v);
            }
            private void continueClicked(View v) {
                try {
                    float result = Float.parseFloat(inputScale.getText().toString());
                    Storage.setScaleOnView(getContext(), result);
                    scaleValue.setText("" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                // The dialog closes whether or not parsing worked, so bad input is dropped
                // silently apart from the log.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void confirmID(final String inputID) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The ID is saved before the packet-ID check and the note callback run, so
                        // both see the new value.
                        Storage.setUserId(getActivity().getApplicationContext(), inputID);
                        checkAndShowPacketID(inputID);
                        if (noteCallback != null)
                            noteCallback.writeNote();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_set_id)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    private void confirmForgetDevice() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Storage.setMacAddress(getContext(), "");
                        Log.d(TAG, "deviceMacInAPP set 02: read:" + Storage.getMacAddress(getActivity().getApplicationContext()));
                        Storage.setConnectionTimesCount(getActivity().getApplicationContext(), 0);
                        Log.d(TAG, "firmwareRevVal cleared");
                        G.setFirmwareValue("");
                        G.setHardwareValue(null);
                        G.setFirmwareConfig(null);
                        G.setDeviceInternalMacAddressValue("");
                        if (BLECallback != null)
                            BLECallback.stopBLE();

                        Toast.makeText(getContext(), R.string.forget_device_message, Toast.LENGTH_SHORT).show();
                        // fwLayout must be set before this dialog is used, or hiding it throws.
                        fwLayout.setVisibility(View.GONE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_forget_device).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /*
            -------------------------------- resend --------------------------------

     */

    private void doResendData() {
        new ResendTask(getContext()).execute(true, false);
    }


    private void setId(View view) {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);

        // set values for the dialog
        TextView tvTitle = dialog.findViewById(R.id.titleNote);
        tvTitle.setText(R.string.enterIDVal);
        final EditText inputNote = dialog.findViewById(R.id.inputNote);
        TextView doneButton = dialog.findViewById(R.id.doneBtn);
        inputNote.setHint(getString(R.string.hint_PacketID));
        inputNote.setText(Storage.getUserId(getContext()));

        Utils.setPacketIDEditTextFilter(inputNote);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String idVal = inputNote.getText().toString();

                // Only an ID of exactly 12 characters goes to the confirm step; any other length
                // shows an error and the dialog closes anyway.
                if (idVal.length() != 12) {
                    Toast.makeText(getContext(), R.string.incorrectPID, Toast.LENGTH_LONG).show();
                } else {
                    confirmID(idVal);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void clearCacheDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        MainDatabase.deleteAll(getContext());
                        HRDatabase.deleteAll(getContext());
                        PacketDeviceInfoDatabase.deleteAll(getContext());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_clear_cache)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    private boolean setNewLocale(String locale, boolean restartProcess) {
        G.localeManager.setNewLocale(getContext(), locale);
        Intent intent = new Intent(getContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK relaunches MainActivity in a fresh task so the new locale
        // applies to every screen.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (restartProcess) {
            // System.exit ends the whole process after the restart intent is queued, so in-memory
            // state is lost.
            System.exit(0);
        } else {
            Toast.makeText(getContext(), "Activity restarted", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The task is an inner class and calls the fragment's getContext() and getActivity() on the
     * worker thread; the loop stops once neither can give a context.
     */
    private class ResendTask extends AsyncTask<Boolean, Integer, Boolean> {

        Context resendTaskContext;
        int cnt = 0;

        public ResendTask (Context context) {
            resendTaskContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (resendTaskContext != null) {

                    Toast.makeText(resendTaskContext, R.string.ScheduledToSyncDataCheck, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            boolean rebuildPackets = true;
            // A missing or empty args array keeps the default of rebuilding packets; only an
            // explicit false as the first argument turns it off.
            if (args != null && args.length != 0 && !args[0]) {
                rebuildPackets = false;
            }
            boolean writeFiles = false;
            // File writing is opt-in: it needs a second argument that is true, so doResendData's
            // (true, false) rebuilds packets without writing CSV files.
            if (args != null && args.length > 1)
                writeFiles = args[1];
            SimpleDateFormat fileNameTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Long> allDTs = MainDatabase.getAllRecordedDates(getContext(), 0l, 0, 0, true);
            final List<Long> allDTsFinal = allDTs;
            for (Long dt : allDTs) {
                try {
                    // stops at the first negative date or once no context is left
                    if (dt < 0 )
                        break;
                    if (getContext() == null && (getActivity() == null || getActivity().getApplicationContext() == null))
                        break;
                    DBModel curModel = MainDatabase.getModelBaseTime(dt, getContext());
                    Log.d(TAG, "update sent status for* id:?? time:" + dt);
                    // Rows without a parsed model (null or non-positive ID) are not rebuilt; their
                    // raw packet is only marked unsent so the sync sends it again.
                    if (curModel == null || curModel.getID() <= 0) {
                        RowPacketModel packet = MainDatabase.getByDT(getContext(), dt);
                        if (packet != null) {
                            MainDatabase.updateRowPacketSentState(packet.getID(), false, getContext());
                            cnt++;
                        }
                    } else {
                        Log.d(TAG, "**update sent status** note:" + curModel.getNote() + " - mode:" + curModel.getMode() + " - alarm:" + curModel.getAlarm() + " - scale:" + curModel.getScale() + " - HR:" + curModel.getHR() +
                                " - ID:" + curModel.getID() + " - PacketID:" + curModel.getPacketID() + " - Time:" + curModel.getTime());

                        if (writeFiles) {
                            try {
                                // The stored ECG bytes are decoded with the auth array from
                                // Storage before export, so the CSV holds sample values, not the
                                // raw stored bytes.
                                List<Integer> data = HeartRateSensor.getArrayList(curModel.getEcgSignal(), 0, curModel.getEcgSignal().length, Storage.getAuthArray(getContext()));
                                Integer[] intEcg = data.toArray(new Integer[0]);
                                int[] iData = ArrayUtils.toPrimitive(intEcg);

                                // When the alarm is null only a comma is written, with no line
                                // break, so that record's CSV has one line fewer than one that has
                                // an alarm.
                                String dataInCSV =  "\r\n" + curModel.getTime() + ",\r\n" + ((curModel.getAlarm() == null? "," : ArrayUtils.toString(curModel.getAlarm()) + ",\r\n" ) +
                                        ArrayListHelper.ArrayToString(UtilityFunctions.floatToBytes(curModel.getScale()), false) + ",\r\n" +
                                        ArrayListHelper.ArrayToString(UtilityFunctions.shortToBytes((short) curModel.getBattery()), false))
                                        .toLowerCase().replace("[", "").replace("]", "").replace("{", "").replace("}", "");
                                // Booleans printed by ArrayUtils.toString appear as
                                // "true"/"false"; they are turned into 1/0 here, after the earlier
                                // lowercase pass, so the match is exact.
                                dataInCSV = (dataInCSV.replace("true", "1").replace("false", "0")) + curModel.getMode() + ",\r\n" + curModel.getHR() + ",\r\n" + (curModel.getNote() == null? "" : curModel.getNote()) + ",\r\n";
                                dataInCSV += ArrayUtils.toString(iData).replace("[", "").replace("]", "").replace("{", "").replace("}", "");

                                // The file name follows the record time to the second, so two
                                // records in the same second map to the same name.
                                String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(curModel.getTime()));
                                DataLogger dl = new DataLogger(getContext(), fileName);
                                dl.write(dataInCSV);
                                dl.release();
                                cnt++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            finally {
                                // The finally block runs even when writing fails, so a toast is
                                // queued for every record exported; getActivity() is read on the
                                // worker thread and is null once the fragment is detached.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count shown is always 0; only the total comes from
                                        // allDTsFinal, which is kept as a final copy so the
                                        // anonymous Runnable can read it.
                                        Toast.makeText(getContext(), "0 of " + allDTsFinal.size() + " file created..." , Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        if (rebuildPackets) {
                            try {
                                // Without device info for this time, an empty MAC, firmware and
                                // app version and the PCB_8 board type go into the rebuilt packet.
                                PacketDeviceInfoModel pdi = PacketDeviceInfoDatabase.getByTime(getContext(), curModel.getTime());
                                String macAddress = pdi != null? pdi.getDeviceMacAddress():"";
                                String firmwareVersion = pdi != null? pdi.getDeviceFirmwareVersion():"";
                                String appVersion = pdi != null? pdi.getAppVersion():"";
                                LibConfig.PCB_VERSION_TYPES pcbVersion = pdi != null? pdi.getDevicePCBVersion():LibConfig.PCB_VERSION_TYPES.PCB_8;
                                PacketFunctions packetFuncs = new PacketFunctions(curModel.getEcgSignal(), false, curModel.getNote(), curModel.getMode(), curModel.getAlarm(),
                                        curModel.getScale(), curModel.getBattery(), curModel.getHR(), Storage.getUserId(getContext()), curModel.getTime(), curModel.getTagIndexes(), curModel.getSampleByteCount(), pcbVersion, macAddress, firmwareVersion);
                                byte[] packet = packetFuncs.makePacketFromData(getContext(), curModel.getTime(), curModel.getEcgSignal(), curModel.getTagIndexes(), true);
                                // The rebuilt packet replaces the stored row with its sent flag
                                // false, so the sync triggered in onPostExecute sends it again.
                                MainDatabase.updateRowPacket(new RowPacketModel(curModel.getID(), curModel.getTime(), packet, false), getContext());
                                // An HR row is added only when none exists for this time, so
                                // running the resend twice does not duplicate heart-rate entries.
                                if (HRDatabase.getByTime(curModel.getTime(), getContext()) == null)
                                    HRDatabase.addRowPacket(new HRModel(curModel.getMode(), curModel.getAlarm(), curModel.getTime(), curModel.getNote(), curModel.getHR(),
                                            curModel.getScale(), curModel.getBattery()), getContext());
                                // cnt counts operations rather than records: with both flags set,
                                // one record can add 2 to the total shown.
                                cnt++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean vv) {
            try {
                if (resendTaskContext != null) {
                    // resendTaskContext is only the guard; the toast and broadcast use the
                    // fragment's current context and activity, and the cast assumes the host is
                    // MainActivity.
                    Toast.makeText(getContext(), getString(R.string.ScheduledToSyncData) + " " + cnt + getString(R.string.records) + "...", Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).broadcastToSyncMan(getContext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
