package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.services.Constants;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.kc.heartlogic.LibConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Settings screen. The host activity must implement writeNoteService, BLEListener and
 * profileListener, and must be a MainActivity, because several handlers cast getActivity() to it.
 */
public class SettingFragment extends Fragment {


    private static final String TAG = SettingFragment.class.getSimpleName();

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
    private BLEListener BLECallback;
    private writeNoteService noteCallback;
    private profileListener profileCallback;
    TextView profileText;
    TextView reportingGainValue;
    TextView scaleValue;
    TextView authenticationText;


    public interface writeNoteService {
        void writeNote();
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View setting = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(setting);
        initOnClicks(setting);
        return setting;
    }

    /**
     * Binds every view, fills it from Storage, Config and G, then sets which rows are visible.
     * Device-specific rows are shown only for Pocket devices, and several debug rows are always
     * hidden.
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

        notificationSwitch.setChecked(Storage.getNotificationEnable(getContext()));
        baselineSwitch.setChecked(Config.BASELINE_ON_FOR_HISTORY);
        scaleValue.setText(String.valueOf(Storage.getScaleOnView(getContext())));
        reportingSpeedValue.setText(Storage.getReportingSpeed(getContext()) + "mm/s");
        reportingGainValue.setText(Storage.getReportingGain(getContext()) + "mm/mV");
        switchFilterMovingAvg.setChecked(Storage.getFilterMovingAvgEnabled(getContext()));
        switchInvertSignal.setChecked(Storage.getInvertSignalEnabled(getContext()));
        switchMedianFilter.setChecked(Storage.getMedianFilterEnabled(getContext()));

        setLastSyncTime();

        ArrayAdapter<String> langSpinnerAdapter = new ArrayAdapter<String>(setting.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.langs));
        // Position 0 is chosen for "en" and 1 for any other language. This must match the order of
        // R.array.langs and the mapping in the spinner listener.
        spinnerLang.setSelection(G.localeManager.getLanguage().toLowerCase().equals("en") ? 0 : 1);

        TextView tvAppVersion = setting.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(getString(R.string.AppVersion) + ": " + Utils.getFullBuildVersion());

        String packetID = Storage.getUserId(getContext());
        checkAndShowPacketID(packetID);


        String txtTitle = getString(R.string.Device) + "\r\n";

        String mac = Storage.getMacAddress(getActivity().getApplicationContext());

        List<String> txtPairs = new ArrayList<String>();

        if (G.getFirmwareValue().length() > 0) {
            txtPairs.add("Firmware " + G.getFirmwareValue().trim());
        }
        if (G.getHardwareValue() != null) {
            txtPairs.add(LibConfig.PCBtoShortString(G.getHardwareValue()));
        }
        if (G.getFirmwareConfig() != null && G.getFirmwareConfig().length > 0) {
            // A firmware config of exactly 4 bytes shows only the bytes at index 2 and 3 (subarray
            // end is exclusive). Any other non-empty length is shown whole. Spaces are removed
            // from the hex text, so a 4-byte config yields one 2-byte token.
            txtPairs.add(ArrayListHelper.ArrayToString(G.getFirmwareConfig().length == 4 ? ArrayUtils.subarray(G.getFirmwareConfig(), 2, 4) : G.getFirmwareConfig(), true).replaceAll(" ", ""));
        }


        // The device section is hidden only when there is no stored MAC and no firmware, hardware
        // or config details. Otherwise the MAC line comes first and the details are joined with
        // "-".
        if (mac.length() <= 0 && txtPairs.size() <= 0) {
            fwLayout.setVisibility(View.GONE);
        } else {
            ((TextView) setting.findViewById(R.id.tvFirmwareVersionTitle)).setText(txtTitle);
            ((TextView) setting.findViewById(R.id.tvFirmwareVersion)).setText(mac + "\r\n" + ArrayListHelper.Join("-", txtPairs));

        }

        tvCopyright.setText(getString(R.string.Copyright));
        tvCompanyWebAddress.setText(getString(R.string.webAdd) + ": " + getString(R.string.CompanyWebAddress));
        tvCompanyEmail.setText(getString(R.string.email) + ": " + getString(R.string.CompanyEmail));
        tvCompanyPhone.setText(getString(R.string.phoneNumber) + ": " + getString(R.string.CompanyPhone));

        if (LibConfig.DeviceIsPocket()){
            setting.findViewById(R.id.notification_enable).setVisibility(View.GONE);
        }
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

    public void setLastSyncTime() {
        // Skips the update when the fragment is not attached, since Storage needs a Context.
        if (getContext() != null) {
            long lastSyncedTime = Storage.getLastSyncTime(getContext());
            // Shows the newer of the stored sync time and the activity's in-memory one. A null in
            // the activity means the stored value is used as is.
            if (((MainActivity) getActivity()).lastSyncedTime != null && ((MainActivity) getActivity()).lastSyncedTime > lastSyncedTime) {
                lastSyncedTime = ((MainActivity) getActivity()).lastSyncedTime;
            }
            // Zero means no sync has happened yet. An English locale keeps the digits Latin when
            // the app language is not English.
            tvLastSyncTime.setText(lastSyncedTime == 0 ? getString(R.string.unAvailable) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(lastSyncedTime));
        }

    }

    private void checkAndShowPacketID(String packetID) {
        boolean validID = UtilityFunctions.isValidPacketID(packetID);
        // An invalid ID is shown as the "not set" text. Only then does the row get a click
        // listener, so an ID that is already valid cannot be changed from here.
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


    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts the browser only if some activity can handle the URI, which avoids
        // ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only writeNoteService is checked, and a missing one throws a RuntimeException. The next
        // two casts throw ClassCastException if the host lacks those interfaces.
        if (context instanceof writeNoteService) {
            noteCallback = (writeNoteService) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        BLECallback = (BLEListener) context;
        profileCallback = (profileListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detach do not reach the old activity. The handlers check
        // these for null before calling.
        BLECallback = null;
        noteCallback = null;
        profileCallback = null;
    }

    /**
     * Created with the fragment on the main thread, so its posted runnables run there.
     */
    Handler handler = new Handler();
    boolean isSpinnerDataLoaded = false;

