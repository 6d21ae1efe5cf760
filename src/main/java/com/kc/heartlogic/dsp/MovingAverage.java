/*
 * Computes a centred moving average of a Float array while leaving unreadable samples (equal to
 * ECGFileHeader.FakeValueForSample) at their input value. exec chooses one of three paths. The
 * plain path uses a running mean with shrinking odd windows at both ends. The run path averages
 * whole runs of equal values and is used when two neighbours are equal. When markers exist but no
 * neighbours repeat, it takes the ratio of two recursive averages in which markers have zero
 * weight. Each path ends in checkReportedValues.
 */
package com.kc.heartlogic.dsp;

import com.kc.heartlogic.ECGFileHeader;
import com.kc.heartlogic.LibExHandler;

import java.util.ArrayList;
import java.util.List;

public class MovingAverage {
    private static final String TAG = MovingAverage.class.getSimpleName();

    private static boolean isUnreadableSample(float value, float filterSpecificVeryDifferentThanECGOffsetNumber) {
        return value == ECGFileHeader.FakeValueForSample;
    }

    /**
     * The three arrays are indexed together, so y and unReadableFlags must be at least
     * finalResult.length long.
     */
    static Float[] checkReportedValues(Float[] y, boolean[] unReadableFlags, Float[] finalResult) {
        // consider the final result which can have garbage values on not good samples positions with original signal values
        Float[] finalNoGrabageResult = new Float[finalResult.length];
        for(int k = 0; k < finalResult.length; k++) {
            finalNoGrabageResult[k] = unReadableFlags[k] ? y[k] : finalResult[k];
        }

        return finalNoGrabageResult;
    }

