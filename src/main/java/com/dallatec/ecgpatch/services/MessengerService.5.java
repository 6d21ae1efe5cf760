package com.dallatec.ecgpatch.services;
import android.app.Service;

import androidx.core.app.ActivityCompat;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.ECG_SAMPLE_RESOLUTION;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class MessengerService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String ACTION_TAG_PUSHED_VALUE;
    public int[] toBeSavedBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    public int[] storageBuffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
    private int[] toBeHrBuffer = new int[MessengerService.SIZE_HR_BUFFER];
    public int toBeSavedBufferIndex = 0;
    public int storageBufferIndex = 0;
    public ArrayList<Integer> storageTaggedIndexBuffer = new ArrayList<>();
    DataLogger intereaveLogger;
    DataLogger storageLogger;
    private long storageTimeStamp = -1;

    private void fillLiveBufferWithFakeSample() {
        if (toBeSavedBufferIndex < 7992) {
            int[] fakeSamples = HeartRateSensor.makeFakeECGData(getXorCodeInt(), HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() - 2);
            // The loop runs while the index is at most 7992, so it leaves the index at 7993. Each
            // appended sample rechecks the sample rate and loss.
            for (int j = 0; toBeSavedBufferIndex <= 7992; j++) {
                int t = toBeSavedBufferIndex;
                int curSample = fakeSamples[j % fakeSamples.length];
                // The modulo keeps writes inside both arrays, and the HR buffer wraps at its own
                // smaller size.
                toBeSavedBuffer[t % toBeSavedBuffer.length] = curSample;
                toBeHrBuffer[t % toBeHrBuffer.length] = curSample;
                toBeSavedBufferIndex = t + 1;
                appendLogger(intereaveLogger, "reviewFSAdjuster called from fillLiveBufferWithFakeSample");
                reviewFSAdjuster();
                checkLossOnPeriod();
            }
        }
    }

    private void saveIncompleteStorageBuffer(boolean isFinal) {
        if (storageBufferIndex > 0) {
            try {
                // 39960 ms is 7992 samples at 5 ms each, so this covers one full storage buffer
                // from its start time.
                ArrayList<DBModel> rowsInStorageRange = MainDatabase.getModelBaseTime(storageTimeStamp, storageTimeStamp + 39960L, getApplicationContext());

                // Padding and saving happen only on a non-final flush, and only when no stored row
                // already covers this window.
                if (!isFinal && (rowsInStorageRange == null || rowsInStorageRange.size() == 0)) {
                    fillStorageBufferWithFakeSample();
                    this.save(storageBuffer, false, 7992, true, storageTaggedIndexBuffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // The reset runs even when the lookup or save threw, so a failed flush never leaves
            // stale samples, timestamp or tags behind.
            storageBufferIndex = 0;
            storageTimeStamp = -1;
            storageTaggedIndexBuffer.clear();
        }
        // The broadcast goes out even when nothing was buffered.
        broadcastTagEvent(ACTION_TAG_PUSHED_VALUE, "");
    }

    private void fillStorageBufferWithFakeSample() {
        if (storageBufferIndex < 7992) {
            ArrayList<DBModel> rows = MainDatabase.getModelBaseTime(storageTimeStamp - 39960L, storageTimeStamp, getApplicationContext());
            for (int k = 0; k < rows.size(); k++) {
                appendLogger(storageLogger, "fillStorageBuffWithFake - #########################################################################################################");
                DBModel curRecord = rows.get(k);
                int[] curSignal = ArrayUtils.toPrimitive(HeartRateSensor.getArrayList(curRecord.getEcgSignal(), 0, curRecord.getEcgSignal().length,
                        Storage.getAuthArray(G.context)).toArray(new Integer[0]));
                int csCount = HeartRateSensor.fakeSampleContinuesCount(curSignal, curSignal.length - 1, curSignal.length, false, true);
                appendLogger(storageLogger, "fillStorageBuffWithFake - kIndex:" + k + ", fakeCount:" + csCount);
                if (csCount != 0) {
                    long fakeSampleInPacketFromDT = curRecord.getTime();
                    // The trailing fake run of csCount samples spans csCount * 5 ms. For example,
                    // 10 fake samples cover 50 ms after the record time.
                    long fakeSampleInPacketToDT = fakeSampleInPacketFromDT + (csCount * 5);
                    appendLogger(storageLogger, "fillStorageBuffWithFake - fakeSampleInPacketFromDT: " + Utils.getDTStr(fakeSampleInPacketFromDT, true) + ",    fakeSampleInPacketToDT: " + Utils.getDTStr(fakeSampleInPacketToDT, true));
                    if (storageTimeStamp >= fakeSampleInPacketFromDT && storageTimeStamp < fakeSampleInPacketToDT) {
                        // Samples are 5 ms apart, so this rounds the elapsed time up to a sample
                        // index. A storage start 12 ms after the record time gives ceil(12 / 5) =
                        // 3.
                        int packetIndex4updateByStorage = (int) Math.ceil(((float) (storageTimeStamp - curRecord.getTime()) / (float) 5));
                        appendLogger(storageLogger, "fillStorageBuffWithFake - packetIndex4updateByStorage:" + packetIndex4updateByStorage);
                        int[] curEcgSignal = curRecord.getEcgSignal();

                        int si = storageBufferIndex - 1;
                        // Buffered samples are copied backwards into the record's trailing fake
                        // run. The loop stops when either the fake run or the buffer runs out.
                        for (int csLoopIndex = csCount - 1; csLoopIndex >= 0 && si >= 0; csLoopIndex--, si--) {
                            // The char cast keeps only the low 16 bits of each sample.
                            curEcgSignal[csLoopIndex] = (char) storageBuffer[si];
                            appendLogger(storageLogger, "fillStorageBuffWithFake - copy removeIndex:" + si + " to signalIndex:" + csLoopIndex);
                        }
                        curRecord.setEcgSignal(curEcgSignal);
                        appendLogger(storageLogger, "fillStorageBuffWithFake - after for loop - removeIndex:" + si + ", shiftCount:" + (storageBufferIndex - si + 1));
                        appendLogger(storageLogger, "fillStorageBuffWithFake - before modify storageBufferIndex: " + storageBufferIndex + ", storageTimeStamp: " + storageTimeStamp);
                        // The moved samples now belong to the stored record, so they are dropped
                        // from the buffered count.
                        storageBufferIndex -= csCount;
                        appendLogger(storageLogger, "fillStorageBuffWithFake - after modify storageBufferIndex: " + storageBufferIndex + ", storageTimeStamp: " + storageTimeStamp);
                        PacketDeviceInfoModel infoModel = PacketDeviceInfoDatabase.getByTime(getApplicationContext(), curRecord.getTime());
                        String macId, firmwareVersion, appVersion;
                        LibConfig.PCB_VERSION_TYPES devPcbVersion;
                        macId = (infoModel != null) ? infoModel.getDeviceMacAddress() : "";
                        firmwareVersion = (infoModel != null) ? infoModel.getDeviceFirmwareVersion() : "";
                        appVersion = (infoModel != null) ? infoModel.getAppVersion() : "";
                        // PCB_8 is the default when no device info row exists for that time.
                        devPcbVersion = (infoModel != null) ? infoModel.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;

                        byte[] recBytes = new PacketFunctions(curRecord.getEcgSignal(), true, curRecord.getNote(), curRecord.getMode(),
                                curRecord.getAlarm(), curRecord.getScale(), curRecord.getBattery(), curRecord.getHR(), Storage.getUserId(getApplicationContext()),
                                curRecord.getTime(), curRecord.getTagIndexes(), curRecord.getSampleByteCount(), devPcbVersion, macId, firmwareVersion).makePacketFromData(getApplicationContext(),
                                curRecord.getTime(), curRecord.getEcgSignal(), curRecord.getTagIndexes(), true);
                        MainDatabase.updateRowPacket(new RowPacketModel(curRecord.getID(), curRecord.getTime(), recBytes, false), getApplicationContext());
                        appendLogger(storageLogger, "fillStorageBuffWithFake - updateRec: time:" + curRecord.getTime() + ", " + Utils.getDTStr(curRecord.getTime(), true));
                    } else return;
                }
            }
            // The 18 fake samples are cycled with j % 18 to cover any gap length.
            int[] fakeSamples = HeartRateSensor.makeFakeECGData(getXorCodeInt(), 18);
            // This fills from the current count through index 7992 with repeated fake samples,
            // leaving storageBufferIndex at 7993.
            for (int t = storageBufferIndex, j = 0; t <= 7992; t++, j++) {
                int curSample = fakeSamples[j % fakeSamples.length];
                storageBuffer[t % storageBuffer.length] = curSample;
                storageBufferIndex = t + 1;
            }
        }
    }

    int[] decompressBLEbyteArray(byte[] BLEbyteArray, boolean withPCBtoss) {
        int readableDataByteLengthFromBLEPacket = HeartRateSensor.getReadableDataByteLengthFromBLEPacket(BLEbyteArray.length);
        // The two extra slots hold those two leading bytes ahead of the readable sample data.
        int[] int32value = new int[readableDataByteLengthFromBLEPacket + 2];
        int i = 0;
        int j = 2;

        // The first two bytes are copied unchanged, so decoded samples always start at index 2 in
        // both resolutions.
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
                // Two 12-bit samples sit in three bytes. The first takes byte i as its low 8 bits
                // and the high nibble of byte i+1 as bits 8-11. For bytes 0x34, 0x12, 0x56 it
                // gives 0x34 + (0x10 << 4) = 0x134.
                int32value[k] = (((BLEbyteArray[i] & 0xff)) + ((BLEbyteArray[i + 1] & 0xf0) << 4));
                // The second sample takes the low nibble of byte i+1 as bits 8-11 plus byte i+2.
                // For the same bytes it gives (0x2 << 8) + 0x56 = 0x256.
                int32value[k + 1] = (((BLEbyteArray[i + 1] & 0xf) << 8) + (BLEbyteArray[i + 2] & 0xff));
            }
        }

        return int32value;
    }
}
