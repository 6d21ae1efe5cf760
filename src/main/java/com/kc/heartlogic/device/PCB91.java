/*
 * Recognises the hardware version "ECG_V.9.1" ignoring case, and scales a raw integer sample by 11
 * divided by LibConfig.FULL_BITS_ECG_SAMPLE.
 */
package com.kc.heartlogic.device;

import com.kc.heartlogic.LibConfig;

public class PCB91 {
    private static final float PCB_ADC2MV_COEF = 11.0F / LibConfig.FULL_BITS_ECG_SAMPLE;

    public static boolean isValidHWVersion(String hwVersion) {
        return hwVersion != null && hwVersion.toLowerCase().equals("ECG_V.9.1".toLowerCase());
    }

    public static float convertADC2MV(int rawAmp) {
        return rawAmp * PCB_ADC2MV_COEF;
    }
}
