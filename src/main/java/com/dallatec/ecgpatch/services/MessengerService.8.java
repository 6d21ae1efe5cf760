package com.dallatec.ecgpatch.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.ECG_SAMPLE_RESOLUTION;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.ECGDataVerifier;
import com.kc.heartlogic.LibConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String ACTION_TAG_PUSHED_VALUE;
    String mAddress = "";
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    private Handler mHandler;


    private String xorCode;
    private int mConnectionState;
    private static boolean deviceFound = false;

    //<editor-fold desc="InterLeave">
    static int staticIndex = 0;
    char[] _4log_xorCodeChars;
    int[] _4log_xorCodeInt;
    int lastInterLeaveIndex;
    ArrayList<int[]> interLeavePack;
    ArrayList<Integer> taggedSQs;
    int continuousTagCounter = 0;
    int lastSampleForUsingInDiff = 0;
    //</editor-fold>
    boolean isScrambled = false;
    boolean pocketIsRecording = false;
    DataLogger ecgLogger;
    DataLogger scannerLogger;
    DataLogger intereaveLogger;

    DataLogger deinterleaveLogger;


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


    private void fillArrayInterLeaving(int[] byteArray) {
        appendLogger(intereaveLogger, "---------------------------START fillArrayInterLeaving-----------------------------");
        int status1 = byteArray[0];
        boolean isTrigger = (byteArray[0] & 0x10) == 0x10;
        int curReceivedIndex = byteArray[1] & 0xFFFF;

        // Sequence indices are compared as unsigned 16-bit values; a repeat of the last accepted
        // index means the packet was already consumed.
        if (lastInterLeaveIndex == curReceivedIndex) {
            // Skip a duplicate packet
            return;
        }

        int fakePacketCount = 0;
        // -1 marks that no packet has been accepted yet. The first gap is then measured from the
        // start of the 12-packet epoch, e.g. a first index of 27 gives 27 % 12 = 3 missing packets
        // (24, 25, 26).
        if (lastInterLeaveIndex == -1) {
            fakePacketCount = ((curReceivedIndex) % 12);
        } else {
            fakePacketCount = curReceivedIndex - lastInterLeaveIndex - 1;
        }

        // A negative gap is either a late, reordered packet (dropped) or a wrap of the sequence
        // counter. For a wrap, e.g. last = 250 and current = 2, the gap is 2 - 250 - 1 = -249, and
        // adding 252 gives 3 (indices 251, 0, 1).
        if (fakePacketCount < 0) {
            if (checkPacketMustBeIgnored(curReceivedIndex, lastInterLeaveIndex)) {
                appendLogger(intereaveLogger, "REORDERING occured. curReceivedIndex: " + curReceivedIndex + " -- lastInterLeaveIndex: " + lastInterLeaveIndex);
                return;
            }
            fakePacketCount += 252;
        }

        appendLogger(intereaveLogger, "new curReceivedIndex: " + curReceivedIndex + " -- lastInterLeaveIndex: " + lastInterLeaveIndex + " -- fakePacketCount: " + fakePacketCount);

        // Every missing index gets a filler packet so that each epoch still holds 12 consecutive
        // packets and deinterleaving keeps its row positions.
        if (fakePacketCount > 0) {
            int[] fakePacketBytes = HeartRateSensor.makeFakeECGData(getXorCodeInt(), 12);

            String str = "\r\ncreated fakePackeBytes: " + fakePacketCount;
            for (int i = 0; i < fakePacketCount; i++) {
                int index = curReceivedIndex - fakePacketCount + i;
                // Rebuilds the index of a wrapped gap on the 0..251 cycle, e.g. current 1 with 3
                // missing gives -2, -1, 0, which become 250, 251, 0.
                if (index < 0) {
                    index += 252;
                }

                // The filler sample depends on the packet's position in the filler pattern, so the
                // same index always gets the same value.
                int part = index % fakePacketBytes.length;

                int[] samples = new int[HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT];
                Arrays.fill(samples, fakePacketBytes[part]);

                // The filler header is status 128 (0x80, trigger bit 0x10 clear) plus the index.
                // The filler is never counted as a tag press itself.
                int[] fakePack4Bytes = new int[]{
                        128, index
                };
                int[] fakePacketData18Bytes = ArrayUtils.addAll(fakePack4Bytes, samples);

                str += "\r\n" + ArrayListHelper.ArrayToString(fakePacketData18Bytes, false);

                interLeavePack.add(fakePacketData18Bytes);
            }
            appendLogger(ecgLogger, str);
        }

        if (isTrigger && true) {
            // Counter values from 1 to 18 are treated as one ongoing press. Past 18 the counter
            // restarts.
            if (continuousTagCounter >= 18) {
                Log.d("MSGServiceDoubleTap", "continuousTagCounter reset to 0");
                continuousTagCounter = 0;
            }
            // Count the inserted fake packets towards the tag counter
            int minIndex = Math.min(17, fakePacketCount);
            while (minIndex > 0) {
                int item = interLeavePack.get(interLeavePack.size() - minIndex)[2];
                continuousTagCounter++;
                Log.d("MSGServiceDoubleTap", "taggedSQs.add FAKE: " + item + " - continuousTagCounter FAKE: " + continuousTagCounter);
                minIndex--;
            }

            if (continuousTagCounter != 0 && continuousTagCounter <= 18) {
                if (taggedSQs.size() > 0) {
                    // Distance back to the last tagged index. A tag more than 18 packets after the
                    // previous one starts a new tag series. The wrap here adds 253, while the gap
                    // code above uses 252.
                    int distance = curReceivedIndex - taggedSQs.get(taggedSQs.size() - 1);
                    if (distance < 0) {
                        distance += 253;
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
            // The button text is cleared once the counter exceeds 18, so the UI only shows the
            // label for the first 18 tagged packets.
            if (continuousTagCounter > 18) {
                tagBtnText = "";
            } else {
                tagBtnText = getString(R.string.tagButtonPressed);
            }

            broadcastTagEvent(ACTION_TAG_PUSHED_VALUE, tagBtnText);

        }

        // The real packet goes in after its fillers, so the buffer stays in sequence order.
        interLeavePack.add(byteArray);
        appendLogger(intereaveLogger, "add to interLeave buffer: " + ArrayListHelper.ArrayToString(byteArray, false) + " - new size:" + interLeavePack.size());
        lastInterLeaveIndex = curReceivedIndex;

        // Deinterleaving is tried only once at least 12 packets are buffered.
        int interLeaveRepeatCount = interLeavePack.size() / 12;
        if (interLeaveRepeatCount >= 1) {
            int idx = -1;
            int sq_F = -1;
            int endSq_F = -1;
            int epochStartIndex_F = -1;
            int epochEndIndex_F = -1;


            boolean patchEpochReach = false;
            // The loop scans for an epoch that starts at an index with index % 12 == 0 and ends 11
            // packets later. It stops at the end of the buffer or when such an epoch is found.
            while ((sq_F == -1 || endSq_F == -1) && (idx >= -1 && idx < (interLeavePack.size() - 1) && patchEpochReach == false) && (interLeavePack.size() > 0)) {
                idx++;
                try {
                    int sq = interLeavePack.get(idx)[1] & 0xFFFF;
                    if (idx > 0) {
                        int diff = sq - (interLeavePack.get(idx - 1)[1] & 0xFFFF);
                        // Neighbours must differ by 1, or by -251 at the wrap from 251 to 0. On
                        // any other step, everything up to and including the current packet is
                        // dropped and the scan restarts from the front.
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
                // The outgoing sequence numbers continue from staticIndex. The byte cast keeps
                // only its low 8 bits.
                byte sequenceIndexByte = (byte) (staticIndex);
                // The first four characters of xorCode are cached for logging. xorCode must
                // therefore be non-null and at least 4 characters long by the first complete
                // epoch.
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
                for (int p = epochStartIndex_F; p <= epochEndIndex_F; p++) {
                    boolean isPoor = true;
                    int c = 2;
                    // A packet counts as poor when all of its samples from position 2 onward are
                    // equal, which is how the filler packets are built.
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
                for (int r = 0; r < 12; r++) {
                    // Only real packets whose status is exactly 0x90 (0x80 with the trigger bit
                    // set) mark their index as a tag to clear.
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
                // This is a transpose. Output packet c gets sample c from each of the 12 epoch
                // rows, r = 0..11, in positions 2..13, giving 14 ints in total.
                for (int c = 0; c < HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT; c++) {
                    for (int r = 0; r < 12; r++) {
                        if (c == 0) {
                            // This logs the first 12 buffered rows, counted from the start of the
                            // buffer rather than from epochStartIndex_F.
                            lg += "\r\n" + ArrayListHelper.ArrayToString(interLeavePack.get(r), false);
                        }

                        int k = 0;
                        if (r == 0) {
                            realECGs.add(c, new int[14]);

                            // The tag check reads the sequence index of row c in the epoch, not
                            // row r.
                            int sq_Sync = interLeavePack.get(c + epochStartIndex_F)[1] & 0xFFFF;

                            // Only the first output packet of an epoch carries the tag status
                            // 0x90. hasTagged is then cleared for the rest.
                            realECGs.get(c)[k++] = hasTagged == true ? 0x90 : 0x80;

                            // Next sequence index, wrapping from 255 to 0
                            int nextIndex = sequenceIndexByte & 0xFF;
                            // The output counter runs 1..255 and then wraps to 0. For example, 254
                            // becomes 255, and 255 becomes 0.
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

                // The epoch is removed from its last row backwards, so earlier positions do not
                // shift while the loop runs.
                for (int r = 0; r < 12; r++) {
                    interLeavePack.remove(epochStartIndex_F + (12 - 1) - r);
                }

                String lg2 = "\r\nadd to fillArray: ";
                String deinterLeaveString = "";
                for (int c = 0; c < realECGs.size(); c++) {
                    lg2 += "\r\n" + ArrayListHelper.ArrayToString(realECGs.get(c), false);
                    deinterLeaveString += ArrayListHelper.ArrayToString(Arrays.copyOfRange(realECGs.get(c), 2, realECGs.get(c).length), false);
                    for (int k = 2; k < realECGs.get(c).length; k++) {
                        // The check expects consecutive samples to rise by exactly 1. It only logs
                        // when they do not and changes no data.
                        int diff = realECGs.get(c)[k] - lastSampleForUsingInDiff;

                        // A sample of 40 on either side is exempt from the step check.
                        if (realECGs.get(c)[k] == 40 || lastSampleForUsingInDiff == 40) {
                            diff = 1;
                        }

                        // The wrap from the top of the sample range back to 0 counts as a normal
                        // step: 4095 → 0 at 12-bit resolution and 255 → 0 at 8-bit.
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


                    fillArray(realECGs.get(c));

                }

                // Live packets are sent only when the data is interleaved and not retransmitted.
                // Each packet keeps its 2-int header, and its samples are passed through
                // ECGDataVerifier.
                if (!Config.WITH_RETRANSMIT && Config.WITH_INTERLEAVE) {
                    ArrayList<int[]> convertedECGs = new ArrayList<>();
                    for (int[] rary : realECGs) {
                        int[] fakePack17Bytes = new int[]{
                                rary[0],
                                rary[1]
                        };

                        int[] samples = ArrayUtils.subarray(rary, 2, rary.length);
                        samples = ECGDataVerifier.run(isScrambled, mAddress, samples);

                        convertedECGs.add(ArrayUtils.addAll(fakePack17Bytes, samples));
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
                    // The callback reacts only to the stored target address, and only while the
                    // link is disconnected.
                    if (result.getDevice().getAddress().equals(mAddress) && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        // connect is guarded by deviceFound, so that repeated scan results before
                        // the scan stops cannot open a second connection.
                        if (!deviceFound) {
                            Log.d("MSGService", "connectGatt called 21");
                            connect(mAddress);
                        }
                        deviceFound = true;
                        appendLogger(scannerLogger, "connected to:" + mAddress);

                        // Stopping the scan here also clears the retry loop in the else branch,
                        // because deviceFound is now true.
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
                // The flag is reset for each new scan window. Each window is capped at 4 seconds
                // by the delayed stopScan below.
                deviceFound = false;
                mHandler.postDelayed(new Runnable() {
                    @TargetApi(21)
                    @Override
                    public void run() {
                        // This stop uses the callback created for this call, so it ends exactly
                        // the scan started on line 452.
                        mLEScanner.stopScan(mScanCallback);
                    }
                }, 4000L);
                mLEScanner.startScan(scanFilter, settings, mScanCallback);
            } else {
                try {
                    // The stop call is given a newly created callback object, not the one the scan
                    // was started with.
                    mLEScanner.stopScan(mScanCallback);
                    // Without a found device, and with lead-off detection enabled, scanning
                    // restarts every 4 seconds until the device is seen.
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
                    Log.e("MSGService", ex.toString());
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    appendLogger(scannerLogger, ex.getMessage() + "\r\n" + ExceptionUtils.getStackTrace(ex));
                }

            }
        }

    }


}
