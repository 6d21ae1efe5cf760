package com.dallatec.ecgpatch.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.Notification;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.FWConfigData;
import com.kc.heartlogic.LibConfig;
import java.nio.ByteBuffer;
import java.util.UUID;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private static long ack_PERIOD = 1000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private int mConnectionState;

    public static final String ACTION_GATT_CONNECTED;
    public static final String ACTION_GATT_DISCONNECTED;
    public static final String ACTION_FIRMWARE_CONFIG_VALUE;
    public static final String ACTION_PCB_VERSION_VALUE;
    public static final UUID WRITE_UUID,
                            BATTERY_SERVICE_UUID,
                            BATTERY_LEVEL_UUID,
                            HEART_RATE_SERVICE,
                            GTE_UUID;

    public int[] toBeSavedBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    private int[] toBeHrBuffer = new int[SIZE_HR_BUFFER];
    public int toBeSavedBufferIndex = 0, lastSampleOfLiveBuffer = 0;

    private Runnable broadcastAckRunnable;
    Runnable rssiRunnable, batteryRunnable, cleanMemRunnable;
    Handler acknowledgeHandler, rssiHandler, batteryHandler, cleanMemHandler;
    boolean gteWriteDone, acknowledgeReceived, rssiHandlerStarted, batteryHandlerStarted, isFirstRead;

    DataLogger batteryLogger,  ecgLogger,  storageLogger, scannerLogger, mixLiveStorageLogger, intereaveLogger, deinterleaveLogger, nonInterleaveLogger, lossRateLogger, sendToLiveLogger, medianLogger;

    LibConfig.PCB_VERSION_TYPES curHardwareRevVal;
    private boolean makeSmooth, makeMedian;
    byte[] curFirmwareConfigVal;
    boolean isScrambled;
    public int fsAdjustCounter = 0;

    byte cleanMemValue;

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

    void reviewFSAdjuster() {

        fsAdjustCounter++;
        // Buffer positions 7997 to 8000 are logged on their own, because the sample that
        // reviewFSAdjuster inserts can fall on or near the buffer's last slots.
        if(toBeSavedBufferIndex == 7997 || toBeSavedBufferIndex == 7998 || toBeSavedBufferIndex == 7999 || toBeSavedBufferIndex == 8000)
            appendLogger(intereaveLogger, ": reviewFSAdjuster - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + " - suspicious points");

        // every 1000 calls, insert a duplicate of the last sample
        if (fsAdjustCounter % 1000 == 0)
        {
            // If nothing has been written to the buffer yet, the duplicate falls back to the last
            // sample of the live buffer. Otherwise it repeats the sample just written.
            int dupVal = lastSampleOfLiveBuffer;
            if (toBeSavedBufferIndex > 0)
                dupVal = toBeSavedBuffer[toBeSavedBufferIndex-1];
            appendLogger(intereaveLogger, "reviewFSAdjuster - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", dupVal: " + dupVal);
            // The index wraps by each buffer's own length, because toBeSavedBuffer and
            // toBeHrBuffer can differ in size. For example, with an index of 8000 and a length of
            // 8000, the write lands in slot 0.
            toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = dupVal;
            toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = dupVal;
            // The index is advanced without wrapping, so it keeps counting past the buffer length.
            // Only the writes above are taken modulo the length.
            toBeSavedBufferIndex++;
            // Resetting to zero starts the next 1000-call window. The modulo check above would
            // give the same spacing, but the reset keeps the counter from growing without bound.
            fsAdjustCounter = 0;
        }
    }

    private boolean applySoftFilters() {
        if (makeSmooth || makeMedian)
            return true;

        return false;
    }

    private void onHWChValReceived(String hardwareRevStr) {

        // The parsed type is stored, but the raw string is what gets broadcast.
        curHardwareRevVal = LibConfig.convertPCBstrToType(hardwareRevStr);
        Log.d("MSGService", "hardwareRevStr " + curHardwareRevVal);
        broadcastUpdate(ACTION_PCB_VERSION_VALUE, "PCB_VERSION_VALUE", hardwareRevStr);
    }

    private void onFWConfChValReceived(byte[] fwConfigVal) {

        // Null or empty config data is ignored, so the previous config and scrambling flag stay in
        // force and nothing is broadcast.
        if (fwConfigVal == null || fwConfigVal.length == 0)
            return;
        curFirmwareConfigVal = fwConfigVal;
        Log.d("MSGService", "fwConfigVal " + ArrayListHelper.ArrayToString(curFirmwareConfigVal,true));
        FWConfigData fwConfigData = FWConfigData.extractConfig(curFirmwareConfigVal);
        // A null result from extractConfig counts as not scrambled. The flag is refreshed on every
        // non-empty config read.
        isScrambled = fwConfigData != null && fwConfigData.Scrambling;
        broadcastUpdate(ACTION_FIRMWARE_CONFIG_VALUE, "FIRMWARE_CONFIG_VALUE", curFirmwareConfigVal);
    }

    /**
     * Each logger is created only once, so this method can be called repeatedly without replacing
     * loggers that already exist.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MSGService", "lifeCycle: onStartCommand");
        // On Android O and later, a notification channel is required before the service can go to
        // the foreground. Earlier versions build the notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(Utils.makeTextCompatibleWithAppType(this, R.string.notif_serviceIsRunning)).setSmallIcon(R.drawable.logo_zivatec).setOngoing(true);
            android.app.Notification n = builder.build();
            startForeground(Notification.NOTIF_ID.BringServiceToForeground.Val(), n);
        }
        // START_STICKY asks the system to restart the service after it is killed. onStartCommand
        // may then receive a null intent, which this method never reads.
        return START_STICKY;
    }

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
        // A failed GAIN_2 write sets isFirstRead, so the next read is treated as the first one.
        if (!status && valToWrite == Constants.GAIN_2.byteValue())
            isFirstRead = true;
        Log.d("MSGService", status + " write = " + valToWrite);
    }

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
        // ByteBuffer writes the int in big-endian order, so the bytes are reversed. For example,
        // 0x01020304 is sent as 04 03 02 01.
        byte[] tmpWrite = ByteBuffer.allocate(4).putInt(valToWrite).array();
        // sent in little-endian byte order
        byte[] sendToBLE = new byte[]{tmpWrite[3], tmpWrite[2], tmpWrite[1], tmpWrite[0]};
        characteristic.setValue(sendToBLE);
        // gteWriteDone only records whether the write was queued, not whether the device
        // acknowledged it.
        gteWriteDone = mBluetoothGatt.writeCharacteristic(characteristic);
        Log.d("MSGService", " GTE write = " + valToWrite + (gteWriteDone ? " DONE" : " FAILED"));
    }

    /**
     * Each call schedules one attempt on cleanMemHandler, which must already exist. A CLEAR_MEM_ON
     * write waits 750 ms; any other value waits 2000 ms.
     */
    public void writeCharacteristicCleanMem() {
        // The runnable is created once and reused. It reads cleanMemValue when it runs, not when
        // it is scheduled.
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
                    // A failed write retries the same value. A successful ON write is followed by
                    // an OFF write. Only a successful write of any other value ends the chain and
                    // resets the connection count to 1.
                    if (!status) {
                        isReTry = true;
                        nextCMValue = cleanMemValue;

                    } else if (cleanMemValue == Constants.CLEAR_MEM_ON.byteValue()) {
                        isReTry = true;
                        nextCMValue = Constants.CLEAR_MEM_OFF;
                    }

                    if (isReTry) {
                        cleanMemValue = nextCMValue;
                        // The retry is a recursive call that reposts the same runnable, so a write
                        // that keeps failing is retried every 750 or 2000 ms with no limit.
                        writeCharacteristicCleanMem();
                    } else
                        Storage.setConnectionTimesCount(getApplicationContext(), 1);

                    // The log reports the byte that was actually sent, captured in tmpWrite before
                    // cleanMemValue may have been changed above.
                    appendLogger(storageLogger, "CLEAR_MEM status:" + status + " write = " + tmpWrite[0]);
                    appendLogger(mixLiveStorageLogger, "CLEAR_MEM status:" + status + " write = " + tmpWrite[0]);
                }
            };
        }
        cleanMemHandler.postDelayed(cleanMemRunnable, (cleanMemValue == Constants.CLEAR_MEM_ON.byteValue()) ? 750 : 2000);
        Log.d("MSGService", "writeCharacteristicCleanMem - postDelayed");
    }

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

        // The value is delivered later through the GATT callback, not returned here. A false
        // result from readCharacteristic is ignored.
        mBluetoothGatt.readCharacteristic(bgChar);
    }
    public void readCharacteristic(UUID bbgServiceUUID, UUID bgCharUUID) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d("MSGService", "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService bbgService = mBluetoothGatt.getService(bbgServiceUUID);
        if (bbgService == null) {
            Log.d("MSGService", "bgService not found!"+ bbgServiceUUID.toString());
            return;
        }
        BluetoothGattCharacteristic bgChar = bbgService.getCharacteristic(bgCharUUID);
        if (bgChar == null) {
            Log.d("MSGService", "bgChar not found!"+ bgCharUUID.toString());
            return;
        }

        mBluetoothGatt.readCharacteristic(bgChar);

    }
    /**
     * Runs only once per connection. rssiHandlerStarted stays true until a run finds the link down
     * and clears it, which lets a later call start the loop again.
     */
    public void initRssiHandler() {
        // 2 = connected
        if (rssiHandlerStarted || mBluetoothGatt == null || mConnectionState != 2)
            return;
        rssiHandlerStarted = true;
        rssiRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (rssiHandlerStarted && mBluetoothGatt != null && mConnectionState == 2) {
                        mBluetoothGatt.readRemoteRssi();
                        // Polls every 4 s after the first 3 s delay. An exception stops the loop
                        // without clearing rssiHandlerStarted, so initRssiHandler will not restart
                        // it.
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

    public void initBatteryReaderHandler() {
        if (batteryHandlerStarted || mBluetoothGatt == null || mConnectionState != 2)
            return;
        batteryHandlerStarted = true;
        batteryRunnable = initBatteryRunnable();
        batteryHandler.postDelayed(batteryRunnable, 2000);
    }

    public Runnable initBatteryRunnable() {
        return new Runnable() {
            @Override
            public void run() {
               // The runnable reposts itself every 15 s while connected. Any failure, or a lost
               // connection, clears the flag so initBatteryReaderHandler can start it again.
               if (batteryHandlerStarted && mBluetoothGatt != null && mConnectionState == 2) {
                    try {
                        try {
                            // 3 = read battery request
                            Message message = Message.obtain(null, 3);
                            // The request goes through this service's own Messenger, so the read
                            // runs on IncomingHandler rather than on batteryHandler directly.
                            mMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            appendLogger(batteryLogger, e.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(e));
                            batteryHandlerStarted = false;
                        }

                        // This repost also runs after a RemoteException has cleared the flag. The
                        // next run then checks the flag and stops.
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

    private void broadcastUpdate(final String intentAction) {
        final Intent intent = new Intent(intentAction);
        // Connect and disconnect events start an acknowledgement wait of ack_PERIOD ms.
        // acknowledgeReceived is cleared first, so broadcastAckRunnable can tell whether a reply
        // arrived. acknowledgeHandler and broadcastAckRunnable must be set before either action is
        // broadcast.
        if (intentAction.equals(ACTION_GATT_DISCONNECTED) || intentAction.equals(ACTION_GATT_CONNECTED)) {
            acknowledgeReceived = false;
            acknowledgeHandler.postDelayed(broadcastAckRunnable, ack_PERIOD);
        }
        sendBroadcast(intent);
    }


}
