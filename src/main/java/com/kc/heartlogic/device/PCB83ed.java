/*
 * Recognises the hardware version "8.3.ED" ignoring case, and scales a raw integer sample by 11
 * divided by LibConfig.FULL_BITS_ECG_SAMPLE.
 */
package com.kc.heartlogic.device;

import com.kc.heartlogic.LibConfig;

public class PCB83ed {
    private static final float PCB_ADC2MV_COEF = 11.0F / LibConfig.FULL_BITS_ECG_SAMPLE;

    public static boolean isValidHWVersion(String hwVersion) {
        return hwVersion != null && hwVersion.toLowerCase().equals("8.3.ED".toLowerCase());
    }

    public static float convertADC2MV(int rawAmp) {
        return rawAmp * PCB_ADC2MV_COEF;
    }
}