    public static Float[] exec(/*mathematically called 'x'*/Float[] y, int windowLength, float filterSpecificVeryDifferentThanECGOffsetNumber) {
        try {
            // Null or empty input returns an empty array, and so does any exception caught below.
            if(y == null || y.length == 0) {
                return new Float[0];
            }

            boolean[] unReadableFlags = new boolean[y.length];
            boolean requiresFiltering = false;
            for(int k = 0; k < y.length; k++) {
                unReadableFlags[k] = isUnreadableSample(y[k], filterSpecificVeryDifferentThanECGOffsetNumber);
                requiresFiltering |= unReadableFlags[k];
            }

            windowLength = Math.min(windowLength, y.length);
            // The window is first cut to y.length. Then even lengths drop by one and odd lengths
            // stay, so 4 becomes 3 and 5 stays 5.
            int movWin = windowLength - 1 + windowLength % 2;              // force an odd window length

            // set when two consecutive samples are equal
            boolean hasRepeatedSamples = false;
            for(int i = 1; i < y.length; i++) {
                if((y[i] - y[i - 1]) == 0f) {
                    hasRepeatedSamples = true;
                    break;
                }
            }

            if(movWin == 1 && !hasRepeatedSamples && !requiresFiltering) {
                // A window of one with nothing to fix returns the same array object, not a copy.
                return y;
            }
            else if(hasRepeatedSamples || requiresFiltering) {
                // Markers become 0 in the values and get weight 0 in a parallel array of ones.
                // Averaging both and dividing gives the mean of readable samples only. For
                // example, 2, marker, 4 over three samples gives (2+0+4)/3 divided by (1+0+1)/3,
                // which is 3.
                if(!hasRepeatedSamples)
                {
                    Float[] signalGoodSamples = new Float[y.length];
                    Float[] signalGoodSamplesCounts = new Float[y.length];
                    for(int j = 0; j < y.length; j++) {
                        signalGoodSamples[j] = unReadableFlags[j] ? 0 : y[j];
                        signalGoodSamplesCounts[j] = unReadableFlags[j] ? 0f : 1f;
                    }
                    Float[] a = exec(signalGoodSamples, windowLength, filterSpecificVeryDifferentThanECGOffsetNumber);
                    Float[] b = exec(signalGoodSamplesCounts, windowLength, filterSpecificVeryDifferentThanECGOffsetNumber);

                    Float[] aa = new Float[y.length];
                    for(int j = 0; j < Math.min(a.length, b.length); j++) {
                        aa[j] = a[j] / b[j];
                    }
                    return checkReportedValues(y, unReadableFlags, aa);
                }
                else // else - optimized version for cases when same values come one after the other e.g. {1,1,2,3,3,3,4,5,5,5}
                {
                    float[] signalGoodSamplesCounts = new float[y.length];
                    for(int j = 0; j < y.length; j++) {
                        signalGoodSamplesCounts[j] = unReadableFlags[j] ? 0f : 1f;
                    }

                    Float[] signalGoodSamples = new Float[y.length];
                    for(int j = 0; j < y.length; j++) {
                        signalGoodSamples[j] = unReadableFlags[j] ? 0f : y[j];
                    }

                    Float[] movav = new Float[y.length];
                    for(int i = 0; i < y.length; i++) {
                        // Every sample in a run of equal values copies the run's first result, so
                        // each run is averaged once.
                        if(i > 0 && y[i] == y[i - 1]) {
                            movav[i] = movav[i - 1];
                            continue;
                        }

                        int runEnd = i;
                        while(runEnd < (y.length - 1)) {
                            if(y[runEnd + 1] != y[runEnd])
                                break;
                            runEnd++;
                        }

                        // edges adds enough samples on each side to reach windowLength. It is
                        // capped by the shorter side, so the window is centred on the run before
                        // it is widened.
                        int edges = (int) Math.ceil(Math.max(0f, (windowLength - ((runEnd - i + 1))) / 2f));
                        edges = Math.min(edges, i);
                        edges = Math.min(edges, y.length - 1 - runEnd);

                        // Both window ends are then widened to cover whole runs of equal values.
                        int currWindowStart = i - edges;
                        while(currWindowStart > 0 && y[currWindowStart] == y[currWindowStart - 1]) {
                            currWindowStart--;
                        }

                        int currWindowEnd = runEnd + edges;
                        while(currWindowEnd >= 0 && currWindowEnd < y.length - 1) {
                            if(y[currWindowEnd] != y[currWindowEnd + 1])
                                break;
                            currWindowEnd++;
                        }

                        // Example: with y = {1,1,2,3,3,3,4} and windowLength 3, the run {2} at
                        // index 2 gets edges 1. Its window 1..3 grows to 0..5, which gives
                        // (1+1+2+3+3+3)/6 ≈ 2.17.
                        movav[i] = 0f;

                        // consider unreadable samples which come in the input (weighted by 0).
                        if(currWindowStart >= 0 && currWindowStart < y.length && currWindowEnd >= 0 && currWindowEnd < y.length && currWindowStart <= currWindowEnd) {
                            float currWindowSizeUsed = 0f;
                            for(int kk = currWindowStart; kk <= currWindowEnd; kk++) {
                                movav[i] += signalGoodSamples[kk];
                                currWindowSizeUsed += signalGoodSamplesCounts[kk];
                            }
                            // The sum is divided by the count of readable samples in the window,
                            // not by the window length.
                            movav[i] /= currWindowSizeUsed;
                        }
                    }

                    return checkReportedValues(y, unReadableFlags, movav);
                }
            }
            else {
                // s holds trailing sums scaled by 1/movWin. From index movWin-1 onward, s[p] is
                // the mean of y[p-movWin+1..p], and the earlier partial entries are dropped at
                // assembly.
                float r = 1 / ((float) movWin);
                List<Float> s = new ArrayList<Float>();
                int pos = 0;
                while(pos < y.length) {
                    Double acc = 0d;
                    if(pos < movWin - 1) {
                        for(int ii = 0; ii <= pos; ii++) {
                            acc += y[pos - ii];
                        }
                    }
                    else {
                        for(int ii = 0; ii < movWin; ii++) {
                            acc += y[pos - ii];
                        }
                    }

                    s.add(((Double) (acc * r)).floatValue());

                    pos++;
                }

                List<Float> s01 = new ArrayList<Float>();
                Double s0 = 0d;
                pos = 0;
                // The leading edge holds means of the first 1, 3, 5, ... samples, (movWin-1)/2
                // values in all, so each mean is centred on its sample. For movWin 5 these are the
                // means of y[0] and of y[0..2].
                while(pos < movWin - 1 - 1) {
                    s0 += y[pos];
                    if(pos % 2 == 0)
                        s01.add(((Double) (s0 / (pos + 1))).floatValue());
                    pos++;
                }

                List<Float> s11 = new ArrayList<Float>();
                Double s1 = 0d;
                pos = y.length - 1;
                int counter = 0;
                int step = movWin - 2;
                // Trailing edge is built from the last sample backwards with the same odd counts,
                // each put in front so it comes out in order.
                while(pos >= y.length - movWin + 3 - 1) {
                    counter++;
                    s1 += y[pos];
                    // step falls by one per sample, so its parity matches at the odd counts 1, 3, 5
                    if(step % 2 == (movWin - 2) % 2)
                        s11.add(0, ((Double) (s1 / counter)).floatValue());
                    pos--;
                    step--;
                }

                List<Float> result = new ArrayList<Float>();
                result.addAll(s01);
                // The assembled length is (movWin-1)/2 + (y.length-movWin+1) + (movWin-1)/2 =
                // y.length, so output index j lines up with y[j].
                result.addAll(s.subList(movWin - 1, s.size()));
                result.addAll(s11);

                return checkReportedValues(y, unReadableFlags, result.toArray(new Float[0]));
            }
        }
        catch (Exception mSE) {
            LibExHandler.addExData(TAG, mSE, mSE.getMessage());
            return new Float[0];
        }
    }
}
