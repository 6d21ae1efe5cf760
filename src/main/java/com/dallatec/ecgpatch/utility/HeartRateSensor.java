/*
 * Size rules and scans for the ECG sample stream received over BLE. Packet sizes come from
 * Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET and Config.WITH_INTERLEAVE, and the software packet size
 * also caps the run that checkSampleIsInFakePacket looks for. The scans measure runs of
 * ECGFileHeader.FakeValueForSample around one index.
 */
package com.dallatec.ecgpatch.utility;

import android.util.Log;

import com.kc.heartlogic.ECGFileHeader;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class HeartRateSensor {
    private static final String TAG = HeartRateSensor.class.getSimpleName();
    public static final int BLE_PACKET_ECG_SAMPLE_COUNT = (int)Math.ceil(144/Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET) ;

    // in decompress mode, tag  encode and packet number are also part of BLE packet but they are not part of receiving ECG stream
    public static final int BLE_PACKET_DECOMPRESSED_ECG_LEN = BLE_PACKET_ECG_SAMPLE_COUNT + 2 ;

    /**
     * Packet length as handled in software: 14 with interleave on, otherwise the sample count plus
     * the two leading items.
     */
    public static int BLE_PACKET_SIZE_ON_SOFTWARE()
    {
        if (Config.WITH_INTERLEAVE)
            return 14;
        return BLE_PACKET_DECOMPRESSED_ECG_LEN;
    }

    public static int TagCyclePacketCount(int tagCompress)
    {
        if(tagCompress == 1)
            return 12;
        return ECG_SAMPLE_RESOLUTION.BIT_12.Val();
    }


    /**
     * Copies up to HRItemsCount items from index onward, stopping at the array end, so a short
     * array gives a shorter list and an index at or past the end gives an empty one; index must
     * not be negative.
     */
    public static ArrayList<Integer> getArrayList(int[] rawData,int index,int HRItemsCount , int[] xorArr)
    {
        ArrayList<Integer> hrArray = new ArrayList<>();
        int j = index;
        while(j < Math.min(index + HRItemsCount, rawData.length)){
            hrArray.add(rawData[j]);
            j++;
        }

        return hrArray;
    }

    /**
     * Returns ECGDataCount samples all set to 40, with no header; the copy with two header items
     * in front and its slice through getArrayList feed only the log lines.
     */
    public static int[] makeFakeECGData(int[] xorIntArray, int ECGDataCount)
    {
        int[] _makeFakePacket = new int[ECGDataCount];

        String _makeFakePacketLog ="_makeFakePacket: ";
        int NUS_FAKE_VALUE = 40;
        for (int i = 0; i < ECGDataCount; i++) {
            _makeFakePacketLog += NUS_FAKE_VALUE + ",";
            _makeFakePacket[i] = NUS_FAKE_VALUE;
        }

        Log.d(TAG,"makeFakeECGData :   xorCode: " + xorIntArray + " - xorIntArray: " + ArrayUtils.toString(xorIntArray));
        Log.d(TAG,"makeFakeECGData :  _makeFakePacketLog: " + _makeFakePacketLog);

        // two header bytes precede the fake samples
        int[] encodedFake = {0x80, 0x01};

        encodedFake = ArrayUtils.addAll(encodedFake ,_makeFakePacket);

        ArrayList<Integer> decodedFake = getArrayList(encodedFake,  2 ,ECGDataCount, xorIntArray);
        String decodedFakeStr = "decodedFake:";
        for (int i = 0; i < decodedFake.size(); i++) {
            decodedFakeStr += decodedFake.get(i) + ",";
        }
        Log.d(TAG,"makeFakeECGData :  decodedFakeStr: " + decodedFakeStr);

        return _makeFakePacket;
    }



    /**
     * True when the sample at index lies in a run of fake samples at least min(THR, len) long,
     * where len is the software packet size minus its two leading items. A real sample at index
     * gives false at once; a fake one gives true when THR is 1 or less.
     */
    public static boolean checkSampleIsInFakePacket(int[] receivedECGItems, int index,int THR){
        if (receivedECGItems[index] != ECGFileHeader.FakeValueForSample){
            return false;
        }

        if (THR <= 1){
            if (receivedECGItems[index]==ECGFileHeader.FakeValueForSample){
                return true;
            }
            else {
                return false;
            }
        }

        int fakeCounter=1;
        int i = index-1;
        int j = index+1;
        int len  = BLE_PACKET_SIZE_ON_SOFTWARE() - 2; // -2 : for  1st byte (ByteEncode), 2nd byte (isSequence)
        boolean leftFlag=true, rightFlag=true;
        // Each round extends the run one step left and one step right, and a side stops at its
        // first real sample or the array edge. Example: THR 3, items [5, F, F, 7], index 1: left
        // stops at 5, right counts index 2 and stops at 7, so 2 is below 3 and the result is
        // false.
        while ((leftFlag && i>=0 || rightFlag && j<receivedECGItems.length)&&fakeCounter < Math.min(THR,len))
        {
            if(leftFlag && i>=0)
            {
                if(receivedECGItems[i]==ECGFileHeader.FakeValueForSample)
                {
                    fakeCounter++;
                    i--;
                }
                else
                {
                    leftFlag=false;
                }
            }

            if(rightFlag && j<receivedECGItems.length)
            {
                if(receivedECGItems[j]==ECGFileHeader.FakeValueForSample)
                {
                    fakeCounter++;
                    j++;
                }
                else
                {
                    rightFlag=false;
                }
            }

        }

        Log.d(TAG,"fakeCounter:" + fakeCounter +
                " - before:" +i +
                " - after:"+j +
                " - index:"+index+
                " - finalTHR:" + Math.min(THR,len));

        return fakeCounter >= Math.min(THR,len);
    }


    /**
     * Counts the fake samples in the run through index, growing toward lower indexes while before
     * is true and toward higher ones while after is true, until THR is reached. A real sample
     * gives 0, a THR of 1 or less gives 1, and both flags false give 1.
     */
    public static int fakeSampleContinuesCount(int[] receivedECGItems, int index,int THR, boolean before, boolean after){
        if (receivedECGItems[index] != ECGFileHeader.FakeValueForSample){
            return 0;
        }

        if (THR <= 1){
            if (receivedECGItems[index]==ECGFileHeader.FakeValueForSample){
                return 1;
            }
            else {
                return 0;
            }
        }

        int fakeCounter=1;
        int i = index-1;
        int j = index+1;
        while ((before && i>=0 || after && j<receivedECGItems.length)&&fakeCounter <THR)
        {
            if(before && i>=0)
            {
                if(receivedECGItems[i]==ECGFileHeader.FakeValueForSample)
                {
                    fakeCounter++;
                    i--;
                }
                else
                {
                    before=false;
                }
            }

            if(after && j<receivedECGItems.length)
            {
                if(receivedECGItems[j]==ECGFileHeader.FakeValueForSample)
                {
                    fakeCounter++;
                    j++;
                }
                else
                {
                    after=false;
                }
            }

        }


        Log.d(TAG,"fakeCounter:" + fakeCounter +
                " - before:" +i +
                " - after:"+j +
                " - index:"+index+
                " - finalTHR:" + THR);


        return fakeCounter;
    }

    /**
     * Drops the two leading items, counts the rest as 8 bits each and divides by the bits per
     * sample with integer truncation; for example, 20 items at 12 bits give (20 - 2) * 8 / 12 =
     * 12.
     */
    public static int getReadableDataByteLengthFromBLEPacket(int BlePacketlen){
        return (BlePacketlen -2) * 8 / Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET;
    }

}
