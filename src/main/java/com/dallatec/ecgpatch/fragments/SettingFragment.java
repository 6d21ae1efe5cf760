/*
 * Builds the settings screen for the ECG app and applies the user's changes. onCreateView inflates
 * the layout, then initView fills the views from Storage, the static state in G, Config and
 * LibConfig, and shows or hides rows by device type. initOnClicks then wires handlers that write
 * settings back to Storage, send BLE commands through MainActivity, open picker and confirmation
 * dialogs, or change the language by restarting the process. The host activity supplies three
 * callbacks, captured in onAttach and cleared in onDetach. The resend action runs ResendTask,
 * which walks every recorded date in MainDatabase, rebuilds or re-flags its packet, and then asks
 * MainActivity to broadcast a sync.
 */
package com.dallatec.ecgpatch.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.services.Constants;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The host must be a MainActivity that implements all three listener interfaces below, because
 * several handlers cast getActivity() to MainActivity and onAttach casts the context to each
 * interface.
 */
public class SettingFragment extends Fragment {


    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * These view references are assigned only in initView and read later by the click handlers and
     * dialogs, so they point at the most recently inflated layout.
     */
    CardView profileCardview;
    RelativeLayout packetIdLayout;
    RelativeLayout reportingSpeedLayout;
    RelativeLayout reportingGainLayout;
    RelativeLayout nonEcgTestLayout;
    RelativeLayout waveletTestLayout;
    RelativeLayout baselineLayout;
    RelativeLayout agcLayout;
    RelativeLayout scaleLayout;
    RelativeLayout filterMovingAvgLayout;
    RelativeLayout invertSignalLayout;
    RelativeLayout fwLayout;
    RelativeLayout medianFilterLayout;
    RelativeLayout notificationLayout;
    Button btnAGCOff;
    Button btnAGCOn;
    Spinner spinnerLang;
    TextView faq;
    TextView clearCache;
    TextView tvCopyright;
    TextView tvCompanyWebAddress;
    TextView tvCompanyEmail;
    TextView tvCompanyPhone;
    TextView tvLastSyncTime;
    TextView contactUs;
    TextView tvPacketIdValue;
    TextView reportingSpeedValue;
    TextView btnPocketNonEcgTest;
    TextView btnPocketWaveletTest;
    SwitchCompat switchFilterMovingAvg;
    SwitchCompat switchInvertSignal;
    SwitchCompat switchMedianFilter;
    SwitchCompat notificationSwitch;
    SwitchCompat baselineSwitch;
    /**
     * Set in onAttach and nulled in onDetach; confirmForgetDevice uses it to stop the BLE
     * connection after the stored device is cleared.
     */
    private BLEListener BLECallback;
    /**
     * Told after a stored setting or the packet ID changes; callers null-check it because a
     * handler can fire after onDetach.
     */
    private writeNoteService noteCallback;
    /**
     * Used by the profile text and the profile card to hand navigation to the host.
     */
    private profileListener profileCallback;
    TextView profileText;
    TextView reportingGainValue;
    TextView scaleValue;
    TextView authenticationText;


    /**
     * onAttach rejects a host that does not implement this interface; writeNote is called after
     * the filter, median, notification and packet-ID changes, but not after an invert-signal
     * change.
     */
    public interface writeNoteService {
        void writeNote();
    }

