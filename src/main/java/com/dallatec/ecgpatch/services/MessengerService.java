package com.dallatec.ecgpatch.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Messenger;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.DeviceAlpha.AlphaDevice;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.ResultInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Bound Android service that relays BLE ECG patch data to clients over Messenger; which GATT UUIDs
 * it uses is fixed at build time by Config.BUILD_FOR_ALPHA_DEVICE.
 */
public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The ECG service and signal characteristic come from AlphaDevice for the alpha build,
     * otherwise the 0xFFE0 service with its 0xFFE1 characteristic; the two must be switched
     * together or discovery will not find the characteristic under its service.
     */
    public final static UUID HEART_RATE_SERVICE = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_ECG_SERVICE : UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID HEART_RATE_MEASURED_DATA = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_ECG_SIGNAL_CHAR : UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * GTE, write and firmware configuration UUIDs are not switched by build flag, so the alpha
     * build uses the same 0xFFE4, 0xFFE3 and 0xFFE7 values as the default one.
     */
    public final static UUID GTE_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Bluetooth SIG Battery Service 0x180F and its Battery Level characteristic 0x2A19.
     */
    public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Device information service and its revision and system id characteristics follow the same
     * build switch; the defaults are the SIG 0x180A service with 0x2A26, 0x2A27 and 0x2A23.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_DEVICE_INFO_SERVICE : UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REV_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_FIRMWARE_REV_UUID : UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_REV_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_HARDWARE_REV_UUID : UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID SYSTEM_ID_UUID = Config.BUILD_FOR_ALPHA_DEVICE ? AlphaDevice.ALPHA_SYSTEM_ID_UUID : UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CONFIGURATION_UUID = UUID.fromString("0000ffe7-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor 0x2902, written to turn notifications on for
     * a characteristic.
     */
    public final static UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /***********************
     BroadCasting_  Section
     **************************/

    public final static String INTENT_PREFIX = MessengerService.class.getPackage().getName();
    /**
     * This action has no dot between the package name and the suffix, unlike the ACTION_GATT_*
     * names below, so receivers must match this exact string.
     */
    public final static String ACTION_MANULAY_CONNECTIVITY_ACTION = INTENT_PREFIX + "ACTION_MANULAY_CONNECTIVITY_ACTION";

    /**
     * Action strings are package name plus suffix, so they change if this class moves to another
     * package.
     */
    public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_BATTERY_VALUE = INTENT_PREFIX + ".ACTION_BATTERY_VALUE";
    public final static String ACTION_FIRMWARE_REV_VALUE = INTENT_PREFIX + ".ACTION_FIRMWARE_REV_VALUE";
    public final static String ACTION_FIRMWARE_CONFIG_VALUE = INTENT_PREFIX + ".ACTION_FIRMWARE_CONFIG_VALUE";
    public final static String ACTION_PCB_VERSION_VALUE = INTENT_PREFIX + ".ACTION_PCB_VERSION_VALUE";
    public final static String ACTION_INTERNAL_MACADD_VALUE = INTENT_PREFIX + ".ACTION_INTERNAL_MACADD_VALUE";
    public final static String ACTION_TAG_PUSHED_VALUE = INTENT_PREFIX + ".ACTION_TAG_PUSHED_VALUE";

    int[] _4log_xorCodeInt;
    char[] _4log_xorCodeChars;
    /**
     * Clients added here receive the service's outgoing messages.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    String mAddress = "";
    private static boolean deviceFound = false;
    static int staticIndex;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    private BluetoothGatt mBluetoothGatt;
    private boolean autoReconnectStatus = false;
    File file;
    /**
     * Handed to clients on bind; IncomingHandler gets this service so it can act on client
     * requests.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this)); // Target we publish for clients to send messages to IncomingHandler.
    /**
     * Loss limit in milliseconds, 3000 being three seconds.
     */
    private static int MAX_ALLOWED_CONTINOUSE_LOSS_TIME = 3000;
    private boolean enableNotif, makeSmooth, makeMedian;
    private boolean[] alarm;
    private int mode;
    private int mConnectionState;
    private String note, packetId, xorCode;
    private byte gain;
    // *******************************************
    public int[] toBeSavedBuffer = new int[7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
    public int[] storageBuffer = new int[7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
    private static final int SIZE_HR_BUFFER = 7992 + HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE();
    private int[] toBeHrBuffer = new int[SIZE_HR_BUFFER];
    // *******************************************
    public int toBeSavedBufferIndex = 0;
    public int lastSampleOfLiveBuffer = 0;
    public int fsAdjustCounter = 0;
    public int storageBufferIndex = 0;
    private int storageIntervalCounter = 0;
    /**
     * -1 marks that no storage timestamp has been taken yet.
     */
    private long  storageTimeStamp = -1;
    public ArrayList<Integer> taggedIndexBuffer = new ArrayList<Integer>();
    public ArrayList<Integer> storageTaggedIndexBuffer = new ArrayList<Integer>();
    // *******************************************
    private Handler mHandler;
    /**
     * Acknowledge wait of 1000 ms and a random wait bound of 15000 ms.
     */
    private static long ack_PERIOD = 1 * 1000; // 1 Sec
    private static long RandomWait_PERIOD = 15 * 1000; // 15 Sec

    int _4log_connectGattTime;
    DataLogger ecgLogger;
    DataLogger batteryLogger;
    DataLogger storageLogger;
    DataLogger scannerLogger;
    DataLogger nonInterleaveLogger;
    DataLogger intereaveLogger;
    DataLogger medianLogger;
    DataLogger mixLiveStorageLogger;
    Thread thCharacteristicReader;
    List<byte[]> thCharacteristicReaderBuffer;
    DataLogger deinterleaveLogger;
    long batterLoggerWriteTime;
    private List<Integer> batteryMVWindow;
    String curFirmwareRevVal;
    LibConfig.PCB_VERSION_TYPES curHardwareRevVal;
    byte[] curFirmwareConfigVal;
    boolean gteSetupScheduled, gteWriteDone,
            readGTEDone;
    Runnable batteryRunnable;
    Handler batteryHandler;
    boolean batteryHandlerStarted;
    Runnable rssiRunnable;
    Handler rssiHandler;
    boolean rssiHandlerStarted;
    Handler reconnectHandler, acknowledgeHandler;
    boolean acknowledgeReceived, isFirstRead;
    MessengerService serviceContext;
    private long lastCreatedPacketTime;
    boolean isScrambled, hasStopped, storageCmdCanBeSent;
    DataLogger sendToLiveLogger;
    Runnable cleanMemRunnable;
    Handler cleanMemHandler;
    byte cleanMemValue;
    private Runnable mStopRunnable, broadcastAckRunnable;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    Runnable autoReconnect;
    boolean thLiveDispatcherHasStopped;
    Handler noteHandler, alarmHandler;
    Handler autoSleepHandler;
    Runnable autoSleepRunnable;
    int autoSleepTHR, autoSleepHandlerOffset;
    int lastSampleForUsingInDiff;
    Long waitForStableContinuousSignalStartTime;
    boolean waitForStableContinuousSignal, pocketIsRecording, lastSqNumsAreZero;
    boolean mustBeResetParams;
    int[] lastSqNums;
    int lastSqNumsWrittenItemCount;
    ArrayList<Integer> taggedSQs;
    int continuousTagCounter;
    private final BluetoothGattCallback mGattCallback;
    Thread thLiveDispatcher;
    DataLogger lossRateLogger;
    ResultInfo lastPantompkinsRes;
    // *********************************************************
    ArrayList<int[]> dispatchToLiveBuffer;
    ArrayList<int[]> interLeavePack;
    // *********************************************************
    Date lastLeadOnDetectionDT, lastLeadOffDetectionDT;
    int maxSqNums, HR, lastInterLeaveIndex;
    private long packetTime;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver receiver;
    private final Alarm mReceiverCheckPatchIsLive;

}
