/*
 * Derives fixed axis ranges, zoom limits and the ADC midpoint from the sample width in Config and
 * the board version in LibConfig.
 */
package com.dallatec.ecgpatch.utility;

import com.kc.heartlogic.LibConfig;

public class GraphConfig {

    /**
     * With 12-bit samples this is 4096, so the largest sample value is 4095.
     */
    public static final int FULL_BITS_ECG_SAMPLE  = (int) Math.pow(2.0, Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET);
    public static final int MAX_POSSIBLE_ECG_SAMPLE_VALUE = FULL_BITS_ECG_SAMPLE - 1;

    // 8-bit samples: rounded up to a multiple of 50
    public static final int MAX_POSSIBLE_Y_VALUE = Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 1 ? (MAX_POSSIBLE_ECG_SAMPLE_VALUE + (50 - 1)) / 50 * 50 :  LibConfig.PCBisVer8() ? 2280 : MAX_POSSIBLE_ECG_SAMPLE_VALUE + 705;
    public static final int YAXIS_MAX_VALUE = MAX_POSSIBLE_Y_VALUE;
    public static final int YAXIS_MIN_VALUE = Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 1    ? 0 : LibConfig.PCBisVer8() ? 1216 : -705;
    public static final int YAXIS_PAN_MAX_VALUE = YAXIS_MAX_VALUE;
    public static final int YAXIS_ZOOM_MAX_VALUE = YAXIS_PAN_MAX_VALUE;
    public static final int ZOOM_LIMIT_IN_YAXIS = Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 1 ? 20 : MAX_POSSIBLE_Y_VALUE;
    public static final int ZOOM_LIMIT_IN_XAXIS = 20;
    public static boolean isEnabledZoomPan() {
        return LibConfig.PCBisVer9() || LibConfig.PCBisVerAlpha() || LibConfig.PCBisVer8ed();
    }
    /**
     * Apart from the one board and width combination, the zero line is half the full range, 2048
     * for 12 bits.
     */
    public static final int ADC_ZERO = LibConfig.PCBisVer8() && Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 2 ? 1615 :  FULL_BITS_ECG_SAMPLE / 2;

}