    /**
     * Takes no arguments; all state is read from Storage and G when the view is built.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * initView must run before initOnClicks, because the handlers read fields that initView
     * assigns and the forget-device wiring depends on the stored MAC.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View setting = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(setting);
        initOnClicks(setting);
        return setting;
    }

    /**
     * Binds every view, copies current settings into them and fixes row visibility; it writes
     * nothing back to Storage.
     */
    private void initView(View setting) {
        clearCache = setting.findViewById(R.id.clearCache);
        faq = setting.findViewById(R.id.FAQ);
        contactUs = setting.findViewById(R.id.contactUs);
        tvCopyright = setting.findViewById(R.id.tvCopyright);
        tvCompanyWebAddress = setting.findViewById(R.id.tvCompanyWebAddress);
        tvCompanyEmail = setting.findViewById(R.id.tvCompanyEmail);
        tvCompanyPhone = setting.findViewById(R.id.tvCompanyPhone);
        spinnerLang = setting.findViewById(R.id.langValue);
        TextView setId = setting.findViewById(R.id.set_id);
        tvPacketIdValue = setting.findViewById(R.id.tvPacketIdValue);
        tvLastSyncTime = setting.findViewById(R.id.tvLastSyncTime);
        packetIdLayout = setting.findViewById(R.id.packetIdLayout);
        scaleLayout = setting.findViewById(R.id.scaleLayout);
        reportingSpeedLayout = setting.findViewById(R.id.reportingSpeedLayout);
        reportingGainLayout = setting.findViewById(R.id.reportingGainLayout);
        filterMovingAvgLayout = setting.findViewById(R.id.filterMovingAvgLayout);
        invertSignalLayout = setting.findViewById(R.id.invertSignalLayout);
        medianFilterLayout = setting.findViewById(R.id.medianFilterLayout);
        notificationLayout = setting.findViewById(R.id.notification_enable);
        nonEcgTestLayout = setting.findViewById(R.id.nonEcgTestLayout);
        waveletTestLayout = setting.findViewById(R.id.waveletTestLayout);
        baselineLayout = setting.findViewById(R.id.baselineLayout);
        fwLayout = setting.findViewById(R.id.fwLayout);
        agcLayout = setting.findViewById(R.id.agcLayout);
        scaleValue = setting.findViewById(R.id.scaleValue);
        reportingSpeedValue = setting.findViewById(R.id.reportingSpeedValue);
        reportingGainValue = setting.findViewById(R.id.reportingGainValue);
        switchFilterMovingAvg = setting.findViewById(R.id.switchFilterMovingAvg);
        switchInvertSignal = setting.findViewById(R.id.switchInvertSignal);
        switchMedianFilter = setting.findViewById(R.id.switchMedianFilter);
        btnAGCOff = setting.findViewById(R.id.btnAGCOff);
        btnAGCOn = setting.findViewById(R.id.btnAGCOn);
        profileText = setting.findViewById(R.id.profile);
        profileCardview = setting.findViewById(R.id.profileCardview);
        authenticationText = setting.findViewById(R.id.clearAuthentication);
        notificationSwitch = setting.findViewById(R.id.notification_switch);
        baselineSwitch = setting.findViewById(R.id.baseline_switch);
        btnPocketNonEcgTest = setting.findViewById(R.id.nonEcgExec);
        btnPocketWaveletTest = setting.findViewById(R.id.waveletExec);

        // Baseline comes from the static Config flag rather than Storage, so the switch reflects
        // whatever that flag holds in the running process.
        notificationSwitch.setChecked(Storage.getNotificationEnable(getContext()));
        baselineSwitch.setChecked(Config.BASELINE_ON_FOR_HISTORY);
        scaleValue.setText(String.valueOf(Storage.getScaleOnView(getContext())));
        // Stored speed and gain are plain integers with the unit appended for display, e.g. a
        // stored speed of 25 shows "25mm/s" and a gain of 10 shows "10mm/mV".
        reportingSpeedValue.setText(Storage.getReportingSpeed(getContext()) + "mm/s");
        reportingGainValue.setText(Storage.getReportingGain(getContext()) + "mm/mV");
        switchFilterMovingAvg.setChecked(Storage.getFilterMovingAvgEnabled(getContext()));
        switchInvertSignal.setChecked(Storage.getInvertSignalEnabled(getContext()));
        switchMedianFilter.setChecked(Storage.getMedianFilterEnabled(getContext()));

        setLastSyncTime();

        ArrayAdapter<String> langSpinnerAdapter = new ArrayAdapter<String>(setting.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.langs));
        spinnerLang.setAdapter(langSpinnerAdapter);
        // "en" selects index 0 and every other language selects index 1; onItemSelected maps back
        // the same two ways, so the entries of R.array.langs must stay in that order.
        spinnerLang.setSelection(G.localeManager.getLanguage().toLowerCase().equals("en") ? 0 : 1);

        TextView tvAppVersion = setting.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(getString(R.string.AppVersion) + ": " + Utils.getFullBuildVersion());

        // The packet ID is kept in Storage under the user-ID key; checkAndShowPacketID decides
        // from it whether the row can still be edited.
        String packetID = Storage.getUserId(getContext());
        checkAndShowPacketID(packetID);


        // The device block is a title plus the stored MAC and a dash-joined list of whatever
        // firmware, hardware and config values G currently holds.
        String txtTitle = getString(R.string.Device) + "\r\n";

