package com.dallatec.ecgpatch.services;
import android.app.Service;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.kc.heartlogic.ECGDataVerifier;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static int MAX_ALLOWED_CONTINOUSE_LOSS_TIME = 3000;
    static int staticIndex;
    private static final int SIZE_HR_BUFFER;
    int maxSqNums;
    DataLogger nonInterleaveLogger;
    String mAddress = "";
    public int[] toBeSavedBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    private int[] toBeHrBuffer = new int[SIZE_HR_BUFFER];
    public int toBeSavedBufferIndex = 0;
    public ArrayList<Integer> taggedIndexBuffer = new ArrayList<>();
    boolean isScrambled;
    private String xorCode;
    boolean isFirstRead;
    boolean lastSqNumsAreZero;

    int lastSqNumsWrittenItemCount;

    int[] lastSqNums;

    private void fillArray(int[] sampleData) {

        Log.d("MSGService_FillArray", "---------------------------START fillArray-----------------------------");
        ArrayList<int[]> bufferedPackets = new ArrayList<>();
        // Bit 0x10 of the header word marks a double tap, and bit 0x80 clear means normal current.
        // Both are read before any early return.
        boolean tag_double = (sampleData[0] & 0x10) == 0x10;
        boolean isNormalCurrent = (sampleData[0] & 0x80) == 0;
        // Sequence number of this packet. The window arithmetic below treats it as wrapping at
        // 256.
        staticIndex = (sampleData[1]) & 0xffff;

        Log.d("MSGService_FillArray", "staticIndex: " + staticIndex);
        // The window is oldest-first, so an oldest entry larger than the newest means the sequence
        // wrapped inside the window, for example [250, 252, 254, 1].
        boolean isExceeded255 = lastSqNums[0] > lastSqNums[lastSqNums.length - 1];
        // With a wrapped window, a number above the oldest entry belongs before the wrap and is a
        // late packet, not a new one.
        boolean fromTail = isExceeded255 && (lastSqNums[0] < staticIndex);   //from the last + side
        boolean fromHead = isExceeded255 && (staticIndex < lastSqNums[lastSqNums.length - 1]); //from the next + side

        int idxDiff;
        // The first packet after a reset, with an all-zero window, is taken as exactly one step
        // ahead, so it is stored with no fake fill.
        if (isFirstRead && lastSqNumsAreZero) {
            idxDiff = 1;
        } else {
            // The distance is measured from the newest number seen. For example, with maxSqNums 3
            // and a late 252 from the tail, 252 - 3 - 256 = -7 sends it to the retransmit path.
            idxDiff = staticIndex - maxSqNums;
            if (fromTail)
                idxDiff -= 256;
        }

        Log.d("MSGService_FillArray", "idxDiff:" + idxDiff);

        Log.d("MSGService_FillArray", "pre lastSqNums: " + ArrayUtils.toString(lastSqNums));

        // A repeat of the newest packet is dropped before any buffer, window or save is touched.
        if (idxDiff == 0)
            return;

        if (Config.WITH_INTERLEAVE || (!Config.WITH_INTERLEAVE && idxDiff > 0)) //Packet in order or ahead; gaps are filled with fake samples
        {
            maxSqNums = staticIndex;
            lastSqNumsAreZero = false;

            // The window keeps its length: the oldest entry drops out and the new number becomes
            // the last entry.
            lastSqNums = ArrayUtils.addAll(ArrayUtils.subarray(lastSqNums, 1, lastSqNums.length), staticIndex);
            // This counts real entries up to the window length, so the zero padding of a fresh
            // window can be told apart.
            lastSqNumsWrittenItemCount = Math.min(lastSqNums.length, lastSqNumsWrittenItemCount + 1);

            if (!Config.WITH_INTERLEAVE && idxDiff > 1) {
                // Each missing packet is replaced by one payload of fake samples, the packet size
                // minus the 2 header slots. For example, idxDiff 3 means 2 missing packets, so 2 *
                // (size - 2) fake samples.
                int fakeSampleLen1 = (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) * (idxDiff - 1);
                int fakeSampleIndices = (toBeSavedBufferIndex + fakeSampleLen1) % toBeSavedBuffer.length;
                Log.d("MSGService_FillArray", "fakeSampleLen1: " + fakeSampleLen1 + " - add toBeSavedBufferIndex" + toBeSavedBufferIndex);
                // A wrap past the ring end is only logged. Writing continues through the modulo
                // and overwrites the oldest samples.
                if (fakeSampleIndices < toBeSavedBufferIndex) {
                    Log.d("MSGService_FillArray", "Vandal occured: *1* fakeSampleLen1: " + fakeSampleLen1 + " - from: " + toBeSavedBufferIndex + " - to: " + fakeSampleIndices);

                }
                int[] fakePacket = HeartRateSensor.makeFakeECGData(getXorCodeInt(), HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2);
                Log.d("MSGService_FillArray", "fakePacket1: " + ArrayListHelper.ArrayToString(fakePacket, false));
                int[] fakePacketPacket = new int[fakeSampleLen1];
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

                    if (fakeSampleIndex >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()) {
                        // A fake packet goes to the live list only when the gap length times 5 is
                        // below MAX_ALLOWED_CONTINOUSE_LOSS_TIME, for example fewer than 600
                        // samples with 3000.
                        if (fakeSampleLen1 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                            bufferedPackets.add(currPacket4LiveBuffer.clone());
                        }
                        currPacket4LiveBuffer = createPacket4LiveBuffer();

                        fakeSampleIndex = 2;  //since first 2 element are reserved for additional information (start time/ index)
                    }
                    currPacket4LiveBuffer[fakeSampleIndex] = fakeSample;

                    checkLossOnPeriod();

                    // A save and heart rate pass runs after every full fake payload, so a long gap
                    // is processed packet by packet.
                    if (i > 1 && (i + 1) % (HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2) == 0)
                        doSave_calcHR(isNormalCurrent);
                }

                // This catches a last fake packet that filled up after the loop's final rollover
                // check.
                if (fakeSampleIndex + 1 >= HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() && fakeSampleLen1 * 5 < MAX_ALLOWED_CONTINOUSE_LOSS_TIME) {
                    bufferedPackets.add(currPacket4LiveBuffer.clone());
                }

                appendLogger(nonInterleaveLogger, ArrayListHelper.ArrayToString(fakePacketPacket, false));
            }

            if (tag_double) {
                // The tag points at the ring slot where this packet's first real sample will be
                // written.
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
                int unsignedSample = (int) (sampleData[i]) & 0xffff;
                ssData += unsignedSample + ",";
                // The position within the payload (i - 2) is passed so each sample is processed by
                // its offset in the packet.
                sample = ECGDataVerifier.run(isScrambled, mAddress, unsignedSample, i - 2);
                toBeSavedBuffer[toBeSavedBufferIndex % toBeSavedBuffer.length] = sample;
                toBeHrBuffer[toBeSavedBufferIndex % toBeHrBuffer.length] = sample;
                toBeSavedBufferIndex++;
                sampleData2[i] = sample;
                reviewFSAdjuster();
                checkLossOnPeriod();
            }
            // This is the live copy: the header is masked to 16 bits and followed by the processed
            // samples.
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

            // Below every real entry with no wrap already in the window means the counter has just
            // rolled over, so the packet counts as new.
            if (belowAllWritten && !fromHead && !fromTail) {
                maxSqNums = staticIndex;
                lastSqNumsAreZero = false;

                lastSqNums = ArrayUtils.addAll(ArrayUtils.subarray(lastSqNums, 1, lastSqNums.length), staticIndex);
                lastSqNumsWrittenItemCount = Math.min(lastSqNums.length, lastSqNumsWrittenItemCount + 1);

                // This undoes the rollover. For example, maxSqNums 254 and staticIndex 1 give 1 -
                // 254 + 256 = 3, so 2 fake packets fill the gap.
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
                    int unsignedSample = (int) (sampleData[i]) & 0xffff;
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
                    Log.d("MSGService_FillArray", "---------------------------END1-----------------------------");
                    return;
                }
                // An older number not yet in the window is a retransmission. It goes back into its
                // slot in history, and the write index does not move.
                Log.d("MSGService_FillArray", "retransmit occurred");
                //check if is from head(past) or tail(future) and append to right array
                if (fromTail) {
                    String msg = "addTail:" + staticIndex + " to cur_lastSqNums:" + ArrayUtils.toString(lastSqNums) + "\r\n => new_lastSqNums:";
                    for (int i = 0; i < lastSqNums.length; i++) {
                        // The first slot at or above the packet, or the first one after the wrap
                        // point, marks where it fits. Earlier entries shift left to make room and
                        // the oldest is dropped.
                        if ((staticIndex <= lastSqNums[i] || lastSqNums[0] > lastSqNums[i])) {
                            int tmpx;
                            for (int j = 0; j < i - 1; j++) {
                                tmpx = lastSqNums[j + 1];
                                lastSqNums[j] = tmpx;
                            }
                            lastSqNums[i - 1] = staticIndex;
                            break;
                        }
                    }
                    Log.d("MSGService_FillArray", msg + ArrayUtils.toString(lastSqNums));
                } else {
                    String msg = "addHead:" + staticIndex + " to cur_lastSqNums:" + ArrayUtils.toString(lastSqNums) + "\r\n => new_lastSqNums:";
                    for (int i = lastSqNums.length - 1; i >= 0; i--) {
                        // The search scans from the newest entry down to the first one not above
                        // the packet. Entries before it shift left and the oldest is dropped.
                        if (staticIndex >= lastSqNums[i]) {
                            int tmpx;
                            for (int j = 0; j < i; j++) {
                                tmpx = lastSqNums[j + 1];
                                lastSqNums[j] = tmpx;
                            }
                            lastSqNums[i] = staticIndex;
                            break;
                        }
                    }
                    Log.d("MSGService_FillArray", msg + ArrayUtils.toString(lastSqNums));
                }

                // The newest packet ends at toBeSavedBufferIndex, so a packet |idxDiff| steps
                // behind starts |idxDiff| + 1 payloads back. For example, idxDiff -2 with a
                // payload of N samples starts at index - 3N.
                int turnStrideCount = Math.abs(idxDiff) + 1;
                int retransmitPosBase = toBeSavedBufferIndex - (sampleData.length - 2) * (turnStrideCount);
                int logRetrans = 0;
                int sample;
                // If the computed start is before the first sample ever written, the packet is
                // only logged and none of its samples are stored.
                if (retransmitPosBase < 0) {
                    Log.d("MSGService_FillArray", "Vandal occured: *3*  - retransmitPosBase: " + retransmitPosBase + " - toBeSavedBufferIndex:" + toBeSavedBufferIndex + " - turnStrideCount:" + turnStrideCount + " - staticIndex:" + staticIndex + " - maxSqNums:" + maxSqNums + " - idxDiff:" + idxDiff + "- isExceeded255:" + isExceeded255 + " - fromTail:" + fromTail + " - fromHead:" + fromHead + " - lastSqNums:" + ArrayUtils.toString(lastSqNums));

                } else
                    for (int i = 2; i < sampleData.length; i++) {
                        int sample_index = (i - 2 + retransmitPosBase);
                        if (tag_double && logRetrans == 0) {
                            int tagIndex = sample_index % toBeSavedBuffer.length;
                            taggedIndexBuffer.add(tagIndex);
                            logRetrans = 1;
                            Log.d("MSGServiceDoubleTap", "loc3 - tagIndex: " + tagIndex);
                        }
                        if (i == sampleData.length - 1)
                            Log.d("MSGService_FillArray", " buffer index: " + sample_index);
                        int unsignedSample = (int) (sampleData[i]) & 0xffff;
                        // These samples overwrite the fake data already in those slots. They are
                        // not appended to the live list.
                        sample = ECGDataVerifier.run(isScrambled, mAddress, unsignedSample, sample_index - 2);
                        toBeSavedBuffer[sample_index % toBeSavedBuffer.length] = sample;
                        toBeHrBuffer[sample_index % SIZE_HR_BUFFER] = sample;
                    }
            }
        }
        Log.d("MSGService_FillArray", "new lastSqNums: " + ArrayUtils.toString(lastSqNums) + " - lastSqNumsWrittenItemCount: " + lastSqNumsWrittenItemCount);
        Log.d("MSGService_FillArray", "new toBeSavedBufferIndex: " + toBeSavedBufferIndex);
        // Packets go to the live path only with retransmission on and interleave off. Every other
        // mode skips the live dispatch.
        if (Config.WITH_RETRANSMIT && !Config.WITH_INTERLEAVE) {
            dispatchLivePacket(bufferedPackets);
        }
        Log.d("MSGService_FillArray", "---------------------------END2-----------------------------");

        // This runs on every path that did not return early, including retransmit-only updates.
        doSave_calcHR(isNormalCurrent);

    }

    /**
     * Template for a fake live packet. Slots 0 and 1 hold header values 128 and 1, and samples
     * start at index 2.
     */
    private int[] createPacket4LiveBuffer() {
        int[] newPacket = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE()];
        newPacket[0] = 128;
        newPacket[1] = (1);
        return newPacket;
    }

    /**
     * xorCode must hold at least four characters. Only the first four are used.
     */
    private int[] getXorCodeInt() {
        char[] xorCodes = xorCode.toCharArray();
        return new int[]{xorCodes[0], xorCodes[1], xorCodes[2], xorCodes[3]};
    }
}
