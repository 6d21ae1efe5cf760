package com.dallatec.ecgpatch.services;
import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.MovingAverage;
import com.kc.heartlogic.wavelet.WaveletDenoiser;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    int HR;
    MessengerService serviceContext;
    ResultInfo lastPantompkinsRes;
    ArrayList<int[]> dispatchToLiveBuffer;
    Thread thLiveDispatcher;
    boolean thLiveDispatcherHasStopped;
    DataLogger sendToLiveLogger, medianLogger, intereaveLogger;
    int continuousTagCounter;

    /**
     * Sets how many packets must stay queued for the dispatcher thread to keep looping. With soft
     * filters on, it needs at least one full filter window; otherwise any queued packet is enough.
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

    private void dispatchLivePacket(ArrayList<int[]> ecgSamples) {
        Log.d("MSGService_LiveDispatch", "dispatchLivePacket called");
        // A new dispatcher is started whenever the old one is missing, has died or has left its
        // loop. The flag is needed because the thread can still report alive just after its loop
        // ends.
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

            // The buffer is created lazily because the thread and the lock below both use it.
            if (dispatchToLiveBuffer == null)
                dispatchToLiveBuffer = new ArrayList<>();
            thLiveDispatcher = new Thread(new Runnable() {

                public void run() {
                    // The loop ends on its own once the queue shrinks to the minimum size. The
                    // next incoming batch then starts a fresh thread.
                    thLiveDispatcherHasStopped = false;
                    while (dispatchToLiveBuffer.size() > minLiveDispatcherBufferSize()) {
                        try {
                            // When the connection state is not 2, the queue is emptied. The size
                            // checks below then either idle or end the loop.
                            if (mConnectionState != 2) {
                                dispatchToLiveBuffer.clear(); //drop queued packets unless mConnectionState is 2
                            }

                            // The filter path needs a full window of packets. With fewer, this
                            // waits 10 ms and checks again instead of filtering a short window.
                            if (dispatchToLiveBuffer.size() < Config.BLE_PACKET_MIN_COUNT_FOR_Filter) {
                                appendLogger(sendToLiveLogger, "bufferLenShortage: " + dispatchToLiveBuffer.size());
                                Thread.sleep(10);
                                continue;
                            }

                            // Filter path: joins a window of packets into one sample stream,
                            // filters it, then cuts it back into packets.
                            if (applySoftFilters()) {
                                Log.d("MSGService_LiveDispatch", "With applySoftFilters - bufferLen: " + dispatchToLiveBuffer.size());
                                List<int[]> rawPackets = new ArrayList<>();
                                List<Float> jointSamples = new ArrayList<>();
                                int[] arrOfBytes;
                                int[] packet;
                                String removedBuffers = "";
                                String removedSQs = "";
                                // Reading and removing happen under the same lock that producers
                                // use for addAll. This stops new packets from shifting the indexes
                                // mid-window.
                                synchronized (dispatchToLiveBuffer) {
                                    // The window is copied without being removed. rawPackets keeps
                                    // each packet's two header values for rebuilding packets
                                    // later.
                                    for (int ii = 0; ii < Config.BLE_PACKET_MIN_COUNT_FOR_Filter && dispatchToLiveBuffer.size() > 0; ii++) {
                                        packet = dispatchToLiveBuffer.get(ii);
                                        rawPackets.add(packet );
                                        for (int i = 2; i < packet.length; i++) { //skip the two header values of each packet
                                            jointSamples.add((float) (packet[i]));
                                        }
                                    }

                                    // Only up to BLE_PACKET_COUNT_FOR_MEDIANFILTER packets are
                                    // removed from the front. Packets that were read but not
                                    // removed are filtered again in the next window.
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

                                // If the last Pan-Tompkins run found R-peaks, their indexes are
                                // passed to the median filter. Otherwise it gets null. The filter
                                // runs at 200 Hz, the same rate PanTompkins is built with.
                                if (makeMedian) {
                                    Log.d("MSGService", "lastPantompkinsRes.rpeaks: " +
                                            ((lastPantompkinsRes != null && lastPantompkinsRes.rPeaks != null) ? lastPantompkinsRes.rPeaks.size() : "is null or empty"));

                                    AdaptiveMedianFilter<Float> f = new AdaptiveMedianFilter<>();
                                    boolean rPeakFound = ((lastPantompkinsRes != null && lastPantompkinsRes.rPeaks != null) && (lastPantompkinsRes.rPeaks.size() > 0));
                                    filteredSingleArr = f.apply(filteredSingleArr, 200,
                                            rPeakFound ? ArrayUtils.toPrimitive(lastPantompkinsRes.rPeaks.toArray(new Integer[0])) : null, null);
                                    Log.w("MSGService", "Filter - AdaptiveMedianFilter call finished");
                                }

                                if (makeSmooth) {
                                    // Only WAVELET and MOVING_AVG change the samples. Any other
                                    // setting leaves them unfiltered.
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


                                int ss = 0;
                                //split the filtered samples back into packets, skipping the edges
                                int lastIndex = 102;
                                for (int i_ = lastIndex; i_ < filteredSingleArr.length - lastIndex; i_ += HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT) {
                                    // Maps the sample offset back to the raw packet it started in,
                                    // so the rebuilt packet reuses that packet's two header
                                    // values. This relies on every raw packet carrying exactly
                                    // BLE_PACKET_ECG_SAMPLE_COUNT samples after the header.
                                    int i_1 = (int) i_ / HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT;
                                    packet = new int[HeartRateSensor.BLE_PACKET_DECOMPRESSED_ECG_LEN];
                                    for (int i_2 = 0; i_2 < 2; i_2++) {
                                        packet[i_2] = rawPackets.get(i_1)[i_2];
                                    }
                                    for (int j = 0; j < HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT; j++) {
                                        // Filtered floats are rounded back to ints because the
                                        // packet format holds integers.
                                        packet[2 + j] = Math.round(filteredSingleArr[i_ + j]);
                                    }
                                    ss += HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT;
                                    sendToLive(packet);
                                    appendLogger(sendToLiveLogger, "thId: " + String.format("%05d", thLiveDispatcher.getId()) + " - bufferLen: " + dispatchToLiveBuffer.size() + " - sendToLive:" + ArrayListHelper.ArrayToString(packet, false));
                                    // A 50 ms pause between packets paces delivery to the live
                                    // clients.
                                    Thread.sleep(50);
                                    appendLogger(medianLogger, "ZEPLI packet sendToLive: " + ArrayListHelper.ArrayToString(packet, false));
                                }
                                appendLogger(medianLogger, "ZEPLI finalCountSentToLive: " + ss / HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT
                                        + ", finalSampleSize: " + ss);
                            }
                            else { //not applying any filter to the raw data. just dispatch it as received
                                Log.d("MSGService_LiveDispatch", "Raw sig");

                                // Raw path: each packet is forwarded unchanged, one per 50 ms.
                                int[] packet;
                                synchronized (dispatchToLiveBuffer) {
                                    packet = dispatchToLiveBuffer.remove(0);
                                }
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
            // Cleared before start() as well as inside run(). This stops a call arriving before
            // run() begins from seeing a stale true and starting a second thread.
            thLiveDispatcherHasStopped = false;
            thLiveDispatcher.start();
        }

        appendLogger(sendToLiveLogger, "RealECG size: " + ecgSamples.size());
        // Producers add under the same lock the dispatcher uses to read and remove.
        synchronized (dispatchToLiveBuffer) {
            dispatchToLiveBuffer.addAll(ecgSamples);
        }
    }

    private void sendToLive(int[] data) { //for live
        Bundle b = new Bundle();
        b.putIntArray("DATA", data);
        b.putInt("hr", HR);
        // The same Message object is sent to every client. Each client gets the packet and the
        // current HR.
        android.os.Message msg = android.os.Message.obtain(null, 9, b);

        //send the message to all clients
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(msg);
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

    ArrayList<Messenger> mClients = new ArrayList<>(); //to send to
    /**
     * Sized to hold one 7992-sample block plus one more incoming packet. Samples past 7992 are
     * carried over after a save.
     */
    public int[] toBeSavedBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    private int[] toBeHrBuffer = new int[SIZE_HR_BUFFER];  //heart rate calc buffer var.
    public int toBeSavedBufferIndex = 0; //Samples Index
    public int lastSampleOfLiveBuffer = 0;
    public int fsAdjustCounter = 0;
    public ArrayList<Integer> taggedIndexBuffer = new ArrayList<>();
    private boolean makeSmooth, makeMedian;

    private void doSave_calcHR(boolean isReadyForHRCalc) {  //for Patch
        // Until 7992 samples have built up, nothing is saved. HR is only updated, and only while
        // clients are bound.
        if (toBeSavedBufferIndex < 7992) {
            // calculating HR
            if (mClients != null && mClients.size() > 0) { // check to avoid HR calculation on inactivity
                Log.d("MSGService", "toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", Mod1600 = " + (toBeSavedBufferIndex % PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200)));
                // An HR update is queued once the index has just passed a multiple of the
                // Pan-Tompkins minimum sample count at 200 Hz. The tolerance window of twice
                // SAMPLE_BIT_COUNT_IN_BLE_PACKET lets the check succeed at most once per multiple,
                // even though the index grows a packet at a time.
                if ((toBeSavedBufferIndex >= PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200)) && toBeSavedBufferIndex % PanTompkins.MIN_REQUIRED_SAMPLE_COUNT(200) < (Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET * 2))
                    updateHRValue(isReadyForHRCalc, true);
            }
            return;
        }

        try {
            // At the save point, HR is calculated synchronously so the result is ready before the
            // block is stored.
            updateHRValue(isReadyForHRCalc, false);
            Log.d("MSGService_FillArray", "Buffer7992Packet:   taggedIndexBuffer.size:" + taggedIndexBuffer.size());

            long customSerial = save(toBeSavedBuffer, isReadyForHRCalc, 7992, false, taggedIndexBuffer);
            // Read before the index is reset, while toBeSavedBufferIndex - 1 still points at the
            // newest sample.
            lastSampleOfLiveBuffer = toBeSavedBuffer[toBeSavedBufferIndex - 1];

            appendLogger(intereaveLogger, "Live7992Bytes Pre Adjust Indexes - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", diff: " + (toBeSavedBufferIndex - 7992) + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);

            // On the pocket device, leftover samples past 7992 are discarded and taggedIndexBuffer
            // is not cleared here.
            if(LibConfig.DeviceIsPocket()){
                toBeSavedBufferIndex = 0; //reset buffer. no more queue!
            } else {
                if(toBeSavedBufferIndex==7992){ //reset buffer. no more queue!
                    toBeSavedBufferIndex = 0;
                    taggedIndexBuffer.clear();
                }else { //has extra body
                    // Samples past 7992 are moved to the front of both buffers. For example, with
                    // an index of 8100, samples 7992 to 8099 become 0 to 107 and the new index is
                    // 108.
                    int k = 0;
                    for (int i = 7992; i < toBeSavedBufferIndex; i++, k++) {
                        toBeSavedBuffer[k] = toBeSavedBuffer[i]; //keep extra body in array from index 0 to n
                        toBeHrBuffer[k] = toBeSavedBuffer[k]; //also in hr buffer array
                    }
                    toBeSavedBufferIndex = toBeSavedBufferIndex - 7992;

                    // adjust the tagged index according the extra body
                    ArrayList<Integer> newTaggedIndicators = new ArrayList<>();
                    // Tags are shifted by the same 7992. Tags below 7992 belonged to the saved
                    // block and are dropped. For example, a tag at 8000 becomes 8.
                    for(Integer taggedIndex : taggedIndexBuffer){
                        if(taggedIndex>=7992) newTaggedIndicators.add(taggedIndex-7992);
                    }

                    taggedIndexBuffer.clear();
                    taggedIndexBuffer.addAll(newTaggedIndicators);
                }
            }
            appendLogger(intereaveLogger, "Live7992Bytes Post Adjust Indexes - toBeSavedBufferIndex: " + toBeSavedBufferIndex + ", fsAdjustCounter: " + fsAdjustCounter + ", lastSampleOfLiveBuffer: " + lastSampleOfLiveBuffer);
            // The counter restarts from the number of tags carried into the next block.
            continuousTagCounter = taggedIndexBuffer.size();
            setRecordingModeToStopOrExport(customSerial, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("MSGService_Pocket", "doSave_calcHR exception occured" + "\n" + ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
            appendLogger(intereaveLogger, ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
            // On the pocket device, recording is restarted after a failed save.
            if(LibConfig.DeviceIsPocket()) setToStartPocketRecording();
        }
    }

    ///  ---------------------------------- HR calculation and filters ----------------------------------[

    private int mConnectionState;
    private byte gain;
    private List<Integer> batteryMVWindow;

    /**
     * With addSamplesToHRCalcBuffer set, the HR buffer is handed to HRCalcThread. Otherwise
     * Pan-Tompkins runs here, its result updates HR, and its R-peaks are kept for the median
     * filter in the live path.
     */
    private void updateHRValue(boolean isHRCalcAllowed, boolean addSamplesToHRCalcBuffer) {
        // Uses the clamped average of the battery window.
        int batteryMV = (batteryMVWindow != null && batteryMVWindow.size() != 0) ?
                Battery.checkBatteryIsInValidRange((int) ArrayListHelper.avg(batteryMVWindow))
                : Battery.CoinCellMaxVoltage; // without readings, fall back to the maximum battery voltage

        float rawGain = UtilityFunctions.getGainRawValue(gain);
        if (addSamplesToHRCalcBuffer)
            HRCalcThread.getInstance(serviceContext).addToBuffer(toBeHrBuffer, rawGain, batteryMV, LibConfig.getPCBVersion());
        else {
            PanTompkins PT = new PanTompkins(200);
            lastPantompkinsRes = PT.runOnADCsamples(
                    toBeHrBuffer, rawGain, batteryMV, Config.BASELINE_ON_FOR_HISTORY, LibConfig.getPCBVersion());
            HR = lastPantompkinsRes.hr;
            Log.d("MSGService_FillArray", "heart rate calculation : " + HR);
            sendHR(HR);
        }
    }

}
