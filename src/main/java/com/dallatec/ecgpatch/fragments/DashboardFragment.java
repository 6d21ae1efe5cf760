/*
 * Shows the ECG patch's Bluetooth LE connection state on the dashboard, runs a five-second LE
 * scan, connects to the stored device address, hosts a child LiveFragment for the live graph and
 * drives the pocket-recording start/stop screen. onAttach must run first, because it casts the
 * host activity to the four callback interfaces declared at the bottom. Next, onCreateView calls
 * initView, which sets the views, handlers, adapter and device list that every later call uses.
 * From there, checkBluetoothStatus chooses between showing an error, polling again after
 * CONNECTION_PERIOD, or calling startScan. When a scan ends, scanEnded either connects to the
 * stored address or opens the device dialog. The scan methods, the timeout runnables and scanEnded
 * coordinate through the scannerIsRunning flag and the static mDevices list.
 */
package com.dallatec.ecgpatch.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.adapters.BTAdapter;
import com.dallatec.ecgpatch.services.Constants;
import com.dallatec.ecgpatch.services.MessengerService;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import eo.view.batterymeter.BatteryMeter;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {

    /**
     * Set in onAttach from the host activity; it sends the pocket record commands and runs the
     * recording timer.
     */
    private pocketBridge mPocketBridge;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    /**
     * True from the start of a scan until scanEnded has run for it. It blocks a second scan from
     * starting, and because both the five-second timeout and the early stop check and clear it,
     * scanEnded runs at most once per started scan.
     */
    private boolean scannerIsRunning = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Used only to post and cancel bluetoothRunnable. It is created in initView, so it runs on the
     * thread that built the view.
     */
    private Handler mHandler;
    /**
     * Carries the five-second scan timeouts, kept apart from mHandler so removeCallbacks on
     * bluetoothRunnable never cancels a pending scan stop.
     */
    private Handler btHandler;
    ImageView buttonImg;
    ProgressBar bluetoothProgress;
    BatteryMeter batteryMeter;
    ImageButton fullscreenBtn, expandBtn;
    public LiveFragment liveFragmentInstance;
    TextView tvTagEventCounter, tvBLEconnectionStatus, tvPocketSignalStatus, tvPocketCountDownTimer, tvLossRate, tvLossRateMin, tvLossRateAvg, tvLossRateMax, tvLossRateTotal;
    private static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. initView replaces it with a new list, startScan
     * clears it, scan callbacks fill it with known devices unique by address, and openBTDialog
     * hands the same list to BTAdapter.
     */
    private static ArrayList<BluetoothDevice> mDevices;
    private onDeviceChosen mCallback;
    private FirmwareWriter writeCallback;
    private FullscreenCallback fullscreenCallback;
    TextView btnPocketStart, btnPocketExport;
    LinearLayout lyPocketRecorderStatus;
    FrameLayout lyShowStatus;
    Chronometer chronometerPocket;

    /**
     * Delay before a delayed status re-check: 1000 ms when the library has lead-off detection,
     * otherwise 3000 ms.
     */
    private static final long CONNECTION_PERIOD = LibConfig.HAS_LEAD_OFF_DETECTION ? 1000 : 3000; //milliseconds

    /**
     * Held as a single instance so checkBluetoothDelayed can remove any pending copy before
     * posting a new one.
     */
    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            checkBluetoothStatus();
        }
    };

    /**
     * The constructor does not store its int, so only the constant itself matters;
     * setBLEconnectionStatOnUI switches on it.
     */
    enum BLEConnectionStatusOnUI {
        Scanning(1),
        TryAgainBLEscan(2),
        NotConnected(3),
        BLEisOff(4),
        Connected(5),
        Connecting(6),
        GPSisOff(7),
        ;

        BLEConnectionStatusOnUI(int value) {
        }
    }

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "lifeCycle: onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "lifeCycle: onCreateView");
        // initView has to run before any status call below, because checkBluetoothStatus and
        // setBLEconnectionStatOnUI dereference the views, adapter and handlers it assigns.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        initView(view);

        // The cast assumes the host is MainActivity. Until its service is connected, the UI only
        // shows Scanning, and connectionStateChanged or another caller triggers the real check
        // later.
        if (((MainActivity) getActivity()).isServiceConnected()) {
            checkBluetoothStatus();
        } else {
            Log.d(TAG, "setBLEconnectionStatOnUI called 03");
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
        }

        updateBattery();

        // Any stored user id whose length is not exactly 12 makes the activity open its id dialog
        // over this view.
        if (Storage.getUserId(G.context).length() != 12) {
            ((MainActivity) getActivity()).setPacketIdDlg(view);
        }

        // Asks the activity to check the profile when at least one of the four stored profile
        // fields is empty.
        if (!profileFilled())
            ((MainActivity) getActivity()).checkProfileStatus();

        return view;
    }

    /**
     * True only if phone number, name, gender and birth date are all non-empty in Storage.
     */
    boolean profileFilled() {
        return Storage.getProfilePhoneNo(G.context).length() > 0 && Storage.getProfileName(G.context).length() > 0 &&
                Storage.getProfileGender(G.context).length() > 0 && Storage.getProfileBirthDate(G.context).length() > 0;
    }

    /**
     * Decision order: location off while not connected, then Bluetooth off, then connected,
     * connecting, auto-reconnect, and finally scanning or NotConnected. Each branch sets the
     * status row, and the connecting and auto-reconnect branches schedule another call of this
     * method.
     */
    public void checkBluetoothStatus() {
        bluetoothProgress.setVisibility(View.GONE);
        Log.d(TAG, "BLE state " + G.mBLEStateToString());
        Log.d(TAG, "firmwareRevVal " + G.getFirmwareValue());
        Log.d(TAG, "hardwareRevVal " + G.getHardwareValue());

        // A connected patch skips the GPS check. The early return also skips initialPocketButtons
        // at the end.
        if (!checkGPSstatus_doOn() && G.mBLEState != BluetoothProfile.STATE_CONNECTED) {
            //is GPS off
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.GPSisOff);
            return;
        } else if (!checkBTEnable()) {
            //bluetooth is turned off
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.BLEisOff);
        } else {
            if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connected);
            } else if (G.mBLEState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "setBLEconnectionStatOnUI called 02");
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connecting);

                Log.d(TAG, "checkBluetoothDelayed called 01");
                // Still connecting, so this shows Scanning and re-runs the check after
                // CONNECTION_PERIOD instead of starting a scan.
                checkBluetoothDelayed();
            } else if (G.autoReconnectStatus) {
                //check for auto connection mode
                mCallback.sendInitialMessage();
                // In auto-reconnect mode the activity sends its initial message and this polls
                // again rather than scanning.
                Log.d(TAG, "checkBluetoothDelayed called 02");
                checkBluetoothDelayed();
            } else {
                // When G.mBLEState equals 4, the initial message is sent before the scan decision
                // below.
                if (G.mBLEState == 4)
                    mCallback.sendInitialMessage();
                // A scan starts only if the activity reports location permissions; otherwise the
                // user gets the NotConnected icon, which retries on tap.
                if (getActivity() != null && ((MainActivity) getActivity()).checkLocationPermissions()) {
                    updateUI_doScan();
                } else {
                    Log.d(TAG, "NotConnected stat1");
                    setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
                }
            }
        }

        // Refreshes the pocket buttons on each path that reaches here, including after a delayed
        // poll was scheduled.
        if (LibConfig.DeviceIsPocket())
            initialPocketButtons();
    }

    /**
     * Sets the pocket controls for one of three cases: waiting for a stable signal, signal being
     * drawn, or idle. The first two apply only with lead-off detection and return early.
     */
    public void initialPocketButtons() {

        // Start is clickable only while Bluetooth is on and the patch is connected.
        btnPocketStart.setEnabled(checkBTEnable() && G.mBLEState == BluetoothProfile.STATE_CONNECTED);

        if (LibConfig.HAS_LEAD_OFF_DETECTION) {
            if (getActivity() == null) {
                Log.d(TAG, "unable to exec initialPocketButtons");
                return;
            }

            // Waiting for a stable touch signal: the button reads Stop and the grey hint asks the
            // user to touch, with the countdown blank.
            if (((MainActivity) getActivity()).serviceIsWaiting4StableSignal) {
                btnPocketStart.setText(R.string.stop);
                Log.d(TAG, "btnPocketStart.setTo start 3");
                btnPocketExport.setVisibility(View.GONE);
                lyPocketRecorderStatus.setVisibility(View.VISIBLE);
                lyShowStatus.setVisibility(View.VISIBLE);
                tvPocketCountDownTimer.setText("");
                tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
                tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
                return;
            } else if (((MainActivity) getActivity()).hasSignalForDraw()) {
                // A signal is already being drawn: the button reads Stop and both status texts are
                // cleared.
                btnPocketStart.setText(R.string.stop);
                Log.d(TAG, "btnPocketStart.setTo start 4");
                chronometerPocket.stop();
                btnPocketExport.setVisibility(View.GONE);
                lyPocketRecorderStatus.setVisibility(View.VISIBLE);
                lyShowStatus.setVisibility(View.VISIBLE);
                tvPocketCountDownTimer.setText("");
                tvPocketSignalStatus.setText("");
                Log.d(TAG, "btnempty1");
                return;
            }
        }

        // Idle layout, also used whenever the library lacks lead-off detection.
        btnPocketStart.setText(R.string.start);
        Log.d(TAG, "btnPocketStart.setTo start 1");
        chronometerPocket.stop();
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);
        tvPocketCountDownTimer.setText("");
        tvPocketSignalStatus.setText("");
        Log.d(TAG, "btnempty2");
    }

    /**
     * Does nothing if Bluetooth is disabled, leaving the status row as it was.
     */
    public void updateUI_doScan() {
        if (checkBTEnable()) {
            Log.d(TAG, "setBLEconnectionStatOnUI called 04");
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
            startScan();
        }
    }

    /**
     * Shows Scanning and schedules one checkBluetoothStatus after CONNECTION_PERIOD.
     */
    public void checkBluetoothDelayed() {
        Log.d(TAG, "isServiceConnected: " + MainActivity.context.isServiceConnected());
        Log.d(TAG, "setBLEconnectionStatOnUI called 01");
        setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);

        // Cancelling first keeps at most one pending check. For example, three calls within one
        // second with a 1000 ms period yield a single check, one period after the last call.
        mHandler.removeCallbacks(bluetoothRunnable);
        // Nothing is posted once the fragment is detached, so the status loop stops then.
        if (getContext() != null)
            mHandler.postDelayed(bluetoothRunnable, CONNECTION_PERIOD);
    }

    boolean checkBTEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Returns true below API 23 or when there is no activity, so callers go on. Otherwise it
     * returns whether the GPS provider is enabled, and false if the query throws, after reporting
     * the exception to Crashlytics.
     */
    public boolean checkGPSstatus_doOn() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null && getActivity().getApplicationContext() != null) {
            LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    return true;
                else {
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                return false;
            }
        } else
            return true;
    }

    private void startScan() {
        // Emptied first so the list, and any dialog built from it, holds only devices seen in this
        // scan.
        mDevices.clear();
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            // Location is checked again here because this path can also be reached from
            // updateUIonBTstatusChanged without going through checkBluetoothStatus.
            if (!checkGPSstatus_doOn()) {
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.GPSisOff);
                return;
            }

            Log.d(TAG, "scanLeDevice21 called from startScan");
            // API 21 and up uses BluetoothLeScanner with a service filter; older versions use the
            // adapter's legacy scan without a filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                scanLeDevice21(getActivity().getApplicationContext(), true);
            } else
                scanLeDevice18(getActivity().getApplicationContext(), true);
        }
    }

    /**
     * Counts accepted scan results for the logs; scanLeDevice21 resets it at each start.
     */
    int _4logCounter_scanRes = 0;

    /**
     * With enable true, it starts the legacy scan and posts a five-second stop. With enable false,
     * it stops and runs scanEnded if a scan was marked running.
     */
    private void scanLeDevice18(Context context, final boolean enable) {

        // A start request while a scan is marked running is ignored, so repeated status checks do
        // not stack scans.
        if (enable && scannerIsRunning) {
            Log.d(TAG, "scanLeDevice21 called -  BUT RETURNED for scannerIsRunning");
            return;
        }

        Log.d(TAG, "scanLeDevice21 called -    scannerIsRunning:" + scannerIsRunning);

        // A one-element array so the anonymous callback can flip it. After the stored device is
        // seen, later results are dropped while the scan winds down.
        final boolean[] ignoreScanResults = {false};
        BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (ignoreScanResults[0])
                    return;

                Log.i(TAG, "device name : " + device);
                // The stored address is read again for each result, so a pairing saved mid-scan is
                // picked up.
                String paired_device_address = Storage.getMacAddress(getActivity().getApplicationContext());
                Log.d(TAG, "getMacAddress call 5: " + paired_device_address);

                Log.d(TAG, "paired device address: " + paired_device_address);
                // Devices whose name Config.IsDeviceNameKnown rejects are only logged and never
                // listed.
                if (Config.IsDeviceNameKnown(device.getName())) {
                    Log.d(TAG, "New LE Device: " + device.getName() + " @ " + rssi + " with Address: " + device.getAddress());
                    _4logCounter_scanRes++;
                    Log.d(TAG, "getMacAddress call 7: " + paired_device_address + "  _4logCounter_scanRes:" + _4logCounter_scanRes);

                    Log.d(TAG, "paired device address: " + paired_device_address);

                    // Dedupes by address. A patch advertising five times during one scan is added
                    // once.
                    int adrExistsCounter = 0;
                    for (int i = 0; i < mDevices.size(); i++) {
                        String devAd1 = mDevices.get(i).getAddress();
                        String devAd2 = device.getAddress();
                        Log.d(TAG, "address" + devAd1 + " , " + devAd2);
                        if (devAd1.equals(devAd2))
                            adrExistsCounter = 1;
                    }
                    if (adrExistsCounter == 0)
                        mDevices.add(device);

                    // Once the stored device is seen, the scan is stopped 100 ms later through the
                    // disable path, so scanEnded runs early instead of after the full five
                    // seconds.
                    if (paired_device_address != "" && paired_device_address.equals(device.getAddress())) {
                        ignoreScanResults[0] = true;
                        new Handler().postDelayed(() -> {
                            Log.d(TAG, "scanLeDevice18 called from suspicious pos");
                            if (getActivity() != null) {
                                scanLeDevice18(getActivity().getApplicationContext(), false);
                            }
                        }, 100);
                    }
                } else {
                    Log.d(TAG, "Not Accepted LE Device: " + device.getName() + " @ " + rssi + " with Address: " + device.getAddress());
                }
            }
        };

        // The timeout is posted before the scan starts, so it fires five seconds after start
        // whether or not any result arrives.
        if (enable) {
            //stop scanning after 5 seconds.
            btHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        Log.d(TAG, "scanEnded called 01  scannerIsRunning:" + scannerIsRunning);
                        // The flag check lets the timeout skip scanEnded when an early stop has
                        // already run it for this scan.
                        if (getContext() != null && scannerIsRunning) {
                            scanEnded(context);
                            scannerIsRunning = false;
                        }
                    }
                }
            }, 5000);

            // Marked running before starting, so a result arriving at once still finds the flag
            // set when it requests the early stop.
            scannerIsRunning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);


        } else {
            // Stop path. A NullPointerException here is logged and reported rather than crashing
            // the UI.
            try {
                if (mBluetoothAdapter != null) {
                    if (checkBTEnable())
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    Log.d(TAG, "scanEnded called 04  scannerIsRunning:" + scannerIsRunning);
                    if (scannerIsRunning) {
                        scanEnded(context);
                        scannerIsRunning = false;
                    }
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Runs once per scan, with the results in mDevices and the stored address as input.
     */
    private void scanEnded(Context context) {
        bluetoothProgress.setVisibility(View.GONE);

        String paired_device_address = Storage.getMacAddress(getActivity().getApplicationContext());
        Log.d(TAG, "getMacAddress call 1: " + paired_device_address);

        // An empty stored address means no device was chosen yet, so the user gets NotConnected
        // and the device chooser dialog.
        if (!paired_device_address.equals("")) {

            boolean isDeviceFound = false;
            // If the stored address is among the found devices, a connection is requested. A false
            // return from connectBLE re-runs the full status check and returns.
            for (BluetoothDevice device : mDevices) {
                Log.d(TAG, "getMacAddress call 2: " + paired_device_address);
                if (device.getAddress().equals(paired_device_address)) {
                    isDeviceFound = true;
                    if (!mCallback.connectBLE(device.getName(), device.getAddress())) {
                        checkBluetoothStatus();
                        return;
                    }
                    break;
                }
            }

            // A connection was requested, so the icon is hidden and the status is polled after
            // CONNECTION_PERIOD until the state changes.
            if (isDeviceFound) {
                buttonImg.setVisibility(View.GONE);

                Log.d(TAG, "checkBluetoothDelayed called 05");
                checkBluetoothDelayed();
            } else {
                //device not found
                Log.d(TAG, "NotConnected stat3");
                // Stored device not found: with lead-off detection the fragment keeps polling on
                // its own; otherwise it shows NotConnected and waits for the user to tap retry.
                if (LibConfig.HAS_LEAD_OFF_DETECTION) {
                    checkBluetoothDelayed();
                } else
                    setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
            }
        } else {
            Log.d(TAG, "NotConnected stat2");
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
            if (getContext() != null)
                openBTDialog();
        }

    }

    /**
     * Same contract as scanLeDevice18, but it uses the BluetoothLeScanner fetched in startScan and
     * a service-UUID filter.
     */
    @TargetApi(21)
    private void scanLeDevice21(Context context, final boolean enable) {

        if (enable && scannerIsRunning) {
            Log.d(TAG, "scanLeDevice21 called -  BUT RETURNED for scannerIsRunning");
            return;
        }

        Log.d(TAG, "scanLeDevice21 called -    scannerIsRunning:" + scannerIsRunning);

        final boolean[] ignoreScanResults = {false};
        final ScanCallback mScanCallback;
        // On versions below 21 no callback is built and the method returns without scanning or
        // stopping.
        if (Build.VERSION.SDK_INT >= 21) {
            mScanCallback = new ScanCallback() {

                @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if (ignoreScanResults[0])
                        return;

                    Log.i(TAG, "device name : " + result.getDevice().getName());
                    if (Config.IsDeviceNameKnown(result.getDevice().getName())) {
                        Log.d(TAG, "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi() + " with Address: " + result.getDevice().getAddress());
                        _4logCounter_scanRes++;

                        // Uses the context passed in, which callers supply as the application
                        // context.
                        String paired_device_address = Storage.getMacAddress(context);
                        Log.d(TAG, "getMacAddress call 3: " + paired_device_address + "  _4logCounter_scanRes:" + _4logCounter_scanRes);

                        Log.d(TAG, "paired device address: " + paired_device_address);
                        int adrExistsCounter = 0;
                        for (int i = 0; i < mDevices.size(); i++) {
                            String devAd1 = mDevices.get(i).getAddress();
                            String devAd2 = result.getDevice().getAddress();
                            Log.d(TAG, "address" + devAd1 + " , " + devAd2);
                            if (mDevices.get(i).getAddress().equals(result.getDevice().getAddress()))
                                adrExistsCounter = 1;
                        }

                        if (adrExistsCounter == 0)
                            mDevices.add(result.getDevice());

                        // When the stored address is found, further results are ignored and the
                        // scan is stopped after 100 ms, which triggers scanEnded early.
                        if (paired_device_address != "" && paired_device_address.equals(result.getDevice().getAddress())) {
                            ignoreScanResults[0] = true;
                            new Handler().postDelayed(() -> {
                                Log.d(TAG, "scanLeDevice21 called from suspicious pos");
                                if (getActivity() != null) {
                                    scanLeDevice21(getActivity().getApplicationContext(), false);
                                }
                            }, 100);

                        }
                    }
                }

                // Batch results are only logged and are not added to mDevices.
                @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);

                    String batchScan = "";
                    for (ScanResult sc : results) {
                        batchScan += sc.getDevice().getAddress() + " ,";
                    }
                    Log.d(TAG, "onBatchScan " + batchScan);
                }

                // A failed scan is only logged; the five-second timeout still runs scanEnded with
                // whatever was collected.
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG, " error in scan " + errorCode);
                }
            };
        } else
            return;

        if (enable) {
            //stop scanning after 5 seconds.
            btHandler.postDelayed(new Runnable() {
                // Stops the scanner only while Bluetooth is enabled, but still runs scanEnded if
                // the scan is marked running.
                @TargetApi(21)
                @Override
                public void run() {
                    if (mLEScanner != null) {
                        if (checkBTEnable())
                            mLEScanner.stopScan(mScanCallback);
                        Log.d(TAG, "scanEnded called 03  scannerIsRunning:" + scannerIsRunning);
                        if (getContext() != null && scannerIsRunning) {
                            scanEnded(context);
                            scannerIsRunning = false;
                        }
                    }
                }
            }, 5000);

            // Low-power scan mode is used for the five-second window.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();

            // Filters on the heart rate service UUID. The second setServiceUuid replaces the
            // first, and its all-ones mask requires the full UUID to match, so devices that do not
            // advertise that service never reach onScanResult.
            ScanFilter.Builder builder1 = new ScanFilter.Builder();
            builder1.setServiceUuid(new ParcelUuid(MessengerService.HEART_RATE_SERVICE));
            builder1.setServiceUuid(ParcelUuid.fromString(MessengerService.HEART_RATE_SERVICE.toString()),
                    ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
            scanFilter = new ArrayList<>();
            scanFilter.add(builder1.build());

            // The flag is set even if Bluetooth is off and startScan is skipped, so the timeout
            // still runs scanEnded and the status flow continues.
            scannerIsRunning = true;
            _4logCounter_scanRes = 0;
            if (checkBTEnable())
                mLEScanner.startScan(scanFilter, settings, mScanCallback);
        } else {
            try {
                if (mLEScanner != null) {
                    if (checkBTEnable())
                        mLEScanner.stopScan(mScanCallback);

                    Log.d(TAG, "scanEnded called 04  scannerIsRunning:" + scannerIsRunning);
                    if (scannerIsRunning) {
                        scanEnded(context);
                        scannerIsRunning = false;
                    }
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Takes the callback interfaces that the attached Activity implements.
     *
     * @param context the current context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // The casts below throw ClassCastException unless the host implements all four interfaces;
        // every callback field depends on this.
        Log.d(TAG, "lifeCycle: onAttach");
        super.onAttach(context);
        writeCallback = (FirmwareWriter) context;
        fullscreenCallback = (FullscreenCallback) context;
        mCallback = (onDeviceChosen) context;
        mPocketBridge = (pocketBridge) context;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "lifeCycle: onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "lifeCycle: onStop");
        super.onStop();
        Log.d(TAG, "scanLeDevice21 called from onStop");
        // Stops any running scan when the fragment leaves the screen. The stop path runs scanEnded
        // if a scan was marked running.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                scanLeDevice21(getActivity().getApplicationContext(), false);
            else
                scanLeDevice18(getActivity().getApplicationContext(), false);
        }
        // If no signal is being drawn, a stop-record command goes to the pocket device.
        if (!(((MainActivity) getActivity()).hasSignalForDraw())) {
            mPocketBridge.sendPocketStopRecordCmd();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "request code : " + requestCode + " result code: " + resultCode);
        // Request code 4 comes from turnOnBTListener and 5 from turnOnGPSListener. Both re-run the
        // status check whatever the result code was.
        if (requestCode == 4) {
            checkBluetoothStatus();
        } else if (requestCode == 5) {
            checkBluetoothStatus();
        }
    }

    /**
     * Reads the current battery value and updates the meter if the view exists.
     */
    public void updateBattery() {
        int battVal = G.getBatteryValue();
        Log.d(TAG, "Live fragment battVal:" + battVal);
        // Values below 10 pass null instead of a level; for example 7 gives null and 42 gives 42.
        if (batteryMeter != null)
            batteryMeter.setChargeLevel(battVal < 10 ? null : battVal);
    }

    /**
     * Shows the text, then clears it 2000 ms later. Each call posts its own clear. Exceptions are
     * reported to Crashlytics rather than thrown.
     */
    public void showTagEventCounter(String txt) {
        try {
            if (tvTagEventCounter != null)
                tvTagEventCounter.setText(txt);
            // clear text
            new Handler().postDelayed(() -> {
                try {
                    if (tvTagEventCounter != null) {
                        if (tvTagEventCounter.getText() != "")
                            tvTagEventCounter.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * For each argument, null leaves its view unchanged, -1.0 blanks it, and any other value is
     * shown with two decimals. For example, 3.456f becomes "Loss Rate: 3.46%".
     */
    public void updateLossRate(Float lossRate, Float lossRateMin, Float lossRateAvg, Float lossRateMax, Float lossRateTotal) {
        try {

            if (lossRate != null) {
                tvLossRate.setText(lossRate == -1.0 ? "" : String.format("Loss Rate: %2.2f%%", lossRate));
            }
            if (lossRateMin != null)
                tvLossRateMin.setText(lossRateMin == -1.0 ? "" : String.format("LossRateMIN: %2.2f%%", lossRateMin));
            if (lossRateAvg != null)
                tvLossRateAvg.setText(lossRateAvg == -1.0 ? "" : String.format("LossRateAVG:  %2.2f%%", lossRateAvg));
            if (lossRateMax != null)
                tvLossRateMax.setText(lossRateMax == -1.0 ? "" : String.format("LossRateMAX: %2.2f%%", lossRateMax));
            if (lossRateTotal != null)
                tvLossRateTotal.setText(lossRateTotal == -1.0 ? "" : String.format("LossRateTotal: %2.2f%%", lossRateTotal));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Binds views and listeners, sets visibility for pocket and non-pocket builds, creates the
     * handlers and device list, gets the Bluetooth adapter and adds the child LiveFragment.
     */
    private void initView(View v) {

        buttonImg = v.findViewById(R.id.button_pic);
        // In the "fa" locale the Bluetooth icon is aligned to the end of its view instead of the
        // start.
        buttonImg.setScaleType(G.localeManager.getLanguage().equals("fa") ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
        batteryMeter = v.findViewById(R.id.batteryMeter);

        bluetoothProgress = v.findViewById(R.id.bluetoothProgress);
        tvBLEconnectionStatus = v.findViewById(R.id.tvBLEconnectionStatus);

        fullscreenBtn = v.findViewById(R.id.fullscreen);
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenCallback.fullscreenLive();
            }
        });

        expandBtn = v.findViewById(R.id.expandBtn);
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveFragmentInstance != null)
                    liveFragmentInstance.expand();
            }
        });

        //pocket
        btnPocketStart = v.findViewById(R.id.btnStartPocket);
        tvPocketCountDownTimer = v.findViewById(R.id.countDownPocketTimer);
        tvPocketSignalStatus = v.findViewById(R.id.pocketSignalStatus);
        btnPocketExport = v.findViewById(R.id.btnExportPocket);
        lyPocketRecorderStatus = v.findViewById(R.id.lyPocketRecorderStatus);
        lyShowStatus = v.findViewById(R.id.lyShowStatus);
        chronometerPocket = v.findViewById(R.id.chronometerPocket);
        tvTagEventCounter = v.findViewById(R.id.tvTagEventCounter);

        //loss rate
        tvLossRate = v.findViewById(R.id.tvLossRate);
        tvLossRateMin = v.findViewById(R.id.tvLossRateMin);
        tvLossRateAvg = v.findViewById(R.id.tvLossRateAvg);
        tvLossRateMax = v.findViewById(R.id.tvLossRateMax);
        tvLossRateTotal = v.findViewById(R.id.tvLossRateTotal);

        // Any drawing or waiting state counts as a Stop press and sends the stop command.
        // Otherwise recording starts only if the service and BLE are connected, and any other case
        // falls back to the stop path.
        btnPocketStart.setOnClickListener((View v1) -> {
            Log.d(TAG, "btnPocketStart clicked. isEnabled:" + btnPocketStart.isEnabled() + ", Text:" + btnPocketStart.getText() + ", serviceIsWaiting4StableSignal:" + ((MainActivity) getActivity()).serviceIsWaiting4StableSignal);
            if (((MainActivity) getActivity()).hasSignalForDraw() || (LibConfig.HAS_LEAD_OFF_DETECTION && (((MainActivity) getActivity()).serviceIsWaiting4StableSignal)))
                doPauseRecording(true);
            else if (((MainActivity) getActivity()).isServiceConnected_bleConnected())
                doStartRecording();
            else
                doPauseRecording(true);
        });
        btnPocketExport.setOnClickListener((View v1) -> {
            ((MainActivity) getActivity()).openSaveGraphDialog(0);
        });

        // Both branches give GONE, so the chronometer and export button stay hidden in every
        // build; the loss-rate views below start hidden too.
        chronometerPocket.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.GONE); //Disable now!!
        tvTagEventCounter.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
        tvLossRate.setVisibility(View.GONE);
        tvLossRateMin.setVisibility(View.GONE);
        tvLossRateAvg.setVisibility(View.GONE);
        tvLossRateMax.setVisibility(View.GONE);
        tvLossRateTotal.setVisibility(View.GONE);
        btnPocketStart.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        tvPocketCountDownTimer.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        tvPocketSignalStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        btnPocketExport.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.GONE); //Disable now!!
        lyPocketRecorderStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        lyShowStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        expandBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
        fullscreenBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);

        // A fresh list and handlers per created view; the static list left from an earlier
        // instance is replaced.
        mDevices = new ArrayList<>();
        mHandler = new Handler();
        btHandler = new Handler();

        // The adapter can be null on hardware without Bluetooth. checkBTEnable guards for that
        // before any scan uses it.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The child fragment fills live_container. The expand button, doStartRecording and
        // resetPocketTimer call into it.
        liveFragmentInstance = LiveFragment.newInstance(false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.live_container, liveFragmentInstance);
        transaction.commit();
    }

    /**
     * Resets the graph, then either arms the device to wait for a touch (with lead-off detection)
     * or disables the button and sends the start command after a fixed delay.
     */
    private void doStartRecording() {
        liveFragmentInstance.doResetGraphForRedrawing();
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);

        if (LibConfig.HAS_LEAD_OFF_DETECTION) {
            mPocketBridge.initPocketTimer();
            mPocketBridge.sendPocketReadyToRecordCmd();
            tvPocketCountDownTimer.setText("");
            tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
            tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
            btnPocketStart.setText(R.string.stop);
        } else {
            // The button stays disabled, labelled Initializing, until pocketTimerOnTicked or
            // resetPocketTimer enables it again.
            btnPocketStart.setEnabled(false);
            btnPocketStart.setText(R.string.Initializing);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer is initialised before the start command, 3000 ms after the tap.
                    mPocketBridge.initPocketTimer(); //before sending the start command
                    mPocketBridge.sendPocketStartRecordCmd();
                }
            }, 3000);
        }

        // The chronometer counts from now, although initView keeps it hidden.
        chronometerPocket.setBase(SystemClock.elapsedRealtime());
        chronometerPocket.start();
    }

    /**
     * Optionally sends the stop command, stops the recording timer and the chronometer, then
     * resets the buttons.
     */
    public void doPauseRecording(boolean sendStopCmd) {
        if (sendStopCmd)
            mPocketBridge.sendPocketStopRecordCmd();

        mPocketBridge.stopPocketTimer();

        if (chronometerPocket != null)
            chronometerPocket.stop();

        // initialPocketButtons makes the status layouts visible, so the two hides below must come
        // after it to leave them hidden.
        initialPocketButtons();
        lyPocketRecorderStatus.setVisibility(View.GONE);
        lyShowStatus.setVisibility(View.GONE);
    }

    /**
     * While connected it shows the patch's address and firmware; otherwise
     * the devices found. The dialog can be cancelled only when at least one device was found.
     */
    private void openBTDialog() {
        if (getContext() == null)
            return;

        // Builds a plain untitled dialog from dialog_bluetooth. States other than connected and
        // disconnected keep the layout's default texts.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bluetooth);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        TextView doneTV = dialog.findViewById(R.id.doneBtn);
        // Connected: shows the stored address and, if known, the firmware value on a second line.
        // The turn-off button is hidden; its listener would send SLEEP_MODE_ON and then poll the
        // status.
        if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            //connected
            ((TextView) dialog.findViewById(R.id.btStatus)).setText(R.string.connected);
            String paired_device_address = Storage.getMacAddress(getActivity().getApplicationContext());
            Log.d(TAG, "getMacAddress call 4: " + paired_device_address);
            Log.d(TAG, "firmwareRevVal openBTDialog:" + G.getFirmwareValue());
            ((TextView) dialog.findViewById(R.id.deviceStatus)).setText(paired_device_address
                    + (G.getFirmwareValue().length() == 0 ? "" : ("\r\n" + G.getFirmwareValue())));
            dialog.findViewById(R.id.turnOffBtn).setVisibility(View.GONE);

            dialog.findViewById(R.id.turnOffBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    writeCallback.writeBLE(Constants.SLEEP_MODE_ON);

                    Log.d(TAG, "checkBluetoothDelayed called 04");
                    checkBluetoothDelayed();
                }
            });
        } else if (G.mBLEState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnected: the user can dismiss the dialog only if at least one device was found;
            // with none, the done button, relabelled cancel, is the way out.
            dialog.setCancelable(mDevices.size() > 0);
            ((TextView) dialog.findViewById(R.id.btStatus)).setText(R.string.disconnected);
            ((TextView) dialog.findViewById(R.id.deviceStatus)).setText(mDevices.size() > 0 ? R.string.choose_device : R.string.no_device);
            dialog.findViewById(R.id.turnOffBtn).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.doneBtn)).setText(R.string.cancelVal);
        }

        //set Adapters;
        RecyclerView recyclerView = dialog.findViewById(R.id.devicesRV);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // Shared by device rows and the done button: it closes the dialog and, with lead-off
        // detection, restarts status polling.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    checkBluetoothDelayed();
            }
        };
        // The adapter gets mDevices itself and mCallback, so choosing a row goes to the activity's
        // connectBLE.
        recyclerView.setAdapter(new BTAdapter(mDevices, getContext(), mCallback, onClickListener));

        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    checkBluetoothDelayed();
            }
        });
        dialog.show();
    }

    /**
     * Shows Scanning and asks the system to enable Bluetooth; the result comes back to
     * onActivityResult with code 4.
     */
    private View.OnClickListener turnOnBTListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "setBLEconnectionStatOnUI called 05");
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, 4);
        }
    };

    /**
     * Explains why location is needed, then opens location settings; returning brings code 5 to
     * onActivityResult.
     */
    private View.OnClickListener turnOnGPSListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "setBLEconnectionStatOnUI called 06");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.LocationServiceRequiredTitle)
                    .setMessage(Utils.makeTextCompatibleWithAppType(getActivity(), R.string.LocationServiceRequiredDesc))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
                        Intent GPSsettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(GPSsettings, 5);
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Maps each status to the icon, label, tint and tap action. Scanning and Connecting show the
     * progress bar and hide the icon. States that set no listener keep the previous tap action.
     */
    void setBLEconnectionStatOnUI(BLEConnectionStatusOnUI stat) {
        Log.d(TAG, "bleIcon new state:" + stat.name());
        switch (stat) {
            case Connected:
                bluetoothProgress.setVisibility(View.GONE);
                buttonImg.setVisibility(View.VISIBLE);
                // Tapping the connected icon opens the device dialog with the address and
                // firmware.
                buttonImg.setImageResource(R.drawable.ic_bluetooth_connect_black_36dp);
                tvBLEconnectionStatus.setText(R.string.connected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.colorprimary)));
                buttonImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBTDialog();
                    }
                });
                break;

            case NotConnected:
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_transfer_black_36dp);
                // Tapping retries the whole status check.
                buttonImg.setOnClickListener(retryOnClickListener);
                tvBLEconnectionStatus.setText(R.string.DeviceNotFound);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.black)));
                break;

            case TryAgainBLEscan:
                bluetoothProgress.setVisibility(View.GONE);
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_search);
                tvBLEconnectionStatus.setText(R.string.TryAgainBLEscan);
                // This status also resets the pocket signal text colour to grey.
                tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.black)));
                break;

            case BLEisOff:
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setOnClickListener(turnOnBTListener);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_off_grey600_36dp);
                tvBLEconnectionStatus.setText(R.string.BluetoothIsOff);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(null);
                break;

            case GPSisOff:
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setOnClickListener(turnOnGPSListener);
                buttonImg.setImageResource(R.drawable.loc_off);
                tvBLEconnectionStatus.setText(R.string.GPSIsOff);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(null);
                break;

            case Scanning:
                bluetoothProgress.setVisibility(View.VISIBLE);
                buttonImg.setVisibility(View.GONE);
                tvBLEconnectionStatus.setText(R.string.scanning);
                break;

            case Connecting:
                bluetoothProgress.setVisibility(View.VISIBLE);
                buttonImg.setVisibility(View.GONE);
                tvBLEconnectionStatus.setText(R.string.connecting);
                break;
            default:
                break;
        }
    }

    /**
     * Re-runs the full status flow from the top.
     */
    private View.OnClickListener retryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkBluetoothStatus();
        }
    };

    /**
     * Called when the BLE state changes. Connected shows the icon and, with lead-off detection,
     * presses Start so recording arms on its own. Disconnected re-runs the full check, and any
     * other state polls after CONNECTION_PERIOD.
     */
    public void connectionStateChanged() {
        try {
            if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connected);
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    btnPocketStart.performClick();
            } else if (G.mBLEState == BluetoothProfile.STATE_DISCONNECTED) {
                checkBluetoothStatus();
            } else {
                Log.d(TAG, "checkBluetoothDelayed called 03");
                checkBluetoothDelayed();
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Shows whole seconds left as two digits: 9500 ms gives 9 and shows "09". Without lead-off
     * detection it also re-enables the Stop button disabled by doStartRecording.
     */
    public void pocketTimerOnTicked(long millisUntilFinished) {

        tvPocketSignalStatus.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketCountDownTimer.setText(String.format("%02d", (millisUntilFinished / 1000)) + getString(R.string.second));
        tvPocketSignalStatus.setText(R.string.toEndRecording);
        if (!LibConfig.HAS_LEAD_OFF_DETECTION) {
            btnPocketStart.setText(R.string.stop);
            if (!btnPocketStart.isEnabled())
                btnPocketStart.setEnabled(true);
        }
    }

    /**
     * Shows 00 and done, hides the status layouts and returns the button to an enabled Start.
     */
    public void pocketTimerOnFinish(boolean isPocket) {

        tvPocketCountDownTimer.setText("00");
        tvPocketSignalStatus.setText(R.string.doneVal);

        lyPocketRecorderStatus.setVisibility(View.GONE);
        lyShowStatus.setVisibility(View.GONE);

        btnPocketStart.setEnabled(true);
        btnPocketStart.setText(R.string.start);
        Log.d(TAG, "btnPocketStart.setTo start 2");
        chronometerPocket.stop();
    }

    /**
     * Switches the screen to the recording state and starts the recording timer.
     */
    public void resetPocketTimer() {
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);
        tvPocketCountDownTimer.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketSignalStatus.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketSignalStatus.setText(R.string.recording);
        if (!LibConfig.HAS_LEAD_OFF_DETECTION) {
            btnPocketStart.setText(R.string.stop);
            if (!btnPocketStart.isEnabled())
                btnPocketStart.setEnabled(true);
        }

        mPocketBridge.startPocketTimer();

        if (liveFragmentInstance != null) {
            liveFragmentInstance.pauseShow();
            // Pausing first and then pressing play restarts the child graph's display for the new
            // recording.
            liveFragmentInstance.playBtn.performClick();
        }
    }

    /**
     * Shows the poor-signal warning in the tertiary colour.
     */
    public void poorSignalDetected() {
        tvPocketSignalStatus.setText(R.string.PoorSignal);
        tvPocketSignalStatus.setTextColor(getContext().getResources().getColor(R.color.colorTertiary));
    }

    /**
     * A null value shows the touch hint without changing colour. Otherwise milliseconds round up
     * to whole seconds, so 2300 shows 3.
     */
    public void showWait4StableSignal(Long remainSecond) {
        if (remainSecond == null)
            tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
        else {
            tvPocketSignalStatus.setText(((int) Math.ceil(remainSecond / 1000.0)) + getString(R.string.untilStartRecord));
            tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
        }
    }

    /**
     * Bluetooth turned on starts a scan. Turned off on a pocket build, it stops recording and
     * sends the stop command.
     */
    public void updateUIonBTstatusChanged() {
        if (checkBTEnable()) {
            Log.d(TAG, "updateUIonBTstatusChanged called");
            updateUI_doScan();
        } else {

            if (LibConfig.DeviceIsPocket()) doPauseRecording(true);
        }

    }

    /**
     * Implemented by the host to write a command byte to the patch.
     */
    public interface FirmwareWriter {
        void writeBLE(Byte firstByte);
    }

    /**
     * connectBLE's result matters to scanEnded: false makes it re-run checkBluetoothStatus.
     */
    public interface onDeviceChosen {
        boolean connectBLE(String deviceName, String deviceAddress);

        void sendInitialMessage();
    }

    public interface FullscreenCallback {
        void fullscreenLive();
    }

    /**
     * Implemented by the host. The boolean results of the send methods are not read in this
     * fragment.
     */
    public interface pocketBridge {

        boolean sendPocketReadyToRecordCmd();

        boolean sendPocketStartRecordCmd();

        boolean sendPocketStopRecordCmd();

        void initPocketTimer();

        void startPocketTimer();

        void stopPocketTimer();
    }
}
