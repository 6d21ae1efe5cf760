package com.dallatec.ecgpatch.services;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.fragments.Logger;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.HeartRateCalc;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.ResultInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Service that communicates with BLE device in a way that the activities can communicate with the Bluetooth device without including any BLE specific code.
 * Provides two-way communication to its clients. More specifically it takes the data from the BLE devices and pipes them to the simple "MESSENGER" thread.
 * Also the service processes the incoming messages from the activities and takes an appropriate BLE action.
 */
public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    MessengerService serviceContext;

    DataLogger storageLogger, intereaveLogger, scannerLogger;

    private int mode;
    int HR; //heart rate
    private String note, packetId, xorCode;
    private byte gain;
    boolean mustBeResetParams, pocketIsRecording, waitForStableContinuousSignal;
    Long waitForStableContinuousSignalStartTime;
    ResultInfo lastPantompkinsRes;
    /**
     * Battery millivolt readings that are averaged for the packet battery value
     */
    private List<Integer> batteryMVWindow;
    private boolean[] alarm;

    private static boolean deviceFound;

    // Messenger
    ArrayList<Messenger> mClients = new ArrayList<>();

    private Handler mHandler;
    private Runnable mStopRunnable;
    /**
     * The device macAddress
     */
    String mAddress = "";
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState;
    int _4log_connectGattTime;
    private final BluetoothGattCallback mGattCallback;

    /**
     * Automatic reconnection flag
     */
    private boolean autoReconnectStatus = false;

    /**
     * Messanger and IncomingHandler
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Buffer collecting live samples before they are saved
     */
    public int[] toBeSavedBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    public int toBeSavedBufferIndex = 0, lastSampleOfLiveBuffer = 0, fsAdjustCounter = 0;
    File file;
    private long lastCreatedPacketTime, storageTimeStamp = -1, packetTime;

    LibConfig.PCB_VERSION_TYPES curHardwareRevVal;
    String curFirmwareRevVal;

    public final static String ACTION_MANULAY_CONNECTIVITY_ACTION;
    public final static String ACTION_GATT_CONNECTED;

    Handler noteHandler;
    Handler alarmHandler;

    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver receiver;
    private final Alarm mReceiverCheckPatchIsLive;

    private void scanLeDevice18(final boolean enable) {
        if (enable) {
            deviceFound = false;
            // The stop runnable is posted 4000 ms ahead, which bounds each scan to about four
            // seconds unless something stops it earlier. deviceFound is cleared first so results
            // from an earlier scan are not counted.
            mHandler.postDelayed(mStopRunnable, 4000L);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    void sendHR(int bpm) {
        Log.d("MSGService", "MSG_HR sent: " + bpm);
        Bundle b = new Bundle();
        b.putInt("HEART_RATE", bpm);
        //Now create the message and deliver it to the clients
        Message msg = Message.obtain(null, 10, b);
        int len = mClients.size();
        // Iterates from the last client down so that removing a dead client at index i does not
        // shift the clients still to be visited; a client whose send throws RemoteException is
        // dropped for good.
        for (int i = len - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void sendAutoReconnectStatus() {
        Bundle b = new Bundle();
        b.putBoolean("auto_reconnect", autoReconnectStatus);
        Message msg = Message.obtain(null, 14, b);
        appendLogger(scannerLogger, "auto reconnect msg is sent.");
        int len = mClients.size();
        // Same back-to-front walk as sendHR: a client that fails to receive is removed in place
        // without skipping the next one.
        for (int i = len - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void broadcastTagEvent(final String name, String value) {
        final Intent intent = new Intent(name);
        intent.putExtra("TAG_EVENT_VALUE", value);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final String key,
                                 final Integer value) {

        final Intent intent = new Intent(action);
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final String key,
                                 final String value) {

        final Intent intent = new Intent(action);
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final String key,
                                 final byte[] value) {

        final Intent intent = new Intent(action);
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    void setToReadyPocketRecording() {
        Log.d("MSGService_Pocket", "setToReadyPocketRecording called - mustBeResetParams = true");
        // Waiting for a stable signal starts with no start time yet, and the heart-rate state is
        // cleared so an old value is not reported.
        waitForStableContinuousSignal = true;
        waitForStableContinuousSignalStartTime = null;
        HR = 0;
        lastPantompkinsRes = null;
    }

    void setToStartPocketRecording() {
        Log.d("MSGService_Pocket", "setToStartPocketRecording called - mustBeResetParams = true");
        waitForStableContinuousSignal = false;
        // mustBeResetParams is set only when recording starts; stop clears it again.
        mustBeResetParams = true;
        pocketIsRecording = true;
        HR = 0;
        lastPantompkinsRes = null;
    }

    void setToStopPocketRecording() {
        Log.d("MSGService_Pocket", "setToStopPocketRecording called - mustBeResetParams = false");
        waitForStableContinuousSignal = false;
        mustBeResetParams = false;
        pocketIsRecording = false;
        // Stopping resets the live parameters and then tells clients with message type 25.
        resetLiveParams();
        sendMsgToUI(25, null);
    }

    /**
     * Clears the note after one minute.
     */
    private void eliminateNote() {
        // Each call posts its own clear after 60 s; earlier posts are not removed, so an older
        // timer can clear a newer note.
        noteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                note = "";
            }
        }, 60000);
    }

    private void eliminateAlarm() {
        alarmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replaces the array rather than clearing it in place, so an array already handed
                // to a saved packet keeps its values.
                alarm = new boolean[UtilityFunctions.SYMPTOMS_LIST.length]; // All alarm symptoms values are changed to "false"
            }
        }, 60000);

    }

    /**
     * Connects to the GATT server of the device with the given address.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(final String address) {
        // Fetches the adapter again on every connect, so a null result from initialize shows up as
        // the mBluetoothAdapter null check below.
        initialize();

        if (mBluetoothAdapter == null || address == null) {
            Log.w("MSGService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("MSGService", "Device not found.  Unable to connect.");
            return false;
        }
        // Counts connect attempts for logging; close resets the count to 0.
        _4log_connectGattTime += 1;
        Log.d("MSGService", "connectGattTime: " + _4log_connectGattTime);
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d("MSGService", "Trying to create a new connection.");
        // Connecting is only requested here; the connected state is reported later through
        // mGattCallback.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Saves the buffer as a packet to the database.
     * @param isStorage Autosave or live packet
     * @return the time stamp of the saved packet, or 0 when no storage time stamp is set
     */
    public long save(int[] buffer, boolean isCompressionEnabled, int length, boolean isStorage, ArrayList<Integer> tags) {
        Log.d("MSGService", "save buffer ");
        // Copies only the first length samples, so buffer may be longer than the packet; length
        // must not exceed buffer.length or the loop throws.
        int[] dbWrankerBuffer = new int[length];
        for (int i = 0; i < length; i++){
            dbWrankerBuffer[i] = buffer[i];
        }

        long currentTimeMillis2;
        if (isStorage) {
            currentTimeMillis2 = storageTimeStamp;
            // A storage time stamp of 0 means nothing is saved: the method returns 0 before any
            // packet or device-info row is written. The initial value is -1, not 0, so an unset
            // time stamp does not hit this early return.
            if (currentTimeMillis2 == 0) return 0;
        } else {
            LibConfig.DeviceIsPocket();
            currentTimeMillis2 = packetTime;
        }
        Date currentDate = new Date(currentTimeMillis2);
        Log.d("MSGService", "time before saving data : " + Utils.getDTStr(currentTimeMillis2, true) + " " + packetTime);

        Log.d("MSGService", "Gain from service param: " + gain);

        float packetGain = UtilityFunctions.getGainScaleCoeff(gain);
        // Uses the average of the battery millivolt window; the result is passed through the
        // valid-range check before it is stored in the packet.
        int batteryReading = Battery.checkBatteryIsInValidRange((int) ArrayListHelper.avg(batteryMVWindow));

        if (isStorage) {
            // For storage packets the gain and battery come from the last stored heart-rate row
            // when one exists, overriding the live gain and the battery window average computed
            // above.
            final HRModel lastHRModel = HRDatabase.getLastRow(getApplicationContext());
            if (lastHRModel != null) {
                packetGain = lastHRModel.getScale();
                batteryReading = Battery.checkBatteryIsInValidRange(lastHRModel.getBattery());
            }
        }
        Log.d("MSGService", "tagssavetoDB: " + tags.toString());
        String packetNote = isStorage ? "" : note;
        int packetSymptom = isStorage ? -1 : mode;
        // Storage packets never carry a note, symptom or alarm: the symptom is -1 and every alert
        // flag is false. Live packets use the current note, mode and alarm state.
        boolean[] symptomAlertValue = isStorage ? new boolean[UtilityFunctions.SYMPTOMS_LIST.length] : alarm;
        // Storage packets decode their heart rate from the buffer itself using xorCode; live
        // packets reuse the last computed HR.
        int decodedHR = isStorage ? HeartRateCalc.decodeReceivedData(buffer, length, isCompressionEnabled, xorCode) : HR;
        PacketFunctions pf = new PacketFunctions(dbWrankerBuffer, isCompressionEnabled,
                packetNote, packetSymptom, symptomAlertValue, packetGain, batteryReading, decodedHR,
                packetId, currentTimeMillis2, tags, Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET,
                curHardwareRevVal, mAddress, curFirmwareRevVal);

        pf.addToDB(this, file);

        Log.d("MSGService", "deviceMacInService 00: " + mAddress);
        PacketDeviceInfoModel pdim = isStorage ? PacketDeviceInfoDatabase.getLastRow(getApplicationContext())
                : new PacketDeviceInfoModel(currentTimeMillis2, mAddress, curFirmwareRevVal, curHardwareRevVal == null ? LibConfig.PCB_VERSION_TYPES.PCB_8 : curHardwareRevVal, Utils.getFullBuildVersion());
        if(pdim != null) {
            // The device-info row is stamped with packetTime, not currentTimeMillis2. This is done
            // before packetTime is advanced below, so a live packet's row gets the time of the
            // packet just saved.
            pdim.setTime(packetTime);
            PacketDeviceInfoDatabase.addRow(pdim, this);
        }

        if (isStorage) {
            appendLogger(storageLogger, "Storage7992Bytes saved for: " + Utils.getDTStr(currentDate.getTime(), true)
                    + ", packetGain: " + packetGain + ", packetBattery:" + batteryReading);
            // Storage saves return here, so they never move packetTime or the liveness alarm.
            return currentTimeMillis2;
        }
        appendLogger(intereaveLogger, "Live7992Bytes saved for: " + Utils.getDTStr(currentDate.getTime(), true)
                + ", packetLen: " + toBeSavedBuffer.length + ", packetGain: " + packetGain + ", packetBattery:" + batteryReading
                + ", toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);

        LibConfig.DeviceIsPocket();
        // Advances the live packet clock by 39960 ms, so the next live packet is stamped one
        // packet span after this one. For example, a packet saved at t gives the next packet t +
        // 39960.
        packetTime += 39960L;
        Log.d("MSGService", "time of saving data : " + Utils.getDTStr(new Date(packetTime).getTime(), true) + " " + packetTime);
        lastCreatedPacketTime = packetTime;

        // Re-arms the patch-liveness alarm so it fires 1800000 ms (30 minutes) after the newest
        // live packet. Cancelling first keeps only one pending alarm.
        mReceiverCheckPatchIsLive.cancelAlarm(getApplicationContext());
        mReceiverCheckPatchIsLive.setAlarm(getApplicationContext(), lastCreatedPacketTime + 1800000L);
        return currentTimeMillis2;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale must be applied before super.attachBaseContext so that the service's
        // resources use the chosen language.
        base = G.localeManager.setLocale(base);
        super.attachBaseContext(base);
        Log.d("MSGService", "attachBaseContext");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MSGService", "lifeCycle: onCreate");
        serviceContext = MessengerService.this;

        // SQLCipher native libraries must be loaded before any database access made by save.
        SQLiteDatabase.loadLibs(this);

        Logger.createLogFolder(this);
    }

    private void registerBroadcastReceiverWithinService() {            // registers the connectivity and GATT receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MANULAY_CONNECTIVITY_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        registerReceiver(receiver, intentFilter);
    }

    private void registerBLAdapterBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d("MSGService", "lifeCycle: onDestroy");

        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                Log.d("MSGService_BTReceiver", "unregisterReceiver receiver");
            } catch (IllegalArgumentException e) {
                Log.i("MSGService", "receiver is already unregistered");
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (bluetoothReceiver != null) {
            try {
                unregisterReceiver(bluetoothReceiver);
                Log.d("MSGService_BTReceiver", "unregisterReceiver bluetoothReceiver");
            } catch (IllegalArgumentException e) {
                Log.i("MSGService", "bluetoothReceiver is already unregistered");
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if(mReceiverCheckPatchIsLive != null) {mReceiverCheckPatchIsLive.cancelAlarm(getApplicationContext());}

        Log.d("MSGService", "service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MSGService", "lifeCycle: onBind");
        // Receivers are registered on every bind. onDestroy catches IllegalArgumentException so
        // unregistering a receiver that is not registered does not crash.
        registerBroadcastReceiverWithinService();
        registerBLAdapterBroadcast();
        IBinder iBinderTmp = mMessenger.getBinder();
        Log.d("MSGService", "gen iBinder");
        return iBinderTmp;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("MSGService", "lifeCycle: onUnbind");
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("MSGService", "lifeCycle: onRebind");
        super.onRebind(intent);
    }

    /**
     * For API level 18 and above, get a reference to BluetoothAdapter using (BluetoothManager), get a reference to BluetoothAdapter.
     */
    public boolean initialize() {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e("MSGService", "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("MSGService", "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        return true;
    }

    private boolean checkBTEnable() {
        // Needs both the LE feature and an enabled adapter; a null adapter counts as disabled.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                return true;
        }
        return false;
    }

    private void resetHR() {
        Log.d("MSGService", "heart rate reset");
        HR = 0;
        lastPantompkinsRes = null;
    }

    /**
     * Closes the GATT client and resets the connection state
     */
    @SuppressLint("MissingPermission")
    public void close() {
        Log.d("MSGService", "mBluetoothGatt closed 0");
        // Does nothing when there is no GATT client, so calling close twice is harmless.
        if (mBluetoothGatt == null) {
            return;
        }
        deviceFound = false;
        _4log_connectGattTime = 0;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mBluetoothGatt.close();
        Log.d("MSGService", "mBluetoothGatt closed 1");

        mBluetoothGatt.disconnect();
        Log.d("MSGService", "mBluetoothGatt closed 2");

        // Clearing the reference lets the next connect create a fresh GATT client instead of
        // reusing the closed one.
        mBluetoothGatt = null;
        Log.d("MSGService", "mBluetoothGatt closed 3");
    }

    /**
     * Forwards a command code to the service's own message handler
     * @param code
     */
    public void writeBLE(Byte code) {
        try {
            Bundle bundle = new Bundle();
            bundle.putByte("code", code);
            Message msg = Message.obtain(null, 4, bundle);
            Log.d("MSGService", "code : " + code);
            // The message goes to this service's own IncomingHandler as message type 4, not to the
            // device directly.
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            appendLogger(storageLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Send message to all registered clients
     * @param msgType int
     * @param bundle Bundle
     */
    public void sendMsgToUI(int msgType, Bundle bundle) {
        try {
            Message msg = Message.obtain(null, msgType, bundle);
            // replyTo lets clients answer the service through the same messenger.
            msg.replyTo = mMessenger;
            // Broadcast to all clients the new value.
            final int N = mClients.size();
            for (int i = N - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                    mClients.remove(i);
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            appendLogger(storageLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
        }
    }
}
