/*
 * Turns raw notification packets into per-channel sample arrays and tracks sequence gaps.
 * dataReceived reads the channel and a 12-bit sequence number from the first two bytes, then
 * compares that number with the last sample index stored in the channel's SignalBuffer. Any gap
 * becomes a run of filler samples, placed before the samples decoded by AlphaExtractor. Both runs
 * go into the channel's ring buffer and are returned as arrays prefixed by 0x80 and the channel
 * ordinal. Gap detection relies on each channel's packets being passed in sequence order.
 */
package com.dallatec.ecgpatch.DeviceAlpha;

import android.util.Log;

import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.kc.heartlogic.ECGFileHeader;

import java.util.ArrayList;

public class AlphaChannelBuffer {
    private static final String TAG = AlphaChannelBuffer.class.getSimpleName();
    /**
     * Created lazily by getInstance, so every caller shares the same per-channel sequence
     * tracking.
     */
    private static AlphaChannelBuffer instance = null;
    public enum CHANNEL_TYPE {
        CH1 ,
        CH2 ;
    };


    SignalBuffer bufferCh1 = new SignalBuffer(AlphaChannelBuffer.CHANNEL_TYPE.CH1);
    SignalBuffer bufferCh2 = new SignalBuffer(AlphaChannelBuffer.CHANNEL_TYPE.CH2);



    /**
     * Holds one channel's state: the start index and last sample index of the latest accepted
     * packet, plus a ring of raw samples. A null lastPacket_sampleNumber means no packet has been
     * seen yet.
     */
    class SignalBuffer {
        Integer lastPacket_sampleNumber = null;
        Integer lastPacket_sampleCount ;
        Integer lastPacket_lastReceivedSampleIndex = null; // wrapped to stay within the 12-bit sequence range

        /**
         * Writes wrap modulo this length, so the oldest samples are overwritten.
         */
        int[] buffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
        int bufferIndex = 0;
        public SignalBuffer(AlphaChannelBuffer.CHANNEL_TYPE CH_TYPE){
            bufferIndex = 0;
            buffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
            lastPacket_sampleNumber = null;
            lastPacket_lastReceivedSampleIndex = null;
        }
    }

    SignalBuffer getBufferObj(CHANNEL_TYPE CH_TYPE){

        switch (CH_TYPE){
            case CH1:
                return bufferCh1;
            case CH2:
                return bufferCh2;
                default:
                    return null;
        }
    }

    public static AlphaChannelBuffer getInstance() {
        if (instance == null) {
            instance = new AlphaChannelBuffer();
        }

        return instance;
    }

    /**
     * Each sample goes to bufferIndex modulo the buffer length, while bufferIndex itself keeps
     * counting up across all samples stored, filler included.
     */
    void addSamplesToBuffer(CHANNEL_TYPE CH_TYPE, int[] samples) {

        for (int sample:samples) {
            getBufferObj(CH_TYPE).buffer[getBufferObj(CH_TYPE).bufferIndex%getBufferObj(CH_TYPE).buffer.length] = sample;

            getBufferObj(CH_TYPE).bufferIndex++;
        }
    }

