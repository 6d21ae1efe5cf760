package com.dallatec.ecgpatch.services;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dallatec.ecgpatch.DeviceAlpha.AlphaChannelBuffer;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String ACTION_TAG_PUSHED_VALUE;
    public int toBeSavedBufferIndex = 0;
    public int lastSampleOfLiveBuffer = 0;
    public int fsAdjustCounter = 0;
    public int storageBufferIndex = 0;
    private int storageIntervalCounter = 0;
    public ArrayList<Integer> taggedIndexBuffer = new ArrayList<>();
    public ArrayList<Integer> storageTaggedIndexBuffer = new ArrayList<>();
    Date lastLeadOnDetectionDT, lastLeadOffDetectionDT;
    DataLogger mixLiveStorageLogger;
    Thread thCharacteristicReader;
    List<byte[]> thCharacteristicReaderBuffer;
    private  int mConnectionState;
    boolean isFirstRead, hasStopped;

    int autoSleepHandlerOffset;
    Handler autoSleepHandler;
    Runnable autoSleepRunnable;

    boolean lastSqNumsAreZero;
    int lastSqNumsWrittenItemCount;
    int[] lastSqNums;
    ArrayList<int[]> dispatchToLiveBuffer;
    boolean pocketIsRecording;
    ArrayList<int[]> interLeavePack;
    int lastInterLeaveIndex;

    private void addToCharacteristicReaderThread(byte[] curPacket) {
        Log.d("MSGService_ChRdrBuf", "hasStopped: " + hasStopped + " - add2ChRdrTH: thChRdr "
                + (thCharacteristicReader==null?"=null":(
                "state: " + thCharacteristicReader.getState().toString()
                        + " - mConnectionState:" + mConnectionState
                        + " - BufferSize:" +thCharacteristicReaderBuffer.size())));
        // A new reader thread is started when none exists, the old one has died, or it has marked
        // itself stopped. Otherwise the packet is only queued at the end of this method.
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

            if(thCharacteristicReaderBuffer == null)
                thCharacteristicReaderBuffer = new ArrayList<>();
            // Starting a reader begins a new session. Live state, the storage index, the timestamp
            // and storage tags are cleared, and listeners get an empty tag value.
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
                    // The loop keeps running while the connection state is 2. After that it keeps
                    // draining queued packets, so nothing already received is dropped on
                    // disconnect.
                    for(;
                        mConnectionState == 2
                        || thCharacteristicReaderBuffer.size()>0; )
                    {
                        try {
                            // An empty queue is polled every 100 ms instead of blocking, so the
                            // loop condition is re-checked regularly.
                            if(thCharacteristicReaderBuffer.size() == 0)
                                Thread.sleep(100);
                            else {
                            byte[] curPacket;
                            // Removal and the add at the end of this method lock the same list,
                            // because this thread and the caller touch it concurrently.
                            synchronized (thCharacteristicReaderBuffer) {
                                curPacket = thCharacteristicReaderBuffer.remove(0);
                                Log.d("MSGService", "                            thChRdr1 removed: newSize: " + thCharacteristicReaderBuffer.size());
                            }
                            // A null packet ends the thread with return. That skips the final
                            // buffer saves and leaves hasStopped false.
                            if (curPacket == null) {
                                Log.w("MSGService_ChRdrBuf", "Error obtaining cal value");
                                return;
                            }
                            Log.i("MSGService_ChRdrBuf", "characteristic - len:" + curPacket.length + ",  L/S:" + (curPacket[0] & 0xFF) + ", Index:" + (curPacket[1] & 0xFF));
                            Log.i("MSGService_ChRdrBuf", "characteristic - bytes:" + Arrays.toString(curPacket));
                                int firstByteIntValue = curPacket[0] & 0xFF;
                                boolean timeStampPacket,storagePacket, dataPacket, tagPushed;
                            if(Config.BUILD_FOR_ALPHA_DEVICE) {
                                timeStampPacket = false;
                                storagePacket = false;
                                dataPacket = true;
                            }
                            else {
                                // The header byte sets the packet type. 0xC0 and 0xD0 are storage,
                                // 0xE0 is a timestamp, and 0x80 and 0x90 are live data. On the
                                // alpha build every packet counts as data.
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
                                if(Config.BUILD_FOR_ALPHA_DEVICE)
                                    tagPushed= false;
                                else
                                     tagPushed = (curPacket[0] & 0x10) == 0x10;
                                Log.d("MSGService", "curPacket is " + (storagePacket ? "storage" : timeStampPacket ? "TimeStamp" : "Live") + ", TagBitValue: " + tagPushed + ", Header: " + String.format("0x%02X ", firstByteIntValue) );
                                // Lead detection applies only to headers with bit 0x80 set.
                                // Lead-off packets never reach buffering, because every lead-off
                                // path ends in continue.
                                if(LibConfig.HAS_LEAD_OFF_DETECTION && !Config.BUILD_FOR_ALPHA_DEVICE && (firstByteIntValue & 0x80) == 0x80) {
                                    // header bit 0x08 marks lead off
                                    if ((curPacket[0] & 0x08) != 0x08) {
                                            Log.d("MSGService_LOD", "Lead ON");
                                            // This is the previous lead-on time, read before it is
                                            // overwritten. The gap between two lead-on packets is
                                            // measured from it.
                                            Long preLeadOnTime = lastLeadOnDetectionDT == null ? null : lastLeadOnDetectionDT.getTime();

                                            long curLeadOnTime = System.currentTimeMillis();
                                            lastLeadOnDetectionDT = new Date(curLeadOnTime);

                                            if (LibConfig.DeviceIsPocket()) {
                                                if (waitForStableContinuousSignal) {
                                                    if (waitForStableContinuousSignalStartTime == null) {
                                                        Log.d("MSGService_LOD", "Lead 5");
                                                        waitForStableContinuousSignalStartTime = System.currentTimeMillis();
                                                    }
                                                    long waitTDiff = curLeadOnTime - waitForStableContinuousSignalStartTime;
                                                    // On a pocket device the signal must stay on for
                                                    // 4000 ms before recording starts. Until then each
                                                    // packet is discarded and the UI gets the remaining
                                                    // wait. For example, waitTDiff 1500 sends 2500.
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
                                                // Each buffered sample is counted as 5 ms. The
                                                // allowed gap shrinks as the buffer fills. For
                                                // example, 2000 buffered samples give 39960 - 10000
                                                // = 29960 ms. A longer gap flushes and resets the
                                                // live buffer.
                                                if (lastLeadOffDuration > maxDuration - (toBeSavedBufferIndex * 5)) {
                                                    saveIncompleteLiveBuffer();
                                                    resetLiveParams();

                                                }
                                            }
                                    }
                                    else {
                                        Log.d("MSGService_LOD", "Lead OFF");
                                            lastLeadOffDetectionDT = new Date(System.currentTimeMillis());
                                            // A lead-off while the pocket is waiting for a stable
                                            // signal cancels the wait. It then decides what to do
                                            // with the partial recording.
                                            if(LibConfig.DeviceIsPocket() && waitForStableContinuousSignalStartTime != null){
                                                Log.d("MSGService_LOD", "Lead 3");
                                                waitForStableContinuousSignalStartTime = null;

                                                // More than 10000 ms of samples (over 2000 samples
                                                // at 5 ms) is saved as an incomplete buffer. A
                                                // shorter, non-empty buffer is discarded and
                                                // recording mode is changed. An empty one only
                                                // notifies the UI.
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
                                                // This uses the same 5 ms-per-sample threshold as
                                                // the lead-on case, measured from the last lead-on
                                                // to this lead-off.
                                                if (lastLeadOnDuration > maxDuration - (toBeSavedBufferIndex * 5)) {
                                                    saveIncompleteLiveBuffer();
                                                    resetLiveParams();
                                                }
                                            }

                                            // Auto-sleep is scheduled for every non-pocket device.
                                            // On a pocket it is scheduled only when no
                                            // stable-signal wait is running or no lead-on has been
                                            // seen.
                                            if((LibConfig.DeviceIsPocket() && (waitForStableContinuousSignalStartTime == null || lastLeadOnDetectionDT == null))
                                                    || !LibConfig.DeviceIsPocket())
                                                autoSleepAfterWaiting();
                                            continue;
                                    }
                                }

                                appendLogger(mixLiveStorageLogger,ArrayListHelper.ArrayToString(curPacket, true));
                                // Pocket devices pass timestamp and storage headers through. Other
                                // devices accept only live data headers here.
                                if ((LibConfig.DeviceIsPocket() || !timeStampPacket) && (LibConfig.DeviceIsPocket() || !storagePacket) && dataPacket) {
                                if(Config.BUILD_FOR_ALPHA_DEVICE){
                                    // The alpha buffer may return null until it has enough data.
                                    // Only complete lists are dispatched, and the rest of the
                                    // per-packet handling is skipped.
                                    ArrayList<int[]> fillList = AlphaChannelBuffer.getInstance().dataReceived(curPacket);
                                    if(fillList != null) {
                                        dispatchLivePacket(fillList);
                                    }
                                    continue;
                                }
                                            // The counter counts down once per data packet. When
                                            // it reaches zero, the storage buffer is flushed once.
                                            if (storageIntervalCounter > 0) {
                                                --storageIntervalCounter;
                                                if (storageIntervalCounter == 0)
                                                    saveIncompleteStorageBuffer(true);
                                            }
                                            Log.d("MSGService_ChRdrBuf", "raw data: " + Arrays.toString(curPacket));
                                            Log.d("MSGService", "pocketIsRecording: " + pocketIsRecording);
                                            if ((LibConfig.DeviceIsPocket() && pocketIsRecording) || !LibConfig.DeviceIsPocket()) {
                                                // A pending reset forces isFirstRead true while the
                                                // packet is decoded. The earlier value is restored
                                                // afterwards, so the first-read setup below is not
                                                // triggered by a reset alone.
                                                boolean tmpIsFirstRead = isFirstRead;
                                                boolean paramsWereReset = false;
                                                if (mustBeResetParams) {
                                                    isFirstRead = true;
                                                    mustBeResetParams = false;
                                                    Log.d("MSGService_Pocket", "apply mustBeResetParams ti receiver");
                                                    resetLiveParams();
                                                    sendMsgToUI(25, null);
                                                    sendMsgToUI(19, null);
                                                    paramsWereReset = true;

                                                }
                                                // With retransmit on, packets go to fillArray.
                                                // Otherwise they are decoded only when interleaving
                                                // is on, and with both off the packet is logged but
                                                // not buffered.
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
                            // This runs on the first packet that gets this far. Lead-off packets
                            // and packets dropped by continue never reach it. The memory clear is
                            // sent only when the stored connection count is below 1.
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
                    // When the loop ends, non-pocket devices flush the partial live and storage
                    // buffers. Pocket devices do not flush here.
                    if(! LibConfig.DeviceIsPocket()) {
                        saveIncompleteLiveBuffer();
                        saveIncompleteStorageBuffer(true);
                    }
                    hasStopped = true;
                Log.d("MSGService_ChRdrBuf", "on_stopping_Thread: thCharacteristicReader");

                }
            });
            // The flag is cleared before start. Packets arriving right after this do not trigger a
            // second thread while the new one has not yet run.
            hasStopped = false;
            thCharacteristicReader.start();
        }
        synchronized (thCharacteristicReaderBuffer) {
            Log.d("MSGService", "                            thChRdr0 added: " + thCharacteristicReaderBuffer.add(curPacket) + " newSize: " + thCharacteristicReaderBuffer.size());
        }
    }

    /**
     * The runnable is posted with the configured delay each time this is called.
     */
    void autoSleepAfterWaiting() {
        autoSleepHandler.postDelayed(autoSleepRunnable, autoSleepHandlerOffset);
    }

    private long packetTime;
    static int staticIndex;
    int maxSqNums;


    byte cleanMemValue;
    private long storageTimeStamp = -1;

    boolean mustBeResetParams;
    boolean waitForStableContinuousSignal;
    Long waitForStableContinuousSignalStartTime;
    ArrayList<Integer> taggedSQs;

    int continuousTagCounter;
    /**
     * This clears all per-session live buffering state and takes a new UTC start instant for
     * packetTime. lastSqNums and dispatchToLiveBuffer must already be non-null. The new sequence
     * array keeps the old length with all entries zero, which matches lastSqNumsAreZero.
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


    private void saveIncompleteLiveBuffer(){
        // An empty buffer is not saved. Otherwise the buffer is padded with a filler sample before
        // the heart-rate save runs.
        if(toBeSavedBufferIndex > 0) {
            fillLiveBufferWithFakeSample();
            doSave_calcHR(false);
        }
    }
}
