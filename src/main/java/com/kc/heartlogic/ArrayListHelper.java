/*
 * Static helpers for sample arrays and lists: averages, absolute values, min and max searches,
 * conversions between float and double arrays, and string dumps for logging. The variants named
 * ignoreFake and ignoreFakes skip entries equal to ECGFileHeader.FakeValueForSample. Before any
 * work, null or empty input returns a fixed result in the averaging, absolute value and min/max
 * helpers, and in the list form of ArrayToString.
 */
package com.kc.heartlogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayListHelper {

    /**
     * Elements must be Number instances; the result is always a Float cast to T, so a caller that
     * binds T to another type fails with a cast error where it uses the result. Null or empty
     * input gives 0.
     */
    public static <T> T avg_ignoreFake(T[] array) {
        float avg = 0;
        if (array == null || array.length == 0) return (T) new Float(avg);
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (((Number) array[i]).floatValue() != ECGFileHeader.FakeValueForSample) {
                avg += ((Number) array[i]).floatValue();
                count++;
            }
        }

        return (T) new Float(avg / count);
    }

    /**
     * Each element is turned into text and then parsed, so any element whose toString is a number
     * works, e.g. [1, 2, 6] gives 9 / 3 = 3.0; null or empty input gives 0.
     */
    public static <T> float avg(List<T> array) {
        float avg = 0;
        if (array == null || array.size() == 0) return avg;

        for (int i = 0; i < array.size(); i++) {
            avg += Float.parseFloat("" + array.get(i));
        }

        return avg / array.size();
    }

    public static List<Double> abs(List<Double> array) {
        // Null or empty input is handed back as the same reference, not as a new list.
        if (array == null || array.size() == 0) return array;

        List<Double> res = new ArrayList<Double>();
        for (int i = 0; i < array.size(); i++)
            res.add(Math.abs(array.get(i)));
        return res;
    }

    /**
     * finds and returns min and max in given array
     *
     * @param res         array to search
     * @param minMaxIndex its indices of found min and max; exmaple ={indexOfMin,indexOfMax}
     * @return float[]{min,max}
     */
    public static float[] getMinMax(float[] res, int[] minMaxIndex) {
        // Sentinel start values mean that null or empty input returns {Float.MAX_VALUE,
        // -Float.MAX_VALUE} and leaves minMaxIndex untouched; minMaxIndex needs at least two
        // slots.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        if (res == null || res.length <= 0) {
            return new float[]{min, max};
        }
        for (int i = 0; i < res.length; i++) {
            // The strict comparisons keep the first index when an extreme value repeats, e.g. {3,
            // 1, 1} records index 1 as the minimum.
            if (res[i] < min) {
                min = res[i];
                minMaxIndex[0] = i;
            }
            if (max < res[i]) {
                max = res[i];
                minMaxIndex[1] = i;
            }
        }
        return new float[]{min, max};
    }

    public static float[] getMinMax_ignoreFakes(float[] res) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        if (res == null || res.length <= 0) {
            return new float[]{min, max};
        }
        for (int i = 0; i < res.length; i++) {
            // If every element is skipped, the sentinel pair is returned unchanged.
            if (res[i] == ECGFileHeader.FakeValueForSample || Math.abs(res[i]) == Double.MAX_VALUE) {
                continue;
            }
            max = Math.max(max, res[i]);
            min = Math.min(min, res[i]);
        }
        return new float[]{min, max};
    }

    public static double[] getMinMax_ignoreFakes(Collection<Double> res) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        if (res == null || res.size() <= 0) {
            return new double[]{min, max};
        }
        for (double singleRes : res) {
            if (singleRes == ECGFileHeader.FakeValueForSample || Math.abs(singleRes) == Double.MAX_VALUE) {
                continue;
            }
            max = Math.max(max, singleRes);
            min = Math.min(min, singleRes);
        }
        return new double[]{min, max};
    }

    /**
     * Formatted mode writes each value as 8 hex digits plus ", ", e.g. 255 becomes "000000FF, ";
     * plain mode writes decimal plus ","; the trailing separator is kept in both modes.
     */
    public static String ArrayToString(List<Integer> samples, boolean formatedOutput) {
        String dt = "";
        if (samples == null || samples.size() == 0) return dt;
        for (int i = 0; i < samples.size(); i++) {
            if (formatedOutput)
                dt += String.format("%08X, ", samples.get(i));
            else
                dt += samples.get(i) + ",";
        }
        return dt;
    }

    /**
     * Unlike the list form, null input throws here, and an empty array gives an empty string.
     */
    public static String ArrayToString(byte[] samples, boolean formatedOutput) {
        String dt = "";
        for (int i = 0; i < samples.length; i++) {
            if (formatedOutput)
                dt += String.format("%02X ", samples[i]);
            else
                dt += (samples[i] & 0xFF) + ",";
        }
        return dt;
    }

    public static double[] absArray(double[] array) {
        // Null or empty input is returned as-is; otherwise a new array is filled.
        if (array == null || array.length == 0) return array;

        double[] res = new double[array.length];
        for (int i = 0; i < res.length; i++)
            res[i] = Math.abs(array[i]);
        return res;
    }

    public static double[] convertFloatsToDoubles(float[] input)
    {
        if (input == null)
        {
            return null;
        }
        double[] output = new double[input.length];
        for (int i = 0; i < input.length; i++)
        {
            // Going through the float's decimal text keeps short values short, e.g. 0.1f becomes
            // 0.1 instead of the 0.10000000149011612 a direct widening gives.
            output[i] = Double.valueOf(input[i]+"");
        }
        return output;
    }

    public static float[] convertDoublesToFloats(double[] input)
    {
        if (input == null)
        {
            return null;
        }
        try {
            float[] output = new float[input.length];
            for (int i = 0; i < input.length; i++)
                output[i] = (float) input[i];
            return output;
        }catch(Exception ex){
            ex.printStackTrace();
            return new float[0];
        }
    }

    public static float[] convertToArray(List<Float> list){
        float[] arr = new float[list.size()];
        for(int i = 0; i < list.size(); i++){
            // Each element is unboxed, so a null entry throws NullPointerException.
            arr[i] = list.get(i);
        }
        return arr;
    }
}
