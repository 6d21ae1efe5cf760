package com.dallatec.ecgpatch.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Not final: MSG_INITIALIZE lowers it to 1000 ms while an auto reconnect is pending, and
     * nothing shown restores the 15 s value.
     */
    private static long RandomWait_PERIOD = 15 * 1000;// Try auto reconnect after this value

    /**
     * Static, so it is shared by every instance and outlives a recreated service. Once set,
     * MSG_CONNECT_BLE skips connect() until the Alarm receiver clears it.
     */
    private static boolean deviceFound;
    ArrayList<Messenger> mClients = new ArrayList<>(); //Keeps track of all current registered clients
    public final static UUID HEART_RATE_SERVICE;
    public static final UUID DEVICE_INFO_SERVICE_UUID;
    public static final UUID FIRMWARE_REV_UUID;
    public static final UUID HARDWARE_REV_UUID;
    public static final UUID SYSTEM_ID_UUID;
    public static final UUID FIRMWARE_CONFIGURATION_UUID;
    String mAddress = "";
    private String packetId;
    private String note;
    private boolean[] alarm;
    private int mode;
    private String xorCode;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState;
    private long lastCreatedPacketTime;
    private boolean enableNotif;
    private boolean autoReconnectStatus = false;
    Runnable autoReconnect;
    Handler reconnectHandler;
    boolean waitForStableContinuousSignal;
    private final BluetoothGattCallback mGattCallback;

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

    private boolean makeSmooth, makeMedian;
    boolean acknowledgeReceived;

    /**
     * Returns true only for the two lag bands below; equal ids (h = 0) and any forward step are
     * kept.
     */
    boolean checkPacketMustBeIgnored(int packet_no, int lastPacketId) {
        boolean result = false;
        int h = packet_no - lastPacketId;

        // Ignores a packet whose number falls 1 to 5 behind the last one, taken as a late or
        // repeated packet. The 247..251 band covers the same lag across a wrap of the packet
        // counter; for example, last id 2 and packet 250 give h = 248, so it is ignored, while
        // packet 3 gives h = 1 and is kept.
        if ((h >= -5 && h <= -1) || (h >= 247 && h < 252))
            result = true;
        return result;
    }

    public void appendLogger(DataLogger logWriter, String packetId) {
    }

    void checkLossOnPeriod() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Holds the service through a WeakReference so queued messages do not keep a destroyed service
     * alive. Each case re-reads get(), so the service can still be collected between calls inside
     * one case.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<MessengerService> mServiceWR;

        public IncomingHandler(MessengerService mServiceWR) {
            this.mServiceWR = new WeakReference<>(mServiceWR);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MSGService", "IncomingHandler received msg on Service: " + MSGtoStr(msg.what));
            // The service may already be gone when a message arrives; the message is dropped
            // rather than dereferencing null.
            if (mServiceWR.get() == null) {
                Log.e("MSGService", "IncomingHandler recievedMessage. But MessengerService (mServiceWR.get()) is NULL!!!");
                return;
            }
            switch (msg.what) {
                case 1: // MSG_REGISTER_CLIENT
                    // A client that registers twice is added twice, and the list has no upper
                    // limit.
                    mServiceWR.get().mClients.add(msg.replyTo);
                    Log.d("MSGService", "Registered");
                    break;
                case 2: // MSG_UNREGISTER_CLIENT
                    Log.d("MSGService", "called MSG_UNREGISTER_CLIENT");
                    mServiceWR.get().mClients.remove(msg.replyTo);

                    // With this flag set, the service stops on any client's unregister, even while
                    // other clients remain in mClients.
                    if (Config.KILL_SERVICE_ON_APP_CLOSED)
                        mServiceWR.get().stopSelf();
                    break;
                case 4: // MSG_WRITE
                    Bundle bw = (Bundle) msg.obj;
                    // The caller must put a byte under "code"; Bundle.getByte returns 0 when the
                    // key is absent.
                    mServiceWR.get().writeCharacteristic(bw.getByte("code"));
                    Log.d("MSGService", "wrote " + bw.getByte("code"));
                    break;
                case 16: // MSG_WRITE_GTE
                    Bundle bw_gte = (Bundle) msg.obj;
                    // The long under "dt" is narrowed to int, so values outside the int range
                    // wrap.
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
                    // The xor code is stored before initialize() and connect(), so it is already
                    // set when the connection is made.
                    mServiceWR.get().xorCode = bConnect.getString("xor_code");

                    Log.d("MSGService", "deviceMacInService set 01: " + mServiceWR.get().mAddress);


                    if (mServiceWR.get().initialize()) {
                        Log.d("MSGService", "connectGatt called 0 - deviceFound:" + deviceFound);
                        // Connects only for the first request after deviceFound was cleared. The
                        // flag is set whatever connect() returns, so a failed attempt also blocks
                        // later MSG_CONNECT_BLE messages.
                        if (!deviceFound) {
                            Log.d("MSGService", "deviceMacInService 06: " + mServiceWR.get().mAddress);
                            boolean conn = mServiceWR.get().connect(mServiceWR.get().mAddress);
                            deviceFound = true;
                            Log.d("MSGService", conn + " connection ");
                        }
                    }
                    Log.d("MSGService", "deviceMacInService 07: " + mServiceWR.get().mAddress);
                    Log.d("MSGService", "address set " + mServiceWR.get().mAddress);
                    break;
                case 11: // MSG_INFO
                    Bundle bExtra = (Bundle) msg.obj;

                    mServiceWR.get().note = bExtra.getString("note");
                    if (bExtra.getBoolean("note_remove")) {
                        mServiceWR.get().eliminateNote();
                    }

                    mServiceWR.get().mode = bExtra.getInt("mode");

                    // getBooleanArray returns null when "alarm" is absent, so alarm can become
                    // null here.
                    mServiceWR.get().alarm = bExtra.getBooleanArray("alarm");
                    if (bExtra.getBoolean("alarm_remove")) {
                        mServiceWR.get().eliminateAlarm();
                    }
                    mServiceWR.get().xorCode = bExtra.getString("xor_code");
                    mServiceWR.get().enableNotif = bExtra.getBoolean("notification");

                    mServiceWR.get().packetId = bExtra.getString("id");
                    Log.d("FiltMA", "service - MSG_INFO - makeSmooth: " + mServiceWR.get().makeSmooth + ", makeMedian: " + mServiceWR.get().makeMedian);
                    Log.d("MSGService", "MSG_INFO: note:" + bExtra.getString("note") + " - mode:" + bExtra.getInt("mode") + " - " +
                            "note wrote:" + Arrays.toString(bExtra.getBooleanArray("alarm")) + " - alarm_remove:" + bExtra.getBoolean("alarm_remove") + " - " +
                            "xor_code:" + (bExtra.getString("xor_code") != null ? "<hidden>" : "null") + " - notif:" + bExtra.getBoolean("notification") + " - packetId:" + bExtra.getString("id"));
                    break;
                case 8: // MSG_INITIALIZE
                    Bundle b = (Bundle) msg.obj;
                    mServiceWR.get().packetId = b.getString("id");
                    Log.d("FiltMA", "service - MSG_INITIALIZE - makeSmooth: " + mServiceWR.get().makeSmooth + ", makeMedian: " + mServiceWR.get().makeMedian);
                    mServiceWR.get().enableNotif = b.getBoolean("notification");
                    Log.d("MSGService", "*observePID* received new PacketID:   " + b.getString("id") + "   from MainActivity onServiceConnnected by MSG_INITIALIZE");
                    // A pending reconnect is replaced by one that runs right away. removeCallbacks
                    // comes first so the runnable is not queued twice.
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
                        // Replies with message code 8 and the current state, address and reconnect
                        // flag. msg.replyTo must be set; the catch only handles RemoteException.
                        msg.replyTo.send(Message.obtain(null, 8, b_send));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                case 6: { // MSG_CLOSE_BLE
                    mServiceWR.get().mAddress = "";

                    // Runs the disconnect callback by hand before close(), so the
                    // STATE_DISCONNECTED handling happens even though close() may send no callback
                    // of its own. mAddress is cleared first, so that handling sees no address.
                    mServiceWR.get().mGattCallback.onConnectionStateChange(mServiceWR.get().mBluetoothGatt, mServiceWR.get().mConnectionState, BluetoothProfile.STATE_DISCONNECTED);
                    mServiceWR.get().close();

                    // Resets the stored connection count, so a later connect counts from zero.
                    Storage.setConnectionTimesCount(mServiceWR.get().getApplicationContext(), 0);

                    Log.d("MSGService", "mBluetoothGatt closed 4");

                    Log.d("MSGService", "deviceMacInService set 00: " + mServiceWR.get().mAddress);
                    break;
                }
                case 12: // MSG_RESET_HR
                    mServiceWR.get().resetHR();
                    break;
                case 13: // MSG_BROADCAST_ACK
                    mServiceWR.get().acknowledgeReceived = true;
                    break;

                case 23: { // MSG_POCKET_READY_TO_RECORD
                    mServiceWR.get().setToReadyPocketRecording();

                    try {
                        Bundle b_send = new Bundle();
                        // Replies with the state set by setToReadyPocketRecording, which runs just
                        // before this line.
                        b_send.putBoolean("readyToRecord", mServiceWR.get().waitForStableContinuousSignal);
                        Log.d("MSGService", "MSG_POCKET_READY_TO_RECORD received - waitForStableContinuousSignal: " + mServiceWR.get().waitForStableContinuousSignal);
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
            // Wall-clock time, to match lastCreatedPacketTime and the RTC alarm times used in
            // setAlarm.
            long currentTime = System.currentTimeMillis();

            // no packet was created during the last 20 minutes
            if ((currentTime - lastCreatedPacketTime) > 1200000L) {
                // Clearing deviceFound lets the next MSG_CONNECT_BLE call connect() again.
                deviceFound = false;
                // Throws if mBluetoothGatt is already null, for example after an earlier alarm or
                // MSG_CLOSE_BLE.
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                Notification.showNotificationForPush(getApplicationContext(), new Intent(getApplicationContext(), MainActivity.class), Notification.NOTIF_ID.BLE, getString(R.string.notif_checkConnectivity), R.drawable.ble_disconnected, true);
            }
        }

        /**
         * l is an absolute wall-clock time in ms. Request code 0 and FLAG_UPDATE_CURRENT mean each
         * call replaces the alarm set before it rather than adding a new one.
         */
        public void setAlarm(Context context, long l) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, Alarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
                    // setAlarmClock is used where it exists because it fires exactly even in idle
                    // mode. Older releases fall back to setExact, a 1 ms window, or plain set.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(l, pendingIntent), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, l, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, l, 1, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, l, pendingIntent);
                }
            }
        }

        public void cancelAlarm(Context context) {
            Intent intent = new Intent(context, Alarm.class);
            // The intent and request code match setAlarm, so this PendingIntent refers to the same
            // alarm and cancel removes it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
