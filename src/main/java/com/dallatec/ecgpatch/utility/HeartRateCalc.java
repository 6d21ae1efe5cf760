/*
 * Turns one block of heart-rate samples from the device into a single heart-rate value. The public
 * method makes a four-int XOR key from the first four characters of the device id. The private
 * method decodes the block with that key when isEncoded is true, or copies it as is, and then
 * passes the tail to Preprocess.HR.
 */
package com.dallatec.ecgpatch.utility;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HeartRateCalc {
    private static final String TAG = HeartRateCalc.class.getSimpleName();
    public static int decodeReceivedData(int[] encodedData,  int HRItemsCount,boolean isEncoded, String deviceId)
    {
        // deviceId needs at least four characters; a shorter one throws here, outside any try
        // block.
        char xorChar[] = deviceId.toCharArray();
        int[] xorArr = {(int) xorChar[0], (int) xorChar[1],(int) xorChar[2],(int) xorChar[3]};
        return decodeReceivedData(encodedData, HRItemsCount,isEncoded,xorArr);
    }

    private static int decodeReceivedData(int[] encodedData, int HRItemsCount,boolean isEncoded,int[] xorArr)
    {
        int[] decodedData = new int[HRItemsCount];
        if(isEncoded)
        {
            List<Integer> res = Baseline.NUS_Decode_for_HR(encodedData,HRItemsCount, xorArr);
            for (int i = 0; i<res.size(); i++){
                decodedData[i] = res.get(i);
            }
        }
        else {
            for (int i = 0; i < HRItemsCount; i++) {
                decodedData[i] = encodedData[i];
            }
        }
        Log.d(TAG,"raw HR data: " + "\n" + Arrays.toString(encodedData));
        Log.d(TAG,"\n" + "xor data:" + "\n" + Arrays.toString(decodedData));
        Log.d(TAG,"Preprocess.HR - len:" + HRItemsCount + " - xy.len:" + HRItemsCount);

        try {
            float neededHRAfterFiltering = 1;
            if (LibConfig.DeviceIsPocket())
                neededHRAfterFiltering = 0.8f ;

            // Pocket devices keep only the last 80% of samples: 50 items give round(40.0) = 40, so
            // indexes 10 to 49 go on; other devices keep all 50.
            int mustFeedToHR = Math.round(HRItemsCount * neededHRAfterFiltering);
            int[] filteredHRInput = ArrayUtils.subarray(decodedData, HRItemsCount-mustFeedToHR, HRItemsCount);
            Preprocess p = new Preprocess();
            char hr = p.HR(filteredHRInput, mustFeedToHR);
            Log.d(TAG, "Preprocess.HR - len:" + mustFeedToHR + " - xySafePart.len:" + filteredHRInput.length);
            Log.d(TAG, "hr Result: " + (int)hr);

            return hr;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG,"crash on HR calc");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Any exception during filtering or the HR step ends here with 0.
        return 0;
    }

}
