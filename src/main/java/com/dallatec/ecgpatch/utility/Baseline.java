package com.dallatec.ecgpatch.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands a compressed stream of (sample, count) pairs into a linear interpolation between
 * consecutive samples.
 */
public class Baseline {
    /**
     * Decode for heart rate
     *
     * @param total_ECG_values   sample values at even indexes, count of interpolated values at odd indexes
     * @param total_ECG_Marks    number of items of total_ECG_values to use
     * @param loop_interpolation not used
     * @return Return interpolated ECG values for current packet
     */
    public static List<Integer> NUS_Decode_for_HR(int[] total_ECG_values, int total_ECG_Marks, int[] loop_interpolation) {
        int[] g_EUS_ECG_Items = new int[total_ECG_Marks];
        for (int i = 0; i < total_ECG_Marks; i++) {
            g_EUS_ECG_Items[i] = total_ECG_values[i];
        }

        List<Integer> ret = new ArrayList<>();

        // An odd trailing item has no count partner, so it is dropped before decoding.
        total_ECG_Marks = total_ECG_Marks % 2 == 1 ? total_ECG_Marks - 1 : total_ECG_Marks;
        if (total_ECG_Marks < 2) return ret; //can't decode
        // The last pair only serves as the end point of the previous segment; its own count is
        // never expanded. Items {100, 2, 200, 5} give 100 and 150, each scaled by 0.8 to 80 and
        // 120.
        for (int marktotal = 0; marktotal < total_ECG_Marks - 2; marktotal += 2) {
            for (int j = 0; j < g_EUS_ECG_Items[marktotal + 1]; j++) {
                double interpolation = (g_EUS_ECG_Items[marktotal + 2] - g_EUS_ECG_Items[marktotal]) * ((double) j / (double) g_EUS_ECG_Items[marktotal + 1]) + g_EUS_ECG_Items[marktotal];
                int interpolated = (int) (interpolation * 0.8);

                ret.add(interpolated);
            }
        }
        return ret;
    }

}