        String mac = Storage.getMacAddress(getActivity().getApplicationContext());

        List<String> txtPairs = new ArrayList<String>();

        // G.getFirmwareValue() is expected to be non-null here; an empty string simply leaves the
        // firmware entry out.
        if (G.getFirmwareValue().length() > 0) {
            txtPairs.add("Firmware " + G.getFirmwareValue().trim());
        }
        if (G.getHardwareValue() != null) {
            txtPairs.add(LibConfig.PCBtoShortString(G.getHardwareValue()));
        }
        // A 4-element config array shows only its elements at indexes 2 and 3 (subarray's end
        // index is exclusive); an array of any other length is shown whole, and spaces are
        // stripped from the text.
        if (G.getFirmwareConfig() != null && G.getFirmwareConfig().length > 0) {
            txtPairs.add(ArrayListHelper.ArrayToString(G.getFirmwareConfig().length == 4 ? ArrayUtils.subarray(G.getFirmwareConfig(), 2, 4) : G.getFirmwareConfig(), true).replaceAll(" ", ""));
        }


        // The block is hidden only when there is no stored MAC and none of the three entries was
        // added; Storage.getMacAddress is expected to return a non-null string.
        if (mac.length() <= 0 && txtPairs.size() <= 0) {
            fwLayout.setVisibility(View.GONE);
        } else {
            ((TextView) setting.findViewById(R.id.tvFirmwareVersionTitle)).setText(txtTitle);
            ((TextView) setting.findViewById(R.id.tvFirmwareVersion)).setText(mac + "\r\n" + ArrayListHelper.Join("-", txtPairs));

        }

        // Contact rows pair a localized label with a fixed value from resources, e.g. "<label>:
        // <phone>".
        tvCopyright.setText(getString(R.string.Copyright));
        tvCompanyWebAddress.setText(getString(R.string.webAdd) + ": " + getString(R.string.CompanyWebAddress));
        tvCompanyEmail.setText(getString(R.string.email) + ": " + getString(R.string.CompanyEmail));
        tvCompanyPhone.setText(getString(R.string.phoneNumber) + ": " + getString(R.string.CompanyPhone));