    public ArrayList<int[]> dataReceived(byte[] packet){
        int i;
        // A packet with bit 0x40 set returns before any state changes, so the next packet's gap
        // check counts its samples as lost.
        boolean lodStat = (packet[0] & 0x40) == 0x40;
        if(lodStat){
            return null;
        }
        CHANNEL_TYPE chType;
        if((packet[0] & 0x80) == 0x80){
            chType = CHANNEL_TYPE.CH2;
        }
        else{
            chType = CHANNEL_TYPE.CH1;
        }


        // Example: first byte 0x83 and second byte 0x10 give channel 2 and sn 0x310, which is 784.
        int sn = 0xf & packet[0];
        sn = sn << 8;
        sn = sn + UtilityFunctions.CastByteToInt(packet[1]);


        int diff_sn = 1;
        int loss_count = 0;
        // On a channel's first packet, diff 1 gives a loss of 0, so no filler is made.
        if(getBufferObj(chType).lastPacket_lastReceivedSampleIndex == null){
            diff_sn = 1;
        }
        else{
            diff_sn = (sn - getBufferObj(chType).lastPacket_lastReceivedSampleIndex);
        }

        // the 12-bit sequence number wrapped around
        if(diff_sn <0 && (getBufferObj(chType).lastPacket_sampleNumber >sn)) {
            // Wraparound case: last index 4090 and sn 5 give diff -4085 and loss_count 10 (4091 to
            // 4095 and 0 to 4), as for the same gap without a wrap.
            loss_count = diff_sn + 4095;
        }
        else {
            // The same start index as the last packet's means that packet arrived again; it is
            // ignored and the state is kept.
            if( ((Integer) sn).equals(getBufferObj(chType).lastPacket_sampleNumber)){
                Log.d(TAG ,"DUPLICATE packet - SN: " + sn) ;
                return null;
            }

            // Example: last index 100 and sn 104 give diff 4 and loss 3, filling indices 101 to
            // 103. A zero or negative result adds no filler.
            loss_count = diff_sn - 1;
        }

        // packets to return
        ArrayList<int[]> arrays = new ArrayList<int[]>();



        // add fake signal
        if(loss_count >0){
            // Filler uses the same layout as real data: 0x80, the channel ordinal, then one marker
            // per missing sample.
            int[] fakeDataPacket = new int[2 + loss_count];
            fakeDataPacket[0] = 0x80;
            fakeDataPacket[1] = chType.ordinal();

            int[] fakeDataArray = new int[loss_count];
            for( i=0;i<loss_count ; i++){
                // FakeValueForSample marks filler samples; GraphCircularBuffer later detects and
                // replaces them.
                fakeDataPacket[2+i] = ECGFileHeader.FakeValueForSample;
                fakeDataArray[i] = ECGFileHeader.FakeValueForSample;
            }
            // Filler also goes into the ring buffer, so its position keeps pace with the device's
            // sample count.
            addSamplesToBuffer(chType, fakeDataArray);
            arrays.add(fakeDataPacket);
        }

        // parse and add actual packet
        int[] parsedValue = AlphaExtractor.ParseByes(packet);

        // update record packet
        getBufferObj(chType).lastPacket_sampleNumber = sn;
        // State changes only after the duplicate check, so a repeated packet never moves these
        // indices.
        getBufferObj(chType).lastPacket_sampleCount = parsedValue.length;
        getBufferObj(chType).lastPacket_lastReceivedSampleIndex = sn + parsedValue.length -1;

        // Keeps the last index within 0 to 4095. For example, sn 4094 with five samples gives
        // 4098, stored as 2, so a next packet at sn 3 shows no loss.
        if (getBufferObj(chType).lastPacket_lastReceivedSampleIndex >4095) {
            getBufferObj(chType).lastPacket_lastReceivedSampleIndex = getBufferObj(chType).lastPacket_lastReceivedSampleIndex - 4096;
        }

        Log.d(TAG, "chNum: " + chType.name() + ", lodStat: " + lodStat +
                ", SN: " + sn + ", len: " + (parsedValue.length) + ", diff: " + diff_sn +
                ", lossCounted: " + loss_count);


        // record samples to circular-buffer
        addSamplesToBuffer(chType, parsedValue);

        // add actual signal
        int[] parsedValueDataPacket = new int[2 + parsedValue.length];
        parsedValueDataPacket[0] = 0x80;
        parsedValueDataPacket[1] = chType.ordinal();


        for( i=0;i<parsedValue.length ; i++){
            parsedValueDataPacket[2+i] = parsedValue[i];

        }
        arrays.add(parsedValueDataPacket);


        // Holds one or two arrays: the filler, if any, then the decoded packet.
        return arrays;
    }

}
