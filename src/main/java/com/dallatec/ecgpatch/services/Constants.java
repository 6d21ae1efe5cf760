/*
 * Defines byte codes for gain levels, AGC, sleep mode and memory clearing, plus four raw gain
 * values that are chosen once, when the class loads, from the configured BLE sample bit count.
 */
package com.dallatec.ecgpatch.services;

import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.ECG_SAMPLE_RESOLUTION;
import com.kc.heartlogic.LibConfig;

public class Constants {
    public static final Byte GAIN_MIN = 1;
    public static final Byte GAIN_1 = 2;
    public static final Byte GAIN_2 = 4;
    public static final Byte GAIN_MAX = 8;
    /**
     * AGC_OFF and AGC_ON reuse the values of GAIN_MIN (1) and GAIN_1 (2), so each pair compares
     * equal.
     */
    public static final Byte AGC_OFF = GAIN_MIN;
    public static final Byte AGC_ON = GAIN_1;

    public static final Byte SLEEP_MODE_ON = 18;

    public static final Byte CLEAR_MEM_ON = 23;
    public static final Byte CLEAR_MEM_OFF = 24;

    /**
     * If the BLE sample bit count matches the 12-bit resolution value, all four raw gain values
     * become the same library constant; otherwise they are 560, 860, 1000 and 1200.
     */
    public static final int GAIN_RAW_VALUE_0 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
            LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 560;
    public static final int GAIN_RAW_VALUE_1 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
                LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 860;
    public static final int GAIN_RAW_VALUE_2 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
            LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 1000;
    public static final int GAIN_RAW_VALUE_3 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
            LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 1200;

}
