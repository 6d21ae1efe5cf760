/*
 * Runs a foreground bound service that connects to one BLE ECG patch, rebuilds a continuous 5 ms
 * sample stream from its notifications, saves the stream in 7992-sample database packets, and
 * relays live packets, heart rate and status to Messenger clients. The GATT callback queues each
 * notification, and a reader thread drains that queue, handles lead on and lead off, and feeds
 * fillArray or fillArrayInterLeaving. Those methods pad gaps with fake samples and pass packets to
 * a dispatcher thread, which filters them before sendToLive. doSave_calcHR saves each full block,
 * and save moves packetTime ahead by 39960 ms. IncomingHandler turns client messages into GATT
 * reads, writes and connects.
 */
package com.dallatec.ecgpatch.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import com.dallatec.ecgpatch.DeviceAlpha.AlphaChannelBuffer;
import com.dallatec.ecgpatch.DeviceAlpha.AlphaDevice;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.fragments.Logger;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.ECG_SAMPLE_RESOLUTION;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.HeartRateCalc;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.NetUtil;
import com.dallatec.ecgpatch.utility.Notification;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.ECGDataVerifier;
import com.kc.heartlogic.ECGFileHeader;
import com.kc.heartlogic.FWConfigData;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.MovingAverage;
import com.kc.heartlogic.wavelet.WaveletDenoiser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Bound Android service that relays BLE ECG patch data to clients over Messenger; which GATT UUIDs
 * it uses is fixed at build time by Config.BUILD_FOR_ALPHA_DEVICE.
 *
 * Service that communicates with BLE device in a way that the activities can communicate with the Bluetooth device without including any BLE specific code.
 * Provides two-way communication to its clients. More specifically it takes the data from the BLE devices and pipes them to the simple "MESSENGER" thread.
 * Also the service processes the incoming messages from the activities and takes an appropriate BLE action.
 */
