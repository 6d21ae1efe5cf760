package com.dallatec.ecgpatch.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.NetUtil;
import com.dallatec.ecgpatch.utility.Notification;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final UUID HEART_RATE_SERVICE;
    public static final UUID HEART_RATE_MEASURED_DATA;
    public static final UUID GTE_UUID;
    public static final UUID BATTERY_LEVEL_UUID;
    public static final UUID FIRMWARE_REV_UUID;
    public static final UUID HARDWARE_REV_UUID;
    public static final UUID SYSTEM_ID_UUID;
    public static final UUID FIRMWARE_CONFIGURATION_UUID;


    private static long RandomWait_PERIOD = 15000;
    private static long ack_PERIOD = 1000;
    public static final String ACTION_MANULAY_CONNECTIVITY_ACTION;
    public final static String ACTION_GATT_CONNECTED;
    public final static String ACTION_GATT_DISCONNECTED;
    public final static String ACTION_GATT_SERVICES_DISCOVERED;
    public final static String ACTION_BATTERY_VALUE;
    public final static String ACTION_FIRMWARE_REV_VALUE;
    public final static String ACTION_INTERNAL_MACADD_VALUE;
    public static final UUID CONFIG_DESCRIPTOR;
    String mAddress = "";
    long batterLoggerWriteTime;
    MessengerService serviceContext;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    private boolean autoReconnectStatus = false;
    DataLogger scannerLogger;
    DataLogger batteryLogger;

    private static boolean deviceFound;

    /**
     * time in ms of last read of a packet
     */
    private long packetTime;
    Date lastLeadOnDetectionDT = null;
    Date lastLeadOffDetectionDT;
    boolean readGTEDone;

    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private Handler mHandler = new Handler();
    private String note = "";
    private int mode = -1;

    private boolean[] alarm = new boolean[1];
    int HR = 0;
    ResultInfo lastPantompkinsRes = null;
    private byte gain = Constants.GAIN_MIN;

    LibConfig.PCB_VERSION_TYPES curHardwareRevVal;
    private List<Integer> batteryMVWindow = new ArrayList<>();
    String curFirmwareRevVal = "";
    byte[] curFirmwareConfigVal = null;

    boolean isScrambled = true;

    private String xorCode = "";
    private String packetId = "";

    private boolean makeSmooth = true;
    private boolean makeMedian = true;

    Handler reconnectHandler = new Handler();
    Handler acknowledgeHandler = new Handler();
    boolean acknowledgeReceived = false;
    /**
     * Stops only the legacy scan that was started with mLeScanCallback.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MSGService", "runnable has been called");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    };

    private Runnable broadcastAckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MSGService", "broadcast ack runnable has been called");
            if (!acknowledgeReceived) {
                // The period is static and grows by 1 s on every missed ack without being reset
                // here. From 1000 that gives one resend at 2000; from 3000 on, a missing ack is
                // only logged.
                ack_PERIOD += 1000;
                if (ack_PERIOD < 3000)
                    broadcastUpdate(MessengerService.ACTION_GATT_DISCONNECTED);
                else
                    Log.d("MSGService", "Ack not received from app");
            }
        }
    };


    boolean isFirstRead = true;
    boolean gteSetupScheduled = false;
    boolean gteWriteDone = false;
    boolean storageCmdCanBeSent = false;

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String intentAction;
            // Loggers are created before any appendLogger call below, because this callback can
            // run first on a fresh service, including when the Bluetooth receiver calls it
            // directly.
            initLoggers();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.d("MSGService", "Connected to GATT server.");
                Notification.showNotificationForPush(getApplicationContext(),
                        new Intent(getApplicationContext(), MainActivity.class),
                        Notification.NOTIF_ID.BLE, Utils.makeTextCompatibleWithAppType(MessengerService.this.getApplicationContext(), R.string.notif_patch_connected),
                        R.drawable.ble_connected, true);

                // Resets the per-connection state so that auto-sleep and lead-on/off timing start
                // counting from this connection and not the previous one.
                packetTime = com.kc.heartlogic.Utils.setUtcInstant();
                lastLeadOnDetectionDT = null;
                lastLeadOffDetectionDT = null;
                isFirstRead = true;
                batteryMVWindow = new ArrayList<>();
                gteSetupScheduled = false;
                gteWriteDone = false;
                storageCmdCanBeSent = false;
                String message = "test_ set gteSetupScheduled:" + gteSetupScheduled + " - gteWriteDone:" + gteWriteDone + " - storageCmdCanBeSent:" + storageCmdCanBeSent;
                appendLogger(mixLiveStorageLogger, message);
                readGTEDone = false;

                // Attempts to discover services after successful connection.
                Log.d("MSGService", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Clearing deviceFound lets the next scan match call connect again; the GATT is
                // closed, so reconnecting needs a fresh connectGatt.
                deviceFound = false;
                _4log_connectGattTime = 0;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                Log.d("MSGService", "Disconnected from GATT server.");
                Notification.showNotificationForPush(getApplicationContext(),
                        new Intent(getApplicationContext(), MainActivity.class),
                        Notification.NOTIF_ID.BLE, getString(R.string.notif_ble_disconnected),
                        R.drawable.ble_disconnected, true);
                broadcastUpdate(intentAction);
                Log.d("MSGService", "deviceMacInService 03: " + mAddress);


                // An empty mAddress means there is no target device, so no reconnect is scheduled.
                // The first retry runs after 1 s because the backoff is reset to 1000 here.
                if (!mAddress.equals("")) {
                    appendLogger(scannerLogger, "ConnectionState:" + mConnectionState + " => run autoReconnect");
                    Log.d("MSGService", "post autoReconnect 01 - RandomWait_PERIOD: " + RandomWait_PERIOD + " set to 1000");
                    RandomWait_PERIOD = 1000;
                    autoReconnectStatus = true;
                    Log.d("MSGService", "sendAutoReconnectStatus called 01");
                    sendAutoReconnectStatus();
                    reconnectHandler.postDelayed(autoReconnect, RandomWait_PERIOD);
                } else
                    appendLogger(scannerLogger, "MacAddress is Empty, Unable to run autoReconnect!");

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // retry until the connection priority request is accepted
                while (!gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)) {
                }

                Log.d("MSGService", "********** setNotification CALL 0 ********** " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                // Notifications are enabled 500 ms after discovery, on the main looper, along with
                // the battery reader start. The firmware-configuration read calls setNotification
                // again, so the CCC descriptor can be written more than once per connection.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("MSGService", "********** setNotification CALL 2 ********** " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                        initBatteryReaderHandler();
                        setNotification(gatt);
                    }
                }, 500);
                appendLogger(mixLiveStorageLogger, "test_ notification enabled");
                Log.d("MSGService", "onServicesDiscovered received: " + status);
            } else {
                Log.d("MSGService", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                    final int batteryVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    // swap the two bytes of the 16-bit value
                    final int beforeBVal = ((batteryVoltage >> 8) & 0xFF) + ((batteryVoltage & 0xFF) << 8);
                    Log.d("MSGService", "Battery " + beforeBVal);

                    // Sliding window of the last 10 readings; the value shown is their integer
                    // average, so one outlier reading moves the display by at most a tenth of its
                    // deviation.
                    batteryMVWindow.add(beforeBVal);
                    if (batteryMVWindow.size() > 10)
                        batteryMVWindow.remove(0);
                    for (int i = 0; i < batteryMVWindow.size(); i++) {
                        final int voltValueTmp = batteryMVWindow.get(i);
                    }

                    int disbatval = (int) ArrayListHelper.avg(batteryMVWindow);
                    // Boards of this revision get a fixed +200 added to the average displayed
                    // value; the raw value in the logs stays unadjusted.
                    if (curHardwareRevVal != null && curHardwareRevVal == LibConfig.PCB_VERSION_TYPES.PCB_8_ed)
                        disbatval += 200;
                    broadcastUpdate(ACTION_BATTERY_VALUE, "BATTERY_VALUE", disbatval);
                    Log.d("MSGService", "real: " + beforeBVal + ", batteryMVWindow: " + ArrayUtils.toString(batteryMVWindow) + ", avgDisp: " + disbatval);
                    // Battery lines go to the file logger at most once per 60 s, while every
                    // reading still goes to the broadcast.
                    if ((System.currentTimeMillis() - batterLoggerWriteTime) > 60000) {
                        batterLoggerWriteTime = System.currentTimeMillis();
                        appendLogger(batteryLogger, "real: " + beforeBVal + ", avgDisp" + disbatval);
                    }


                } else if (characteristic.getUuid().equals(FIRMWARE_REV_UUID)) {
                    curFirmwareRevVal = characteristic.getStringValue(0);
                    Log.d("MSGService", "firmwareRevVal " + curFirmwareRevVal);
                    broadcastUpdate(ACTION_FIRMWARE_REV_VALUE, "FIRMWARE_VALUE", curFirmwareRevVal);
                } else if (characteristic.getUuid().equals(FIRMWARE_CONFIGURATION_UUID)) {
                    byte[] fwConfVal = characteristic.getValue();
                    MessengerService.this.onFWConfChValReceived(fwConfVal);
                    Log.d("MSGService", "********** setNotification CALL 1 **********" + ", fwConfVal:" + (fwConfVal == null ? ("is null") : (com.kc.heartlogic.ArrayListHelper.ArrayToString(fwConfVal, true))) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                    setNotification(gatt);
                } else if (characteristic.getUuid().equals(HARDWARE_REV_UUID)) {
                    String HWChValBStr = characteristic.getStringValue(0);
                    MessengerService.this.onHWChValReceived(HWChValBStr);
                } else if (characteristic.getUuid().equals(SYSTEM_ID_UUID)) {
                    byte[] macAddVal = characteristic.getValue();
                    // Reverses in place, so the characteristic's value ends in reversed order. The
                    // "00:00:" segments are dropped from the formatted string, which also drops
                    // them from the middle of the address.
                    ArrayUtils.reverse(macAddVal);
                    String macAddValfinal = ArrayListHelper.ArrayToString(macAddVal, true).trim().replaceAll(" ", ":").replaceAll("00:00:", "");
                    Log.d("MSGService", "MacAddVal " + macAddValfinal);
                    broadcastUpdate(ACTION_INTERNAL_MACADD_VALUE, "INTERNAL_MACADD_VALUE", macAddValfinal);
                } else if (characteristic.getUuid().equals(GTE_UUID)) {
                    readGTEDone = true;
                    byte[] a = characteristic.getValue();
                    // The buffer is 8 bytes, so a value longer than 8 bytes overflows on put; a
                    // shorter one leaves trailing zero bytes, so getLong reads it as the
                    // high-order bytes of a big-endian long.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).put(a);
                    byteBuffer.position(0);
                    long gteLongValue = byteBuffer.getLong();
                    long gte1tmp = 0;
                    long gte1 = 0;
                    long gte2 = 0;
                    // little-endian reading of the value
                    for (int i = 0; i < a.length; ++i) {
                        gte1tmp += (long) ((a[i] & 0xFF) << (i * 8));
                    }
                    gte1 = gte1tmp * 1000;
                    // big-endian reading of the value
                    for (int i = 0; i < a.length; ++i) {
                        gte2 += (long) ((a[i] & 0xFF) << ((a.length - i - 1) * 8));
                    }
                    gte2 = gte2 * 1000;
                    Log.d("MSGService", "readGTE: " + ArrayListHelper.ArrayToString(a, false) + "gteLongValue:" + gteLongValue + " - gte1:" + gte1 + " to DT:" + Utils.getDTStr(gte1, true) + " - gte2:" + gte2 + " to DT:" + Utils.getDTStr(gte2, true));
                }
            } else {
                Log.d("MSGService", "onCharacteristicRead unsuccess - characteristic: " + characteristic.getUuid() + ", status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("MSGService", "characteristic wrote");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] val = characteristic.getValue();
            // Reads val[0] and val[1] unchecked, so a notification shorter than 2 bytes throws
            // here before it reaches the reader thread.
            Log.i("MSGService", "received characteristic - len:" + val.length + ",  L/S:" + (val[0] & 0xff) + ", Index:" + (val[1] & 0xff));
            addToCharacteristicReaderThread(val);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i("MSGService", "rssi: " + rssi + " - status: " + status);
        }

        // Throws a NullPointerException if the patch lacks the heart-rate service, the
        // measured-data characteristic or its config descriptor. Enabling takes both the local
        // setCharacteristicNotification call and the CCC descriptor write on the device.
        private void setNotification(BluetoothGatt gatt) {
            BluetoothGattService heartRateService = gatt.getService(HEART_RATE_SERVICE);
            Log.i("MSGService", "Characteristics" + heartRateService.getCharacteristics());
            BluetoothGattCharacteristic alertLevel = heartRateService.getCharacteristic(HEART_RATE_MEASURED_DATA);
            Log.i("MSGService", "Setting Notify Enable");
            gatt.setCharacteristicNotification(alertLevel, true);

            BluetoothGattDescriptor descriptor =
                    alertLevel.getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }
    };

    Handler cleanMemHandler = new Handler();
    Handler rssiHandler = new Handler();
    boolean rssiHandlerStarted = false;
    Handler batteryHandler = new Handler();
    boolean batteryHandlerStarted = false;

    boolean hasStopped = false;
    /**
     * Inactivity limit before SLEEP is sent: 60000 ms on pocket devices, 180000 ms otherwise; the
     * check runs every autoSleepHandlerOffset (10 s).
     */
    int autoSleepTHR = (LibConfig.DeviceIsPocket() ? 1 : 3)*60000;
    int autoSleepHandlerOffset = 10000;
    Handler autoSleepHandler = new Handler();
    Runnable autoSleepRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MSGService_LOD", "60s run handler for auto SLEEP");
            // The check is skipped while waiting for a stable signal or when not connected; the
            // runnable then removes itself and does not reschedule.
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED && waitForStableContinuousSignalStartTime == null) {
                // Idle time is counted from the last lead-on detection, or from the connection
                // time if none was seen yet.
                long markedTime = (lastLeadOnDetectionDT != null ? lastLeadOnDetectionDT.getTime() : packetTime);
                Log.d("MSGService_LOD", "autoSleepRunnable if00 - markedTime:" + Utils.getDTStr(markedTime, false));
                if (System.currentTimeMillis() - markedTime > autoSleepTHR) {
                    Log.d("MSGService_LOD", "sent SLEEP cmd");
                    writeBLE(Constants.SLEEP_MODE_ON);
                    // SLEEP is sent once, and the loop stops until something posts the runnable
                    // again.
                    autoSleepHandler.removeCallbacks(autoSleepRunnable);
                } else {
                    autoSleepHandler.removeCallbacks(autoSleepRunnable);
                    autoSleepHandler.postDelayed(autoSleepRunnable, autoSleepHandlerOffset);
                }
            } else {
                autoSleepHandler.removeCallbacks(autoSleepRunnable);
            }
        }
    };

    boolean lastSqNumsAreZero = true;
    int lastSqNumsWrittenItemCount = 0;
    /**
     * Holds the last 25 sequence numbers.
     */
    int[] lastSqNums = new int[25];
    ArrayList<int[]> dispatchToLiveBuffer = new ArrayList<>();
    boolean thLiveDispatcherHasStopped = false;
    boolean pocketIsRecording = false;
    ArrayList<int[]> interLeavePack = new ArrayList<>();
    int lastInterLeaveIndex = -1;

    boolean mustBeResetParams = false;
    boolean waitForStableContinuousSignal = false;
    Long waitForStableContinuousSignalStartTime = null;
    ArrayList<Integer> taggedSQs = new ArrayList<>();
    int continuousTagCounter = 0;
    int lastSampleForUsingInDiff = -1;

    Runnable autoReconnect = new Runnable() {
        @Override
        public void run() {
            String toasttxts = "auto reconnect has been called " + mAddress;
            Log.d("MSGService", "deviceMacInService 04: " + mAddress);
            appendLogger(scannerLogger, toasttxts);
            if (mBluetoothGatt != null) {
                // Retries go on only while disconnected, and only while mBluetoothGatt is still
                // set; a connection made in between stops the chain here.
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (checkBTEnable()) {
                        //noinspection ConstantConditions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                    .build();

                            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                            filterBuilder.setServiceUuid(new ParcelUuid(HEART_RATE_SERVICE))
                                    .setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE.toString()),
                                            ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
                            scanFilter = new ArrayList<>();
                            scanFilter.add(filterBuilder.build());

                            scanLeDevice21(true);
                        } else {
                            //noinspection deprecation
                            scanLeDevice18(true);
                        }

                        // Linear backoff: each scan attempt adds 2 s (pocket) or 5 s to the delay.
                        // From the 1 s start that gives 3, 5, 7 s... The retries stop once the
                        // delay reaches 30 min and the user is told to reconnect manually.
                        RandomWait_PERIOD += (LibConfig.DeviceIsPocket() ? 2000 : 5000);
                        Log.d("MSGService", "03 - RandomWait_PERIOD: " + RandomWait_PERIOD);
                        if (RandomWait_PERIOD < 30 * 60000) {
                            reconnectHandler.postDelayed(this, RandomWait_PERIOD);
                            Log.d("MSGService", "sendAutoReconnectStatus called 04");
                            sendAutoReconnectStatus();
                        } else {
                            autoReconnectStatus = false;
                            Log.d("MSGService", "sendAutoReconnectStatus called 05");
                            sendAutoReconnectStatus();
                            Notification.showNotificationForPush(getApplicationContext(),
                                    new Intent(getApplicationContext(), MainActivity.class),
                                    Notification.NOTIF_ID.BLE, getString(R.string.notif_ble_disconnected_onlyturnOn),
                                    R.drawable.ble_disconnected, true);
                            Notification.showNotificationForPush(getApplicationContext(),
                                    new Intent(getApplicationContext(), MainActivity.class),
                                    Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_noDataToBeSent),
                                    R.drawable.cloud_disconnect, false);

                        }
                    }

                } else {
                    autoReconnectStatus = false;
                    Log.d("MSGService", "sendAutoReconnectStatus called 03");
                    sendAutoReconnectStatus();
                    appendLogger(scannerLogger, "ConnectionState: " + mConnectionState + ", Unable to run autoReconnect!");
                }
            } else {
                autoReconnectStatus = false;
                Log.d("MSGService", "sendAutoReconnectStatus called 02");
                sendAutoReconnectStatus();
                appendLogger(scannerLogger, "BluetoothGatt is NULL, Unable to run autoReconnect!");
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Log.d("MSGService", "deviceMacInService 05: " + mAddress);
                    // Connects only to the stored address, and only while disconnected. The
                    // deviceFound flag makes repeated scan hits for the same device call connect
                    // only once per disconnect.
                    if (mAddress.equals(device.getAddress()) && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d("MSGService", device.getAddress() + " has found");
                        if (!deviceFound) {
                            Log.d("MSGService", "connectGatt called 18");
                            connect(mAddress);
                        }
                        deviceFound = true;
                    }
                }
            };

    Handler noteHandler = new Handler();
    Handler alarmHandler = new Handler();
    int _4log_connectGattTime = 0;


    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d("MSGService_BTReceiver", "bluetoothReceiver - intent: " + intent.getAction());
                String logLine = "";
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            logLine = "Bluetooth off";
                            //handle broadcast update
                            mGattCallback.onConnectionStateChange(mBluetoothGatt, mConnectionState, BluetoothProfile.STATE_DISCONNECTED);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            logLine = "Turning Bluetooth off...";
                            break;
                        case BluetoothAdapter.STATE_ON:
                            logLine = "Bluetooth on";
                            sendMsgToUI(22, null);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            logLine = "Turning Bluetooth on...";
                            break;
                    }
                    initLoggers();
                    appendLogger(scannerLogger, logLine);
                    Log.d("MSGService_BTReceiver", logLine);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.d("MSGService_BTReceiver", "bluetoothReceiver crashed");
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d("MSGService", "ConnectivityReceiver - intent: " + intent.getAction());
            // Sync is rechecked on network changes, on GATT connect and on a manual trigger. A
            // ping on the receiver thread can block it.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(ACTION_GATT_CONNECTED) || intent.getAction().equals(ACTION_MANULAY_CONNECTIVITY_ACTION)) {
                boolean connected = NetUtil.isNetworkConnected(context);
                boolean serverAccessible = connected && NetUtil.isReachableByPing("google.com",0);
                Log.d("MSGService", "ConnectivityReceiver - Network is " + (connected ? "" : "Un") + "Available, server is " + (!serverAccessible ? "not " : "") + "accessible");
                if (serverAccessible) {
                    // After 5 s, sync starts only if the stored user id is a valid packet id and
                    // the ping succeeds again, so a connection that drops within the delay starts
                    // nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!UtilityFunctions.isValidPacketID(Storage.getUserId(getApplicationContext())))
                                return;
                            else {
                                if (NetUtil.isReachableByPing("google.com",0))
                                    SyncManager.getInstance(getApplicationContext()).start(context, serviceContext);
                            }
                        }
                    }, 5000);
                } else {
                    // Without a server, a GATT connect only warns the user; any other trigger
                    // stops a sync already running.
                    if (intent.getAction().equals(ACTION_GATT_CONNECTED)) {
                        Notification.showNotificationForPush(context,
                                new Intent(context, MainActivity.class),
                                Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_unavailable_network),
                                R.drawable.cloud_disconnect, false);
                    } else {
                        SyncManager.getInstance(context).stop();
                    }
                }
            }
        }
    };

    private final Alarm mReceiverCheckPatchIsLive = new Alarm();


    DataLogger mixLiveStorageLogger;

}