        // Pocket devices drop the notification row; the fixed visibility settings below apply to
        // both device types.
        if (LibConfig.DeviceIsPocket()){
            setting.findViewById(R.id.notification_enable).setVisibility(View.GONE);
        }
        // Authentication, save-to-file, scale, the two tests, baseline, AGC and median filter rows
        // are hidden unconditionally, info and resend are shown, and the four display-filter and
        // reporting rows appear only for Pocket devices.
        authenticationText.setVisibility(View.GONE);
        setting.findViewById(R.id.infoCardview).setVisibility(View.VISIBLE);
        setting.findViewById(R.id.resendLayout).setVisibility(View.VISIBLE);
        setting.findViewById(R.id.saveToFileLayout).setVisibility(View.GONE);
        scaleLayout.setVisibility(View.GONE);
        nonEcgTestLayout.setVisibility(View.GONE);
        waveletTestLayout.setVisibility(View.GONE);
        baselineLayout.setVisibility(View.GONE);
        agcLayout.setVisibility(View.GONE);
        medianFilterLayout.setVisibility(View.GONE);
        invertSignalLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        filterMovingAvgLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        reportingGainLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        reportingSpeedLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
    }

    /**
     * Public so the host can refresh the label after a sync; it does nothing while the fragment
     * has no context and expects the view to be inflated already.
     */
    public void setLastSyncTime() {
        if (getContext() != null) {
            long lastSyncedTime = Storage.getLastSyncTime(getContext());
            // The newer of the persisted time and MainActivity's in-memory lastSyncedTime wins,
            // e.g. stored 1000 and in-memory 2000 shows 2000; a null in-memory value keeps the
            // stored one.
            if (((MainActivity) getActivity()).lastSyncedTime != null && ((MainActivity) getActivity()).lastSyncedTime > lastSyncedTime) {
                lastSyncedTime = ((MainActivity) getActivity()).lastSyncedTime;
            }
            // 0 means no sync has been recorded; Locale.ENGLISH keeps the timestamp in ASCII
            // digits even when the app runs in Persian.
            tvLastSyncTime.setText(lastSyncedTime == 0 ? getString(R.string.unAvailable) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(lastSyncedTime));
        }

    }

    /**
     * A valid ID is displayed and the row is made inert, so once set the ID cannot be changed from
     * this screen; an invalid or empty ID shows the NotSet text and tapping the row opens setId.
     */
    private void checkAndShowPacketID(String packetID) {
        boolean validID = UtilityFunctions.isValidPacketID(packetID);
        if (!validID)
            packetID = getString(R.string.NotSet);
        tvPacketIdValue.setText(packetID);
        if (validID) {
            packetIdLayout.setOnClickListener(null);
            packetIdLayout.setClickable(false);
        } else {
            packetIdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setId(v);
                }
            });
        }
    }

    public interface profileListener {
        void showProfileFragment();
    }

    public interface BLEListener {
        public void stopBLE();
    }


    /**
     * Starts the browser only when some activity can handle the URI, so a device without one
     * silently ignores the tap instead of throwing.
     */
    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Only writeNoteService is checked with instanceof; the other two are plain casts, so a host
     * lacking either interface fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof writeNoteService) {
            noteCallback = (writeNoteService) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        BLECallback = (BLEListener) context;
        profileCallback = (profileListener) context;
    }

    /**
     * Clearing the callbacks lets the null checks in the handlers and dialogs skip host calls once
     * the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BLECallback = null;
        noteCallback = null;
        profileCallback = null;
    }

    /**
     * Created with the thread's looper when the fragment is constructed; it delays dismissing the
     * waiting dialog.
     */
    Handler handler = new Handler();
    /**
     * Lets the spinner listener ignore its first selection callback; it is never reset, so a
     * recreated view gets a new fragment instance or keeps the flag set.
     */
    boolean isSpinnerDataLoaded = false;

    private void initOnClicks(View setting) {

        // Pocket and Patch devices open different FAQ pages.
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(LibConfig.DeviceIsPocket() ? getString(R.string.PocketFaqWebAddress) : getString(R.string.PatchFaqWebAddress));
            }
        });

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces, dashes and parentheses are stripped from the phone resource before
                // building the URI, e.g. "(12) 345-678" becomes "tel:12345678"; ACTION_DIAL only
                // opens the dialer with the number filled in.
                String uri = "tel:" + getString(R.string.CompanyPhone).trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        tvCompanyWebAddress.setOnClickListener(v -> {
            Utils.openUrlInBrowser(getContext(), getContext().getString(R.string.CompanyWebAddress));
        });

        clearCache.setOnClickListener(c -> {
            clearCacheDialog();
        });

        authenticationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored authentication value is cleared to an empty string, and the waiting
                // dialog stays up for 1000 ms through the shared handler.
                Storage.setAuthentication(v.getContext(), "");
                WaitingDialog waitingDialog = new WaitingDialog(getContext());
                waitingDialog.show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                    }
                }, 1000);
            }
        });

        reportingSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value TextView is passed in so the static picker can update the label itself
                // when Done is pressed.
                reportingSpeedPickerDialog(getContext(), view, reportingSpeedValue);
            }
        });


        reportingGainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportingGainPickerDialog(getContext(), view, reportingGainValue);
            }
        });

        filterMovingAvgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch is toggled first and its new state is then persisted, so Storage
                // always receives the state the user now sees.
                switchFilterMovingAvg.toggle();
                Storage.setFilterMovingAvgEnabled(getContext(), switchFilterMovingAvg.isChecked());
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        invertSignalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle-then-store order, but no writeNote call follows this setting.
                switchInvertSignal.toggle();
                Storage.setInvertSignalEnabled(getContext(), switchInvertSignal.isChecked());
            }
        });

        medianFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMedianFilter.toggle();
                Storage.setMedianFilterEnabled(getContext(), switchMedianFilter.isChecked());
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        btnAGCOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).writeBLE(Constants.AGC_OFF);
                Toast.makeText(getContext(), "Set AGC OFF", Toast.LENGTH_SHORT).show();
            }
        });

        btnAGCOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).writeBLE(Constants.AGC_ON);
                Toast.makeText(getContext(), "Set AGC ON", Toast.LENGTH_SHORT).show();
            }
        });

        scaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scale dialog opens only while G reports a connected BLE state; otherwise a
                // toast explains no device is connected.
                if (G.mBLEState == BluetoothProfile.STATE_CONNECTED)
                    scaleOnValueDialog(view);
                else
                    Toast.makeText(getContext(), R.string.noDeviceConnected, Toast.LENGTH_SHORT).show();
            }
        });

        nonEcgTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is changed first and the test is posted 10 ms later on the main
                // thread, giving the "is running..." text a chance to draw before the blocking
                // call runs and the label is restored.
                btnPocketNonEcgTest.setText("is running...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).executeNonECGDetector();
                        btnPocketNonEcgTest.setText(R.string.exec);
                    }
                }, 10);
            }
        });

        waveletTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPocketWaveletTest.setText("is running...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).executeWaveletTest();
                        btnPocketWaveletTest.setText(R.string.exec);
                    }
                }, 10);
            }
        });

        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSwitch.toggle();
                Storage.setNotificationEnable(getContext(), notificationSwitch.isChecked());
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        baselineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baselineSwitch.toggle();
                // Only the static Config flag changes; nothing is written to Storage for this
                // setting.
                Config.BASELINE_ON_FOR_HISTORY = baselineSwitch.isChecked();
            }
        });

        // The forget-device listener is attached only if a MAC was stored when the view was built;
        // the handler checks again because the MAC may have been cleared since.
        if (!Storage.getMacAddress(getActivity().getApplicationContext()).equals(""))
            setting.findViewById(R.id.forgetDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String macAddress = Storage.getMacAddress(getActivity().getApplicationContext());
                    Log.d(TAG, "getMacAddress call 6: " + macAddress);
                    if (macAddress.equals("")) {
                        Toast.makeText(getContext(), R.string.noPairedDevice, Toast.LENGTH_SHORT).show();
                    } else {
                        confirmForgetDevice();
                    }
                }
            });

        setting.findViewById(R.id.saveToFileLayout).setOnClickListener(v -> {
        });

        setting.findViewById(R.id.resendLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resending requires a valid packet ID, because ResendTask rebuilds packets with
                // the stored ID.
                if (!UtilityFunctions.isValidPacketID(Storage.getUserId(getActivity().getApplicationContext()))) {
                    Toast.makeText(getContext(), R.string.pleaseFirstSetPacketId, Toast.LENGTH_LONG).show();
                    return;
                }
                doResendData();
            }
        });

        profileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileCallback != null) {
                    profileCallback.showProfileFragment();
                }
            }
        });

        profileCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileCallback != null) {
                    profileCallback.showProfileFragment();
                }
            }
        });

        // The whole language row forwards taps to the spinner so it opens from anywhere in the
        // row.
        setting.findViewById(R.id.langLayout).setOnClickListener(v -> spinnerLang.performClick());

        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first callback comes from the initial selection, not from the user
                if (!isSpinnerDataLoaded) {
                    isSpinnerDataLoaded = true;
                    return;
                }
                // Position 0 maps to "en" and any other position to "fa"; setNewLocale is called
                // with restartProcess true, so the process exits.
                String newLang = spinnerLang.getSelectedItemPosition() == 0 ? "en" : "fa";
                setNewLocale(newLang, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    /**
     * Picker indexes map straight into these arrays, so each picker's max value must be its array
     * length minus one: 1 for speeds and 2 for gains.
     */
    public static final String [] reportingSpeeds = new String[]{"25", "50"};
    public static final String [] reportingGains = new String[]{"5", "10", "20"};

    /**
     * Static so it can be reused without a fragment; the Context reads and writes Storage, and the
     * View only supplies the dialog's context.
     */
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
        picker.setMaxValue(1);
        picker.setWrapSelectorWheel(false);
        // Wrap is turned off before setValue, so a stored speed missing from the array gives index
        // -1 and the picker clamps it to 0 ("25").
        picker.setValue(ArrayUtils.indexOf(reportingSpeeds, "" + Storage.getReportingSpeed(context)));

        TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is an index, e.g. value 1 yields "50", shows "50mm/s" and
                // stores the integer 50.
                String speedVal = reportingSpeeds[picker.getValue()];
                tvDispValue.setText(speedVal + "mm/s");
                Storage.setReportingSpeed(context, Integer.parseInt(speedVal));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the speed picker, over three gain values.
     */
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
        picker.setMaxValue(2);
        picker.setWrapSelectorWheel(false);
        // With wrap off, a stored gain missing from the array (index -1) is clamped to index 0,
        // i.e. "5".
        picker.setValue(ArrayUtils.indexOf(reportingGains, "" + Storage.getReportingGain(context)));

        TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // E.g. value 2 yields "20", shows "20mm/mV" and stores 20.
                String gainVal = reportingGains[picker.getValue()];
                tvDispValue.setText(gainVal + "mm/mV");
                Storage.setReportingGain(context, Integer.parseInt(gainVal));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*
        -------------------------------- dialogs --------------------------------
    */

    private void scaleOnValueDialog(View view) {
        // Reuses the note dialog layout as a numeric input for the on-screen scale, prefilled with
        // the stored value.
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
        // Allows decimal numbers, so values like 1.5 can be typed.
        inputScale.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        final TextView continueBtn = dialog.findViewById(R.id.doneBtn);
        inputScale.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d(TAG, "key code and event " + keyCode + "  " + event);
                // Only the key-down half of Enter is consumed and forwarded to Done, so one press
                // submits once.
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
            // Unparsable or empty text throws NumberFormatException, which is logged and reported
            // to Crashlytics; the stored scale stays unchanged and the dialog still closes. Input
            // "1.5" stores 1.5 and shows "1.5".
            private void continueClicked(View v) {
                try {
                    float result = Float.parseFloat(inputScale.getText().toString());
                    Storage.setScaleOnView(getContext(), result);
                    scaleValue.setText("" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Yes stores the ID, re-runs checkAndShowPacketID (which locks the row when the ID is valid)
     * and tells the host; No leaves everything as it was.
     */
    private void confirmID(final String inputID) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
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

    /**
     * Yes clears the stored MAC and connection count, wipes the device values held in G, stops BLE
     * through the host and hides the device block; the database records are kept.
     */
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
                        // After this, the still-attached forget-device listener finds an empty MAC
                        // and shows the no-paired-device toast.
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
        // The arguments mean rebuild packets and do not write CSV files, per the parsing in
        // doInBackground.
        new ResendTask(getContext()).execute(true, false);
    }


    /**
     * Prefills the stored ID and applies Utils' input filter; only the length is checked here, so
     * whether the ID then counts as set is decided later by isValidPacketID in
     * checkAndShowPacketID.
     */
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

                // Any length other than 12 shows an error toast; the dialog closes either way, so
                // the user must tap the row again to retry.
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

    /**
     * Yes deletes every row of the main, heart-rate and device-info databases; Storage settings
     * and the paired device are not touched.
     */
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

    /**
     * Saves the locale and starts MainActivity in a fresh, cleared task; with restartProcess true
     * the process exits right after, so the new task starts in a new process that loads the new
     * locale.
     */
    private boolean setNewLocale(String locale, boolean restartProcess) {
        G.localeManager.setNewLocale(getContext(), locale);
        Intent intent = new Intent(getContext(), MainActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (restartProcess) {
            System.exit(0);
        } else {
            Toast.makeText(getContext(), "Activity restarted", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * A non-static inner task that calls the fragment's getContext() and getActivity() from its
     * background loop and after it, so its behavior depends on the fragment staying attached.
     */
    private class ResendTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Captured when the task is created and checked for null before the start and end toasts.
         */
        Context resendTaskContext;
        /**
         * Counts successful steps rather than records: a missing-model reset, a written file and a
         * rebuilt packet each add 1, so one record can add 2 when both files and rebuilds are on.
         */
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
            if (args != null && args.length != 0 && !args[0]) {
                rebuildPackets = false;
            }
            boolean writeFiles = false;
            if (args != null && args.length > 1)
                writeFiles = args[1];
            // All recorded dates are loaded before the loop, so records added while the task runs
            // are not processed.
            List<Long> allDTs = MainDatabase.getAllRecordedDates(getContext(), 0l, 0, 0, true);
            for (Long dt : allDTs) {
                try {
                    // stops at the first negative date or once no context is left
                    if (dt < 0 )
                        break;
                    if (getContext() == null && (getActivity() == null || getActivity().getApplicationContext() == null))
                        break;
                    // A date can have a raw packet row but no full model; that case is handled by
                    // the branch below.
                    DBModel curModel = MainDatabase.getModelBaseTime(dt, getContext());
                    Log.d(TAG, "update sent status for* id:?? time:" + dt);
                    // Without a usable model the raw packet for that date is only flagged as not
                    // sent, with no rebuild.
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
                                // The stored ECG signal is turned into integer samples with the
                                // auth array from Storage, then unboxed for the CSV body.
                                List<Integer> data = HeartRateSensor.getArrayList(curModel.getEcgSignal(), 0, curModel.getEcgSignal().length, Storage.getAuthArray(getContext()));
                                Integer[] intEcg = data.toArray(new Integer[0]);
                                int[] iData = ArrayUtils.toPrimitive(intEcg);

                                // Builds the header as time, alarm (or a bare comma when null),
                                // scale bytes and battery bytes on separate lines, lowercased with
                                // all brackets and braces removed.
                                String dataInCSV =  "\r\n" + curModel.getTime() + ",\r\n" + ((curModel.getAlarm() == null? "," : ArrayUtils.toString(curModel.getAlarm()) + ",\r\n" ) +
                                        ArrayListHelper.ArrayToString(UtilityFunctions.floatToBytes(curModel.getScale()), false) + ",\r\n" +
                                        ArrayListHelper.ArrayToString(UtilityFunctions.shortToBytes((short) curModel.getBattery()), false))
                                        .toLowerCase().replace("[", "").replace("]", "").replace("{", "").replace("}", "");
                                // true/false are replaced by 1/0 before mode, HR and note are
                                // appended, so those later fields are not rewritten; a null note
                                // becomes an empty field.
                                dataInCSV = (dataInCSV.replace("true", "1").replace("false", "0")) + curModel.getMode() + ",\r\n" + curModel.getHR() + ",\r\n" + (curModel.getNote() == null? "" : curModel.getNote()) + ",\r\n";
                                dataInCSV += ArrayUtils.toString(iData).replace("[", "").replace("]", "").replace("{", "").replace("}", "");

                                // One file per record, named from its timestamp, e.g. 2021-...
                                // formatted as yyyy-MM-dd_HH-mm-ss; the default locale is used
                                // here.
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
                                // Runs for every record whether or not its file was written; the
                                // toast must be posted to the UI thread because this loop runs in
                                // the background.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count shown is always 0; only the total comes from
                                        // allDTs.
                                        Toast.makeText(getContext(), "0 of " + allDTs.size() + " file created..." , Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        if (rebuildPackets) {
                            try {
                                // Device info recorded at this time supplies the MAC, firmware,
                                // app version and PCB type; without it, empty strings and PCB_8
                                // are used.
                                PacketDeviceInfoModel pdi = PacketDeviceInfoDatabase.getByTime(getContext(), curModel.getTime());
                                String macAddress = pdi != null? pdi.getDeviceMacAddress():"";
                                String firmwareVersion = pdi != null? pdi.getDeviceFirmwareVersion():"";
                                String appVersion = pdi != null? pdi.getAppVersion():"";
                                LibConfig.PCB_VERSION_TYPES pcbVersion = pdi != null? pdi.getDevicePCBVersion():LibConfig.PCB_VERSION_TYPES.PCB_8;
                                PacketFunctions packetFuncs = new PacketFunctions(curModel.getEcgSignal(), false, curModel.getNote(), curModel.getMode(), curModel.getAlarm(),
                                        curModel.getScale(), curModel.getBattery(), curModel.getHR(), Storage.getUserId(getContext()), curModel.getTime(), curModel.getTagIndexes(), curModel.getSampleByteCount(), pcbVersion, macAddress, firmwareVersion);
                                // The rebuilt packet overwrites the row with the same ID and its
                                // sent flag set to false.
                                byte[] packet = packetFuncs.makePacketFromData(getContext(), curModel.getTime(), curModel.getEcgSignal(), curModel.getTagIndexes(), true);
                                MainDatabase.updateRowPacket(new RowPacketModel(curModel.getID(), curModel.getTime(), packet, false), getContext());
                                // A heart-rate row is added only when none exists for that time,
                                // so repeated resends do not duplicate it.
                                if (HRDatabase.getByTime(curModel.getTime(), getContext()) == null)
                                    HRDatabase.addRowPacket(new HRModel(curModel.getMode(), curModel.getAlarm(), curModel.getTime(), curModel.getNote(), curModel.getHR(),
                                            curModel.getScale(), curModel.getBattery()), getContext());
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
            // Always returns true; onPostExecute does not use the result.
            return true;
        }

        /**
         * Runs on the main thread; shows how many steps succeeded and asks MainActivity to
         * broadcast to the sync manager. If the fragment has been detached by then, the resulting
         * exception is logged and reported instead.
         */
        protected void onPostExecute(Boolean result) {
            try {
                if (resendTaskContext != null) {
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
