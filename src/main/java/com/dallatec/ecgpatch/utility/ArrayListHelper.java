/*
 * Static helpers that average list values and turn lists and arrays into delimited text and back,
 * each building its result in one pass. ArrayToString01 writes comma-separated 0/1 digits that
 * String01ToArray parses back into booleans. The List and boolean helpers return 0, an empty
 * string or an empty array for null or empty input.
 */
package com.dallatec.ecgpatch.utility;

import com.kc.heartlogic.ECGFileHeader;

import java.util.Arrays;
import java.util.List;

public class ArrayListHelper {
    /**
     * Each element is parsed from its string form, so any non-numeric element makes parseFloat
     * throw; for [1, 2, 4] the sum 7 divided by 3 gives about 2.33.
     */
    public static <T> float avg(List<T> value) {
        float ret = 0f;
        if (value == null || value.size() == 0) return ret;
        for (int i = 0; i < value.size(); i++) {
            ret += Float.parseFloat(value.get(i) + "");
        }
        ret /= value.size();
        return ret;
    }

    /**
     * Returns {min, max} over samples that are not the fake marker; with no real samples both
     * starting values come back unchanged.
     */
    public static float[] getMinMax_ignoreFakes(float[] value) {
        float ret_min = Float.MAX_VALUE;
        float ret_max = Float.MIN_VALUE;

        if (value == null || value.length <= 0) return new float[] {ret_min, ret_max};
        for (int i = 0; i < value.length; i++) {
            if (value[i] == ECGFileHeader.FakeValueForSample) continue;//fake
            ret_max = Math.max(ret_max, value[i]);
            ret_min = Math.min(ret_min, value[i]);
        }
        return new float[] {ret_min, ret_max};
    }

    /**
     * Every entry, the last one included, is followed by a separator; hex mode pads to eight
     * digits, so 255 becomes 000000FF.
     */
    public static String ArrayToString(List<Integer> value, boolean convertToHex) {
        String ret = "";
        if (value == null || value.size() == 0) return ret;
        for (int i = 0; i < value.size(); i++) {
            if (convertToHex) {
                ret += String.format("%08X, ", value.get(i));
            } else {
                ret += value.get(i) + ",";
            }
        }
        return ret;
    }

    /**
     * Appends the separator after every item and then cuts the trailing one off, so [a, b] with
     * "-" gives a-b- and then a-b.
     */
    public static String Join(String separator, List<String> value) {
        String ret = "";
        if (value == null || value.size() == 0) return ret;
        for (int i = 0; i < value.size(); i++) {
            ret += value.get(i) + separator;
        }
        ret = ret.substring(0, ret.length() - separator.length());
        return ret;
    }

    /**
     * Relies on the Arrays.toString layout "[true, false]"; stripping spaces and brackets and
     * swapping the words gives 1,0.
     */
    public static String ArrayToString01(boolean[] value) {
        String ret = "";
        if (value == null || value.length == 0) return ret;
        ret = Arrays.toString(value);
        ret = ret.replace(" ", "");
        ret = ret.replace("[", "");
        ret = ret.replace("]", "");
        ret = ret.toLowerCase();
        ret = ret.replace("true", "1");
        ret = ret.replace("false", "0");
        return ret;
    }

    /**
     * Both "1,0" and "[true, false]" parse to {true, false}; any token other than 1 becomes false.
     */
    public static boolean[] String01ToArray(String value) {
        boolean[] ret = new boolean[0];
        if (value == null || value.length() == 0) return ret;
        value = value.replace(" ", "");
        value = value.replace("[", "");
        value = value.replace("]", "");
        value = value.toLowerCase();
        value = value.replace("true", "1");
        value = value.replace("false", "0");
        String[] values = value.split(",");
        ret = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = values[i].equals("1") ? true : false;
        }
        return ret;
    }

    /**
     * Decimal mode masks with 0xFF so a byte of -1 prints as 255 rather than -1.
     */
    public static String ArrayToString(byte[] value, boolean convertToHex) {
        String ret = "";
        for (int i = 0; i < value.length; i++) {
            if (convertToHex) {
                ret += String.format("%02X ", value[i]);
            } else {
                ret += (value[i] & 0xFF) + ",";
            }
        }
        return ret;
    }

    public static String ArrayToString(int[] value, boolean convertToHex) {
        String ret = "";
        for (int i = 0; i < value.length; i++) {
            if (convertToHex) {
                ret += String.format("%08X ", value[i]) + ",";
            } else {
                ret += value[i] + ",";
            }
        }
        return ret;
    }
}
