/*
 * Removes a slowly varying baseline from an ECG-like sample array and re-centres the result on a
 * chosen level. apply cuts the input into blocks and sizes a median window for each block from the
 * heart rate implied by the R-peak indices inside it. It pads the block with neighbouring samples
 * and passes it to filterSignal2, which subtracts the medFilt2 median baseline from each sample.
 * The padded ends are trimmed so the kept pieces line up one for one with the input, and then the
 * baseline level is added back. Input samples equal to ECGFileHeader.FakeValueForSample come out
 * as that value, and results are built as Integer or Float to follow the input's element class.
 */
package com.kc.heartlogic.dsp;

import android.util.Log;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.ECGFileHeader;
import com.kc.heartlogic.LibExHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AdaptiveMedianFilter<T extends Number & Comparable<? super T>> {
    private final static String TAG = AdaptiveMedianFilter.class.getSimpleName();

    /**
     * Works in blocks of sampleRate*8 samples, each padded on both sides so the median window
     * sees real neighbours, then keeps only the unpadded part.
     */
    public T[] apply(T[] input, int sampleRate, int[] rpeaks, final T p_avg) {
        // rpeaks holds sample indices into input and is matched against each block's range [i,
        // iTo). It may be null or empty, and then every block uses the 60 bpm window. Any
        // exception in this block falls back to the mean-removal path in the catch block.
        try {
            Log.d(TAG, "**************** Run AdaptiveMedianFilter ****************");
            Log.d(TAG, "input.length: " + input.length + ", rpeaks.length: " + (rpeaks != null && rpeaks.length > 0 ? rpeaks.length : 0));
            Log.d(TAG, "rpeaks: " + (rpeaks != null && rpeaks.length > 0 ? Arrays.toString(rpeaks) : "--"));
            Log.d(TAG, "input: " + Arrays.toString(input));

            List<T> finalResult = new ArrayList<>();

            // Block length is eight times sampleRate; with sampleRate 250 that is 2000
            // samples per block.
            final int calculateRateOnSegmentSize = sampleRate * 8;
            for (int i = 0; i < input.length; i += calculateRateOnSegmentSize) {
                int iTo = Math.min(i + calculateRateOnSegmentSize, input.length);
                Log.d(TAG, "ecg.len: " + input.length + ", i: " + i + ", iTo: " + iTo);

                // Each block gets its own window, so a change in heart rate between blocks changes
                // how strongly that block is smoothed.
                final int medianWindowSize = getMedianWindowSize(sampleRate, rpeaks, i, iTo);

                // The pad is half the window plus one on each side, so the median at a block edge
                // sees real neighbours. With window 225 the pad is 113, clipped at 0 and at
                // input.length.
                int compensateWidth = (medianWindowSize / 2) + 1;// plus 1 for rounding odd to even cases
                int iWithCompensateLeft = Math.max(0, i - compensateWidth);
                int iToWithCompensateRight = Math.min(input.length, iTo + compensateWidth);

                T[] ecgsegment = ArrayUtils.subarray(input, iWithCompensateLeft, iToWithCompensateRight);
                Log.d(TAG, "ecgSegment: " + Arrays.toString(ecgsegment));

                Log.d(TAG, "filterSignal2 call start");
                final List<T> filtered = filterSignal2(ecgsegment, medianWindowSize);
                Log.d(TAG, "filterSignal2 call end");


                // This step trims the segment back to the block. For input length 5000, block
                // 2000..4000 and pad 113, the segment covers 1887..4113 (2226 samples), so
                // positions 113 to 2113 are kept, exactly 2000 samples.
                int segmentPosfrom = 0;
                int segmentPosTo = ecgsegment.length;

                int iiToLen = iTo - i;
                if(iiToLen < ecgsegment.length) { // means that iWithCompensateLeft/compensateWidth is used
                    // overwrite actual start/end (without compensation) in array
                    if(iWithCompensateLeft < i)
                        segmentPosfrom = i - iWithCompensateLeft;

                    if(iTo < iToWithCompensateRight)
                        segmentPosTo = ecgsegment.length - (iToWithCompensateRight - iTo);
                }

                Log.d(TAG, "------------------------------ecg.len: " + input.length + "---------------------------------------");
                Log.d(TAG, "i: " + i + ", iTo: " + iTo + ", iiToLen: " + iiToLen +  ", ecgsegmentLen: " + ecgsegment.length);
                Log.d(TAG, "medianWindowSize: " + medianWindowSize + ", compensateWidth: " + compensateWidth);
                Log.d(TAG, "iWithCompensateLeft: " + iWithCompensateLeft + ", iToWithCompensateRight: " + iToWithCompensateRight);
                Log.d(TAG, "segmentPosfrom: " + segmentPosfrom + ", segmentPosTo: " + segmentPosTo + ", len: " + (segmentPosTo - segmentPosfrom));
                Log.d(TAG, "-----------------------------------------------------------------------------------------");

                // Blocks are appended in order and each one adds iTo - i samples. finalResult
                // therefore has input.length entries, and its index i matches input[i].
                finalResult.addAll(filtered.subList(segmentPosfrom, segmentPosTo));
            }

            Log.d(TAG, "finalResultSize:" + finalResult.size());
            Log.d(TAG, "output: " + StringUtils.join(finalResult, ','));

            // The baseline to add back is p_avg when it is given. Otherwise it is 2048 when the
            // input's mean without unreadable samples exceeds 50, and 0 in every other case.
            Number avgValue;
            Number p_avg_local = ArrayListHelper.avg_ignoreFake(input);
            if(p_avg != null) {
                avgValue = p_avg;
            }
            else if(p_avg_local.floatValue() > 50f) {
                avgValue = 2048;
            }
            else {
                avgValue = 0f;
            }

            //consider unreadable samples (value 40) which come in the input.
            Number[] finalResult_n = (Number[])java.lang.reflect.Array.newInstance(finalResult.get(0).getClass(), finalResult.size());
            for(int i = 0; i < finalResult.size(); i++) {
                // Filtered values are deviations from the median baseline, so adding avgValue
                // re-centres them. For an Integer array the sum is truncated by asElementOf.
                finalResult_n[i] = asElementOf(finalResult_n, input[i].floatValue() == ECGFileHeader.FakeValueForSample ? ECGFileHeader.FakeValueForSample : (avgValue.floatValue() + finalResult.get(i).floatValue()));
            }
            Log.d(TAG, "avg: " + avgValue + ", finalResult: " + StringUtils.join(finalResult_n, ','));
            return (T[]) finalResult_n;
        }
        catch (Exception ex) {
            // apply needs a non-empty input. With none, finalResult.get(0) throws, and the
            // fallback's input[0] throws as well, so the exception reaches the caller.
            Log.e(TAG, "Crash:" + ex.getMessage()); ex.printStackTrace();
            LibExHandler.addExData(TAG, ex, ex.getMessage());

            // This uses the same baseline choice as the main path, but p_avg_local is also used to
            // remove the input's own mean from each sample.
            Number p_avg_local = ArrayListHelper.avg_ignoreFake(input);
            Number avgValue;
            if(p_avg != null) {
                avgValue = p_avg;
            }
            else if(p_avg_local.floatValue() > 50f) {
                avgValue = 2048;
            }
            else {
                avgValue = 0f;
            }

            // On failure the output is the input less its own mean, shifted to the chosen
            // baseline, keeping 40 markers.
            Number[] finalResult_n = (Number[])java.lang.reflect.Array.newInstance(input[0].getClass(), input.length);
            for(int i = 0; i < input.length; i++) {
                finalResult_n[i] = asElementOf(finalResult_n, input[i].floatValue() == ECGFileHeader.FakeValueForSample ? ECGFileHeader.FakeValueForSample : (avgValue.floatValue() + (input[i].floatValue() - p_avg_local.floatValue())));
            }

            Log.d(TAG, "avg: " + avgValue + ", finalResult: " + StringUtils.join(finalResult_n, ','));
            return (T[]) finalResult_n;
        }
    }


    /**
     * Averages the momentary heart rates of consecutive R-peaks inside one block and turns 90% of
     * one beat period into an odd median width. The rate stays at 60 bpm when the average comes
     * out 0 or a step throws, for example a zero divisor in getMomentaryHR when two peaks coincide
     * or msPerSample is 0.
     */
    private int getMedianWindowSize(int sampleRate, int[] rpeaks, int curEcgSegmentStart, int curEcgSegmentEnd) {
        int rateOnSegment = 60;

        // Integer division; sampleRate above 1000 gives 0 ms and sampleRate 0 throws
        // before the try.
        int msPerSample = 1000 / sampleRate;
        try {
            //calc heart rate based on rpeaks and samplesPerMS
            if (rpeaks != null && rpeaks.length > 0) {
                List<Integer> segrPeaks = new ArrayList<>();
                for (int j = 0; j < rpeaks.length; j++)
                {//TODO: may be optimized this part (getMedianWindowSize) because is used here two for loops (in this for and next)
                    // Only peaks inside the unpadded block count. Pairs are taken in array order,
                    // so ascending peaks give positive spacings.
                    if (curEcgSegmentStart <= rpeaks[j] && rpeaks[j] < curEcgSegmentEnd)
                        segrPeaks.add(rpeaks[j]);
                }

                List<Integer> individualRates = new ArrayList<>();
                for (int j = 1; j < segrPeaks.size(); j++) {
                    individualRates.add(getMomentaryHR(msPerSample, segrPeaks.get(j), segrPeaks.get(j - 1)));
                }
                // Each rate is truncated per pair and the average is cast to int. Peaks 250 and
                // 200 samples apart at 4 ms per sample give 60 and 75, which become 67.
                rateOnSegment = (int) ArrayListHelper.avg(individualRates);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Crash hrOnSegment:" + ex.getMessage()); ex.printStackTrace();
            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }
        if(rateOnSegment == 0) {
            Log.e(TAG, "hrOnSegment is ZERO");
            rateOnSegment = 60;//or different default value ?
        }

        // One beat at rateOnSegment bpm lasts 60/rate seconds and the window covers 90% of it. For
        // example, 120 bpm gives 0.45 s, which is 112 samples at 250 Hz, then made 111 to be odd.
        float flexibleWindowDur = (60f / rateOnSegment) * 0.9f;
        int medianWindowSize = getMedianFilterWidth(sampleRate, flexibleWindowDur);
        if(rateOnSegment == 60) {
            Log.e(TAG, "medianWindowSize: " + medianWindowSize + ", flexibleWindowDur: " + flexibleWindowDur);
        }
        return medianWindowSize;
    }

    private int getMomentaryHR(int msPerSample, int peak, int prev_peak) {
        // Beats per minute from the peak spacing; 4 ms per sample and peaks 250 apart give
        // 60000 / (250*4) = 60.
        return 60000 / ((peak - prev_peak) * msPerSample);
    }

    int getMedianFilterWidth(int sampleRate, float duration_sec) {
        // Width in samples is sampleRate times seconds; 250 * 0.9 truncates to 225.
        int medianWindowSize = (int) (sampleRate * duration_sec);
        // Odd widths stay as they are and even widths drop by one, for example 224 becomes 223.
        // The window then has a single middle element.
        medianWindowSize += ((medianWindowSize % 2) - 1); // force it to be odd
        return medianWindowSize;
    }

    /**
     * Computes the median of a k-wide window centred on each sample. Windows near the ends are
     * filled out by repeating the first or last sample. The medians are Integer when the window
     * elements are Integer and Float otherwise.
     */
    T[] medFilt2(T[] array, int k) {
        List<T> base = new ArrayList<>(Arrays.asList(array));
        Number base0 = base.get(0);
        Number baseEnd = base.get(base.size() - 1);

        List<Number> xi = new ArrayList<>();
        int half = (k - 1) / 2;
        for (int i = 0; i < array.length; i++) {
            int startSubArrayIndex = Math.max(0, i - half);
            int endSubArrayIndex = Math.min(i + half + 1, array.length);

            List<T> subarray = new ArrayList<>(base.subList(startSubArrayIndex, endSubArrayIndex));
            // Near the start the clipped window is short on the left, so copies of the first
            // sample go in front. Near the end, copies of the last sample go at the back. When the
            // window touches both ends, each pass adds one copy at each end.
            while (subarray.size() < k) {
                //TODO: SHOULD THIS CASE BE SUPPORTED ???????????????????
                if (startSubArrayIndex == 0 && endSubArrayIndex == array.length) {
                    Log.e(TAG, "subarray is too small!");
                } else if (startSubArrayIndex == 0 || endSubArrayIndex == array.length) {
                } else {
                    Log.e(TAG, "subarray is suspicious!");
                }

                if (startSubArrayIndex == 0) {
                    subarray.add(0, (T)base0);
                }
                if (endSubArrayIndex == array.length) {
                    subarray.add((T)baseEnd);
                }
            }
            if (subarray.size() != k) {
                Log.e(TAG, "subarray size is wrong");
            }
            T[] subarrayArr = convertToArray(subarray, (T) new Float(0));
            if (base.get(i) != subarray.get(half)) {
                Log.e(TAG, "unBalanced data");
            }
            // With k = 2*half+1 values in the window, index half after sorting is the median.
            Arrays.sort(subarrayArr, (a, b) -> ((Comparable)a).compareTo(b));
            xi.add((subarrayArr[0].getClass() == Integer.class) ? (Number) Integer.valueOf(subarrayArr[half].intValue()) : Float.valueOf(subarrayArr[half].floatValue()));
        }

        // The first and last half outputs are replaced by the median at index half and at index
        // size-1-half, the first and last full-window medians.
        for (int i = 0; i < half; i++) {
            int idxStart = i;
            int idxEnd = xi.size() - 1 - idxStart;
            // The half outputs at each end are overwritten with the nearest full-window median.
            // Because i stays below half, index half itself never changes during this loop.
            xi.set(idxStart, xi.get(half));
            xi.set(idxEnd, xi.get(xi.size() - 1 - half));
        }

        // clear samples with 'unable to compute'
        //consider unreadable samples (value 40) which come in the input.
        try {
            // A median that came out as the unreadable marker where the input sample was readable
            // is replaced by the nearest non-marker median. The search moves outwards one step at
            // a time and prefers the earlier side at equal distance. If every median is the
            // marker, the value stays.
            for(int i = 0; i < xi.size(); i++) {
                if (xi.get(i).floatValue() == ECGFileHeader.FakeValueForSample && (array[i].floatValue() != ECGFileHeader.FakeValueForSample)) {
                    boolean performedCorrection = false;
                    for (int idxBefore = i - 1, idxAfter = i + 1; !performedCorrection && (idxBefore >= 0 || idxAfter < xi.size()); idxBefore--, idxAfter++) {
                        boolean posssibleValueBeBefore = (idxBefore >= 0) && (xi.get(idxBefore).floatValue() != ECGFileHeader.FakeValueForSample);
                        boolean posssibleValueBeAfter = (idxAfter < xi.size()) && (xi.get(idxAfter).floatValue() != ECGFileHeader.FakeValueForSample);

                        if (posssibleValueBeBefore) {
                            xi.set(i, xi.get(idxBefore));
                        } else if (posssibleValueBeAfter) {
                            xi.set(i, xi.get(idxAfter));
                        } else {
                            continue;
                        }
                        performedCorrection = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Crash hrOnSegment22:" + ex.getMessage()); ex.printStackTrace();
            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }
        return convertToArray((List<T>) (List<?>) xi, (T)new Float(0));
    }


    /**
     * The array's element type is the runtime class of the first list element, so the list must
     * not be empty.
     */
    T[] convertToArray(List<T> list, T zeroOfType) {
        Number[] finalResult = (Number[])java.lang.reflect.Array.newInstance(list.get(0).getClass(), list.size());
        for(int i = 0; i < list.size(); i++) {
            // Every element is a float sum, stored in the element type of the array.
            finalResult[i] = asElementOf(finalResult, zeroOfType.floatValue() + list.get(i).floatValue());
        }
        return (T[])finalResult;
    }

    // An Integer array takes the value truncated to an Integer, any other array a Float.
    private static Number asElementOf(Number[] array, float value) {
        return array instanceof Integer[] ? (Number) Integer.valueOf((int) value) : Float.valueOf(value);
    }

    /**
     * Returns the signal minus its running-median baseline, one value per input sample and in
     * order. For Integer input each difference is truncated toward zero.
     */
    List<T> filterSignal2(T[] ecg, int k) {
        // copy into an array of the input's element type
        Number[] ecgn = (Number[])java.lang.reflect.Array.newInstance(ecg[0].getClass(), ecg.length);
        for(int i = 0; i < ecg.length; i++) {
            ecgn[i] = ecg[i];
        }

        T[] baseline_hat = medFilt2((T[])ecgn, k);

        List<Number> result = new ArrayList<>();
        for (int j = 0; j < ecg.length; j++) {
            result.add(ecg[0].getClass() == Integer.class ? (Number) ((Float)(ecg[j].floatValue() - baseline_hat[j].floatValue())).intValue() : (Number) (ecg[j].floatValue() - baseline_hat[j].floatValue()));
        }
        return (List<T>) (List<?>) result;
    }
}
