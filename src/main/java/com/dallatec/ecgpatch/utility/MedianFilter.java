/*
 * Moves a byte-range signal toward a baseline of 127 by subtracting a running median of the last
 * 150 samples, clamping each output to 0..255, and storing each median in binders at the same
 * index. An input of 150 samples or fewer is returned as the same array, unchanged. binders must
 * be at least as long as values.
 */
package com.dallatec.ecgpatch.utility;

import java.util.Arrays;

public class MedianFilter {

    public static int[] execute(final int[] values, int[] binders) {

        final int medianSize = 150;
        final int medianStartIndex = 149;

        if (values.length <= medianSize) {
            return values;
        }

        int[] result = new int[values.length];

        // The first 149 samples have no full window, so they are copied unchanged and binders is
        // not written at those indices.
        System.arraycopy(values, 0, result, 0, medianStartIndex);

        for (int i = medianStartIndex; i < values.length; i++) {

            final int[] window = new int[medianSize];

            System.arraycopy(values, i - medianSize + 1, window, 0, medianSize);

            Arrays.sort(window);

            // Takes the mean of sorted indices 74 and 75 with integer division. Example: a median
            // of 140 gives v=13, so an input sample of 150 becomes 137.
            int median = (window[medianSize / 2 - 1] + window[medianSize / 2]) / 2;

            binders[i] = median;
            int v = (median - 127);

            if (median == 127) {
                result[i] = values[i];
            } else {
                if (median > 127) {
                    if (values[i] > v) {
                        result[i] = values[i] - v;
                    } else {
                        result[i] = 0;
                    }
                } else {
                    if (values[i] + (v * -1) < 255) {
                        result[i] = values[i] + (v * -1);
                    } else {
                        result[i] = 255;
                    }
                }
            }
        }

        return result;
    }

}
