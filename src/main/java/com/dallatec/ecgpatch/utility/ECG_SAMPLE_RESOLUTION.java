/*
 * Lists the supported ECG sample widths, with Val returning the bit count.
 */
package com.dallatec.ecgpatch.utility;

public enum ECG_SAMPLE_RESOLUTION {
    BIT_8(8),
    BIT_12(12);

    private int sampleRes;

    ECG_SAMPLE_RESOLUTION(int res) {
        sampleRes = res;
    }

    public int Val() {
        return sampleRes;
    }
}