public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * In the non-alpha build these UUIDs name the patch's own ECG service and data characteristic.
     * WRITE_UUID, GTE_UUID and FIRMWARE_CONFIGURATION_UUID are looked up under the same
     * HEART_RATE_SERVICE, so they follow this choice of service.
     */
    public final static UUID HEART_RATE_SERVICE = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_ECG_SERVICE : UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID HEART_RATE_MEASURED_DATA = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_ECG_SIGNAL_CHAR : UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * writeCharacteristicGTE writes this characteristic as a 4-byte little-endian value.
     * onCharacteristicRead reads it back, and there the bytes are logged under both byte orders.
     */
    public final static UUID GTE_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * readBatteryCharacteristic reads this characteristic every 15 s while connected.
     * onCharacteristicRead swaps its two bytes and averages the result into batteryMVWindow.
     */
    public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * This service holds the firmware, hardware and system ID characteristics. IncomingHandler
     * reads them on MSG_READ_FIRMWARE_REV, MSG_READ_HARDWARE_REV and MSG_READ_INTERNAL_MACADD.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_DEVICE_INFO_SERVICE : UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REV_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_FIRMWARE_REV_UUID : UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_REV_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_HARDWARE_REV_UUID : UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID SYSTEM_ID_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_SYSTEM_ID_UUID : UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    /**
     * WRITE_UUID carries one-byte commands from writeCharacteristic and the clean-memory runnable.
     * Reading FIRMWARE_CONFIGURATION_UUID tells the service whether the patch scrambles its
     * samples.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CONFIGURATION_UUID = UUID.fromString("0000ffe7-0000-1000-8000-00805f9b34fb");

    /**
     * This is the client configuration descriptor. setNotification writes
     * ENABLE_NOTIFICATION_VALUE to it on the data characteristic so the patch starts sending
     * notifications.
     */
    public final static UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /***********************
     BroadCasting_  Section
     **************************/

    public final static String INTENT_PREFIX = MessengerService.class.getPackage().getName();
    /**
     * This action makes the connectivity receiver re-check the network and start or stop syncing,
     * just as a system connectivity change does.
     */
    public final static String ACTION_MANULAY_CONNECTIVITY_ACTION = INTENT_PREFIX + "ACTION_MANULAY_CONNECTIVITY_ACTION";

    /**
     * When broadcastUpdate sends CONNECTED or DISCONNECTED, it also starts the acknowledgement
     * timer. Clients confirm receipt by sending MSG_BROADCAST_ACK (13).
     */
    public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_BATTERY_VALUE = INTENT_PREFIX + ".ACTION_BATTERY_VALUE";
    public final static String ACTION_FIRMWARE_REV_VALUE = INTENT_PREFIX + ".ACTION_FIRMWARE_REV_VALUE";
    public final static String ACTION_FIRMWARE_CONFIG_VALUE = INTENT_PREFIX + ".ACTION_FIRMWARE_CONFIG_VALUE";
    public final static String ACTION_PCB_VERSION_VALUE = INTENT_PREFIX + ".ACTION_PCB_VERSION_VALUE";
    public final static String ACTION_INTERNAL_MACADD_VALUE = INTENT_PREFIX + ".ACTION_INTERNAL_MACADD_VALUE";
    /**
     * The broadcast carries TAG_EVENT_VALUE. While a tag series lasts it holds the tag-pressed
     * text, and an empty string clears that text.
     */
    public final static String ACTION_TAG_PUSHED_VALUE = INTENT_PREFIX + ".ACTION_TAG_PUSHED_VALUE";
    /**
     * Fired by the alarm that save() sets; the Alarm receiver is registered for it on bind.
     */
    public final static String ACTION_CHECK_PATCH_IS_LIVE = INTENT_PREFIX + ".ACTION_CHECK_PATCH_IS_LIVE";

    /**
     * These arrays are built once, from the first four characters of xorCode, the first time
     * fillArrayInterLeaving completes an interleave epoch.
     */
    int[] _4log_xorCodeInt;
    char[] _4log_xorCodeChars;
    /**
     * A client is removed when a send to it throws RemoteException. Each send loop walks the list
     * from the end, so removing an entry does not shift the entries still to be visited.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    /**
     * The device macAddress
     */
    String mAddress = "";
    /**
     * This flag is static and keeps connect() from being called twice for the same scan. It is set
     * when a scan hit or MSG_CONNECT_BLE starts a connection. It is cleared on disconnect, by
     * close(), when a new scan starts, and by the live-check alarm.
     */
    private static boolean deviceFound = false;
    /**
     * Holds the sequence number of the last packet passed to fillArray. fillArrayInterLeaving
     * numbers its rebuilt packets starting from this value.
     */
    static int staticIndex;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Automatic reconnection flag
     */
    private boolean autoReconnectStatus = false;
    File file;
    final Messenger mMessenger = new Messenger(new IncomingHandler(this)); // Target we publish for clients to send messages to IncomingHandler.
    /**
     * A run of fake samples longer than this many milliseconds is reported as poor signal. At 5 ms
     * per sample that is 600 samples, so the report comes at the 601st. fillArray also keeps gap
     * fills of at least this length out of the live view.
     */
    private static int MAX_ALLOWED_CONTINOUSE_LOSS_TIME = 3000;
    /**
     * Length in milliseconds of one loss rate period, 2000 samples of 5 ms.
     */
    private static int LOSS_RATE_PERIOD = 10000;
    /**
     * The period counters reset after each LOSS_RATE_PERIOD. The total counters, and the min, max
     * and sum, keep running for the life of the service; resetLiveParams does not clear them.
     */
    int lossPeriodSampleCount, lossPeriodFakeCount, lossPeriodCount, continuousLossSampleCount;
    long lossTotalSampleCount, lossTotalFakeCount;
    float lossRateMin, lossRateMax, lossRateSum;
    private boolean enableNotif;
    // *******************************************
    /**
     * Buffer collecting live samples before they are saved
     * Sized to hold one 7992-sample block plus one more incoming packet. Samples past 7992 are
     * carried over after a save.
     */
    public int[] toBeSavedBuffer = new int[7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
    /**
     * This is the storage-packet counterpart of toBeSavedBuffer. fillStorageBufferWithFakeSample
     * pads it, and save stores it with storageTimeStamp as the packet time.
     */
    public int[] storageBuffer = new int[7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
    private static final int SIZE_HR_BUFFER = 7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE();
    /**
     * Every write to toBeSavedBuffer is copied into this buffer at the same index, so Pan-Tompkins
     * sees exactly the samples that get saved.
     */
    private int[] toBeHrBuffer = new int[SIZE_HR_BUFFER];
    // *******************************************
    public int toBeSavedBufferIndex = 0;
    /**
     * Holds the last sample of the previously saved block. reviewFSAdjuster duplicates it when it
     * must insert a sample into an empty buffer.
     */
    public int lastSampleOfLiveBuffer = 0;
    /**
     * Counts the samples written since the last inserted duplicate. When it reaches 1000, one
     * extra sample is inserted and the counter restarts at 0.
     */
    public int fsAdjustCounter = 0;
    public int storageBufferIndex = 0;
    /**
     * While this is positive, the reader thread decrements it once per data packet. When it
     * reaches zero, the thread flushes the storage buffer with saveIncompleteStorageBuffer(true).
     */
    private int storageIntervalCounter = 0;
    /**
     * Holds the time of the first sample in storageBuffer, with -1 meaning unset. save() writes no
     * storage packet whose time is 0 or less.
     */
    private long  storageTimeStamp = -1;
    /**
     * Holds the ring positions of tag presses within the live block. When extra samples are
     * carried over after a save, doSave_calcHR drops the positions below 7992 and shifts the rest
     * down by 7992.
     */
    public ArrayList<Integer> taggedIndexBuffer = new ArrayList<Integer>();
    public ArrayList<Integer> storageTaggedIndexBuffer = new ArrayList<Integer>();
    // *******************************************
    private static long ack_PERIOD = 1 * 1000; // 1 Sec
    /**
     * Not final: MSG_INITIALIZE lowers it to 1000 ms while an auto reconnect is pending, and
     * nothing restores the 15 s value.
     */
    private static long RandomWait_PERIOD = 15 * 1000; // 15 Sec

    /**
     * initLoggers creates these loggers lazily on connection and Bluetooth events. appendLogger
     * skips a logger that is still null, so lines written before the first such event are lost.
     */
    DataLogger ecgLogger;
    DataLogger batteryLogger;
    DataLogger storageLogger;
    DataLogger scannerLogger;
    DataLogger nonInterleaveLogger;
    DataLogger intereaveLogger;
    DataLogger medianLogger;
    DataLogger mixLiveStorageLogger;
    /**
     * This reader thread drains thCharacteristicReaderBuffer. addToCharacteristicReaderThread
     * starts a new one whenever none is alive or the last one has finished its loop.
     */
    Thread thCharacteristicReader;
    /**
     * The GATT callback thread adds raw notification byte arrays to this queue, and the reader
     * thread removes them. Both the add and the remove are done inside synchronized blocks on the
     * list.
     */
    List<byte[]> thCharacteristicReaderBuffer;
    DataLogger deinterleaveLogger;
    /**
     * Holds the wall-clock time of the last battery log line. Battery values are written to the
     * log at most once every 60000 ms.
     */
    long batterLoggerWriteTime;
    /**
     * Holds the parsed hardware revision, which is null until it is read. PCB_8_ed adds 200 mV to
     * the displayed battery value. save stores the revision with each live packet, using PCB_8
     * when it is null.
     */
    LibConfig.PCB_VERSION_TYPES curHardwareRevVal;
    Runnable batteryRunnable;
    Runnable rssiRunnable;
    /**
     * onCreate sets this to the service itself. It is passed to SyncManager and HRCalcThread,
     * which need the service instance.
     */
    MessengerService serviceContext;
    /**
     * Holds packetTime after the last live save. The live-check alarm compares the current wall
     * clock against this value.
     */
    private long lastCreatedPacketTime;
    /**
     * Set from the Scrambling flag of the firmware configuration. It is passed to ECGDataVerifier
     * for every real sample that is stored or sent live.
     */
    boolean isScrambled = false;
    DataLogger sendToLiveLogger;
    Runnable cleanMemRunnable;
    /**
     * Holds the command byte that the clean-memory runnable writes next. After a successful write
     * of CLEAR_MEM_ON it switches to CLEAR_MEM_OFF.
     */
    byte cleanMemValue;

    /**
     * This dispatcher thread drains dispatchToLiveBuffer toward the clients. dispatchLivePacket
     * starts a new one when none is running.
     */
    Thread thLiveDispatcher;
    DataLogger lossRateLogger;
    // *********************************************************
    int maxSqNums;

    /**
     * time in ms of last read of a packet
     */
    private long packetTime;
    /**
     * These hold the wall-clock times of the latest lead-on and lead-off packet headers. The
     * lead-on time also anchors the auto-sleep timer.
     */
    Date lastLeadOnDetectionDT = null;
    Date lastLeadOffDetectionDT;
    /**
     * Set to true when a GTE read completes, and reset to false on every new connection.
     */
    boolean readGTEDone;

    /**
     * The reader thread keeps running while this is CONNECTED, and the dispatcher drops queued
     * packets when it is not. connect() sets CONNECTING, and the GATT callback sets the final
     * state.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private Handler mHandler = new Handler();
    /**
     * The note and the symptom mode arrive with MSG_INFO and are stored only in live packets.
     * Storage packets get an empty note and mode -1.
     */
    private String note = "";
    private int mode = -1;

    /**
     * Holds the symptom flags stored in live packets. MSG_INFO replaces them, and an alarm_remove
     * request resets them to all false one minute later.
     */
    private boolean[] alarm = new boolean[1];
    /**
     * Holds the latest heart rate from Pan-Tompkins. It is sent with every live packet, stored in
     * live packets, and cleared when pocket recording starts or restarts.
     */
    int HR = 0;
    /**
     * The R-peak positions in this result feed the adaptive median filter on the live path. It is
     * null after a heart rate reset or a pocket state change.
     */
    ResultInfo lastPantompkinsRes = null;
    /**
     * Holds the gain command byte from the client. UtilityFunctions turns it into the scale stored
     * in live packets and the raw gain used for heart rate.
     */
    private byte gain = Constants.GAIN_MIN;

    /**
     * Battery millivolt readings that are averaged for the packet battery value
     */
    private List<Integer> batteryMVWindow = new ArrayList<>();
    /**
     * Holds the firmware revision string read from the patch. It is stored with each live packet
     * and its device-info row.
     */
    String curFirmwareRevVal = "";
    byte[] curFirmwareConfigVal = null;

    /**
     * MSG_CONNECT_BLE and MSG_INFO set this code. getXorCodeInt reads its first four characters,
     * so it must hold at least four before any fake sample is generated.
     */
    private String xorCode = "";
    /**
     * Passed to PacketFunctions as the owner id of every saved packet. MSG_INITIALIZE and MSG_INFO
     * update it.
     */
    private String packetId = "";

    /**
     * MSG_INFO or MSG_INITIALIZE set these flags. When either is on, applySoftFilters is true and
     * the dispatcher uses the windowed filter path instead of the raw pass-through.
     */
    private boolean makeSmooth = true;
    private boolean makeMedian = true;

    /**
     * reconnectHandler runs the autoReconnect loop. acknowledgeHandler runs the broadcast
     * acknowledgement check. Both are created on the thread that builds the service, so they post
     * to its looper.
     */
    Handler reconnectHandler = new Handler();
    Handler acknowledgeHandler = new Handler();
    /**
     * broadcastUpdate clears this flag for each connection broadcast, and MSG_BROADCAST_ACK sets
     * it. broadcastAckRunnable checks it.
     */
    boolean acknowledgeReceived = false;
    /**
     * scanLeDevice18 posts this runnable 4 s after it starts a legacy scan, so that scan ends
     * after 4 s.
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
                ack_PERIOD += 1000;
                // The resend carries the current state, connected or not.
                if (ack_PERIOD < 3000)
                    broadcastUpdate(mConnectionState == BluetoothProfile.STATE_CONNECTED ? ACTION_GATT_CONNECTED : ACTION_GATT_DISCONNECTED);
                else
                    Log.d("MSGService", "Ack not received from app");
            }
        }
    };


    /**
     * This flag is true until the reader thread has handled its first packet after connecting.
     * fillArray treats that packet as in order, and the first pass may start the clean-memory
     * writes and RSSI polling.
     */
    boolean isFirstRead = true;
    /**
     * These flags are reset on every connection and written to the log. writeCharacteristicGTE
     * sets gteWriteDone from the result of its write call.
     */
    boolean gteSetupScheduled = false;
    boolean gteWriteDone = false;
    boolean storageCmdCanBeSent = false;

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // bluetoothReceiver and MSG_CLOSE_BLE also call this method directly with
        // STATE_DISCONNECTED, so the disconnect branch has to cope with a gatt that is null or
        // already closed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String intentAction;
            // The loggers must exist before this callback logs anything below; initLoggers creates
            // only the missing ones.
            initLoggers();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                // The state is set before any packet can arrive, because the reader thread loops
                // only while the state is CONNECTED.
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.d("MSGService", "Connected to GATT server.");
                Notification.showNotificationForPush(getApplicationContext(),
                        new Intent(getApplicationContext(), MainActivity.class),
                        Notification.NOTIF_ID.BLE, Utils.makeTextCompatibleWithAppType(MessengerService.this.getApplicationContext(), R.string.notif_patch_connected),
                        R.drawable.ble_connected, true);

                // The first live block of this connection starts at the connection time. Each save
                // then moves this time ahead in 39960 ms steps.
                packetTime = com.kc.heartlogic.Utils.setUtcInstant();
                lastLeadOnDetectionDT = null;
                lastLeadOffDetectionDT = null;
                isFirstRead = true;
                // A fresh window keeps the averaged battery value from mixing in readings taken
                // during a previous connection.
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
                // Clearing the flag lets the next scan hit or MSG_CONNECT_BLE call connect()
                // again.
                deviceFound = false;
                _4log_connectGattTime = 0;
                // The client is closed but its reference is kept. autoReconnect runs only while
                // mBluetoothGatt is non-null, so this keeps the reconnect loop possible.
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


                // An empty address means a client asked to close: MSG_CLOSE_BLE clears the address
                // before it calls this method, so no reconnect is scheduled.
                if (!mAddress.equals("")) {
                    appendLogger(scannerLogger, "ConnectionState:" + mConnectionState + " => run autoReconnect");
                    Log.d("MSGService", "post autoReconnect 01 - RandomWait_PERIOD: " + RandomWait_PERIOD + " set to 1000");
                    // The reconnect delay starts again at 1 s. Each round of autoReconnect then
                    // adds 2 s for a pocket device or 5 s for a patch.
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
                // Clients learn that services were found before notifications are enabled, which
                // happens 500 ms later.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // asked once: the request is refused only when the client is closed, so a retry
                // would spin on this callback thread for good
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

                Log.d("MSGService", "********** setNotification CALL 0 ********** " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                // After a 500 ms delay on the main looper, this starts the battery poll and
                // enables notifications on the data characteristic, in that order.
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
                    // getIntValue(FORMAT_UINT16) reads the two bytes as little-endian, and the
                    // swap below turns the value back to big-endian. For the bytes 0x0B, 0xB8,
                    // getIntValue gives 0xB80B and the swap gives 0x0BB8, which is 3000.
                    final int batteryVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    // swap the two bytes of the 16-bit value
                    final int beforeBVal = ((batteryVoltage >> 8) & 0xFF) + ((batteryVoltage & 0xFF) << 8);
                    Log.d("MSGService", "Battery " + beforeBVal);

                    // The window keeps a moving average of the last 10 readings. With ten readings
                    // of 3000 followed by one of 3100, it holds nine 3000s and one 3100, which
                    // averages to 3010.
                    batteryMVWindow.add(beforeBVal);
                    if (batteryMVWindow.size() > 10)
                        batteryMVWindow.remove(0);
                    for (int i = 0; i < batteryMVWindow.size(); i++) {
                        final int voltValueTmp = batteryMVWindow.get(i);
                    }

                    // The cast truncates the average. The 200 mV for PCB_8_ed is added only to the
                    // broadcast value, while the window keeps the raw readings used by save and by
                    // the heart rate code.
                    int disbatval = (int) ArrayListHelper.avg(batteryMVWindow);
                    if (curHardwareRevVal != null && curHardwareRevVal == LibConfig.PCB_VERSION_TYPES.PCB_8_ed)
                        disbatval += 200;
                    broadcastUpdate(ACTION_BATTERY_VALUE, "BATTERY_VALUE", disbatval);
                    Log.d("MSGService", "real: " + beforeBVal + ", batteryMVWindow: " + ArrayUtils.toString(batteryMVWindow) + ", avgDisp: " + disbatval);
                    // This limits battery log lines to one per minute, while the broadcast goes
                    // out on every reading.
                    if ((System.currentTimeMillis() - batterLoggerWriteTime) > 60000) {
                        batterLoggerWriteTime = System.currentTimeMillis();
                        appendLogger(batteryLogger, "real: " + beforeBVal + ", avgDisp" + disbatval);
                    }


                } else if (characteristic.getUuid().equals(FIRMWARE_REV_UUID)) {
                    curFirmwareRevVal = characteristic.getStringValue(0);
                    Log.d("MSGService", "firmwareRevVal " + curFirmwareRevVal);
                    broadcastUpdate(ACTION_FIRMWARE_REV_VALUE, "FIRMWARE_VALUE", curFirmwareRevVal);
                } else if (characteristic.getUuid().equals(FIRMWARE_CONFIGURATION_UUID)) {
                    // onFWConfChValReceived ignores a null or empty configuration, but
                    // notifications are still re-enabled below in either case.
                    byte[] fwConfVal = characteristic.getValue();
                    MessengerService.this.onFWConfChValReceived(fwConfVal);
                    Log.d("MSGService", "********** setNotification CALL 1 **********" + ", fwConfVal:" + (fwConfVal == null ? ("is null") : (com.kc.heartlogic.ArrayListHelper.ArrayToString(fwConfVal, true))) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                    setNotification(gatt);
                } else if (characteristic.getUuid().equals(HARDWARE_REV_UUID)) {
                    MessengerService.this.onHWChValReceived(characteristic.getStringValue(0));
                } else if (characteristic.getUuid().equals(SYSTEM_ID_UUID)) {
                    // The system ID bytes are reversed and formatted by ArrayToString. Spaces then
                    // become colons, and every "00:00:" run is removed to give the string sent to
                    // clients.
                    byte[] macAddVal = characteristic.getValue();
                    ArrayUtils.reverse(macAddVal);
                    String macAddValfinal = ArrayListHelper.ArrayToString(macAddVal, true).trim().replaceAll(" ", ":").replaceAll("00:00:", "");
                    Log.d("MSGService", "MacAddVal " + macAddValfinal);
                    broadcastUpdate(ACTION_INTERNAL_MACADD_VALUE, "INTERNAL_MACADD_VALUE", macAddValfinal);
                } else if (characteristic.getUuid().equals(GTE_UUID)) {
                    readGTEDone = true;
                    byte[] gteBytes = characteristic.getValue();
                    // ByteBuffer reads the bytes as a big-endian long. A value shorter than 8
                    // bytes leaves the low-order bytes zero, and a value longer than 8 bytes makes
                    // put throw BufferOverflowException.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).put(gteBytes);
                    byteBuffer.position(0);
                    long gteLongValue = byteBuffer.getLong();
                    long gte1tmp = 0;
                    long gte1 = 0;
                    long gte2 = 0;
                    // little-endian reading of the value
                    for (int i = 0; i < gteBytes.length; ++i) {
                        gte1tmp += (gteBytes[i] & 0xFF) << (i * 8);
                    }
                    // Both readings are multiplied by 1000 as seconds to milliseconds before they
                    // are logged as dates; the value is only logged.
                    gte1 = gte1tmp * 1000;
                    // big-endian reading of the value
                    for (int i = 0; i < gteBytes.length; ++i) {
                        gte2 += (gteBytes[i] & 0xFF) << ((gteBytes.length - i - 1) * 8);
                    }
                    gte2 = gte2 * 1000;
                    Log.d("MSGService", "readGTE: " + ArrayListHelper.ArrayToString(gteBytes, false) + "gteLongValue:" + gteLongValue + " - gte1:" + gte1 + " to DT:" + Utils.getDTStr(gte1, true) + " - gte2:" + gte2 + " to DT:" + Utils.getDTStr(gte2, true));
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
            // The log line reads the first two bytes, so a notification shorter than two bytes
            // throws here before it is queued.
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] val = characteristic.getValue();
            Log.i("MSGService", "received characteristic - len:" + val.length + ",  L/S:" + (val[0] & 0xff) + ", Index:" + (val[1] & 0xff));
            // Parsing does not happen on the callback thread. The bytes are queued, and the reader
            // thread handles them in arrival order.
            addToCharacteristicReaderThread(val);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i("MSGService", "rssi: " + rssi + " - status: " + status);
        }

        // Enables notifications locally and then writes the configuration descriptor so the patch
        // starts sending. It assumes the service, the characteristic and the descriptor all exist;
        // if any is missing, the chained calls throw NullPointerException.
        private void setNotification(BluetoothGatt gatt) {
            BluetoothGattService heartRateService = gatt.getService(HEART_RATE_SERVICE);
            Log.i("MSGService", "Characteristics" + heartRateService.getCharacteristics());
            BluetoothGattCharacteristic measuredDataChar = heartRateService.getCharacteristic(HEART_RATE_MEASURED_DATA);
            Log.i("MSGService", "Setting Notify Enable");
            gatt.setCharacteristicNotification(measuredDataChar, true);

            BluetoothGattDescriptor descriptor =
                    measuredDataChar.getDescriptor(CONFIG_DESCRIPTOR);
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

    /**
     * Each started flag keeps a second poll loop from being posted. Each runnable clears its own
     * flag once the link is gone, so the next connection can start a new loop.
     */
    Handler cleanMemHandler = new Handler();
    Handler rssiHandler = new Handler();
    boolean rssiHandlerStarted = false;
    Handler batteryHandler = new Handler();
    boolean batteryHandlerStarted = false;

    boolean hasStopped = false;
    /**
     * The limit is 1 minute for a pocket device and 3 minutes otherwise. When no lead-on packet is
     * seen for this long while connected, the patch is sent SLEEP_MODE_ON.
     */
    int autoSleepTHR = (LibConfig.DeviceIsPocket() ? 1 : 3)*60000;
    /**
     * The auto-sleep check repeats every 10000 ms until it sends the sleep command, the link
     * drops, or a pocket enters its wait.
     */
    int autoSleepHandlerOffset = 10000;
    Handler autoSleepHandler = new Handler();
    /**
     * Measures from the last lead-on time, or from packetTime when no lead-on was seen. It does
     * nothing while a pocket is timing its stable-signal wait. For example, with the 180000 ms
     * patch limit, a lead-on 190 s ago sends sleep, while one 100 s ago reposts the check for 10 s
     * later.
     */
    Runnable autoSleepRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MSGService_LOD", "60s run handler for auto SLEEP");
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED && waitForStableContinuousSignalStartTime == null) {
                long markedTime = (lastLeadOnDetectionDT != null ? lastLeadOnDetectionDT.getTime() : packetTime);
                Log.d("MSGService_LOD", "autoSleepRunnable if00 - markedTime:" + Utils.getDTStr(markedTime, false));
                if (System.currentTimeMillis() - markedTime > autoSleepTHR) {
                    Log.d("MSGService_LOD", "sent SLEEP cmd");
                    writeBLE(Constants.SLEEP_MODE_ON);
                    // Removing the callbacks after the sleep command ends the loop.
                    // autoSleepAfterWaiting posts it again on the next lead-off packet.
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

    /**
     * lastSqNums is a sliding window of the last 25 sequence numbers that fillArray accepted,
     * oldest first. It is used to detect the wrap from 255 to 0 and duplicate retransmits. The
     * other two fields tell how much of the window holds real entries.
     */
    boolean lastSqNumsAreZero = true;
    int lastSqNumsWrittenItemCount = 0;
    int[] lastSqNums = new int[25];
    /**
     * fillArray and fillArrayInterLeaving add to this queue, and the dispatcher thread takes from
     * it. Adds and removes are synchronized on the list object.
     */
    ArrayList<int[]> dispatchToLiveBuffer = new ArrayList<>();
    boolean thLiveDispatcherHasStopped = false;
    boolean pocketIsRecording = false;
    /**
     * Holds received and fake packets until 12 consecutive ones, starting at a multiple of 12,
     * form one interleave epoch.
     */
    ArrayList<int[]> interLeavePack = new ArrayList<>();
    /**
     * Holds -1 until the first interleaved packet after a reset arrives. That first packet gets
     * its padding from the start of its group of 12.
     */
    int lastInterLeaveIndex = -1;

    /**
     * setToStartPocketRecording sets this flag. The reader thread applies it on the next data
     * packet by resetting the live state.
     */
    boolean mustBeResetParams = false;
    /**
     * These fields hold the pocket's ready state. The start time marks the first lead-on seen
     * while ready, and recording starts after 4000 ms of uninterrupted lead-on.
     */
    boolean waitForStableContinuousSignal = false;
    Long waitForStableContinuousSignalStartTime = null;
    /**
     * Holds the sequence numbers of tagged packets until the epoch containing them is
     * de-interleaved. They are then removed from this list.
     */
    ArrayList<Integer> taggedSQs = new ArrayList<>();
    /**
     * Counts the tagged packets in the current tag series. The tag text stays visible while the
     * count is 18 or less.
     */
    int continuousTagCounter = 0;
    /**
     * Holds the last sample seen by the step check in fillArrayInterLeaving, and -1 before any
     * sample.
     */
    int lastSampleForUsingInDiff = -1;

    /**
     * Each run starts a short scan and reposts itself, with a delay that grows by 2 s for a pocket
     * or 5 s for a patch. It gives up once the delay reaches 30 minutes. It stops quietly if the
     * gatt is null or the state is no longer DISCONNECTED. For a patch starting from 1000 ms, the
     * rounds wait 6 s, 11 s, 16 s and so on.
     */
    Runnable autoReconnect = new Runnable() {
        @Override
        public void run() {
            String logLine = "auto reconnect has been called " + mAddress;
            Log.d("MSGService", "deviceMacInService 04: " + mAddress);
            appendLogger(scannerLogger, logLine);
            if (mBluetoothGatt != null) {
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    // With Bluetooth off, nothing is posted and the loop ends here.
                    // bluetoothReceiver sends message 22 (MSG_BT_CONNECTION_CHANGED) to clients
                    // when Bluetooth comes back on.
                    if (checkBTEnable()) {
                        //noinspection ConstantConditions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The scanner and its settings are created here, on each round.
                            // scanLeDevice21 relies on this method to set mLEScanner, settings and
                            // scanFilter before it starts a scan.
                            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                    .build();

                            // The second setServiceUuid call replaces the first, this time with an
                            // all-ones mask. Only results that advertise exactly this service UUID
                            // pass the filter.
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

                        RandomWait_PERIOD += (LibConfig.DeviceIsPocket() ? 2000 : 5000);
                        Log.d("MSGService", "03 - RandomWait_PERIOD: " + RandomWait_PERIOD);
                        // 30 × 60000 ms is 1,800,000 ms. After that the loop stops, and clients
                        // and the user are told that the reconnect gave up.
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

    /**
     * This callback serves legacy scans. It connects once when the saved address is seen while
     * disconnected; deviceFound blocks further hits from the same scan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Log.d("MSGService", "deviceMacInService 05: " + mAddress);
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


    /**
     * STATE_OFF is handled as a disconnect by calling the GATT callback directly. When an address
     * is set, that call also schedules auto reconnect.
     */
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

    /**
     * Handles connectivity changes, GATT connects and the manual action. If Config.PING_HOST
     * answers a ping, SyncManager starts 5 s later, after the user id is checked and the host is
     * pinged again. Otherwise a GATT connect shows a no-network notification, and any other action
     * stops the sync.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d("MSGService", "ConnectivityReceiver - intent: " + intent.getAction());
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(ACTION_GATT_CONNECTED) || intent.getAction().equals(ACTION_MANULAY_CONNECTIVITY_ACTION)) {
                boolean connected = NetUtil.isNetworkConnected(context);
                boolean serverAccessible = connected && NetUtil.isReachableByPing(Config.PING_HOST,0);
                Log.d("MSGService", "ConnectivityReceiver - Network is " + (connected ? "" : "Un") + "Available, server is " + (!serverAccessible ? "not " : "") + "accessible");
                if (serverAccessible) {
                    // new Handler() with no argument binds to the looper of the thread that
                    // delivers this broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When no valid user id is stored, the sync is skipped, because
                            // nothing can be uploaded under that id.
                            if (!UtilityFunctions.isValidPacketID(Storage.getUserId(getApplicationContext())))
                                return;
                            else {
                                if (NetUtil.isReachableByPing(Config.PING_HOST,0))
                                    SyncManager.getInstance(getApplicationContext()).start(context, serviceContext);
                            }
                        }
                    }, 5000);
                } else {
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

    /**
     * This one receiver both schedules the live-check alarm and handles it when it fires. It is
     * registered on bind, and its alarm is cancelled on destroy.
     */
    private final Alarm mReceiverCheckPatchIsLive = new Alarm();

    /**
     * On Android O and later, the ongoing notification needs a channel, so checkChannelIsExists
     * runs first. The service is then moved to the foreground under
     * NOTIF_ID.BringServiceToForeground.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        Notification.checkChannelIsExists(this);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "com.dallatec.ecgpatch")
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo_zivatec)
                .setContentTitle(Utils.makeTextCompatibleWithAppType(this, R.string.notif_serviceIsRunning))
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        android.app.Notification notif = notification.build();

        startForeground(Notification.NOTIF_ID.BringServiceToForeground.Val(), notif);
    }

    /**
     * Called after each sample is written. On every 1000th call it writes one copy of the newest
     * sample and advances the index, so the stream gains one sample per 1000. For example, with
     * the index at 500 when the counter reaches 1000, slot 500 gets the value of slot 499 and the
     * index becomes 501.
     */
    void reviewFSAdjuster() {

        fsAdjustCounter++;
        if(toBeSavedBufferIndex == 7997 || toBeSavedBufferIndex == 7998 || toBeSavedBufferIndex == 7999 || toBeSavedBufferIndex == 8000)
            appendLogger(intereaveLogger, ": reviewFSAdjuster - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + " - suspicious points");

        // every 1000 calls, insert a duplicate of the last sample
        if (fsAdjustCounter % 1000 == 0)
        {
            int dupVal = lastSampleOfLiveBuffer;
            // Just after a save the buffer is empty, so the last sample of the previous block is
            // duplicated instead.
            if (toBeSavedBufferIndex > 0)
                dupVal = toBeSavedBuffer[toBeSavedBufferIndex-1];
            appendLogger(intereaveLogger, "reviewFSAdjuster - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", dupVal: " + dupVal);
            // Like every write here, the index is taken modulo the buffer length, so the write
            // stays inside the array. The inserted sample does not go through checkLossOnPeriod.
            toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = dupVal;
            toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = dupVal;
            toBeSavedBufferIndex++;
            fsAdjustCounter = 0;
        }
    }

    /**
     * The live path filters when either the median or the smoothing flag is on. The flags also set
     * the queue size the dispatcher waits for.
     */
    private boolean applySoftFilters() {
        if (makeSmooth || makeMedian)
            return true;

        return false;
    }

    /**
     * Keeps the parsed revision for battery display and packet headers, and broadcasts the raw
     * string to clients.
     */
    private void onHWChValReceived(String hardwareRevStr) {

        curHardwareRevVal = LibConfig.convertPCBstrToType(hardwareRevStr);
        Log.d("MSGService", "hardwareRevStr " + curHardwareRevVal);
        broadcastUpdate(ACTION_PCB_VERSION_VALUE, "PCB_VERSION_VALUE", hardwareRevStr);
    }

    /**
     * Keeps the raw bytes and sets isScrambled from the parsed Scrambling flag, which is false
     * when parsing yields null. It then broadcasts the bytes. A null or empty value leaves all
     * earlier state unchanged.
     */
    private void onFWConfChValReceived(byte[] fwConfigVal) {

        if (fwConfigVal == null || fwConfigVal.length == 0)
            return;
        curFirmwareConfigVal = fwConfigVal;
        Log.d("MSGService", "fwConfigVal " + ArrayListHelper.ArrayToString(curFirmwareConfigVal,true));
        FWConfigData fwConfigData = FWConfigData.extractConfig(curFirmwareConfigVal);
        isScrambled = fwConfigData != null && fwConfigData.Scrambling;
        broadcastUpdate(ACTION_FIRMWARE_CONFIG_VALUE, "FIRMWARE_CONFIG_VALUE", curFirmwareConfigVal);
    }

    /**
     * Only missing loggers are created, so this can run on every connection and Bluetooth state
     * event without creating duplicates.
     */
    private void initLoggers() {
        if (batteryLogger == null)
            batteryLogger = new DataLogger(getApplicationContext(), "batteryLog");

        if (ecgLogger == null)
            ecgLogger = new DataLogger(getApplicationContext(), "interleaveEpoch");

        if (storageLogger == null)
            storageLogger = new DataLogger(getApplicationContext(), "storageLog");

        if (scannerLogger == null)
            scannerLogger = new DataLogger(getApplicationContext(), "scannerLog");

        if (mixLiveStorageLogger == null)
            mixLiveStorageLogger = new DataLogger(getApplicationContext(), "mixLiveStorageLog");

        if (intereaveLogger == null)
            intereaveLogger = new DataLogger(getApplicationContext(), "packetProcessLog");

        if (deinterleaveLogger == null)
            deinterleaveLogger = new DataLogger(getApplicationContext(), "deinterleaveLog", false);

        if (nonInterleaveLogger == null)
            nonInterleaveLogger = new DataLogger(getApplicationContext(), "nonInterleaveLog", false);

        if (lossRateLogger == null)
            lossRateLogger = new DataLogger(getApplicationContext(), "lossRateLog");

        if (sendToLiveLogger == null)
            sendToLiveLogger = new DataLogger(getApplicationContext(), "sendToLiveLog");

        if (medianLogger == null)
            medianLogger = new DataLogger(getApplicationContext(), "medianLog");
    }

    /**
     * The service moves itself to the foreground on every start. START_STICKY asks the system to
     * restart it after it is killed. Before O, the notification is built without a channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MSGService", "lifeCycle: onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(Utils.makeTextCompatibleWithAppType(this, R.string.notif_serviceIsRunning)).setSmallIcon(R.drawable.logo_zivatec).setOngoing(true);
            android.app.Notification n = builder.build();
            startForeground(Notification.NOTIF_ID.BringServiceToForeground.Val(), n);
        }
        return START_STICKY;
    }

    /**
     * Writes one command byte to WRITE_UUID, and returns quietly when there is no gatt or the
     * service or characteristic is missing. A failed GAIN_2 write sets isFirstRead, so the next
     * packet is handled as a first read again.
     */
    public void writeCharacteristic(byte valToWrite) {
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(HEART_RATE_SERVICE);
        if (gattService == null) {
            Log.d("MSGService", "service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(WRITE_UUID);
        if (characteristic == null) {
            Log.d("MSGService", "Write not found!");
            return;
        }
        characteristic.setValue(new byte[]{valToWrite});
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!status && valToWrite == Constants.GAIN_2.byteValue())
            isFirstRead = true;
        Log.d("MSGService", status + " write = " + valToWrite);
    }

    /**
     * MSG_WRITE_GTE casts its long to int before this call. The int is written as 4 bytes in
     * little-endian order: 0x01020304 goes out as 04 03 02 01.
     */
    public void writeCharacteristicGTE(int valToWrite) {
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(HEART_RATE_SERVICE);
        if (gattService == null) {
            Log.d("MSGService", "service not found!");
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GTE_UUID);
        if (characteristic == null) {
            Log.d("MSGService", "Write not found!");
            return;
        }
        byte[] tmpWrite = ByteBuffer.allocate(4).putInt(valToWrite).array();
        // sent in little-endian byte order
        byte[] sendToBLE = new byte[]{tmpWrite[3], tmpWrite[2], tmpWrite[1], tmpWrite[0]};
        characteristic.setValue(sendToBLE);
        // This records only whether the write was started; the result of the write itself is
        // logged by onCharacteristicWrite.
        gteWriteDone = mBluetoothGatt.writeCharacteristic(characteristic);
        Log.d("MSGService", " GTE write = " + valToWrite + (gteWriteDone ? " DONE" : " FAILED"));
    }

    /**
     * Posts one write of cleanMemValue, after 750 ms for CLEAR_MEM_ON or 2000 ms otherwise. A
     * failed write is posted again with the same value. A successful ON write is followed by OFF.
     * A successful OFF write stores a connection count of 1, so later first reads skip the clear.
     * The runnable is created once and reused.
     */
    public void writeCharacteristicCleanMem() {
        if (cleanMemRunnable == null) {
            cleanMemRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("MSGService", "writeCharacteristicCleanMem called");
                    if (mBluetoothGatt == null) {
                        return;
                    }
                    BluetoothGattService gattService = mBluetoothGatt.getService(HEART_RATE_SERVICE);
                    if (gattService == null) {
                        Log.d("MSGService", "writeCharacteristicCleanMem - service not found!");
                        return;
                    }

                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(WRITE_UUID);
                    if (characteristic == null) {
                        Log.d("MSGService", "writeCharacteristicCleanMem - Write not found!");
                        return;
                    }

                    byte[] tmpWrite = new byte[]{cleanMemValue};
                    characteristic.setValue(tmpWrite);
                    boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
                    boolean isReTry = false;
                    byte nextCMValue = 0;
                    if (!status) {
                        isReTry = true;
                        nextCMValue = cleanMemValue;

                    } else if (cleanMemValue == Constants.CLEAR_MEM_ON.byteValue()) {
                        isReTry = true;
                        nextCMValue = Constants.CLEAR_MEM_OFF;
                    }

                    // Recursion here only posts again; it does not write inline, so each write
                    // gets its own delay.
                    if (isReTry) {
                        cleanMemValue = nextCMValue;
                        writeCharacteristicCleanMem();
                    } else
                        Storage.setConnectionTimesCount(getApplicationContext(), 1);

                    appendLogger(storageLogger, "CLEAR_MEM status:" + status + " write = " + tmpWrite[0]);
                    appendLogger(mixLiveStorageLogger, "CLEAR_MEM status:" + status + " write = " + tmpWrite[0]);
                }
            };
        }
        cleanMemHandler.postDelayed(cleanMemRunnable, (cleanMemValue == Constants.CLEAR_MEM_ON.byteValue()) ? 750 : 2000);
        Log.d("MSGService", "writeCharacteristicCleanMem - postDelayed");
    }

    /**
     * The result arrives asynchronously in onCharacteristicRead, which averages it and broadcasts
     * ACTION_BATTERY_VALUE.
     */
    public void readBatteryCharacteristic() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d("MSGService", "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService bbgService = mBluetoothGatt.getService(BATTERY_SERVICE_UUID);
        if (bbgService == null) {
            Log.d("MSGService", "Battery service not found!");
            return;
        }
        BluetoothGattCharacteristic bgChar = bbgService.getCharacteristic(BATTERY_LEVEL_UUID);
        if (bgChar == null) {
            Log.d("MSGService", "Battery level not found!");
            return;
        }

        mBluetoothGatt.readCharacteristic(bgChar);
    }
    /**
     * Handles every device-info and firmware-config read. A missing adapter, gatt, service or
     * characteristic is only logged, and the read result arrives in onCharacteristicRead.
     */
    public void readCharacteristic(UUID serviceUUID, UUID charUUID) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d("MSGService", "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if (gattService == null) {
            Log.d("MSGService", "bgService not found!"+ serviceUUID.toString());
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charUUID);
        if (characteristic == null) {
            Log.d("MSGService", "bgChar not found!"+ charUUID.toString());
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);

    }
    /**
     * Starts an RSSI poll 3 s later and then repeats it every 4 s while connected;
     * onReadRemoteRssi only logs the value. The flag keeps a second loop from starting, and the
     * loop clears it when the link drops.
     */
    public void initRssiHandler() {
        if (rssiHandlerStarted || mBluetoothGatt == null || mConnectionState != BluetoothProfile.STATE_CONNECTED)
            return;
        rssiHandlerStarted = true;
        rssiRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (rssiHandlerStarted && mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothGatt.readRemoteRssi();
                        rssiHandler.postDelayed(rssiRunnable, 4000);
                    } else
                        rssiHandlerStarted = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        rssiHandler.postDelayed(rssiRunnable, 3000);
    }

    /**
     * The first battery poll runs 2 s later, and the runnable then reposts itself every 15 s.
     */
    public void initBatteryReaderHandler() {
        if (batteryHandlerStarted || mBluetoothGatt == null || mConnectionState != BluetoothProfile.STATE_CONNECTED)
            return;
        batteryHandlerStarted = true;
        batteryRunnable = initBatteryRunnable();
        batteryHandler.postDelayed(batteryRunnable, 2000);
    }

    /**
     * The runnable does not read directly. It sends MSG_READ_BATTERY to the service's own
     * Messenger, so the read runs on IncomingHandler's thread. A failed send clears the flag, and
     * the next run, which is already posted, then ends the loop.
     */
    public Runnable initBatteryRunnable() {
        return new Runnable() {
            @Override
            public void run() {
               if (batteryHandlerStarted && mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        try {
                            // 3 = read battery request
                            Message message = Message.obtain(null, 3);
                            mMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            appendLogger(batteryLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
                            batteryHandlerStarted = false;
                        }

                        batteryHandler.postDelayed(batteryRunnable, 15000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        appendLogger(batteryLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
                        batteryHandlerStarted = false;
                    }
                } else
                    batteryHandlerStarted = false;
            }
        };
    }

    /**
     * Connection-state broadcasts also clear acknowledgeReceived and post the acknowledgement
     * check after ack_PERIOD. Other actions are just sent.
     */
    private void broadcastUpdate(final String intentAction) {
        final Intent intent = new Intent(intentAction);
        if (intentAction.equals(ACTION_GATT_DISCONNECTED) || intentAction.equals(ACTION_GATT_CONNECTED)) {
            acknowledgeReceived = false;
            acknowledgeHandler.postDelayed(broadcastAckRunnable, ack_PERIOD);
        }
        sendBroadcast(intent);
    }

    /**
     * Runs on the GATT callback thread for each notification. When no reader is alive, it resets
     * the live state, sends clients message 25 with no data, clears the storage buffer state and
     * the tag text, and starts a new reader. It then queues the packet.
     */
    private void addToCharacteristicReaderThread(byte[] curPacket) {
        Log.d("MSGService_ChRdrBuf", "hasStopped: " + hasStopped + " - add2ChRdrTH: thChRdr "
                + (thCharacteristicReader==null?"=null":(
                "state: " + thCharacteristicReader.getState().toString()
                        + " - mConnectionState:" + mConnectionState
                        + " - BufferSize:" +thCharacteristicReaderBuffer.size())));
        // hasStopped marks a reader that has left its loop but may still be alive, so a finished
        // thread is also replaced.
        if(thCharacteristicReader == null || !thCharacteristicReader.isAlive() || hasStopped)
        {
            Log.d("MSGService_ChRdrBuf", "on_create_new_Thread: "
                    +"\r\nthCharacteristicReader"+ (thCharacteristicReader==null?"=null":"!null")
                    + (thCharacteristicReader==null?"":(""
                    +"\r\ncurState: "+thCharacteristicReader.getState().toString()
                    +"\r\nisAlive:"+thCharacteristicReader.isAlive()
                    +"\r\nisDaemon:"+thCharacteristicReader.isDaemon()
                    +"\r\nisInterrupted:"+thCharacteristicReader.isInterrupted()
                    +"\r\nmConnectionState:" + mConnectionState
                    +"\r\nBuffer"+(thCharacteristicReaderBuffer==null ? "=NULL" :(".len:"+thCharacteristicReaderBuffer.size()))
            )));

            // The queue is created once and then kept across readers, so packets queued just
            // before a restart are not lost.
            if(thCharacteristicReaderBuffer == null)
                thCharacteristicReaderBuffer = new ArrayList<>();
            resetLiveParams();
            sendMsgToUI(25, null);
            storageTimeStamp = -1;
            storageBufferIndex = 0;
            storageTaggedIndexBuffer = new ArrayList<>();
            broadcastTagEvent(ACTION_TAG_PUSHED_VALUE, "");
            thCharacteristicReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    hasStopped = false;
                    // The loop keeps running while connected. After that it keeps
                    // draining queued packets, so nothing already received is dropped on
                    // disconnect.
                    for(;
                        mConnectionState == BluetoothProfile.STATE_CONNECTED
                        || thCharacteristicReaderBuffer.size()>0; )
                    {
                        try {
                            // While connected and with nothing queued, the reader polls every 100
                            // ms.
                            if(thCharacteristicReaderBuffer.size() == 0)
                                Thread.sleep(100);
                            else {
                            byte[] curPacket;
                            synchronized (thCharacteristicReaderBuffer) {
                                curPacket = thCharacteristicReaderBuffer.remove(0);
                                Log.d("MSGService", "                            thChRdr1 removed: newSize: " + thCharacteristicReaderBuffer.size());
                            }
                            // A null entry ends this reader without the final save. The next
                            // notification starts a new reader.
                            if (curPacket == null) {
                                Log.w("MSGService_ChRdrBuf", "Error obtaining cal value");
                                return;
                            }
                            Log.i("MSGService_ChRdrBuf", "characteristic - len:" + curPacket.length + ",  L/S:" + (curPacket[0] & 0xFF) + ", Index:" + (curPacket[1] & 0xFF));
                            Log.i("MSGService_ChRdrBuf", "characteristic - bytes:" + Arrays.toString(curPacket));
                                // For non-alpha headers, 0x80 and 0x90 mean data, 0xC0 and 0xD0
                                // mean storage, and 0xE0 means a time stamp. Any other header is
                                // none of these and is only logged. The alpha build treats every
                                // packet as data.
                                int firstByteIntValue = curPacket[0] & 0xFF;
                                boolean timeStampPacket,storagePacket, dataPacket, tagPushed;
                            if(Config.BUILD_FOR_ALPHA_DEVICE) {
                                timeStampPacket = false;
                                storagePacket = false;
                                dataPacket = true;
                            }
                            else {
                                storagePacket = firstByteIntValue == 0xC0 || firstByteIntValue == 0xD0;
                                timeStampPacket = firstByteIntValue == 0xE0;
                                dataPacket = false;
                                switch (firstByteIntValue) {
                                    case 0x80:
                                    case 0x90:
                                        dataPacket = true;
                                        break;
                                }
                            }
                                // Bit 0x10 of the header is the tag flag, so 0x90 is a tagged data
                                // packet and 0xD0 a tagged storage one.
                                if(Config.BUILD_FOR_ALPHA_DEVICE)
                                    tagPushed= false;
                                else
                                     tagPushed = (curPacket[0] & 0x10) == 0x10;
                                Log.d("MSGService", "curPacket is " + (storagePacket ? "storage" : timeStampPacket ? "TimeStamp" : "Live") + ", TagBitValue: " + tagPushed + ", Header: " + String.format("0x%02X ", firstByteIntValue) );
                                // Lead detection runs for every header with bit 0x80 set, so
                                // storage and time stamp headers take part too.
                                if(LibConfig.HAS_LEAD_OFF_DETECTION && !Config.BUILD_FOR_ALPHA_DEVICE && (firstByteIntValue & 0x80) == 0x80) {
                                    // header bit 0x08 marks lead off
                                    if ((curPacket[0] & 0x08) != 0x08) {
                                            Log.d("MSGService_LOD", "Lead ON");
                                            // The previous lead-on time is read before it is
                                            // overwritten, so the gap between two lead-on packets
                                            // can be measured.
                                            Long preLeadOnTime = lastLeadOnDetectionDT == null ? null : lastLeadOnDetectionDT.getTime();

                                            long curLeadOnTime = System.currentTimeMillis();
                                            lastLeadOnDetectionDT = new Date(curLeadOnTime);

                                            // A pocket drops data until it is recording. While it
                                            // waits for a stable signal, packets are skipped and
                                            // the remaining wait (4000 minus elapsed ms) is sent
                                            // as message 24. After 4000 ms, recording starts and
                                            // message 19 resets the client's countdown.
                                            if (LibConfig.DeviceIsPocket()) {
                                                if (waitForStableContinuousSignal) {
                                                    if (waitForStableContinuousSignalStartTime == null) {
                                                        Log.d("MSGService_LOD", "Lead 5");
                                                        waitForStableContinuousSignalStartTime = System.currentTimeMillis();
                                                    }
                                                    long waitTDiff = curLeadOnTime - waitForStableContinuousSignalStartTime;
                                                    if (waitTDiff < 4000) {
                                                        Log.d("MSGService_LOD", "Lead 6 - waitTDiff: " + waitTDiff);
                                                        Bundle b = new Bundle();
                                                        b.putLong("waitTDiff", 4000 - waitTDiff);
                                                        sendMsgToUI(24, b);
                                                        continue;
                                                    }
                                                    else {
                                                        Log.d("MSGService_LOD", "Lead 7");
                                                        setToStartPocketRecording();
                                                        sendMsgToUI(19, null);
                                                    }
                                                } else if (!pocketIsRecording) {
                                                    Log.d("MSGService_LOD", "Lead 8");
                                                    continue;
                                                }
                                            } else if (preLeadOnTime != null) {
                                                long lastLeadOffDuration, maxDuration;
                                                lastLeadOffDuration = (curLeadOnTime - preLeadOnTime);
                                                maxDuration = 39960;

                                                Log.d("MSGService", "curLeadOnTime: " + curLeadOnTime + ", preLeadOnTime: " + preLeadOnTime + ", diff: " + lastLeadOffDuration);
                                                if (lastLeadOffDuration > maxDuration - (toBeSavedBufferIndex * 5)) {
                                                    saveIncompleteLiveBuffer();
                                                    resetLiveParams();

                                                }
                                            }
                                    }
                                    else {
                                        // Lead-off packets carry no ECG for the buffer; every
                                        // branch below ends in continue.
                                        Log.d("MSGService_LOD", "Lead OFF");
                                            lastLeadOffDetectionDT = new Date(System.currentTimeMillis());
                                            // During a pocket's wait, lead-off cancels the wait.
                                            // More than 10000 ms buffered (over 2000 samples) is
                                            // padded and saved. A shorter, non-empty buffer is
                                            // discarded and stop messages are sent. An empty
                                            // buffer resends message 24 with no data.
                                            if(LibConfig.DeviceIsPocket() && waitForStableContinuousSignalStartTime != null){
                                                Log.d("MSGService_LOD", "Lead 3");
                                                waitForStableContinuousSignalStartTime = null;

                                                if(toBeSavedBufferIndex*5 > 10000){
                                                    Log.d("MSGService_LOD", "Lead 3 if1");
                                                    saveIncompleteLiveBuffer();
                                                }
                                                else if(toBeSavedBufferIndex > 0){
                                                    Log.d("MSGService_LOD", "Lead 3 if2 - toBeSavedBufferIndex: " + toBeSavedBufferIndex);
                                                    resetLiveParams();
                                                    setRecordingModeToStopOrExport(0, true, false);

                                                }else{
                                                    sendMsgToUI(24, null);
                                                }
                                                // A pocket whose wait was cancelled goes back to the
                                                // auto-sleep timer, which is measured from its last
                                                // lead-on.
                                                autoSleepAfterWaiting();
                                                continue;
                                            }
                                            else if (lastLeadOnDetectionDT != null){
                                                long curLeadOffTime = System.currentTimeMillis();
                                                long lastLeadOnDuration, maxDuration;
                                                long preLeadOnTime = lastLeadOnDetectionDT.getTime();
                                                lastLeadOnDuration = (curLeadOffTime - preLeadOnTime);
                                                maxDuration = 39960;
                                                Log.d("MSGService", "curLeadOffTime: " + curLeadOffTime + ", preLeadOnTime: " + preLeadOnTime + ", diff: " + lastLeadOnDuration);
                                                if (lastLeadOnDuration > maxDuration - (toBeSavedBufferIndex * 5)) {
                                                    saveIncompleteLiveBuffer();
                                                    resetLiveParams();
                                                }
                                            }

                                            if((LibConfig.DeviceIsPocket() && (waitForStableContinuousSignalStartTime == null || lastLeadOnDetectionDT == null))
                                                    || !LibConfig.DeviceIsPocket())
                                                autoSleepAfterWaiting();
                                            continue;
                                    }
                                }

                                appendLogger(mixLiveStorageLogger,ArrayListHelper.ArrayToString(curPacket, true));
                                // Only 0x80 and 0x90 headers set dataPacket, and those are never
                                // storage or time stamp packets, so only data packets pass this
                                // test.
                                if ((LibConfig.DeviceIsPocket() || !timeStampPacket) && (LibConfig.DeviceIsPocket() || !storagePacket) && dataPacket) {
                                if(Config.BUILD_FOR_ALPHA_DEVICE){
                                    // AlphaChannelBuffer returns packets ready for display, or
                                    // null while it is still collecting. The alpha path feeds only
                                    // the live view and skips the first-read steps below.
                                    ArrayList<int[]> fillList = AlphaChannelBuffer.getInstance().dataReceived(curPacket);
                                    if(fillList != null) {
                                        dispatchLivePacket(fillList);
                                    }
                                    continue;
                                }
                                            // The storage buffer is flushed when this countdown,
                                            // measured in data packets, reaches zero.
                                            if (storageIntervalCounter > 0) {
                                                --storageIntervalCounter;
                                                if (storageIntervalCounter == 0)
                                                    saveIncompleteStorageBuffer(true);
                                            }
                                            Log.d("MSGService_ChRdrBuf", "raw data: " + Arrays.toString(curPacket));
                                            Log.d("MSGService", "pocketIsRecording: " + pocketIsRecording);
                                            if ((LibConfig.DeviceIsPocket() && pocketIsRecording) || !LibConfig.DeviceIsPocket()) {
                                                // The first-read flag is saved before a pending
                                                // reset and restored after it. The reset then only
                                                // makes fillArray treat this packet as the first,
                                                // while the first-read steps below keep their own
                                                // state.
                                                boolean tmpIsFirstRead = isFirstRead;
                                                boolean paramsWereReset = false;
                                                if (mustBeResetParams) {
                                                    isFirstRead = true;
                                                    mustBeResetParams = false;
                                                    Log.d("MSGService_Pocket", "apply mustBeResetParams ti receiver");
                                                    // The reset also clears packetTime, so the new
                                                    // recording starts at the current time. Message 25
                                                    // clears the client's loss display, and message 19
                                                    // resets its countdown.
                                                    resetLiveParams();
                                                    sendMsgToUI(25, null);
                                                    sendMsgToUI(19, null);
                                                    paramsWereReset = true;

                                                }
                                                // WITH_RETRANSMIT sends packets straight to
                                                // fillArray. Otherwise WITH_INTERLEAVE routes them
                                                // through fillArrayInterLeaving, which calls
                                                // fillArray for each rebuilt packet. With neither
                                                // flag set, data packets are not stored.
                                                if (Config.WITH_RETRANSMIT) {
                                                    int[] csvRow = decompressBLEbyteArray(curPacket, true);
                                                    fillArray(csvRow);
                                                } else {
                                                    //fillLiveBuffer
                                                    if (Config.WITH_INTERLEAVE) {
                                                        int[] csvRow = decompressBLEbyteArray(curPacket, true);
                                                        fillArrayInterLeaving(csvRow);
                                                    }
                                                }
                                                if (paramsWereReset)
                                                    isFirstRead = tmpIsFirstRead;
                                            }
                            }
                            // Runs once per connection, after the first packet that gets this far.
                            // A stored connection count below 1 starts the clean-memory sequence,
                            // and RSSI polling begins.
                            if (isFirstRead) {
                                int connTimes = Storage.getConnectionTimesCount(getApplicationContext());
                                Log.d("MSGService", "connTimes: " + connTimes);
                                if(connTimes<1) {
                                    cleanMemValue = Constants.CLEAR_MEM_ON;
                                    writeCharacteristicCleanMem();
                                }
                                initRssiHandler();
                                isFirstRead = false;
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        appendLogger(mixLiveStorageLogger, ex.getMessage() + "\r\n"+ ExceptionUtils.getStackTrace(ex));
                    }
                }
                    // The loop ends once the link is down and the queue is empty. A patch then
                    // pads and saves its partial live block. saveIncompleteStorageBuffer(true)
                    // only clears the storage state, because isFinal skips its save.
                    if(! LibConfig.DeviceIsPocket()) {
                        saveIncompleteLiveBuffer();
                        saveIncompleteStorageBuffer(true);
                    }
                    hasStopped = true;
                Log.d("MSGService_ChRdrBuf", "on_stopping_Thread: thCharacteristicReader");

                }
            });
            // Cleared before start as well as at the top of run, so a notification arriving before
            // the thread runs does not start a second reader.
            hasStopped = false;
            thCharacteristicReader.start();
        }
        // The packet is queued under the list lock, because the reader removes packets under the
        // same lock.
        synchronized (thCharacteristicReaderBuffer) {
            Log.d("MSGService", "                            thChRdr0 added: " + thCharacteristicReaderBuffer.add(curPacket) + " newSize: " + thCharacteristicReaderBuffer.size());
        }
    }

    /**
     * Posts the auto-sleep check once, 10000 ms from now; the runnable reposts itself while the
     * lead stays off.
     */
    void autoSleepAfterWaiting() {
        autoSleepHandler.postDelayed(autoSleepRunnable, autoSleepHandlerOffset);
    }

    /**
     * Starts a new live block. It empties the sample index, the sequence window, the interleave
     * state, the tags and the live queue, and restarts packetTime at the current time. The
     * loss-rate counters are kept.
     */
    private void resetLiveParams(){

        lastSampleOfLiveBuffer = 0;
        fsAdjustCounter = 0;

        toBeSavedBufferIndex = 0;

        staticIndex = 0;
        maxSqNums = 0;

        lastSqNumsAreZero = true;
        lastSqNumsWrittenItemCount = 0;
        lastSqNums = new int[lastSqNums.length];
        interLeavePack = new ArrayList<>();
        lastInterLeaveIndex = -1;

        packetTime = com.kc.heartlogic.Utils.setUtcInstant();
        taggedSQs = new ArrayList<>();

        taggedIndexBuffer = new ArrayList<>();
        continuousTagCounter = 0;
        Log.d("MSGService","dispatchToLiveBuffer.size before resetLiveParams: "+dispatchToLiveBuffer.size());
        dispatchToLiveBuffer = new ArrayList<>();
    }


    /**
     * Does nothing for an empty buffer. Otherwise it pads the partial block to full size and saves
     * it as a live packet.
     */
    private void saveIncompleteLiveBuffer(){
        if(toBeSavedBufferIndex > 0) {
            fillLiveBufferWithFakeSample();
            doSave_calcHR(false);
        }
    }

    /**
     * Pads the live buffer with repeated fake samples up to index 7993, one past a full block, so
     * doSave_calcHR saves 7992 samples and carries one over. Each padded sample also goes through
     * reviewFSAdjuster and checkLossOnPeriod, so padding counts as loss.
     */
    private void fillLiveBufferWithFakeSample() {
        if (toBeSavedBufferIndex < 7992) {
            int[] fakeSamples = HeartRateSensor.makeFakeECGData(getXorCodeInt(), HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2);
            for (int j = 0; toBeSavedBufferIndex <= 7992; j++) {
                int t = toBeSavedBufferIndex;
                int curSample = fakeSamples[j % fakeSamples.length];
                toBeSavedBuffer[t % toBeSavedBuffer.length] = curSample;
                toBeHrBuffer[t % toBeHrBuffer.length] = curSample;
                toBeSavedBufferIndex = t + 1;
                appendLogger(intereaveLogger, "reviewFSAdjuster called from fillLiveBufferWithFakeSample");
                reviewFSAdjuster();
                checkLossOnPeriod();
            }
        }
    }

    /**
     * The partial storage block is saved only when this call is not final and no row already
     * covers its 39960 ms span. When anything is buffered, the storage state is cleared
     * afterwards. The empty tag broadcast is sent in every case.
     */
    private void saveIncompleteStorageBuffer(boolean isFinal) {
        if (storageBufferIndex > 0) {
            try {
                // Looks up rows whose time falls between storageTimeStamp and 39960 ms later, the
                // span this storage block would fill.
                ArrayList<DBModel> rowsInStorageRange = MainDatabase.getModelBaseTime(storageTimeStamp, storageTimeStamp + 39960L, getApplicationContext());

                if (!isFinal && (rowsInStorageRange == null || rowsInStorageRange.size() == 0)) {
                    fillStorageBufferWithFakeSample();
                    this.save(storageBuffer, false, 7992, true, storageTaggedIndexBuffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            storageBufferIndex = 0;
            storageTimeStamp = -1;
            storageTaggedIndexBuffer.clear();
        }
        broadcastTagEvent(ACTION_TAG_PUSHED_VALUE, "");
    }

    /**
     * Before padding, the tail of storageBuffer is moved into the trailing fake samples of earlier
     * rows from the 39960 ms before storageTimeStamp, when their fake run covers that time. The
     * row is rebuilt and updated, and storageBufferIndex shrinks by the samples moved. The rest is
     * then padded with fake samples up to index 7993.
     */
    private void fillStorageBufferWithFakeSample() {
        if (storageBufferIndex < 7992) {
            ArrayList<DBModel> rows = MainDatabase.getModelBaseTime(storageTimeStamp - 39960L, storageTimeStamp, getApplicationContext());
            // Rows are walked in the order the query returns them. Rows without trailing fakes are
            // skipped, and the first row whose fake run does not cover storageTimeStamp ends the
            // walk.
            for (int k = 0; k < rows.size(); k++) {
                appendLogger(storageLogger, "fillStorageBuffWithFake - #########################################################################################################");
                DBModel curRecord = rows.get(k);
                int[] curSignal = ArrayUtils.toPrimitive(HeartRateSensor.getArrayList(curRecord.getEcgSignal(), 0, curRecord.getEcgSignal().length,
                        Storage.getAuthArray(G.context)).toArray(new Integer[0]));
                int csCount = HeartRateSensor.fakeSampleContinuesCount(curSignal, curSignal.length - 1, curSignal.length, true, false);
                appendLogger(storageLogger, "fillStorageBuffWithFake - kIndex:" + k + ", fakeCount:" + csCount);
                if (csCount != 0) {
                    // The fake run starts (length − csCount) samples after the row's start, at 5
                    // ms per sample. For a 7992-sample row with 10 fakes, that is 39910 ms after
                    // its start.
                    long fakeSampleInPacketFromDT = curRecord.getTime() + (curSignal.length - csCount) * 5L;
                    // The trailing fake run of csCount samples spans csCount * 5 ms. For example,
                    // 10 fake samples cover the last 50 ms of the record.
                    long fakeSampleInPacketToDT = fakeSampleInPacketFromDT + (csCount * 5);
                    appendLogger(storageLogger, "fillStorageBuffWithFake - fakeSampleInPacketFromDT: " + Utils.getDTStr(fakeSampleInPacketFromDT, true) + ",    fakeSampleInPacketToDT: " + Utils.getDTStr(fakeSampleInPacketToDT, true));
                    if (storageTimeStamp >= fakeSampleInPacketFromDT && storageTimeStamp < fakeSampleInPacketToDT) {
                        // Only logged. This is the offset in samples, rounded up: 1003 ms after
                        // the row start gives ceil(200.6) = 201.
                        int packetIndex4updateByStorage = (int) Math.ceil(((float) (storageTimeStamp - curRecord.getTime()) / (float) 5));
                        appendLogger(storageLogger, "fillStorageBuffWithFake - packetIndex4updateByStorage:" + packetIndex4updateByStorage);
                        int[] curEcgSignal = curRecord.getEcgSignal();

                        // The copy fills the fake run from its end backwards, taking the newest
                        // buffered sample first. It stops when either the run or the buffer runs
                        // out.
                        int si = storageBufferIndex - 1;
                        for (int csLoopIndex = csCount - 1; csLoopIndex >= 0 && si >= 0; csLoopIndex--, si--) {
                            // The char cast keeps the low 16 bits of the sample as an unsigned
                            // value.
                            curEcgSignal[curEcgSignal.length - csCount + csLoopIndex] = (char) storageBuffer[si];
                            appendLogger(storageLogger, "fillStorageBuffWithFake - copy removeIndex:" + si + " to signalIndex:" + csLoopIndex);
                        }
                        curRecord.setEcgSignal(curEcgSignal);
                        appendLogger(storageLogger, "fillStorageBuffWithFake - after for loop - removeIndex:" + si + ", shiftCount:" + (storageBufferIndex - si + 1));
                        appendLogger(storageLogger, "fillStorageBuffWithFake - before modify storageBufferIndex: " + storageBufferIndex + ", storageTimeStamp: " + storageTimeStamp);
                        // The buffer now counts only the samples that were not moved, and the
                        // padding below overwrites the positions that were moved.
                        storageBufferIndex = si + 1;
                        appendLogger(storageLogger, "fillStorageBuffWithFake - after modify storageBufferIndex: " + storageBufferIndex + ", storageTimeStamp: " + storageTimeStamp);
                        // Uses the device info stored for that row's time. When there is none,
                        // empty strings and PCB_8 are used to rebuild the packet.
                        PacketDeviceInfoModel infoModel = PacketDeviceInfoDatabase.getByTime(getApplicationContext(), curRecord.getTime());
                        String macId, firmwareVersion, appVersion;
                        LibConfig.PCB_VERSION_TYPES devPcbVersion;
                        macId = (infoModel != null) ? infoModel.getDeviceMacAddress() : "";
                        firmwareVersion = (infoModel != null) ? infoModel.getDeviceFirmwareVersion() : "";
                        appVersion = (infoModel != null) ? infoModel.getAppVersion() : "";
                        devPcbVersion = (infoModel != null) ? infoModel.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;

                        byte[] recBytes = new PacketFunctions(curRecord.getEcgSignal(), true, curRecord.getNote(), curRecord.getMode(),
                                curRecord.getAlarm(), curRecord.getScale(), curRecord.getBattery(), curRecord.getHR(), Storage.getUserId(getApplicationContext()),
                                curRecord.getTime(), curRecord.getTagIndexes(), curRecord.getSampleByteCount(), devPcbVersion, macId, firmwareVersion).makePacketFromData(getApplicationContext(),
                                curRecord.getTime(), curRecord.getEcgSignal(), curRecord.getTagIndexes(), true);
                        MainDatabase.updateRowPacket(new RowPacketModel(curRecord.getID(), curRecord.getTime(), recBytes, false), getApplicationContext());
                        appendLogger(storageLogger, "fillStorageBuffWithFake - updateRec: time:" + curRecord.getTime() + ", " + Utils.getDTStr(curRecord.getTime(), true));
                    } else break;
                }
            }
            // Storage padding repeats an 18-value fake pattern, unlike live padding, which uses
            // one packet's worth of values.
            int[] fakeSamples = HeartRateSensor.makeFakeECGData(getXorCodeInt(), 18);
            for (int t = storageBufferIndex, j = 0; t <= 7992; t++, j++) {
                int curSample = fakeSamples[j % fakeSamples.length];
                storageBuffer[t % storageBuffer.length] = curSample;
                storageBufferIndex = t + 1;
            }
        }
    }

    /**
     * Returns the two header bytes followed by the samples. An 8-bit packet gives one sample per
     * byte. A 12-bit packet gives two samples per three bytes: for AB CD EF the samples are 0xCAB
     * (AB plus the high nibble of CD) and 0xDEF (the low nibble of CD plus EF).
     */
    int[] decompressBLEbyteArray(byte[] BLEbyteArray, boolean withPCBtoss) {
        int readableDataByteLengthFromBLEPacket = HeartRateSensor.getReadableDataByteLengthFromBLEPacket(BLEbyteArray.length);
        // The array size comes from getReadableDataByteLengthFromBLEPacket plus the two header
        // slots. The 12-bit loop reads three bytes at a time, so the payload after the header must
        // be a multiple of 3.
        int[] int32value = new int[readableDataByteLengthFromBLEPacket + 2];
        int i = 0;
        int j = 2;

        for (int k = 0; k < j; k++)
            int32value[k] = BLEbyteArray[k] & 0xFF;

        if (Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_8.Val()) {
            for (int k = j; k < BLEbyteArray.length; k++)
                int32value[k] = (BLEbyteArray[k] & 0xFF);
        } else {
            int k = j;
            i = j;
            // two 12-bit samples are packed into every three bytes
            for (; i < BLEbyteArray.length; k += 2, i += 3) {
                int32value[k] = (((BLEbyteArray[i] & 0xff)) + ((BLEbyteArray[i + 1] & 0xf0) << 4));
                int32value[k + 1] = (((BLEbyteArray[i + 1] & 0xf) << 8) + (BLEbyteArray[i + 2] & 0xff));
            }
        }

        return int32value;
    }

    /**
     * Places one decompressed packet (header, index, samples) in the live buffer by its 8-bit
     * sequence number. A forward packet, or any packet in interleave mode, is appended after fake
     * padding for the skipped indices. A packet behind maxSqNums is either a wrap past 255, which
     * is also padded and appended, or a retransmit written back into its old slot.
     */
    private void fillArray(int[] sampleData) {

        Log.d("MSGService_FillArray", "---------------------------START fillArray-----------------------------");
        ArrayList<int[]> bufferedPackets = new ArrayList<>();
        // Bit 0x10 of the header marks a tag. isNormalCurrent is true when bit 0x80 is clear, and
        // it is passed on as the permission to calculate heart rate.
        boolean tag_double = (sampleData[0] & 0x10) == 0x10;
        boolean isNormalCurrent = (sampleData[0] & 0x80) == 0;
        // The index comes from a single byte, so it runs from 0 to 255.
        staticIndex = (sampleData[1]) & 0xffff;

        Log.d("MSGService_FillArray", "staticIndex: " + staticIndex);
        // The window is oldest-first, so an oldest entry above the newest means the indices
        // wrapped past 255 inside it. fromTail then marks a packet above the oldest entry, from
        // before the wrap. fromHead marks one below the newest entry, from after the wrap. For the
        // window 250…255, 0, 1, index 252 is fromTail and index 0 is fromHead.
        boolean isExceeded255 = lastSqNums[0] > lastSqNums[lastSqNums.length - 1];
        boolean fromTail = isExceeded255 && (lastSqNums[0] < staticIndex);   //from the last + side
        boolean fromHead = isExceeded255 && (staticIndex < lastSqNums[lastSqNums.length - 1]); //from the next + side

        int idxDiff;
        // The first packet after a connection or reset counts as next in order, whatever its
        // index.
        if (isFirstRead && lastSqNumsAreZero) {
            idxDiff = 1;
        } else {
            // fromTail subtracts 256 so that a packet from before the wrap counts as behind. With
            // maxSqNums 1 and index 252, 251 − 256 gives −5.
            idxDiff = staticIndex - maxSqNums;
            if (fromTail)
                idxDiff -= 256;
        }

        Log.d("MSGService_FillArray", "idxDiff:" + idxDiff);

        Log.d("MSGService_FillArray", "pre lastSqNums: " + ArrayUtils.toString(lastSqNums));

        // An index equal to the newest accepted one is a duplicate, and it is dropped without
        // saving.
        if (idxDiff == 0)
            return;

        // In interleave mode every packet lands here, because fillArrayInterLeaving has already
        // ordered them; a zero or negative idxDiff then adds no padding.
        if (Config.WITH_INTERLEAVE || (!Config.WITH_INTERLEAVE && idxDiff > 0)) //Packet in order or ahead; gaps are filled with fake samples
        {
            maxSqNums = staticIndex;
            lastSqNumsAreZero = false;

            // Shifts the window left and appends the new index. The count of written entries stops
            // at 25.
            lastSqNums = ArrayUtils.addAll(ArrayUtils.subarray(lastSqNums, 1, lastSqNums.length), staticIndex);
            lastSqNumsWrittenItemCount = Math.min(lastSqNums.length, lastSqNumsWrittenItemCount + 1);

            if (!Config.WITH_INTERLEAVE && idxDiff > 1) {
                // The padding length is (samples per packet) × (idxDiff − 1). With n samples per
                // packet, index 10 arriving after 7 gives 2n fake samples.
                int fakeSampleLen1 = (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) * (idxDiff - 1);
                int fakeSampleIndices = (toBeSavedBufferIndex + fakeSampleLen1) % toBeSavedBuffer.length;
                Log.d("MSGService_FillArray", "fakeSampleLen1: " + fakeSampleLen1 + " - add toBeSavedBufferIndex" + toBeSavedBufferIndex);
                if (fakeSampleIndices < toBeSavedBufferIndex) {
                    Log.d("MSGService_FillArray", "Vandal occured: *1* fakeSampleLen1: " + fakeSampleLen1 + " - from: " + toBeSavedBufferIndex + " - to: " + fakeSampleIndices);

                }
                int[] fakePacket = HeartRateSensor.makeFakeECGData(getXorCodeInt(), HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2);
                Log.d("MSGService_FillArray", "fakePacket1: " + ArrayListHelper.ArrayToString(fakePacket, false));
                int[] fakePacketPacket = new int[fakeSampleLen1];
                // The padding is also cut into live packets so the gap shows up in the live view.
                // Slots 0 and 1 hold the fixed header values 128 and 1 from
                // createPacket4LiveBuffer.
                int[] currPacket4LiveBuffer = createPacket4LiveBuffer();
                int fakeSampleIndex = 1;
                for (int i = 0; i < fakeSampleLen1; i++) {
                    int fakeSample = fakePacket[i % fakePacket.length];

                    toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = fakeSample;
                    toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = fakeSample;

                    toBeSavedBufferIndex++;

                    reviewFSAdjuster();

                    fakePacketPacket[i] = fakeSample;

                    fakeSampleIndex++;

                    // A full live packet is queued unless the whole gap lasts at least
                    // MAX_ALLOWED_CONTINOUSE_LOSS_TIME, which is 600 samples or more. The first
                    // fake sample lands in slot 2, because the index starts at 1 and is
                    // incremented before each write.
                    if (fakeSampleIndex >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()) {
                        if (fakeSampleLen1 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                            bufferedPackets.add(currPacket4LiveBuffer.clone());
                        }
                        currPacket4LiveBuffer = createPacket4LiveBuffer();

                        fakeSampleIndex = 2;  //since first 2 element are reserved for additional information (start time/ index)
                    }
                    currPacket4LiveBuffer[fakeSampleIndex] = fakeSample;

                    checkLossOnPeriod();

                    // After each packet's worth of padding, doSave_calcHR runs, so a long gap
                    // saves blocks as it fills them.
                    if (i > 1 && (i + 1) % (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) == 0)
                        doSave_calcHR(isNormalCurrent);
                }

                // The last live packet is queued only if its final slot was written, that is, only
                // if the packet is full.
                if (fakeSampleIndex + 1 >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() && fakeSampleLen1 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                    bufferedPackets.add(currPacket4LiveBuffer.clone());
                }

                appendLogger(nonInterleaveLogger, ArrayListHelper.ArrayToString(fakePacketPacket, false));
            }

            // The tag marks the ring position of this packet's first sample, which is written
            // next.
            if (tag_double) {
                int tagIndex = toBeSavedBufferIndex % toBeSavedBuffer.length;
                taggedIndexBuffer.add(tagIndex);
                Log.d("MSGServiceDoubleTap", "loc1 - tagIndex: " + tagIndex);
            }

            Log.d("MSGService_FillArray", "add2MainBuffer - from:" + toBeSavedBufferIndex + ": " + Arrays.toString(sampleData));
            int[] sampleData2 = new int[sampleData.length];
            sampleData2[0] = sampleData[0] & 0xffff;
            sampleData2[1] = sampleData[1] & 0xffff;
            String ssData = "";
            int sample;
            for (int i = 2; i < sampleData.length; i++) {
                if (i == sampleData.length - 1)
                    Log.d("MSGService_FillArray", " buffer index " + toBeSavedBufferIndex);
                int unsignedSample = sampleData[i] & 0xffff;
                ssData += unsignedSample + ",";
                // ECGDataVerifier.run turns the raw value into the stored sample, using the
                // scrambling flag, the address and the position within the packet. The live copy
                // gets the same value.
                sample = ECGDataVerifier.run(isScrambled, mAddress, unsignedSample, i - 2);
                toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = sample;
                toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = sample;
                toBeSavedBufferIndex++;
                sampleData2[i] = sample;
                reviewFSAdjuster();
                checkLossOnPeriod();
            }
            bufferedPackets.add(sampleData2);
            appendLogger(nonInterleaveLogger, ssData);

        } else {
            Log.d("MSGService_FillArray", "Trap in hurt - idxDiff:" + idxDiff + " - staticIndex:" + staticIndex + " - maxSqNums:" + maxSqNums);
            // a packet below every written sequence number means the 8-bit index wrapped around
            int firstWrittenIndex = lastSqNumsWrittenItemCount < lastSqNums.length ? lastSqNums.length - lastSqNumsWrittenItemCount : 0;
            boolean belowAllWritten = true;
            for (int i = firstWrittenIndex; i < lastSqNums.length; i++) {
                belowAllWritten &= staticIndex < lastSqNums[i];
            }

            // A real wrap is below every written entry and not already inside a wrapped window. In
            // that case the packet is appended like a forward one.
            if (belowAllWritten && !fromHead && !fromTail) {
                maxSqNums = staticIndex;
                lastSqNumsAreZero = false;

                lastSqNums = ArrayUtils.addAll(ArrayUtils.subarray(lastSqNums, 1, lastSqNums.length), staticIndex);
                lastSqNumsWrittenItemCount = Math.min(lastSqNums.length, lastSqNumsWrittenItemCount + 1);

                // Adding 256 gives the forward distance across the wrap. With max 254 and index 1,
                // 1 − 254 + 256 = 3, so two packets, 255 and 0, are padded.
                idxDiff += 256;
                if (idxDiff > 1) {
                    int fakeSampleLen2 = (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) * (idxDiff - 1);
                    int fakeSampleIndices = (toBeSavedBufferIndex + fakeSampleLen2) % toBeSavedBuffer.length;
                    Log.d("MSGService_FillArray", "fakeSampleLen2: " + fakeSampleLen2 + " - add toBeSavedBufferIndex" + toBeSavedBufferIndex);
                    if (fakeSampleIndices < toBeSavedBufferIndex) {
                        Log.d("MSGService_FillArray", "Vandal occured: *2* fakeSampleLen2: " + fakeSampleLen2 + " - from: " + toBeSavedBufferIndex + " - to: " + fakeSampleIndices);
                    }
                    int[] fakePacket = HeartRateSensor.makeFakeECGData(getXorCodeInt(), HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2);
                    Log.d("MSGService_FillArray", "fakePacket2: " + ArrayListHelper.ArrayToString(fakePacket, false));
                    int[] fakePacketPacket = new int[fakeSampleLen2];
                    int[] currPacket4LiveBuffer = createPacket4LiveBuffer();
                    int fakeSampleIndex = 1;
                    for (int i = 0; i < fakeSampleLen2; i++) {
                        int fakeSample = fakePacket[i % fakePacket.length];

                        toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = fakeSample;
                        toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = fakeSample;

                        toBeSavedBufferIndex++;

                        reviewFSAdjuster();

                        fakePacketPacket[i] = fakeSample;

                        fakeSampleIndex++;

                        if (fakeSampleIndex >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()) {
                            if (fakeSampleLen2 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                                bufferedPackets.add(currPacket4LiveBuffer.clone());
                            }
                            currPacket4LiveBuffer = createPacket4LiveBuffer();

                            fakeSampleIndex = 2;  //since first 2 element are reserved for additional information (start time/ index)
                        }
                        currPacket4LiveBuffer[fakeSampleIndex] = fakeSample;

                        checkLossOnPeriod();

                        if (i > 1 && (i + 1) % (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) == 0)
                            doSave_calcHR(isNormalCurrent);
                    }

                    if (fakeSampleIndex + 1 >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() && fakeSampleLen2 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                        bufferedPackets.add(currPacket4LiveBuffer.clone());
                    }

                    appendLogger(nonInterleaveLogger, ArrayListHelper.ArrayToString(fakePacketPacket, false));
                }

                if (tag_double) {
                    int tagIndex = toBeSavedBufferIndex % toBeSavedBuffer.length;
                    taggedIndexBuffer.add(tagIndex);
                    Log.d("MSGServiceDoubleTap", "loc2 - tagIndex: " + tagIndex);
                }

                Log.d("MSGService_FillArray", "add2MainBuffer - from:" + toBeSavedBufferIndex + ": " + Arrays.toString(sampleData));
                int[] sampleData2 = new int[sampleData.length];
                sampleData2[0] = sampleData[0] & 0xffff;
                sampleData2[1] = sampleData[1] & 0xffff;
                String ssData = "";
                int sample;
                for (int i = 2; i < sampleData.length; i++) {
                    if (i == sampleData.length - 1)
                        Log.d("MSGService_FillArray", " buffer index " + toBeSavedBufferIndex);
                    int unsignedSample = sampleData[i] & 0xffff;
                    ssData += unsignedSample + ",";
                    sample = ECGDataVerifier.run(isScrambled, mAddress, unsignedSample, i - 2);
                    toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = sample;
                    toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = sample;
                    toBeSavedBufferIndex++;
                    sampleData2[i] = sample;
                    reviewFSAdjuster();
                    checkLossOnPeriod();
                }
                bufferedPackets.add(sampleData2);
                appendLogger(nonInterleaveLogger, ssData);

            } else {
                //if packet  is already filled losses will not be overwritten
                if (ArrayUtils.contains(lastSqNums, staticIndex)) {
                    // An index already in the window was written before; this retransmit is
                    // dropped so it cannot overwrite that data.
                    Log.d("MSGService_FillArray", "---------------------------END1-----------------------------");
                    return;
                }
                Log.d("MSGService_FillArray", "retransmit occurred");
                //check if is from head(past) or tail(future) and append to right array
                if (fromTail) {
                    // An index from before the wrap is inserted just before the first window entry
                    // that is not smaller or has already wrapped. Older entries shift left, and
                    // the oldest one is dropped.
                    String msg = "addTail:" + staticIndex + " to cur_lastSqNums:" + ArrayUtils.toString(lastSqNums) + "\r\n => new_lastSqNums:";
                    for (int i = 0; i < lastSqNums.length; i++) {
                        if ((staticIndex <= lastSqNums[i] || lastSqNums[0] > lastSqNums[i])) {
                            for (int j = 0; j < i - 1; j++) {
                                lastSqNums[j] = lastSqNums[j + 1];
                            }
                            lastSqNums[i - 1] = staticIndex;
                            break;
                        }
                    }
                    Log.d("MSGService_FillArray", msg + ArrayUtils.toString(lastSqNums));
                } else {
                    // A late index from after the wrap, or a plain late index, goes in after the
                    // last window entry that is not larger. Older entries shift left.
                    String msg = "addHead:" + staticIndex + " to cur_lastSqNums:" + ArrayUtils.toString(lastSqNums) + "\r\n => new_lastSqNums:";
                    for (int i = lastSqNums.length - 1; i >= 0; i--) {
                        if (staticIndex >= lastSqNums[i]) {
                            for (int j = 0; j < i; j++) {
                                lastSqNums[j] = lastSqNums[j + 1];
                            }
                            lastSqNums[i] = staticIndex;
                            break;
                        }
                    }
                    Log.d("MSGService_FillArray", msg + ArrayUtils.toString(lastSqNums));
                }

                // The packet's slot is counted back from the end of the buffer by |idxDiff| + 1
                // packets. With max 20 and index 18, idxDiff is −2, so the samples go 3 packets
                // back.
                int turnStrideCount = Math.abs(idxDiff) + 1;
                int retransmitPosBase = toBeSavedBufferIndex - (sampleData.length - 2) * (turnStrideCount);
                int logRetrans = 0;
                int sample;
                // A base below zero means the slot belongs to a block that has already been saved,
                // so the packet is only logged.
                if (retransmitPosBase < 0) {
                    Log.d("MSGService_FillArray", "Vandal occured: *3*  - retransmitPosBase: " + retransmitPosBase + " - toBeSavedBufferIndex:" + toBeSavedBufferIndex + " - turnStrideCount:" + turnStrideCount + " - staticIndex:" + staticIndex + " - maxSqNums:" + maxSqNums + " - idxDiff:" + idxDiff + "- isExceeded255:" + isExceeded255 + " - fromTail:" + fromTail + " - fromHead:" + fromHead + " - lastSqNums:" + ArrayUtils.toString(lastSqNums));

                } else
                    for (int i = 2; i < sampleData.length; i++) {
                        int sample_index = (i - 2 + retransmitPosBase);
                        // Only the position of the first sample is recorded as the tag.
                        if (tag_double && logRetrans == 0) {
                            int tagIndex = sample_index % toBeSavedBuffer.length;
                            taggedIndexBuffer.add(tagIndex);
                            logRetrans = 1;
                            Log.d("MSGServiceDoubleTap", "loc3 - tagIndex: " + tagIndex);
                        }
                        if (i == sampleData.length - 1)
                            Log.d("MSGService_FillArray", " buffer index: " + sample_index);
                        int unsignedSample = sampleData[i] & 0xffff;
                        sample = ECGDataVerifier.run(isScrambled, mAddress, unsignedSample, i - 2);
                        // The retransmitted samples overwrite their old slots in place. The index,
                        // the loss counters and the live queue are not changed.
                        toBeSavedBuffer[sample_index % toBeSavedBuffer.length] = sample;
                        toBeHrBuffer[sample_index % SIZE_HR_BUFFER] = sample;
                    }
            }
        }
        Log.d("MSGService_FillArray", "new lastSqNums: " + ArrayUtils.toString(lastSqNums) + " - lastSqNumsWrittenItemCount: " + lastSqNumsWrittenItemCount);
        Log.d("MSGService_FillArray", "new toBeSavedBufferIndex: " + toBeSavedBufferIndex);
        // Retransmit-only mode queues the new packets for display here. Interleave mode queues its
        // own packets after de-interleaving.
        if (Config.WITH_RETRANSMIT && !Config.WITH_INTERLEAVE) {
            dispatchLivePacket(bufferedPackets);
        }
        Log.d("MSGService_FillArray", "---------------------------END2-----------------------------");

        // Runs for every packet that reached the buffer, retransmits included, so a full block is
        // saved as soon as it exists.
        doSave_calcHR(isNormalCurrent);

    }

    /**
     * The header values 128 and 1 stand in for a real header and sequence number in padding
     * packets sent to the live view.
     */
    private int[] createPacket4LiveBuffer() {
        int[] newPacket = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
        newPacket[0] = 128;
        newPacket[1] = (1);
        return newPacket;
    }

    /**
     * Returns the first four characters of xorCode as ints; they are the key for fake-sample
     * patterns. It throws ArrayIndexOutOfBoundsException when xorCode is shorter than four
     * characters.
     */
    private int[] getXorCodeInt() {
        char[] xorCodes = xorCode.toCharArray();
        return new int[]{xorCodes[0], xorCodes[1], xorCodes[2], xorCodes[3]};
    }

    /**
     * The dispatcher thread runs only while the queue holds more packets than this value. It is
     * the filter window size when filters are on, 15 for the alpha build, and 0 otherwise.
     */
    int minLiveDispatcherBufferSize() {
        int minBuffSizeToStart = 0;
        if (applySoftFilters()) {
            minBuffSizeToStart = Config.BLE_PACKET_MIN_COUNT_FOR_Filter;
        }
        if (Config.BUILD_FOR_ALPHA_DEVICE) //overwrite if alpha device
            minBuffSizeToStart = 15;
        return minBuffSizeToStart;
    }

    /**
     * Queues packets for the live view, and starts a dispatcher thread when none is running or the
     * last one has finished. The new thread is started before this call adds its packets.
     */
    private void dispatchLivePacket(ArrayList<int[]> ecgSamples) {
        Log.d("MSGService_LiveDispatch", "dispatchLivePacket called");
        if (thLiveDispatcher == null || !thLiveDispatcher.isAlive() || thLiveDispatcherHasStopped) {
            Log.d("MSGService_LiveDispatch",
                    "on_create_new_LiveThread: " +
                            "\r\n" + "thLiveDispatcher" + (thLiveDispatcher == null ? "=null" : "!null") +
                            (thLiveDispatcher == null ? "" :
                                    "\r\n" + "curState: " + thLiveDispatcher.getState().toString() +
                                            "\r\n" + "isAlive:" + thLiveDispatcher.isAlive() +
                                            "\r\n" + "isDaemon:" + thLiveDispatcher.isDaemon() +
                                            "\r\n" + "isInterrupted:" + thLiveDispatcher.isInterrupted() +
                                            "\r\n" + "mConnectionState:" + mConnectionState +
                                            "\r\n" + "Buffer" + (thLiveDispatcher == null ? "=NULL" : ".len:" + dispatchToLiveBuffer.size()) +
                                            "\r\n" + "thLiveDispatcherHasStopped: " + thLiveDispatcherHasStopped)
            );

            if (dispatchToLiveBuffer == null)
                dispatchToLiveBuffer = new ArrayList<>();
            thLiveDispatcher = new Thread(new Runnable() {

                public void run() {
                    thLiveDispatcherHasStopped = false;
                    // When the queue falls to the minimum, the thread ends. The next call to
                    // dispatchLivePacket starts a new one.
                    while (dispatchToLiveBuffer.size() > minLiveDispatcherBufferSize()) {
                        try {
                            // When not connected, the queue is emptied. The size
                            // checks below then either idle or end the loop.
                            if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                // While the link is down, queued packets are dropped, and the size
                                // check below then ends or idles the loop.
                                dispatchToLiveBuffer.clear(); //drop queued packets unless connected
                            }

                            // The filter path needs a full window of packets, the raw path one
                            // packet. With fewer, this waits 10 ms and checks again instead of
                            // filtering a short window.
                            if (dispatchToLiveBuffer.size() < (applySoftFilters() ? Config.BLE_PACKET_MIN_COUNT_FOR_Filter : 1)) {
                                appendLogger(sendToLiveLogger, "bufferLenShortage: " + dispatchToLiveBuffer.size());
                                Thread.sleep(10);
                                continue;
                            }

                            if (applySoftFilters()) {
                                Log.d("MSGService_LiveDispatch", "With applySoftFilters - bufferLen: " + dispatchToLiveBuffer.size());
                                List<int[]> rawPackets = new ArrayList<>();
                                List<Float> jointSamples = new ArrayList<>();
                                int[] arrOfBytes;
                                int[] packet;
                                String removedBuffers = "";
                                String removedSQs = "";
                                synchronized (dispatchToLiveBuffer) {
                                    // Copies up to BLE_PACKET_MIN_COUNT_FOR_Filter packets into
                                    // one sample series, but removes only
                                    // BLE_PACKET_COUNT_FOR_MEDIANFILTER packets from the queue.
                                    // When fewer are removed than copied, successive windows
                                    // overlap.
                                    for (int ii = 0; ii < Config.BLE_PACKET_MIN_COUNT_FOR_Filter && dispatchToLiveBuffer.size() > 0; ii++) {
                                        packet = dispatchToLiveBuffer.get(ii);
                                        rawPackets.add(packet );
                                        for (int i = 2; i < packet.length; i++) { //skip the two header values of each packet
                                            jointSamples.add((float) (packet[i]));
                                        }
                                    }

                                    for (int ii = 0; dispatchToLiveBuffer.size() > 0 && ii < Config.BLE_PACKET_COUNT_FOR_MEDIANFILTER; ii++) {
                                        removedSQs += dispatchToLiveBuffer.get(0)[1] + ", ";
                                        arrOfBytes = dispatchToLiveBuffer.remove(0);
                                        removedBuffers += ArrayUtils.toString(arrOfBytes) + ",";
                                    }

                                    appendLogger(medianLogger, "ZEPLI *****************************************************************************************");
                                    appendLogger(medianLogger, "ZEPLI rawPackets.size: " + rawPackets.size() + ", jointSample.size: " + jointSamples.size());
                                    String sss = "";
                                    for (int i = 0; i < rawPackets.size(); i++) {
                                        sss += ArrayUtils.toString(rawPackets.get(i));
                                    }

                                    appendLogger(medianLogger, "ZEPLI rawPackets: " + sss);
                                    appendLogger(medianLogger, "ZEPLI jointSamples: " + ArrayUtils.toString(jointSamples));
                                    appendLogger(medianLogger, "ZEPLI bufferLen after drain: " + dispatchToLiveBuffer.size());
                                    appendLogger(medianLogger, "ZEPLI removedSQs: " + removedSQs);
                                    appendLogger(medianLogger, "ZEPLI removedBuffers: " + removedBuffers);
                                }

                                Log.d("MSGService", "bufferLen after drain: " + dispatchToLiveBuffer.size());
                                Float[] filteredSingleArr = jointSamples.toArray(new Float[0]);

                                if (makeMedian) {
                                    Log.d("MSGService", "lastPantompkinsRes.rpeaks: " +
                                            ((lastPantompkinsRes != null && lastPantompkinsRes.rPeaks != null) ? lastPantompkinsRes.rPeaks.size() : "is null or empty"));

                                    // The median filter runs at a 200 Hz rate and gets the last
                                    // R-peak positions, or null when none are known.
                                    AdaptiveMedianFilter<Float> f = new AdaptiveMedianFilter<>();
                                    boolean rPeakFound = ((lastPantompkinsRes != null && lastPantompkinsRes.rPeaks != null) && (lastPantompkinsRes.rPeaks.size() > 0));
                                    filteredSingleArr = f.apply(filteredSingleArr, 200,
                                            rPeakFound ? ArrayUtils.toPrimitive(lastPantompkinsRes.rPeaks.toArray(new Integer[0])) : null, null);
                                    Log.w("MSGService", "Filter - AdaptiveMedianFilter call finished");
                                }

                                if (makeSmooth) {
                                    switch (Config.WHICH_SMOOTHING_ACTIVE) {
                                        case WAVELET:
                                            WaveletDenoiser<Float> denoiser = new WaveletDenoiser<Float>();
                                            filteredSingleArr = ArrayUtils.toObject(denoiser.Run(ArrayUtils.toPrimitive(filteredSingleArr), 200));
                                            break;
                                        case MOVING_AVG:
                                            filteredSingleArr = MovingAverage.exec(filteredSingleArr, 5, 1.0f);
                                            break;
                                        default:
                                            break;
                                    }
                                    Log.w("MSGService", "Filter - MovingAverage call finished");
                                }


                                // Only the middle of the filtered series is sent; the first and
                                // last 102 samples are dropped. Each rebuilt packet takes its two
                                // header values from the raw packet at the same position.
                                int ss = 0;
                                //split the filtered samples back into packets, skipping the edges
                                int lastIndex = 102;
                                for (int i_ = lastIndex; i_ < filteredSingleArr.length - lastIndex; i_ += HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT) {
                                    // Dividing the series position by the sample count maps it
                                    // back to its raw packet. When a chunk straddles two packets,
                                    // it takes the header of the first.
                                    int i_1 = i_ / HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT;
                                    packet = new int[HeartRateSensor.BLE_PACKET_DECOMPRESSED_ECG_LEN];
                                    for (int i_2 = 0; i_2 < 2; i_2++) {
                                        packet[i_2] = rawPackets.get(i_1)[i_2];
                                    }
                                    for (int j = 0; j < HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT; j++) {
                                        packet[2 + j] = Math.round(filteredSingleArr[i_ + j]);
                                    }
                                    ss += HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT;
                                    sendToLive(packet);
                                    appendLogger(sendToLiveLogger, "thId: " + String.format("%05d", thLiveDispatcher.getId()) + " - bufferLen: " + dispatchToLiveBuffer.size() + " - sendToLive:" + ArrayListHelper.ArrayToString(packet, false));
                                    // A 50 ms pause after each packet paces the live view.
                                    Thread.sleep(50);
                                    appendLogger(medianLogger, "ZEPLI packet sendToLive: " + ArrayListHelper.ArrayToString(packet, false));
                                }
                                appendLogger(medianLogger, "ZEPLI finalCountSentToLive: " + ss / HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT
                                        + ", finalSampleSize: " + ss);
                            }
                            else { //not applying any filter to the raw data. just dispatch it as received
                                Log.d("MSGService_LiveDispatch", "Raw sig");

                                int[] packet;
                                synchronized (dispatchToLiveBuffer) {
                                    packet = dispatchToLiveBuffer.remove(0);
                                }
                                // A null entry is skipped after a 20 ms pause instead of being
                                // sent to clients.
                                if (packet == null) {
                                    appendLogger(sendToLiveLogger, "packet is NULL");
                                    Thread.sleep(20);
                                    continue;
                                }
                                sendToLive(packet);
                                appendLogger(sendToLiveLogger, "thId: " + String.format("%05d", thLiveDispatcher.getId()) + " - bufferLen: " + dispatchToLiveBuffer.size() + " - sendToLive:" + ArrayListHelper.ArrayToString(packet, false));

                                Thread.sleep(50);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            appendLogger(intereaveLogger, "dispatchLivePacketCrash ===> " + ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
                        }
                    }
                    thLiveDispatcherHasStopped = true;
                }
            });
            thLiveDispatcherHasStopped = false;
            thLiveDispatcher.start();
        }

        appendLogger(sendToLiveLogger, "RealECG size: " + ecgSamples.size());
        synchronized (dispatchToLiveBuffer) {
            dispatchToLiveBuffer.addAll(ecgSamples);
        }
    }

    private void sendToLive(int[] data) { //for live
        // Message 9 (MSG_DATA_ARRAY) carries the packet under DATA and the current heart rate
        // under hr.
        Bundle b = new Bundle();
        b.putIntArray("DATA", data);
        b.putInt("hr", HR);
        // Each client gets its own copy of the message, with the packet and the current HR; a
        // Message can be queued only once.
        android.os.Message msg = android.os.Message.obtain(null, 9, b);

        //send the message to all clients
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(android.os.Message.obtain(msg));
            } catch (RemoteException e) {
                //The client is dead.  Remove it from the list;
                // we are going through the list from back to front so this is safe to do inside the loop.
                mClients.remove(i);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                appendLogger(intereaveLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Below 7992 samples, this only asks for a background heart rate update, when a client is
     * bound and the index has just crossed a multiple of PanTompkins' minimum count. At 7992 or
     * more, it runs Pan-Tompkins on the block, saves the first 7992 samples, and moves any extra
     * samples and their tags to the front; a pocket drops the extra samples instead.
     */
    private void doSave_calcHR(boolean isReadyForHRCalc) {  //for Patch
        if (toBeSavedBufferIndex < 7992) {
            // calculating HR
            if (mClients != null && mClients.size() > 0) { // check to avoid HR calculation on inactivity
                Log.d("MSGService", "toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", Mod1600 = " + (toBeSavedBufferIndex % PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200)));
                // The window after each multiple is 2 × SAMPLE_BIT_COUNT_IN_BLE_PACKET samples.
                // With a minimum of 1600 and 12-bit packets, indexes 1600 to 1623, 3200 to 3223
                // and so on trigger the update.
                if ((toBeSavedBufferIndex >= PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200)) && toBeSavedBufferIndex % PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200) < (Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET * 2))
                    updateHRValue(isReadyForHRCalc, true);
            }
            return;
        }

        try {
            updateHRValue(isReadyForHRCalc, false);
            Log.d("MSGService_FillArray", "Buffer7992Packet:   taggedIndexBuffer.size:" + taggedIndexBuffer.size());

            long customSerial = save(toBeSavedBuffer, isReadyForHRCalc, 7992, false, taggedIndexBuffer);
            // This is kept before the carry-over so reviewFSAdjuster can duplicate it when the new
            // block starts empty.
            lastSampleOfLiveBuffer = toBeSavedBuffer[toBeSavedBufferIndex - 1];

            appendLogger(intereaveLogger, "Live7992Bytes Pre Adjust Indexes - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", diff: " + (toBeSavedBufferIndex - 7992) + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);

            if(LibConfig.DeviceIsPocket()){
                toBeSavedBufferIndex = 0; //reset buffer. no more queue!
            } else {
                if(toBeSavedBufferIndex==7992){ //reset buffer. no more queue!
                    toBeSavedBufferIndex = 0;
                    taggedIndexBuffer.clear();
                }else { //has extra body
                    int k = 0;
                    // The carry-over moves samples from 7992 onward to the start of the buffer. An
                    // index of 8000 leaves 8 samples at positions 0 to 7, and the index becomes 8.
                    for (int i = 7992; i < toBeSavedBufferIndex; i++, k++) {
                        toBeSavedBuffer[k] = toBeSavedBuffer[i]; //keep extra body in array from index 0 to n
                        toBeHrBuffer[k] = toBeSavedBuffer[k]; //also in hr buffer array
                    }
                    toBeSavedBufferIndex = toBeSavedBufferIndex - 7992;

                    // adjust the tagged index according the extra body
                    ArrayList<Integer> newTaggedIndicators = new ArrayList<>();
                    // Tags inside the saved block are dropped, and tags on carried-over samples
                    // are shifted down by 7992.
                    for(Integer taggedIndex : taggedIndexBuffer){
                        if(taggedIndex>=7992) newTaggedIndicators.add(taggedIndex-7992);
                    }

                    taggedIndexBuffer.clear();
                    taggedIndexBuffer.addAll(newTaggedIndicators);
                }
            }
            appendLogger(intereaveLogger, "Live7992Bytes Post Adjust Indexes - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);
            // The tag counter restarts from the number of tags that remain on the carried-over
            // samples.
            continuousTagCounter = taggedIndexBuffer.size();
            // For a pocket, each save stops recording and tells clients to offer an export of this
            // packet. For a patch, this does nothing.
            setRecordingModeToStopOrExport(customSerial, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("MSGService_Pocket", "doSave_calcHR exception occured" + "\n" + ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
            appendLogger(intereaveLogger, ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
            // After a failed save, a pocket restarts recording, and that resets the live state on
            // the next data packet.
            if(LibConfig.DeviceIsPocket()) setToStartPocketRecording();
        }
    }

    ///  ---------------------------------- HR calculation and filters ----------------------------------[

    /**
     * With addSamplesToHRCalcBuffer set, a copy of the samples buffered so far is handed to
     * HRCalcThread, so the unfilled rest of the buffer does not count as signal. Otherwise
     * Pan-Tompkins runs here, its result updates HR, and its R-peaks are kept for the median
     * filter in the live path.
     */
    private void updateHRValue(boolean isHRCalcAllowed, boolean addSamplesToHRCalcBuffer) {
        // Uses the window average, checked into the valid battery range, or the coin cell maximum
        // when there are no readings.
        int batteryMV = (batteryMVWindow != null && batteryMVWindow.size() != 0) ?
                Battery.checkBatteryIsInValidRange((int) ArrayListHelper.avg(batteryMVWindow))
                : Battery.CoinCellMaxVoltage; // without readings, fall back to the maximum battery voltage

        float rawGain = UtilityFunctions.getGainRawValue(gain);
        // A copy trimmed to the buffered length goes to the background thread, so the unfilled
        // rest of the buffer is not analysed.
        if (addSamplesToHRCalcBuffer)
            HRCalcThread.getInstance(serviceContext).addToBuffer(Arrays.copyOf(toBeHrBuffer, toBeSavedBufferIndex), rawGain, batteryMV, LibConfig.getPCBVersion());
        else {
            // A full block runs Pan-Tompkins inline on the whole toBeHrBuffer.
            lastPantompkinsRes = new PanTompkins(200).runOnADCsamples(
                    toBeHrBuffer, rawGain, batteryMV, Config.BASELINE_ON_FOR_HISTORY, LibConfig.getPCBVersion());
            HR = lastPantompkinsRes.hr;
            Log.d("MSGService_FillArray", "heart rate calculation : " + HR);
            sendHR(HR);
        }
    }

    /**
     * Applies to pocket devices only. It marks recording as stopped, sends message 18
     * (MSG_POCKET_STOP_RECORD) with showExport when stopRecordingOnly is set, and sends 21
     * (MSG_POCKET_EXPORT) with the record time when isStopped is set.
     */
    private void setRecordingModeToStopOrExport(long recTime, boolean stopRecordingOnly, boolean isStopped) {
        if (LibConfig.DeviceIsPocket()) {
            Log.d("MSGService_Pocket", "setRecordingModeToStopOrExport called");

            pocketIsRecording = false;

            if (stopRecordingOnly) {
                Bundle bundles = new Bundle();
                bundles.putBoolean("showExport", isStopped);
                sendMsgToUI(18, bundles);
            }

            if (isStopped) {
                Bundle bundles = new Bundle();
                bundles.putLong("recTime", recTime);
                sendMsgToUI(21, bundles);
            }
        }
    }


    /**
     * Collects packets in groups of 12 by sequence number, filling gaps with fake packets. Once 12
     * consecutive packets from a multiple of 12 are present, it transposes them, so rebuilt packet
     * c holds sample c of each of the 12. The rebuilt packets get new sequence numbers after
     * staticIndex and go through fillArray. Received indices run from 0 to 251.
     */
    private void fillArrayInterLeaving(int[] byteArray) {
        appendLogger(intereaveLogger, "---------------------------START fillArrayInterLeaving-----------------------------");
        int status1 = byteArray[0];
        boolean isTrigger = (byteArray[0] & 0x10) == 0x10;
        int curReceivedIndex = byteArray[1] & 0xFFFF;

        // A packet with the same index as the last one is a duplicate and is skipped before any
        // state changes.
        if (lastInterLeaveIndex == curReceivedIndex) {
            // Skip a duplicate packet
            return;
        }

        int fakePacketCount = 0;
        if (lastInterLeaveIndex == -1) {
            // The first packet is padded from the start of its group: index 27 gets 27 % 12 = 3
            // fake packets, for 24 to 26.
            fakePacketCount = ((curReceivedIndex) % 12);
        } else {
            fakePacketCount = curReceivedIndex - lastInterLeaveIndex - 1;
            // A late, reordered packet is dropped, also one from before the wrap of the sequence
            // counter (e.g. last = 2 and current = 250).
            if (checkPacketMustBeIgnored(curReceivedIndex, lastInterLeaveIndex)) {
                // A late packet is dropped before lastInterLeaveIndex changes, so the next packet
                // is still measured from the newest index.
                appendLogger(intereaveLogger, "REORDERING occured. curReceivedIndex: " + curReceivedIndex + " -- lastInterLeaveIndex: " + lastInterLeaveIndex);
                return;
            }
        }

        // Any other negative gap is a wrap of the sequence counter. For a wrap, e.g. last = 250
        // and current = 2, the gap is 2 - 250 - 1 = -249, and adding 252 gives 3 (indices 251, 0,
        // 1).
        if (fakePacketCount < 0) {
            // With 252 indices, adding 252 turns a backward difference into the forward count
            // across the wrap.
            fakePacketCount += 252;
        }

        appendLogger(intereaveLogger, "new curReceivedIndex: " + curReceivedIndex + " -- lastInterLeaveIndex: " + lastInterLeaveIndex + " -- fakePacketCount: " + fakePacketCount);

        if (fakePacketCount > 0) {
            // Each fake packet repeats a single value, chosen from a 12-value pattern by the
            // packet's index.
            int[] fakePacketBytes = HeartRateSensor.makeFakeECGData(getXorCodeInt(), 12);

            String str = "\r\ncreated fakePackeBytes: " + fakePacketCount;
            for (int i = 0; i < fakePacketCount; i++) {
                int index = curReceivedIndex - fakePacketCount + i;
                // A gap that spans the wrap gives negative indices, which are moved back into the
                // range 0 to 251.
                if (index < 0) {
                    index += 252;
                }

                int part = index % fakePacketBytes.length;

                int[] samples = new int[HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT];
                Arrays.fill(samples, fakePacketBytes[part]);

                // Fake packets get the untagged data header 0x80 and their own sequence index.
                int[] fakePack4Bytes = new int[]{
                        128, index
                };
                int[] fakePacketData18Bytes = ArrayUtils.addAll(fakePack4Bytes, samples);

                str += "\r\n" + ArrayListHelper.ArrayToString(fakePacketData18Bytes, false);

                interLeavePack.add(fakePacketData18Bytes);
            }
            appendLogger(ecgLogger, str);
        }

        // A tagged packet extends or starts the current tag series and refreshes the tag text
        // shown to clients.
        if (isTrigger && true) {
            // A tag series spans up to 18 packets; a counter that has reached 18 starts a new
            // count.
            if (continuousTagCounter >= 18) {
                Log.d("MSGServiceDoubleTap", "continuousTagCounter reset to 0");
                continuousTagCounter = 0;
            }
            // Count the inserted fake packets towards the tag counter
            int minIndex = Math.min(17, fakePacketCount);
            // The fake packets added for this gap, up to 17 of them, also count as tagged packets
            // in the series.
            while (minIndex > 0) {
                int item = interLeavePack.get(interLeavePack.size() - minIndex)[2];
                continuousTagCounter++;
                Log.d("MSGServiceDoubleTap", "taggedSQs.add FAKE: " + item + " - continuousTagCounter FAKE: " + continuousTagCounter);
                minIndex--;
            }

            // Inside a running series, a tag more than 18 indices after the last recorded one
            // restarts the series from this packet. A counter of 0, or one above 18, starts a new
            // series by recording this index.
            if (continuousTagCounter != 0 && continuousTagCounter <= 18) {
                if (taggedSQs.size() > 0) {
                    // Distance back to the last tagged index. A tag more than 18 packets after the
                    // previous one starts a new tag series. The wrap adds 252, as in the gap code
                    // above.
                    int distance = curReceivedIndex - taggedSQs.get(taggedSQs.size() - 1);
                    if (distance < 0) {
                        distance += 252;
                    }

                    if (distance > 18) {
                        Log.d("MSGServiceDoubleTap", "insert to taggedSQs L2: " + curReceivedIndex + " - taggedSQs[" + (taggedSQs.size() - 1) + "]=" + taggedSQs.get(taggedSQs.size() - 1));
                        continuousTagCounter = 0;
                        taggedSQs.clear();
                        taggedSQs.add(curReceivedIndex);
                    }

                }
            } else {
                taggedSQs.add(curReceivedIndex);
                Log.d("MSGServiceDoubleTap", "insert to taggedSQs L1: " + curReceivedIndex);
            }

            continuousTagCounter++;

            String tagBtnText = "";
            // The text shows while the count is 18 or less; once the count passes 18, an empty
            // string clears it.
            if (continuousTagCounter > 18) {
                tagBtnText = "";
            } else {
                tagBtnText = getString(R.string.tagButtonPressed);
            }

            broadcastTagEvent(ACTION_TAG_PUSHED_VALUE, tagBtnText);

        }

        interLeavePack.add(byteArray);
        appendLogger(intereaveLogger, "add to interLeave buffer: " + ArrayListHelper.ArrayToString(byteArray, false) + " - new size:" + interLeavePack.size());
        // The last index is updated only for packets that are kept, so duplicates and late packets
        // do not move it.
        lastInterLeaveIndex = curReceivedIndex;

        // The epoch search runs only once at least 12 packets are held.
        int interLeaveRepeatCount = interLeavePack.size() / 12;
        if (interLeaveRepeatCount >= 1) {
            int idx = -1;
            int sq_F = -1;
            int endSq_F = -1;
            int epochStartIndex_F = -1;
            int epochEndIndex_F = -1;


            boolean patchEpochReach = false;
            // Walks the held packets looking for a run from a multiple of 12 to the index 11
            // higher. Any step other than +1, or −251 at the wrap, drops every packet up to and
            // including the current one and restarts the scan from the beginning.
            while ((sq_F == -1 || endSq_F == -1) && (idx >= -1 && idx < (interLeavePack.size() - 1) && patchEpochReach == false) && (interLeavePack.size() > 0)) {
                idx++;
                try {
                    int sq = interLeavePack.get(idx)[1] & 0xFFFF;
                    if (idx > 0) {
                        int diff = sq - (interLeavePack.get(idx - 1)[1] & 0xFFFF);
                        boolean hasReorderPacketsOccur = !(diff == 1 || diff == -251);
                        if (hasReorderPacketsOccur) {
                            for (int e = idx; e >= 0; e--) {
                                interLeavePack.remove(e);
                            }
                            idx = -1;
                            sq_F = -1;
                            epochStartIndex_F = -1;

                            continue;
                        }
                    }

                    int mod12 = sq % 12;
                    if (mod12 == 0) {
                        sq_F = sq;
                        epochStartIndex_F = idx;
                    } else if (sq_F != -1) {
                        // A count of 11 confirms that the end lies in the same group as the start,
                        // with no wrap between them.
                        if (mod12 == 11) {
                            int count = sq - sq_F;
                            if (count == 11) {
                                patchEpochReach = true;
                                endSq_F = sq;
                                epochEndIndex_F = idx;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    appendLogger(intereaveLogger, "idx: " + idx + " - interLeavePack.size:" + interLeavePack.size() + "\r\n" + ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
                }

            }

            appendLogger(intereaveLogger, "firstSq_F:" + sq_F + " - endSq_F:" + endSq_F + " - epochStartIndex_F:" + epochStartIndex_F + " - epochEndIndex_F:" + epochEndIndex_F);

            if (patchEpochReach) {
                // Rebuilt packets continue numbering from the last index fillArray accepted, so
                // they read as in order.
                byte sequenceIndexByte = (byte) (staticIndex);
                if (_4log_xorCodeChars == null || _4log_xorCodeInt == null) {
                    _4log_xorCodeChars = xorCode.toCharArray();
                    _4log_xorCodeInt = new int[]{
                            _4log_xorCodeChars[0],
                            _4log_xorCodeChars[1],
                            _4log_xorCodeChars[2],
                            _4log_xorCodeChars[3]
                    };
                }

                int fakeCount = 0;
                // A packet whose samples are all equal counts as poor. Fake packets repeat one
                // value, so they count too. The count is only logged.
                for (int p = epochStartIndex_F; p <= epochEndIndex_F; p++) {
                    boolean isPoor = true;
                    int c = 2;
                    while (isPoor && c < interLeavePack.get(p).length - 1) {
                        if (interLeavePack.get(p)[c] != interLeavePack.get(p)[++c]) {
                            isPoor = false;
                        }
                    }

                    fakeCount = isPoor ? ++fakeCount : fakeCount;
                }
                appendLogger(intereaveLogger, "isPoorInterleave - fakeCount:" + fakeCount);


                appendLogger(intereaveLogger, "isPoorInterleave - fakeCount:" + fakeCount);

                Log.d("MSGServiceDoubleTap", "deInterleave - curAll_taggedSQs:" + taggedSQs.toString());
                boolean hasTagged = false;

                ArrayList<Integer> tagsMustBeRemoved = new ArrayList<Integer>();
                // Any of the epoch's 12 packets with a 0x90 header whose index is in taggedSQs
                // marks the epoch as tagged. Those indices are removed from taggedSQs after the
                // epoch.
                for (int r = 0; r < 12; r++) {
                    if ((interLeavePack.get(r + epochStartIndex_F)[0] & 0xFFFF) == 0x90) {
                        int sl = interLeavePack.get(r + epochStartIndex_F)[1] & 0xFFFF;
                        if (taggedSQs.contains(sl)) {
                            hasTagged = true;
                            tagsMustBeRemoved.add(sl);
                        }
                    }
                }

                hasTagged = tagsMustBeRemoved.size() > 0;

                ArrayList<int[]> realECGs = new ArrayList<>();
                HeartRateSensor.makeFakeECGData(getXorCodeInt(), 12);
                String lg = "\r\ninterLeave epoch: ";
                for (int c = 0; c < HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT; c++) {
                    for (int r = 0; r < 12; r++) {
                        if (c == 0) {
                            lg += "\r\n" + ArrayListHelper.ArrayToString(interLeavePack.get(r), false);
                        }

                        int k = 0;
                        if (r == 0) {
                            realECGs.add(c, new int[14]);

                            int sq_Sync = interLeavePack.get(c + epochStartIndex_F)[1] & 0xFFFF;

                            // Only the first rebuilt packet can get the 0x90 tag header; hasTagged
                            // is cleared once that packet's header has been written.
                            realECGs.get(c)[k++] = hasTagged == true ? 0x90 : 0x80;

                            // Next sequence index, wrapping from 255 to 0
                            int nextIndex = sequenceIndexByte & 0xFF;
                            // The sequence index wraps from 255 to 0, so after 255 the next
                            // rebuilt packet is numbered 0.
                            if (nextIndex == 255) {
                                nextIndex = 0;
                            } else {
                                nextIndex++;
                            }
                            sequenceIndexByte = (byte) nextIndex;
                            realECGs.get(c)[k++] = sequenceIndexByte & 0xFF;

                            Log.d("MSGService_Interleave", "realECGs.get(c)[1] " + realECGs.get(c)[1] + ", last_staticIndex: " + sequenceIndexByte);
                            if (taggedSQs.contains(sq_Sync)) {

                                Log.d("MSGServiceDoubleTap", "loc0 - deInterleave has tag:" + sq_Sync + " - taggedSQs: " + taggedSQs.toString() + " added to Index: " + realECGs.get(c)[1]);

                            }

                            hasTagged = false;
                        }

                        // A short epoch packet throws here and leaves that sample as 0 in the
                        // rebuilt packet.
                        try {
                            realECGs.get(c)[r + 2] = interLeavePack.get(r + epochStartIndex_F)[c + 2];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (int s = 0; s < tagsMustBeRemoved.size(); s++) {
                    taggedSQs.remove(tagsMustBeRemoved.get(s));
                    Log.d("MSGServiceDoubleTap", "deInterleave - tagsMustBeRemoved=" + tagsMustBeRemoved.get(s) + ", taggedSQs.size:" + taggedSQs.size());
                }

                // The epoch's 12 packets are removed from the last one back, so the positions
                // still to be removed stay valid.
                for (int r = 0; r < 12; r++) {
                    interLeavePack.remove(epochStartIndex_F + (12 - 1) - r);
                }

                String lg2 = "\r\nadd to fillArray: ";
                String deinterLeaveString = "";
                for (int c = 0; c < realECGs.size(); c++) {
                    lg2 += "\r\n" + ArrayListHelper.ArrayToString(realECGs.get(c), false);
                    deinterLeaveString += ArrayListHelper.ArrayToString(Arrays.copyOfRange(realECGs.get(c), 2, realECGs.get(c).length), false);
                    // A step check on the rebuilt stream that only logs. Consecutive samples are
                    // expected to differ by exactly 1, and a wrap from the top value back to 0 is
                    // also accepted.
                    for (int k = 2; k < realECGs.get(c).length; k++) {
                        int diff = realECGs.get(c)[k] - lastSampleForUsingInDiff;

                        // A filler sample on either side is exempt from the step check.
                        if (realECGs.get(c)[k] == ECGFileHeader.FakeValueForSample || lastSampleForUsingInDiff == ECGFileHeader.FakeValueForSample) {
                            // A fake sample on either side of the step counts as a normal step.
                            diff = 1;
                        }

                        // A drop of 4095 for 12-bit samples, or 255 for 8-bit ones, is the wrap
                        // back to 0 and counts as a normal step.
                        if (Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() && diff == -4095) {
                            diff = 1;
                        } else if (Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_8.Val() && diff == -255) {
                            diff = 1;
                        }

                        if (diff != 1) {
                            appendLogger(intereaveLogger, "CHECK DIFF IS ABNORMAL - r:" + c + ",  k:" + k + ",  Diff: " + realECGs.get(c)[k] + "-" + lastSampleForUsingInDiff + "=" + diff);
                        }

                        lastSampleForUsingInDiff = realECGs.get(c)[k];
                    }


                    // Each rebuilt packet goes through fillArray, which places it by its new
                    // sequence index and saves full blocks.
                    fillArray(realECGs.get(c));

                }

                // Without retransmit, the live copy runs ECGDataVerifier on the whole sample array
                // here, because fillArray queues nothing for display in this mode.
                if (!Config.WITH_RETRANSMIT && Config.WITH_INTERLEAVE) {
                    ArrayList<int[]> convertedECGs = new ArrayList<>();
                    for (int[] rary : realECGs) {
                        int[] header = new int[]{
                                rary[0],
                                rary[1]
                        };

                        int[] samples = ArrayUtils.subarray(rary, 2, rary.length);
                        samples = ECGDataVerifier.run(isScrambled, mAddress, samples);

                        convertedECGs.add(ArrayUtils.addAll(header, samples));
                    }

                    dispatchLivePacket(convertedECGs);
                }

                appendLogger(ecgLogger, lg + lg2);
                appendLogger(intereaveLogger, lg + lg2);
                appendLogger(deinterleaveLogger, deinterLeaveString);
            }
        }

        appendLogger(intereaveLogger, "---------------------------END fillArrayInterLeaving-----------------------------");
    }


    /**
     * Each call creates a new ScanCallback. With enable set, it starts a filtered low-power scan
     * and posts a stop after 4 s; a hit for mAddress while disconnected connects once. With enable
     * false, it stops the scan, and with lead-off detection and no device found it starts a new
     * scan 4 s later.
     */
    private void scanLeDevice21(final boolean enable) {
        if (Build.VERSION.SDK_INT >= 21) {
            ScanCallback mScanCallback = new ScanCallback() {
                @TargetApi(21)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("MSGService", "device name : " + result.getDevice().getName());
                    String lgStr = "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi() + " Address: " + result.getDevice().getAddress() + " --- TARGET: DEVICE_NAME: (ECG_PATCH, ECG_POCKET),  address: " + mAddress + ", connectionState:" + mConnectionState;
                    appendLogger(scannerLogger, lgStr);

                    Log.d("MSGService", "deviceMacInService 01: " + mAddress);
                    // Only the saved address counts, and only while disconnected, so a scan during
                    // a live connection never reconnects.
                    if (result.getDevice().getAddress().equals(mAddress) && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (!deviceFound) {
                            Log.d("MSGService", "connectGatt called 21");
                            connect(mAddress);
                        }
                        deviceFound = true;
                        appendLogger(scannerLogger, "connected to:" + mAddress);

                        scanLeDevice21(false);// will stop after first device detection
                    }
                }

                @TargetApi(21)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    String str = "";
                    for (ScanResult result : results) {
                        str = str + result.getDevice().getAddress() + " ,";
                    }
                    Log.d("MSGService", "onBatchScan " + str);

                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d("MSGService", " error in scan " + errorCode);
                }
            };
            if (enable) {
                deviceFound = false;
                mHandler.postDelayed(new Runnable() {
                    @TargetApi(21)
                    @Override
                    public void run() {
                        // This stop uses the callback created for this call, so it ends exactly
                        // the scan started below.
                        mLEScanner.stopScan(mScanCallback);
                    }
                }, 4000L);
                // Uses the scanner, filter and settings that autoReconnect set up before calling
                // this method.
                mLEScanner.startScan(scanFilter, settings, mScanCallback);
            } else {
                try {
                    mLEScanner.stopScan(mScanCallback);
                    if (LibConfig.HAS_LEAD_OFF_DETECTION && !deviceFound) {
                        Log.d("MSGService", "Keep scanner live");
                        mHandler.postDelayed(new Runnable() {
                            @TargetApi(21)
                            @Override
                            public void run() {
                                scanLeDevice21(true);
                            }
                        }, 4000L);
                    }
                } catch (NullPointerException ex) {
                    // mLEScanner is null until autoReconnect sets it; the NullPointerException
                    // from stopScan is caught and logged.
                    Log.e("MSGService", ex.toString());
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    appendLogger(scannerLogger, ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
                }

            }
        }

    }

    /**
     * The legacy scan reports through mLeScanCallback, and mStopRunnable ends it after 4 s.
     */
    private void scanLeDevice18(final boolean enable) {
        if (enable) {
            deviceFound = false;
            mHandler.postDelayed(mStopRunnable, 4000L);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Message 10 (MSG_HR) carries the rate under HEART_RATE. A client whose send fails is removed.
     */
    void sendHR(int bpm) {
        Log.d("MSGService", "MSG_HR sent: " + bpm);
        Bundle b = new Bundle();
        b.putInt("HEART_RATE", bpm);
        //Now create the message and deliver it to the clients
        Message msg = Message.obtain(null, 10, b);
        int len = mClients.size();
        for (int i = len - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                mClients.remove(i);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Message 14 (MSG_AUTO_RECONNECT) tells clients whether the reconnect loop is still running.
     */
    private void sendAutoReconnectStatus() {
        Bundle b = new Bundle();
        b.putBoolean("auto_reconnect", autoReconnectStatus);
        Message msg = Message.obtain(null, 14, b);
        appendLogger(scannerLogger, "auto reconnect msg is sent.");
        int len = mClients.size();
        for (int i = len - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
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

    /**
     * These overloads put one extra value under the given key, so the receiver reads it with the
     * matching type.
     */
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

    /**
     * Enters the wait state. The reader thread starts timing at the next lead-on and starts
     * recording after 4000 ms of uninterrupted lead-on. The heart rate is cleared.
     */
    void setToReadyPocketRecording() {
        Log.d("MSGService_Pocket", "setToReadyPocketRecording called - mustBeResetParams = true");
        waitForStableContinuousSignal = true;
        waitForStableContinuousSignalStartTime = null;
        HR = 0;
        lastPantompkinsRes = null;
    }

    /**
     * Recording begins with the next data packet, which resets the live state because
     * mustBeResetParams is set.
     */
    void setToStartPocketRecording() {
        Log.d("MSGService_Pocket", "setToStartPocketRecording called - mustBeResetParams = true");
        waitForStableContinuousSignal = false;
        mustBeResetParams = true;
        pocketIsRecording = true;
        HR = 0;
        lastPantompkinsRes = null;
    }

    /**
     * Stops at once: the live state is reset now and clients get message 25 with no data.
     */
    void setToStopPocketRecording() {
        Log.d("MSGService_Pocket", "setToStopPocketRecording called - mustBeResetParams = false");
        waitForStableContinuousSignal = false;
        mustBeResetParams = false;
        pocketIsRecording = false;
        resetLiveParams();
        sendMsgToUI(25, null);
    }

    /**
     * Clears the note after one minute.
     */
    private void eliminateNote() {
        // Each call posts its own timer, and each timer clears the note when it fires, including
        // the note set after that timer was posted.
        noteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                note = "";
            }
        }, 60000);
    }

    private void eliminateAlarm() {
        // One minute later, the flags are replaced with an all-false array sized to SYMPTOMS_LIST.
        alarmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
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
        // initialize() runs first, so mBluetoothAdapter is set, or the method returns false below.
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
        _4log_connectGattTime += 1;
        Log.d("MSGService", "connectGattTime: " + _4log_connectGattTime);
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, TRANSPORT_LE makes the connection use LE even for a dual-mode
            // device.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d("MSGService", "Trying to create a new connection.");
        // The state stays CONNECTING until onConnectionStateChange reports. Scan callbacks connect
        // only while DISCONNECTED, so this blocks repeated connects.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Saves the buffer as a packet to the database.
     * @param isStorage Autosave or live packet
     * @return the time stamp of the saved packet, or 0 when no storage time stamp is set
     */
    public long save(int[] buffer, boolean isCompressionEnabled, int length, boolean isStorage, ArrayList<Integer> tags) {
        // Copies the first length samples, picks the time (storageTimeStamp or packetTime), gain,
        // battery, note, symptoms and heart rate, and writes the packet and a device-info row. A
        // live save also moves packetTime ahead and re-arms the live-check alarm. A storage save
        // returns before either of those steps.
        Log.d("MSGService", "save buffer ");
        int[] packetSamples = new int[length];
        for (int i = 0; i < length; i++){
            packetSamples[i] = buffer[i];
        }

        long recTime;
        if (isStorage) {
            // Storage packets use their own time stamp and never move packetTime.
            recTime = storageTimeStamp;
            // A storage time stamp of 0, or the -1 that marks it unset, means nothing is saved: the
            // method returns 0 before any packet or device-info row is written.
            if (recTime <= 0) return 0;
        } else {
            LibConfig.DeviceIsPocket();
            recTime = packetTime;
        }
        Date currentDate = new Date(recTime);
        Log.d("MSGService", "time before saving data : " + Utils.getDTStr(recTime, true) + " " + packetTime);

        Log.d("MSGService", "Gain from service param: " + gain);

        float packetGain = UtilityFunctions.getGainScaleCoeff(gain);
        int batteryReading = Battery.checkBatteryIsInValidRange((int) ArrayListHelper.avg(batteryMVWindow));

        if (isStorage) {
            // Storage packets take their gain and battery from the last heart-rate row when one
            // exists, because the current readings belong to the live stream.
            final HRModel lastHRModel = HRDatabase.getLastRow(getApplicationContext());
            if (lastHRModel != null) {
                packetGain = lastHRModel.getScale();
                batteryReading = Battery.checkBatteryIsInValidRange(lastHRModel.getBattery());
            }
        }
        Log.d("MSGService", "tagssavetoDB: " + tags.toString());
        String packetNote = isStorage ? "" : note;
        int packetSymptom = isStorage ? -1 : mode;
        boolean[] symptomAlertValue = isStorage ? new boolean[UtilityFunctions.SYMPTOMS_LIST.length] : alarm;
        // Storage packets decode their heart rate from the buffer itself, while live packets use
        // the latest Pan-Tompkins rate.
        int decodedHR = isStorage ? HeartRateCalc.decodeReceivedData(buffer, length, isCompressionEnabled, xorCode) : HR;
        PacketFunctions pf = new PacketFunctions(packetSamples, isCompressionEnabled,
                packetNote, packetSymptom, symptomAlertValue, packetGain, batteryReading, decodedHR,
                packetId, recTime, tags, Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET,
                curHardwareRevVal, mAddress, curFirmwareRevVal);

        pf.addToDB(this, file);

        Log.d("MSGService", "deviceMacInService 00: " + mAddress);
        // Storage packets reuse the last device-info row. Live packets get a new row built from
        // the current connection, with PCB_8 when no hardware revision was read.
        PacketDeviceInfoModel pdim = isStorage ? PacketDeviceInfoDatabase.getLastRow(getApplicationContext())
                : new PacketDeviceInfoModel(recTime, mAddress, curFirmwareRevVal, curHardwareRevVal == null ? LibConfig.PCB_VERSION_TYPES.PCB_8 : curHardwareRevVal, Utils.getFullBuildVersion());
        if(pdim != null) {
            // The device-info row is stamped with packetTime, not recTime. This is done
            // before packetTime is advanced below, so a live packet's row gets the time of the
            // packet just saved.
            pdim.setTime(packetTime);
            PacketDeviceInfoDatabase.addRow(pdim, this);
        }

        if (isStorage) {
            appendLogger(storageLogger, "Storage7992Bytes saved for: " + Utils.getDTStr(currentDate.getTime(), true)
                    + ", packetGain: " + packetGain + ", packetBattery:" + batteryReading);
            return recTime;
        }
        appendLogger(intereaveLogger, "Live7992Bytes saved for: " + Utils.getDTStr(currentDate.getTime(), true)
                + ", packetLen: " + toBeSavedBuffer.length + ", packetGain: " + packetGain + ", packetBattery:" + batteryReading
                + ", toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);

        LibConfig.DeviceIsPocket();
        // Moves to the start of the next block: 7992 samples × 5 ms = 39960 ms.
        packetTime += 39960L;
        Log.d("MSGService", "time of saving data : " + Utils.getDTStr(new Date(packetTime).getTime(), true) + " " + packetTime);
        lastCreatedPacketTime = packetTime;

        // Re-arms the alarm for 1800000 ms, that is 30 minutes after the next block's start. When
        // it fires, it closes the link if no packet was created in the previous 20 minutes.
        mReceiverCheckPatchIsLive.cancelAlarm(getApplicationContext());
        mReceiverCheckPatchIsLive.setAlarm(getApplicationContext(), lastCreatedPacketTime + 1800000L);
        return recTime;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the context before it attaches, so getString here returns
        // localized text.
        base = G.localeManager.setLocale(base);
        super.attachBaseContext(base);
        Log.d("MSGService", "attachBaseContext");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MSGService", "lifeCycle: onCreate");
        serviceContext = MessengerService.this;

        // SQLCipher's native libraries must be loaded before the first database call.
        SQLiteDatabase.loadLibs(this);

        Logger.createLogFolder(this);
    }

    /**
     * Registered from onBind, so the service reacts to network changes and its own GATT-connected
     * broadcast.
     */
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

    private void registerCheckPatchIsLiveBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CHECK_PATCH_IS_LIVE);
        registerReceiver(mReceiverCheckPatchIsLive, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, for example
     * when onBind never ran. Each receiver is handled separately, so one failure does not skip the
     * rest.
     */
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
        // The pending live-check alarm is cancelled so it does not fire after the service is gone.
        if(mReceiverCheckPatchIsLive != null) {mReceiverCheckPatchIsLive.cancelAlarm(getApplicationContext());}
        if (mReceiverCheckPatchIsLive != null) {
            try {
                unregisterReceiver(mReceiverCheckPatchIsLive);
                Log.d("MSGService_BTReceiver", "unregisterReceiver mReceiverCheckPatchIsLive");
            } catch (IllegalArgumentException e) {
                Log.i("MSGService", "mReceiverCheckPatchIsLive is already unregistered");
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // the link to the patch ends with the service
        close();

        Log.d("MSGService", "service stopped");
    }

    /**
     * Registers the three receivers and returns the Messenger's binder, which clients use to send
     * commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MSGService", "lifeCycle: onBind");
        registerBroadcastReceiverWithinService();
        registerBLAdapterBroadcast();
        registerCheckPatchIsLiveBroadcast();
        IBinder iBinderTmp = mMessenger.getBinder();
        Log.d("MSGService", "gen iBinder");
        return iBinderTmp;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("MSGService", "lifeCycle: onUnbind");
        // Returning true makes the system call onRebind for later binds instead of onBind.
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
            // Returns false when Bluetooth is unavailable. The manager is fetched once, while the
            // adapter is fetched again on every call.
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

    /**
     * Auto reconnect scans only on a device with BLE support whose adapter is on.
     */
    private boolean checkBTEnable() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                return true;
        }
        return false;
    }

    /**
     * Clears the rate and the stored R-peaks, so the median filter runs without peaks until
     * Pan-Tompkins runs again.
     */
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
        // Does nothing when there is no gatt. Otherwise it sets DISCONNECTED itself, disconnects,
        // closes and nulls the reference, so the next autoReconnect run stops.
        Log.d("MSGService", "mBluetoothGatt closed 0");
        if (mBluetoothGatt == null) {
            return;
        }
        deviceFound = false;
        _4log_connectGattTime = 0;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mBluetoothGatt.disconnect();
        Log.d("MSGService", "mBluetoothGatt closed 1");

        mBluetoothGatt.close();
        Log.d("MSGService", "mBluetoothGatt closed 2");

        mBluetoothGatt = null;
        Log.d("MSGService", "mBluetoothGatt closed 3");
    }

    /**
     * Forwards a command code to the service's own message handler
     * @param code
     */
    public void writeBLE(Byte code) {
        // The code goes to the service's own handler as MSG_WRITE (4), so the write runs on the
        // handler's thread like any client command.
        try {
            Bundle bundle = new Bundle();
            bundle.putByte("code", code);
            Message msg = Message.obtain(null, 4, bundle);
            Log.d("MSGService", "code : " + code);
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
        // Each client gets its own copy of the message; a Message can be queued only once. A
        // client whose send throws is removed.
        try {
            Message msg = Message.obtain(null, msgType, bundle);
            // replyTo lets a client answer the service directly.
            msg.replyTo = mMessenger;
            // Broadcast to all clients the new value.
            final int N = mClients.size();
            for (int i = N - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(Message.obtain(msg));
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

    /**
     * Turns message codes into names for log lines; an unknown code gives an empty string.
     */
    public static String MSGtoStr(int m) {
        if (m == 7) return "MSG_CONNECT_BLE";
        if (m == 8) return "MSG_INITIALIZE";
        if (m == 5) return "MSG_OK_CONNECT";
        if (m == 6) return "MSG_CLOSE_BLE";
        if (m == 9) return "MSG_DATA_ARRAY";
        if (m == 11) return "MSG_INFO";
        if (m == 3) return "MSG_READ_BATTERY";
        if (m == 12) return "MSG_RESET_HR";
        if (m == 10) return "MSG_HR";
        if (m == 4) return "MSG_WRITE";
        if (m == 13) return "MSG_BROADCAST_ACK";
        if (m == 14) return "MSG_AUTO_RECONNECT";
        if (m == 17) return "MSG_POCKET_START_RECORD";
        if (m == 18) return "MSG_POCKET_STOP_RECORD";
        if (m == 19) return "MSG_POCKET_RESET_DOWNCOUNTER";
        if (m == 20) return "MSG_POCKET_POOR_SIGNAL";
        if (m == 21) return "MSG_POCKET_EXPORT";
        if (m == 22) return "MSG_BT_CONNECTION_CHANGED";
        if (m == 23) return "MSG_POCKET_READY_TO_RECORD";
        if (m == 24) return "MSG_WAIT_FOR_STABLE_ECG";
        if (m == 25) return "MSG_LOSS_RATE";
        if (m == 26) return "MSG_UPDATE_LAST_SYNC_TIME";
        if (m == 27) return "MSG_SIGNIN_VERIFICATION";
        if (m == 15) return "MSG_READ_FIRMWARE_REV";
        if (m == 29) return "MSG_READ_HARDWARE_REV";
        if (m == 28) return "MSG_READ_INTERNAL_MACADD";
        if (m == 30) return "MSG_READ_FIRMWARE_CONFIG";
        if (m == 16) return "MSG_WRITE_GTE";
        return "";
    }

    /**
     * Returns true for a difference of −5 to −1, a packet a few indices behind, and for 247 to
     * 251, one from just before the wrap. With last 2 and current 250, the difference is 248.
     */
    boolean checkPacketMustBeIgnored(int packet_no, int lastPacketId) {
        boolean result = false;
        int h = packet_no - lastPacketId;

        if ((h >= -5 && h <= -1) || (h >= 247 && h < 252))
            result = true;
        return result;
    }

    /**
     * Every log call goes through here, so a logger that has not been created yet makes the line a
     * no-op instead of a NullPointerException.
     */
    public void appendLogger(DataLogger logWriter, String line) {
        // Loggers exist only after initLoggers(); a line for one not created yet is skipped.
        if (logWriter != null)
            logWriter.write(line);
    }

    /**
     * Counts the newest stored sample toward the loss rate; a fake sample is a lost one. At the end
     * of each LOSS_RATE_PERIOD the clients get message 25 with the period's loss rate, the min, avg
     * and max over the periods and the total rate, all in percent. A run of fake samples longer
     * than MAX_ALLOWED_CONTINOUSE_LOSS_TIME is reported once as poor signal, message 20.
     */
    void checkLossOnPeriod() {
        // This must follow a write, because it reads the slot just before toBeSavedBufferIndex.
        int sample = toBeSavedBuffer[(toBeSavedBufferIndex - 1) % toBeSavedBuffer.length];
        lossPeriodSampleCount++;
        lossTotalSampleCount++;
        if (sample == ECGFileHeader.FakeValueForSample) {
            lossPeriodFakeCount++;
            lossTotalFakeCount++;
            continuousLossSampleCount++;
            // 5 ms per sample: sent when the run first passes the limit
            if (continuousLossSampleCount == MAX_ALLOWED_CONTINOUSE_LOSS_TIME / 5 + 1) {
                appendLogger(lossRateLogger, "poor signal - continuous loss over " + MAX_ALLOWED_CONTINOUSE_LOSS_TIME + " ms");
                sendMsgToUI(20, null);
            }
        } else
            continuousLossSampleCount = 0;

        // A period is 10000 ms / 5 ms = 2000 samples. For example, 100 fake samples out of 2000
        // give a rate of 5%.
        if (lossPeriodSampleCount * 5 >= LOSS_RATE_PERIOD) {
            float lossRate = lossPeriodFakeCount * 100f / lossPeriodSampleCount;
            lossPeriodCount++;
            lossRateSum += lossRate;
            // The first period sets the minimum, while the maximum starts from 0.
            lossRateMin = lossPeriodCount == 1 ? lossRate : Math.min(lossRateMin, lossRate);
            lossRateMax = Math.max(lossRateMax, lossRate);
            float lossRateAvg = lossRateSum / lossPeriodCount;
            float lossRateTotal = lossTotalFakeCount * 100f / lossTotalSampleCount;
            Bundle b = new Bundle();
            b.putFloat("LossRateVal", lossRate);
            b.putFloat("lossMin", lossRateMin);
            b.putFloat("lossAvg", lossRateAvg);
            b.putFloat("lossMax", lossRateMax);
            b.putFloat("lossTotal", lossRateTotal);
            sendMsgToUI(25, b);
            appendLogger(lossRateLogger, "lossRate: " + lossRate + ", min: " + lossRateMin + ", avg: " + lossRateAvg + ", max: " + lossRateMax + ", total: " + lossRateTotal);
            // Only the period counters restart here; the totals and the min, max and sum keep
            // running.
            lossPeriodSampleCount = 0;
            lossPeriodFakeCount = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Holds the service through a weak reference, so a queued message does not keep a destroyed
     * service alive; messages that arrive after that are dropped. It runs on the looper of the
     * thread that built mMessenger.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<MessengerService> mServiceWR;

        public IncomingHandler(MessengerService service) {
            this.mServiceWR = new WeakReference<>(service);
        }

        /**
         * Each case reads its own keys from msg.obj, so a sender must put a Bundle with those keys
         * in it.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d("MSGService", "IncomingHandler received msg on Service: " + MSGtoStr(msg.what));
            if (mServiceWR.get() == null) {
                Log.e("MSGService", "IncomingHandler recievedMessage. But MessengerService (mServiceWR.get()) is NULL!!!");
                return;
            }
            switch (msg.what) {
                // replyTo is the client's Messenger. A client that registers twice receives every
                // message twice.
                case 1: // MSG_REGISTER_CLIENT
                    mServiceWR.get().mClients.add(msg.replyTo);
                    Log.d("MSGService", "Registered");
                    break;
                case 2: // MSG_UNREGISTER_CLIENT
                    Log.d("MSGService", "called MSG_UNREGISTER_CLIENT");
                    mServiceWR.get().mClients.remove(msg.replyTo);

                    // With KILL_SERVICE_ON_APP_CLOSED set, one client leaving stops the whole
                    // service.
                    if (Config.KILL_SERVICE_ON_APP_CLOSED)
                        mServiceWR.get().stopSelf();
                    break;
                case 4: // MSG_WRITE
                    Bundle bw = (Bundle) msg.obj;
                    mServiceWR.get().writeCharacteristic(bw.getByte("code"));
                    Log.d("MSGService", "wrote " + bw.getByte("code"));
                    break;
                case 16: // MSG_WRITE_GTE
                    Bundle bw_gte = (Bundle) msg.obj;
                    // The long dt is cast to int before the write, so only its low 32 bits are
                    // sent.
                    mServiceWR.get().writeCharacteristicGTE((int) bw_gte.getLong("dt"));
                    Log.d("MSGService", "wrote to GTE " + bw_gte.getLong("dt"));
                    break;


                case 3: // MSG_READ_BATTERY
                    mServiceWR.get().readBatteryCharacteristic();
                    Log.d("MSGService", "read battery called");
                    break;
                case 15: // MSG_READ_FIRMWARE_REV
                    mServiceWR.get().readCharacteristic(DEVICE_INFO_SERVICE_UUID, FIRMWARE_REV_UUID);
                    Log.d("MSGService", "read Firmware revision called");
                    break;
                case 29: // MSG_READ_HARDWARE_REV
                    mServiceWR.get().readCharacteristic(DEVICE_INFO_SERVICE_UUID, HARDWARE_REV_UUID);
                    Log.d("MSGService", "read Hardware revision called");
                    break;
                case 28: // MSG_READ_INTERNAL_MACADD
                    mServiceWR.get().readCharacteristic(DEVICE_INFO_SERVICE_UUID, SYSTEM_ID_UUID);
                    Log.d("MSGService", "read internal macaddress called");
                    break;
                case 30: // MSG_READ_FIRMWARE_CONFIG
                    mServiceWR.get().readCharacteristic(HEART_RATE_SERVICE, FIRMWARE_CONFIGURATION_UUID);
                    Log.d("MSGService", "read Firmware config called");
                    break;
                case 7: // MSG_CONNECT_BLE
                    Log.d("MSGService", "MSG_CONNECT_BLE received");
                    Bundle bConnect = (Bundle) msg.obj;
                    // Bluetooth mac-address
                    mServiceWR.get().mAddress = bConnect.getString("address");
                    // xor_code must be set here, or by MSG_INFO, before any fake sample is
                    // generated.
                    mServiceWR.get().xorCode = bConnect.getString("xor_code");

                    Log.d("MSGService", "deviceMacInService set 01: " + mServiceWR.get().mAddress);


                    if (mServiceWR.get().initialize()) {
                        Log.d("MSGService", "connectGatt called 0 - deviceFound:" + deviceFound);
                        // Connects only for the first request after deviceFound was cleared. The
                        // flag is set only when connect() started a connection, so a failed attempt
                        // leaves later MSG_CONNECT_BLE messages free to connect.
                        if (!deviceFound) {
                            // deviceFound is set from the result of connect(), so a failed attempt
                            // leaves later requests free to try again.
                            Log.d("MSGService", "deviceMacInService 06: " + mServiceWR.get().mAddress);
                            boolean conn = mServiceWR.get().connect(mServiceWR.get().mAddress);
                            deviceFound = conn;
                            Log.d("MSGService", conn + " connection ");
                        }
                    }
                    Log.d("MSGService", "deviceMacInService 07: " + mServiceWR.get().mAddress);
                    Log.d("MSGService", "address set " + mServiceWR.get().mAddress);
                    break;
                case 11: // MSG_INFO
                    Bundle bExtra = (Bundle) msg.obj;

                    mServiceWR.get().note = bExtra.getString("note");
                    // note_remove clears the note one minute later rather than at once.
                    if (bExtra.getBoolean("note_remove")) {
                        mServiceWR.get().eliminateNote();
                    }

                    mServiceWR.get().mode = bExtra.getInt("mode");

                    mServiceWR.get().alarm = bExtra.getBooleanArray("alarm");
                    if (bExtra.getBoolean("alarm_remove")) {
                        mServiceWR.get().eliminateAlarm();
                    }
                    mServiceWR.get().xorCode = bExtra.getString("xor_code");
                    mServiceWR.get().enableNotif = bExtra.getBoolean("notification");

                    mServiceWR.get().packetId = bExtra.getString("id");
                    // The gain byte changes both the scale stored in live packets and the raw gain
                    // used for heart rate.
                    mServiceWR.get().gain = bExtra.getByte("gain");
                    mServiceWR.get().makeSmooth = bExtra.getBoolean("make_smooth");
                    mServiceWR.get().makeMedian = bExtra.getBoolean("make_median");
                    Log.d("FiltMA", "service - MSG_INFO - makeSmooth: " + mServiceWR.get().makeSmooth + ", makeMedian: " + mServiceWR.get().makeMedian);
                    Log.d("MSGService", "MSG_INFO: note:" + bExtra.getString("note") + " - mode:" + bExtra.getInt("mode") + " - " +
                            "note wrote:" + Arrays.toString(bExtra.getBooleanArray("alarm")) + " - alarm_remove:" + bExtra.getBoolean("alarm_remove") + " - " +
                            "xor_code:" + (bExtra.getString("xor_code") != null ? "<hidden>" : "null") + " - notif:" + bExtra.getBoolean("notification") + " - packetId:" + bExtra.getString("id"));
                    break;
                case 8: // MSG_INITIALIZE
                    Bundle b = (Bundle) msg.obj;
                    mServiceWR.get().packetId = b.getString("id");
                    mServiceWR.get().gain = b.getByte("gain");
                    mServiceWR.get().makeSmooth = b.getBoolean("make_smooth");
                    mServiceWR.get().makeMedian = b.getBoolean("make_median");
                    Log.d("FiltMA", "service - MSG_INITIALIZE - makeSmooth: " + mServiceWR.get().makeSmooth + ", makeMedian: " + mServiceWR.get().makeMedian);
                    mServiceWR.get().enableNotif = b.getBoolean("notification");
                    Log.d("MSGService", "*observePID* received new PacketID:   " + b.getString("id") + "   from MainActivity onServiceConnnected by MSG_INITIALIZE");
                    // When a reconnect loop is running, it is restarted at once with a 1 s
                    // back-off instead of waiting out its current delay.
                    if (mServiceWR.get().autoReconnectStatus) {
                        Log.d("MSGService", "post autoReconnect 02 - RandomWait_PERIOD: " + RandomWait_PERIOD + " set to 1000");
                        RandomWait_PERIOD = 1000;
                        mServiceWR.get().reconnectHandler.removeCallbacks(mServiceWR.get().autoReconnect);
                        mServiceWR.get().reconnectHandler.post(mServiceWR.get().autoReconnect);
                    }
                    try {
                        Log.d("MSGService", "deviceMacInService 02: " + mServiceWR.get().mAddress);

                        Bundle b_send = new Bundle();
                        b_send.putInt("state", mServiceWR.get().mConnectionState);
                        b_send.putString("address", mServiceWR.get().mAddress);
                        b_send.putBoolean("auto_reconnect", mServiceWR.get().autoReconnectStatus);
                        // Replies with message 8, carrying the connection state, the address and
                        // the reconnect status; the sender must set replyTo.
                        msg.replyTo.send(Message.obtain(null, 8, b_send));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                case 6: { // MSG_CLOSE_BLE
                    // The address is cleared first so that the disconnect handling below does not
                    // schedule an auto reconnect.
                    mServiceWR.get().mAddress = "";

                    mServiceWR.get().mGattCallback.onConnectionStateChange(mServiceWR.get().mBluetoothGatt, mServiceWR.get().mConnectionState, BluetoothProfile.STATE_DISCONNECTED);
                    mServiceWR.get().close();

                    // Resets the stored count, so the next first read clears the patch memory
                    // again.
                    Storage.setConnectionTimesCount(mServiceWR.get().getApplicationContext(), 0);

                    Log.d("MSGService", "mBluetoothGatt closed 4");

                    Log.d("MSGService", "deviceMacInService set 00: " + mServiceWR.get().mAddress);
                    break;
                }
                case 12: // MSG_RESET_HR
                    mServiceWR.get().resetHR();
                    break;
                case 13: // MSG_BROADCAST_ACK
                    // Stops broadcastAckRunnable from resending the connection broadcast.
                    mServiceWR.get().acknowledgeReceived = true;
                    break;

                case 23: { // MSG_POCKET_READY_TO_RECORD
                    mServiceWR.get().setToReadyPocketRecording();

                    try {
                        Bundle b_send = new Bundle();
                        b_send.putBoolean("readyToRecord", mServiceWR.get().waitForStableContinuousSignal);
                        Log.d("MSGService", "MSG_POCKET_READY_TO_RECORD received - waitForStableContinuousSignal: " + mServiceWR.get().waitForStableContinuousSignal);
                        // Replies with message 23, carrying the new ready state.
                        msg.replyTo.send(Message.obtain(null, 23, b_send));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                }
                case 17: { // MSG_POCKET_START_RECORD
                    Log.d("MSGService", "MSG_POCKET_START_RECORD received");
                    mServiceWR.get().setToStartPocketRecording();

                    break;
                }
                case 18: { // MSG_POCKET_STOP_RECORD
                    mServiceWR.get().setToStopPocketRecording();
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the wall clock against the time set by the last live save, not against the
            // time the alarm was set.
            long currentTime = System.currentTimeMillis();

            // no packet was created during the last 20 minutes
            if ((currentTime - lastCreatedPacketTime) > 1200000L) {
                // With more than 1200000 ms (20 minutes) since the last packet, the link is closed
                // and the user is asked to check the connection.
                deviceFound = false;
                // The link may already be closed, for example by an earlier alarm or MSG_CLOSE_BLE.
                if (mBluetoothGatt != null)
                    mBluetoothGatt.close();
                // With the reference null, any pending autoReconnect stops at its next run.
                mBluetoothGatt = null;
                Notification.showNotificationForPush(getApplicationContext(), new Intent(getApplicationContext(), MainActivity.class), Notification.NOTIF_ID.BLE, getString(R.string.notif_checkConnectivity), R.drawable.ble_disconnected, true);
            }
        }

        /**
         * triggerAtMillis is an absolute wall-clock time in ms. Request code 0 and
         * FLAG_UPDATE_CURRENT mean each call replaces the alarm set before it rather than adding a
         * new one.
         */
        public void setAlarm(Context context, long triggerAtMillis) {
            // The system alarm wakes the device even when the app is idle; every call replaces the
            // previous alarm.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ACTION_CHECK_PATCH_IS_LIVE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
                    // On M and later, setAlarmClock fires at the exact time, even in Doze.
                    // setExact, and setWindow with a 1 ms window, are the older exact forms.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, 1, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        }

        /**
         * Builds a PendingIntent with the same action and request code as setAlarm; those match
         * the pending alarm, so cancel removes it.
         */
        public void cancelAlarm(Context context) {
            Intent intent = new Intent(ACTION_CHECK_PATCH_IS_LIVE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
