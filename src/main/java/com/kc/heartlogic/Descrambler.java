/*
 * Builds a per-sample XOR key from a hex string. Spaces and colons are removed, the digit at
 * sampleIdx mod 12 is read as hex, and then it is shifted left by 8 bits at positions 2, 5 and 8
 * or by 4 bits elsewhere.
 */
package com.kc.heartlogic;

import android.util.Log;

public class Descrambler {

    private static final String TAG = Descrambler.class.getSimpleName();

    public static int getKey(String sev, int sampleIdx) {
        sev = sev.trim().replace(" ", "");
        sev = sev.trim().replace(":", "");

        // The cleaned string needs a character at mapIdx, so it must hold 12 characters once
        // sampleIdx reaches 11; e.g. sampleIdx 14 gives mapIdx 2, and a digit A (10) gives 10 << 8
        // = 2560.
        int mapIdx = sampleIdx % 12;
        int x = 0;

        int decVal = Integer.parseInt(String.valueOf(sev.charAt(mapIdx)), 16);

        // the hex digit is shifted by a byte at positions 2, 5 and 8, by a nibble elsewhere
        switch (mapIdx % 12) {
            case 2:
            case 5:
            case 8:
                x = decVal << 8 + 0;
                break;
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                x = decVal << 4 + 0;
                break;
        }
        Log.d(TAG, "Descrambler.getKey - sampleIndex: " + sampleIdx + ", mapIdx: " + mapIdx + ", decVal:" + decVal + ", res: " + x);
        return x;
    }
}