    private void initOnClicks(View setting) {

        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(LibConfig.DeviceIsPocket() ? getString(R.string.PocketFaqWebAddress) : getString(R.string.PatchFaqWebAddress));
            }
        });

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips spaces, hyphens and parentheses so the dialer gets plain digits. For
                // example, "(555) 123-4567" becomes "tel:5551234567".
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
                // Clears the stored authentication value. The waiting dialog is only a visual
                // pause and is dismissed after 1000 ms.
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
                // The switch is toggled first and then read, so the stored value is the new state.
                // The same order is used by the other toggle rows.
                switchFilterMovingAvg.toggle();
                boolean stateFlag = switchFilterMovingAvg.isChecked();
                Storage.setFilterMovingAvgEnabled(getContext(), stateFlag);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        invertSignalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchInvertSignal.toggle();
                boolean stateFlag = switchInvertSignal.isChecked();
                Storage.setInvertSignalEnabled(getContext(), stateFlag);
            }
        });

        medianFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMedianFilter.toggle();
                boolean stateFlag = switchMedianFilter.isChecked();
                Storage.setMedianFilterEnabled(getContext(), stateFlag);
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
                // BLE state 2 means a device is connected
                if (G.mBLEState == 2)
                    scaleOnValueDialog(view);
                else
                    Toast.makeText(getContext(), R.string.noDeviceConnected, Toast.LENGTH_SHORT).show();
            }
        });

        nonEcgTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPocketNonEcgTest.setText("is running...");
                // The 10 ms delay gives the "is running..." label a chance to be drawn before the
                // test runs on this same thread. The label is reset once the test returns.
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
                boolean stateFlag = notificationSwitch.isChecked();
                Storage.setNotificationEnable(getContext(), stateFlag);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        baselineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baselineSwitch.toggle();
                // This setting lives only in the static Config field and is not written to
                // Storage.
                Config.BASELINE_ON_FOR_HISTORY = baselineSwitch.isChecked();
            }
        });

        // The forget listener is attached only if a MAC was stored when the view was built. The
        // handler reads the MAC again at click time.
        if (!Storage.getMacAddress(getActivity().getApplicationContext()).equals(""))
            setting.findViewById(R.id.forgetDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = Storage.getMacAddress(getActivity().getApplicationContext());
                    Log.d(TAG, "getMacAddress call 6: " + str);
                    if (str.equals("")) {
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
                // Resending needs a valid packet ID. Without one the user is told to set it first
                // and nothing is sent.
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

        setting.findViewById(R.id.langLayout).setOnClickListener(v -> spinnerLang.performClick());

        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first callback comes from the initial selection, not from the user
                if (!isSpinnerDataLoaded) {
                    isSpinnerDataLoaded = true;
                    return;
                }
                // Position 0 maps to "en" and every other position to "fa", matching the initial
                // selection above.
                String newLang = spinnerLang.getSelectedItemPosition() == 0 ? "en" : "fa";
                setNewLocale(newLang, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

}
