/*
 * Holds library-wide settings as static state: PCB version, sample bit width and derived sample
 * constants, PDF export switches, the activation switch and app name choice.
 * HAS_LEAD_OFF_DETECTION, ADC_ZERO and GAIN_RAW_VALUE_FOR_12BIT are computed once at class
 * initialization from pcb_version, which starts as PCB_8. A later setPCBVersion changes what the
 * PCBisVer checks return but not those three values.
 */
package com.kc.heartlogic;

import android.content.Context;

import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;

public class LibConfig {
    private static boolean POCKET_MODE;
    private static boolean BUILD_FOR_LAB;
    public static boolean getBuildForLab(){return BUILD_FOR_LAB;}
    public static boolean DeviceIsPocket() {
        return POCKET_MODE;
    }
    private static int SAMPLE_BIT_COUNT_IN_BLE_PACKET =12;
    public static int getSampleBitCount() {
        return SAMPLE_BIT_COUNT_IN_BLE_PACKET;
    }
    /**
     * 2 to the power 12 gives 4096 possible sample values.
     */
    public static int FULL_BITS_ECG_SAMPLE = (int)Math.pow(2,SAMPLE_BIT_COUNT_IN_BLE_PACKET);
    /**
     * 12 bits / 8 = 1.5, rounded up to 2 bytes per sample.
     */
    public static int SAMPLE_BYTE_COUNT_IN_DB_PACKET = (int)Math.ceil(LibConfig.getSampleBitCount()/8f);
    public enum CHANNEL_TYPES {SINGLE,DUAL,Six_CHANNEL}
    public enum PCB_VERSION_TYPES {PCB_6,PCB_8,PCB_8_ed,PCB_9,PCB_ALPHA}
    private static PCB_VERSION_TYPES pcb_version = PCB_VERSION_TYPES.PCB_8;

    public static void setPCBVersion(PCB_VERSION_TYPES PCBVerSetting){
        pcb_version=PCBVerSetting;
    }
    public  static PCB_VERSION_TYPES getPCBVersion() {
        return pcb_version;
    }
    public  static boolean PCBisVer8() {
        return LibConfig.getPCBVersion() == PCB_VERSION_TYPES.PCB_8;
    }
    public  static boolean PCBisVer8ed() {
        return LibConfig.getPCBVersion() == PCB_VERSION_TYPES.PCB_8_ed;
    }
    public static boolean PCBisVerAlpha() {
        return LibConfig.getPCBVersion() == PCB_VERSION_TYPES.PCB_ALPHA;
    }
    public  static boolean PCBisVer9() {
        return LibConfig.getPCBVersion()==PCB_VERSION_TYPES.PCB_9;
    }

    /**
     * PCB_6 and PCB_ALPHA are not included, which makes Battery use the single coin cell table for
     * them.
     */
    public static boolean PCBVerIsInUsed(){
        return PCBisVer8() || PCBisVer8ed() || PCBisVer9();
    }
    public static final boolean HAS_LEAD_OFF_DETECTION = PCBisVer8()||PCBisVer8ed()||PCBisVer9()||PCBisVerAlpha();

    /**
     * With PCB_8 and 2 bytes per sample the zero level is 1615; otherwise it is half the sample
     * range, 2048 for 12 bits.
     */
    public static int ADC_ZERO = PCBisVer8() && LibConfig.SAMPLE_BYTE_COUNT_IN_DB_PACKET==2?1615:FULL_BITS_ECG_SAMPLE /2;
    public static final int GAIN_RAW_VALUE_FOR_12BIT = PCBisVer8()?190:540;

    /**
     * Null, blank and unmatched strings all map to PCB_8; the PCB91 check runs first, so a string
     * matching both checks maps to PCB_9.
     */
    public static PCB_VERSION_TYPES convertPCBstrToType(String PCBStr) {
        if(PCBStr==null || PCBStr.trim().length()==0) return PCB_VERSION_TYPES.PCB_8;
        if(PCB91.isValidHWVersion(PCBStr)) return PCB_VERSION_TYPES.PCB_9;
        if(PCB83ed.isValidHWVersion(PCBStr)) return PCB_VERSION_TYPES.PCB_8_ed;
        return PCB_VERSION_TYPES.PCB_8;
    }

    public static String PCBtoShortString (PCB_VERSION_TYPES PCBType) {
        return PCBType.name().toLowerCase().replaceAll("","").replaceAll("","").replaceAll("_","");
    }

    private static boolean PDF_COLORIZE_CRITICAL_POINTS = false;
    public static boolean getPdfColorizeCriticalPoints(){return PDF_COLORIZE_CRITICAL_POINTS;}

    private static boolean PDF_REDUCE_FILE_SIZE = true;
    public static void setPdfReduceFileSize(boolean pdfReduceFileSize){PDF_REDUCE_FILE_SIZE=pdfReduceFileSize;}
    public static boolean getPdfReduceFileSize(){return PDF_REDUCE_FILE_SIZE;}

    public static String getAppName(Context c) {
        return c.getResources().getString(POCKET_MODE?R.string.appNamePocket:R.string.appNamePatch);
    }

    /**
     * When false, Utils.appIsActivated reports the app as activated without reading storage.
     */
    public static boolean WithActivationCode = true;
}
