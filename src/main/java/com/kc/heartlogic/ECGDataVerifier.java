/*
 * Undoes sample scrambling by XORing each sample with the Descrambler key for its position.
 * Samples pass through unchanged when scrambling is off or when they equal the fake-sample marker.
 */
package com.kc.heartlogic;

import android.util.Log;

public class ECGDataVerifier {
    private static final String TAG = ECGDataVerifier.class.getSimpleName();

    public static int run(
            boolean scramblingEnable,
            String sev,
            int integerData, // data to decrypt, this is the int base 10 value
            int sampleIdx    // index of the data contained in the packet
    ) {
        if (scramblingEnable == false) {
            return integerData;
        }
        // The fake marker is kept as-is, so the fake-aware helpers in ArrayListHelper can still
        // recognise it.
        if (integerData == ECGFileHeader.FakeValueForSample) {
            return integerData;
        }

        int key = Descrambler.getKey(sev, sampleIdx);
        int resDescram = integerData ^ key;

        Log.d(TAG, "Sample: " + integerData + "" + key + ", res: " + resDescram);
        return resDescram;
    }

    public static int[] run(boolean scramblingEnable, String sev, int[] samples) {
        int[] descramDecodeArr = new int[samples.length];

        // The array index serves as sampleIdx, so the key pattern starts again at index 0 for each
        // call and repeats every 12 samples.
        for (int a = 0; a < samples.length; a++) {
            descramDecodeArr[a] = ECGDataVerifier.run(scramblingEnable, sev, samples[a], a);
        }
        return descramDecodeArr;
    }
}
