/*
 * Detects heartbeats in an ECG trace with a Pan-Tompkins style pipeline and derives an average
 * heart rate. runOnADCsamples converts raw ADC counts to millivolts and passes them to
 * runOnMVsamples, which splits the trace at sentinel samples into contiguous runs and analyses
 * each long run on its own. For each run, doFirstBlocks filters, differentiates, squares and
 * window-integrates the samples. doSecondBlocks then finds peaks in the integrated trace with
 * findPeaks, classifies them with adaptive signal and noise levels, and locates each accepted beat
 * in the filtered trace. Run results are shifted back to whole-trace indices and merged, and the
 * only state shared between calls is the sampling rate fs set at construction.
 */
package com.kc.heartlogic.PanTompkins;

import com.github.psambit9791.jdsp.signal.Convolution;
import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.ECGFileHeader;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.LibExHandler;
import com.kc.heartlogic.PanTompkins.filtfilt.Filtfilt;
import com.kc.heartlogic.Utils;
import com.kc.heartlogic.dsp.MovingAverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

public class PanTompkins {

    private static final String TAG = PanTompkins.class.getSimpleName();

    /**
     * Inclusive sample range [startIndex, endIndex] of an uninterrupted run of real samples;
     * ordering by len() lets runOnMVsamples process the longest runs first.
     */
    public static class signalSegment implements Comparable {
        int startIndex;
        int endIndex;

        public signalSegment() {
        }

        public signalSegment(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        /**
         * endIndex is inclusive, so this is one less than the sample count: a run covering samples
         * 10..19 has len() 9.
         */
        public Integer len() {
            return this.endIndex - this.startIndex;
        }

        /**
         * A null argument compares as equal rather than throwing; any argument that is not a
         * signalSegment makes the cast throw ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            if (o == null) {
                return 0;
            } else {
                return this.len().compareTo(((signalSegment) o).len());
            }
        }
    }

    /**
     * Sampling rate in samples per second; every window below is a fraction of it rounded to
     * samples, e.g. 0.15 s is 30 samples at fs=200.
     */
    private int fs;

    /**
     * True when the index is at or below -fs; runOnMVsamples removes R peaks from the front of a
     * run's list while this holds.
     */
    private boolean peakIsInSkipSecs(int idxPeak) {
        return idxPeak <= (this.fs * -1);
    }

    public PanTompkins(int fs) {
        this.fs = fs;
    }

    /**
     * Front half of the detector: appends the filtered trace to outFiltered and its
     * squared-derivative moving-window integral to outIntegrated. Both outputs are appended only
     * at the very end, so if any step throws, the exception is logged and both lists stay
     * unchanged. Every intermediate stage is divided by its own maximum absolute value, putting it
     * in [-1, 1]; a stage that is entirely zero becomes NaN instead (0/0).
     */
    private void doFirstBlocks(ArrayList<Double> rawEcgSamples, boolean bInverseDirection, ArrayList<Double> outFiltered, ArrayList<Double> outIntegrated) {
        ArrayList<Double> Signal_Reg = null;
        ArrayList<Double> gamma_To_Ssec = null;
        try {
            // Works on a copy so the caller's list is not modified; with bInverseDirection each
            // sample is negated first.
            ArrayList<Double> plRawEcgSamples = new ArrayList<>();
            for (int iPl = 0; iPl < rawEcgSamples.size(); iPl++)
                plRawEcgSamples.add(bInverseDirection ? rawEcgSamples.get(iPl) * -1.0 : rawEcgSamples.get(iPl));
            rawEcgSamples = plRawEcgSamples;
            // At 200 Hz the mean is removed and two fixed four-tap coefficient sets are applied in
            // sequence, each followed by normalisation; any other rate applies a single seven-tap
            // set directly to the raw samples, without mean removal.
            if (this.fs == 200) {
                float avg = ArrayListHelper.avg(rawEcgSamples);
                for (int i = 0; i < rawEcgSamples.size(); i++) {
                    double val = rawEcgSamples.get(i);
                    rawEcgSamples.set(i, val - avg);
                }
                ArrayList<Double> bCoeff = new ArrayList<Double>() {
                    {
                        this.add(+0.00475);
                        this.add(+0.01425);
                        this.add(+0.01425);
                        this.add(+0.00475);
                    }
                };
                ArrayList<Double> aCoeff = new ArrayList<Double>() {
                    {
                        this.add(1.0);
                        this.add(-2.25008);
                        this.add(1.75640);
                        this.add(-0.46831);
                    }
                };
                // Filtfilt.doFiltfilt takes the numerator list first and the denominator list
                // second; each result is normalised before it feeds the next stage.
                ArrayList<Double> Signal_Step_Low = Filtfilt.doFiltfilt(bCoeff, aCoeff, rawEcgSamples);
                double dA = Collections.max(ArrayListHelper.abs(Signal_Step_Low));
                for (int iL = 0; iL < Signal_Step_Low.size(); iL++) {
                    double val = Signal_Step_Low.get(iL);
                    Signal_Step_Low.set(iL, val / dA);
                }
                bCoeff = new ArrayList<Double>() {
                    {
                        this.add(0.85449);
                        this.add(-2.56349);
                        this.add(2.56349);
                        this.add(-0.85449);
                    }
                };
                aCoeff = new ArrayList<Double>() {
                    {
                        this.add(1.0);
                        this.add(-2.68615);
                        this.add(2.41965);
                        this.add(-0.73016);
                    }
                };
                Signal_Reg = Filtfilt.doFiltfilt(bCoeff, aCoeff, Signal_Step_Low);
                dA = Collections.max(ArrayListHelper.abs(Signal_Reg));
                for (int iL = 0; iL < Signal_Reg.size(); iL++) {
                    double val = Signal_Reg.get(iL);
                    Signal_Reg.set(iL, val / dA);
                }
            } else {
                ArrayList<Double> bCoeff = new ArrayList<Double>() {
                    {
                        this.add(0.00289);
                        this.add(0.00000);
                        this.add(-0.00869);
                        this.add(0.00000);
                        this.add(0.00869);
                        this.add(0.00000);
                        this.add(-0.00289);
                    }
                };
                ArrayList<Double> aCoeff = new ArrayList<Double>() {
                    {
                        this.add(1.00000);
                        this.add(-5.17477);
                        this.add(11.34710);
                        this.add(-13.49770);
                        this.add(9.18842);
                        this.add(-3.39482);
                        this.add(0.53207);
                    }
                };
                Signal_Reg = Filtfilt.doFiltfilt(bCoeff, aCoeff, rawEcgSamples);
                double dA = Collections.max(ArrayListHelper.abs(Signal_Reg));
                for (int iL = 0; iL < Signal_Reg.size(); iL++) {
                    double val = Signal_Reg.get(iL);
                    Signal_Reg.set(iL, val / dA);
                }
            }

            // A denominator of just {1} makes the next Filtfilt call a pure five-tap FIR
            // derivative.
            ArrayList<Double> gamma = new ArrayList<>();
            gamma.add(1.0);
            ArrayList<Double> coeffGamma = new ArrayList<>();
            if (this.fs == 200) {
                // 25 = 200/8, so these taps are the general formula below evaluated at fs=200.
                coeffGamma.add(25.0);
                coeffGamma.add(50.0);
                coeffGamma.add(0.0);
                coeffGamma.add(-50.0);
                coeffGamma.add(-25.0);
            } else {
                // the same five-point derivative at any rate: (1/8T) * {1, 2, 0, -2, -1}, T = 1/fs
                for (double c : new double[]{1, 2, 0, -2, -1}) coeffGamma.add(c * this.fs / 8.0);
            }
            gamma_To_Ssec = Filtfilt.doFiltfilt(coeffGamma, gamma, Signal_Reg);
            double dA = Collections.max(ArrayListHelper.abs(gamma_To_Ssec));
            for (int iL = 0; iL < gamma_To_Ssec.size(); iL++) {
                double val = gamma_To_Ssec.get(iL);
                gamma_To_Ssec.set(iL, val / dA);
            }
            // Squaring makes every sample non-negative and emphasises large slopes over small
            // ones: a normalised slope of 0.5 becomes 0.25, while 0.1 becomes 0.01.
            ArrayList<Double> squared_Sg = new ArrayList<>();
            for (Double iVal : gamma_To_Ssec) {
                squared_Sg.add(iVal * iVal);
            }
            double[] averaged = new double[0];
            // Integration window of 0.15 s rounded to samples: 30 at fs=200, and 38 at fs=250
            // because 37.5 rounds up.
            int intervalWidth = Math.round(0.15f * this.fs);
            // Traces no longer than the window go through MovingAverage.exec with arguments 5 and
            // 1f instead of the convolution.
            if (squared_Sg.size() <= intervalWidth) {
                Float[] blockBuffer = new Float[squared_Sg.size()];
                for (int nt = 0; nt < squared_Sg.size(); nt++) {
                    blockBuffer[nt] = squared_Sg.get(nt).floatValue();
                }
                blockBuffer = MovingAverage.exec(blockBuffer, 5, 1f);
                averaged = new double[blockBuffer.length];
                for (int it = 0; it < blockBuffer.length; it++) {
                    averaged[it] = blockBuffer[it];
                }
            } else {
                double[] winIntegratoinInput = ArrayUtils.toPrimitive(squared_Sg.toArray(new Double[0]));

                // Box kernel whose taps each equal 1/intervalWidth, so the convolution is a
                // running mean.
                double[] winIntegratoinCoef = new double[intervalWidth];
                Arrays.fill(winIntegratoinCoef, (float) 1 / (float) intervalWidth);
                Convolution c = new Convolution(winIntegratoinInput, winIntegratoinCoef);
                // Full convolution returns n + intervalWidth - 1 samples, e.g. 2000 + 30 - 1 =
                // 2029 at fs=200. The integrated trace is therefore longer than the filtered one
                // and each integrated peak trails its source, which is why doSecondBlocks looks
                // back 0.15 s in the filtered trace and handles peaks past its end.
                averaged = c.convolve("full");
            }
            outFiltered.addAll(Signal_Reg);
            for (double tmp : averaged) {
                outIntegrated.add(tmp);
            }
        } catch (Exception ex) {
            // Errors are recorded through LibExHandler and not rethrown; callers then see empty
            // outputs.
            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }
    }

    /**
     * Local maxima of signal, thinned so that no two kept peaks are within round(0.2*fs)
     * samples (40 at fs=200). The tallest peak wins. Results are appended to Peaks and
     * PeaksIndices in index order.
     */
    private void findPeaks(double[] signal, ArrayList<Double> Peaks, ArrayList<Integer> PeaksIndices) {
        // Kept as a double so it can be compared directly with the index bounds below.
        double dMinPeakDistance = 0.20 * this.fs;
        dMinPeakDistance = Math.round(dMinPeakDistance);
        // slopeSigns[i] holds the sign of signal[i+1]-signal[i], so it has one entry fewer than
        // signal.
        ArrayList<Integer> slopeSigns = new ArrayList<>();
        for (int i = 0; i < signal.length - 1; i++) {
            if ((signal[i + 1] - signal[i]) > 0.0) {
                slopeSigns.add(1);
            } else if ((signal[i + 1] - signal[i]) < 0.0) {
                slopeSigns.add(-1);
            } else {
                slopeSigns.add(0);
            }
        }
        ArrayList<Integer> peakCandidates = new ArrayList<>();
        // A candidate is any index where the slope sign drops: rising to flat, flat to falling, or
        // rising to falling. For [0,2,2,1] the signs are [1,0,-1], giving candidates 1 and 2, so a
        // flat top yields two candidates and the thinning below keeps at most one. The first and
        // last samples can never be candidates.
        for (int k = 0; k < (slopeSigns.size() - 1); k++) {
            if ((slopeSigns.get(k + 1) - slopeSigns.get(k)) < 0) {
                peakCandidates.add(k + 1);
            }
        }
        ArrayList<Double> peakHeights = new ArrayList<>();
        for (int h_indx = 0; h_indx < peakCandidates.size(); h_indx++) {
            peakHeights.add(signal[peakCandidates.get(h_indx)]);
        }
        // SortablePeaks pairs each candidate's position t in peakCandidates with its height; after
        // the sort and reverse, qs lists candidate sample indices in that ranking order.
        ArrayList<SortablePeaks> qsSortablePeaks = new ArrayList<>();
        for (int t = 0; t < peakHeights.size(); t++) {
            qsSortablePeaks.add(new SortablePeaks(t, peakHeights.get(t)));
        }
        Collections.sort(qsSortablePeaks);
        Collections.reverse(qsSortablePeaks);
        ArrayList<Integer> qsIDsSorted = new ArrayList<>();
        for (int nk = 0; nk < qsSortablePeaks.size(); nk++) {
            qsIDsSorted.add(qsSortablePeaks.get(nk).getID());
        }
        ArrayList<Integer> qs = new ArrayList<>();
        for (int it : qsIDsSorted) {
            qs.add(peakCandidates.get(it));
        }

        boolean[] flags = new boolean[qs.size()];
        Arrays.fill(flags, false);

        // Greedy suppression in ranking order: each still-unflagged index flags every unflagged
        // index within ±dMinPeakDistance, itself included, then clears its own flag. A flagged
        // index is never used as a centre, so at fs=200 with ranked peaks at 100, 130 and 145,
        // index 100 flags 130, and 145 survives even though it is only 15 samples from 130.
        for (int idx = 0; idx < qs.size(); idx++) {
            if (!flags[idx]) {
                for (int idxQs = 0; idxQs < qs.size(); idxQs++) {
                    flags[idxQs] = !flags[idxQs] ? (qs.get(idxQs).doubleValue() >= (qs.get(idx).doubleValue() - dMinPeakDistance) && qs.get(idxQs).doubleValue() <= (qs.get(idx).doubleValue() + dMinPeakDistance)) : flags[idxQs];
                }
                flags[idx] = false;
            }
        }
        ArrayList<Integer> Peaks_ii = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) {
            if (!flags[i])
                Peaks_ii.add(qs.get(i));
        }
        // Survivors are reordered by sample index before output, so Peaks and PeaksIndices stay
        // aligned entry for entry.
        Collections.sort(Peaks_ii);
        PeaksIndices.addAll(Peaks_ii);
        for (int i = 0; i < Peaks_ii.size(); i++) {
            Peaks.add(signal[Peaks_ii.get(i)]);
        }


    }

    /**
     * Back half of the detector: walks each integrated-trace peak in time order and classifies it
     * as signal or noise against two threshold pairs, FLevel for the integrated trace and TLevel
     * for the filtered trace. It returns the candidate indices, the R peak indices in the filtered
     * trace, and per-peak traces of levels and thresholds. Both arrays must be non-empty, since
     * Collections.max throws NoSuchElementException on an empty list.
     */
    private ResultInfo doSecondBlocks(double[] Signal_filtered, double[] Signal_integrated) {
        ResultInfo output = new ResultInfo();
        ArrayList<Double> Peaks = new ArrayList<>();
        ArrayList<Integer> PeaksIndices = new ArrayList<>();
        findPeaks(Signal_integrated, Peaks, PeaksIndices);
        ArrayList<Double> SSIG_ss = new ArrayList<>();
        ArrayList<Integer> SIDX_ss = new ArrayList<>();
        ArrayList<Double> RPeaks = new ArrayList<>();
        ArrayList<Integer> RPeaksIndices = new ArrayList<>();
        ArrayList<Double> NOISE_ss = new ArrayList<>();
        ArrayList<Integer> NIDX_ss = new ArrayList<>();
        ArrayList<Double> lookIntoSFL = new ArrayList<>();
        // Levels are seeded from the first two seconds, or from the whole trace if it is shorter:
        // signal level = max/3, noise level = mean/2, primary threshold = signal level and
        // secondary threshold = noise level. For example, a max of 0.9 and a mean of 0.06 give 0.3
        // and 0.03.
        int nEnd = Math.min(this.fs * 2, Signal_integrated.length);
        for (int isfl = 0; isfl < nEnd; isfl++)
            lookIntoSFL.add(Signal_integrated[isfl]);
        double max_lisfl = Collections.max(lookIntoSFL);
        double avg_lisfl = ArrayListHelper.avg(lookIntoSFL);
        double SIGNAL_FLevel_Win = max_lisfl / 3.0;
        double NOISE_FLevel_Win = avg_lisfl / 2.0;
        double Threshold_FLevel_Win = SIGNAL_FLevel_Win;
        double Threshold_FLevel_Win_20 = NOISE_FLevel_Win;
        // maximum of the current search window in the filtered signal
        double TMS = 0.0;
        double SIGNAL_TLevel_Win, NOISE_TLevel_Win, Threshold_TLevel_Win, Threshold_TLevel_Win_20;
        ArrayList<Double> lookIntoSTL = new ArrayList<>();
        nEnd = Math.min((this.fs * 2), Signal_filtered.length);
        for (int isfl = 0; isfl < nEnd; isfl++)
            lookIntoSTL.add(Signal_filtered[isfl]);
        double max_listl = Collections.max(lookIntoSTL);
        double avg_listl = ArrayListHelper.avg(lookIntoSTL);
        SIGNAL_TLevel_Win = max_listl / 3.0;
        NOISE_TLevel_Win = avg_listl / 2.0;
        Threshold_TLevel_Win = SIGNAL_TLevel_Win;
        Threshold_TLevel_Win_20 = NOISE_TLevel_Win;
        // RR_ss_m is the latest mean of eight RR intervals; RR_m keeps the last such mean whose
        // newest interval was regular. Both stay null until nine signal peaks exist.
        Double RR_ss_m = null;
        Double RR_m = null;
        // TMS and idxTMS persist across iterations; a non-first peak lying less than 0.15 s from
        // the trace start matches neither branch below and reuses the previous peak's values.
        int idxTMS = 0;
        for (int kk = 0; kk < Peaks.size(); kk++) {
            int k = PeaksIndices.get(kk);
            // Inside means a full 0.15 s look-back window fits before the peak within the filtered
            // trace.
            boolean bPeakInside = PeaksIndices.get(kk) - Math.round(this.fs * 0.15) >= 0 && (PeaksIndices.get(kk) < Signal_filtered.length);
            boolean bPeakAtStart = false;
            if (!bPeakInside) {
                // The first peak with too little history uses the window from sample 0 up to the
                // peak.
                if (kk == 0) {
                    ArrayList<Double> integratedWindow = new ArrayList<>();
                    for (int integrationWindow = 0; integrationWindow <= PeaksIndices.get(kk); integrationWindow++)
                        integratedWindow.add(Signal_filtered[integrationWindow]);
                    TMS = Collections.max(integratedWindow);
                    // idxTMS is an offset into the window. Only in the start case does the
                    // window begin at 0, which makes it an absolute index.
                    idxTMS = integratedWindow.indexOf(TMS);
                    bPeakAtStart = true;
                } else if (PeaksIndices.get(kk) >= Signal_filtered.length) {
                    ArrayList<Double> integratedWindow = new ArrayList<>();
                    for (int integrationWindow = (int) (k - Math.round(this.fs * 0.15d)); integrationWindow < Signal_filtered.length; integrationWindow++)
                        integratedWindow.add(Signal_filtered[integrationWindow]);
                    TMS = Collections.max(integratedWindow);
                    idxTMS = integratedWindow.indexOf(TMS);
                }
            } else {
                ArrayList<Double> integratedWindow = new ArrayList<>();
                for (int integrationWindow = (int) (k - Math.round(this.fs * 0.15d)); integrationWindow <= PeaksIndices.get(kk); integrationWindow++) {
                    integratedWindow.add(Signal_filtered[integrationWindow]);
                }
                TMS = Collections.max(integratedWindow);
                idxTMS = integratedWindow.indexOf(TMS);
            }
            // Once nine signal peaks exist, the eight most recent RR intervals are averaged. If
            // the newest interval is at or below 92% or at or above 116% of that mean, both
            // primary thresholds are halved; otherwise the mean becomes the regular average. With
            // a mean of 160 samples, intervals up to 147.2 or from 185.6 count as irregular. The
            // halving affects only this peak's test, because the thresholds are recomputed from
            // the levels at the end of the iteration.
            if (SSIG_ss.size() >= 9) {
                ArrayList<Integer> RR = new ArrayList<>();
                for (int cntRR = SIDX_ss.size() - 9; cntRR < SIDX_ss.size() - 1; cntRR++) {
                    RR.add(SIDX_ss.get(cntRR + 1) - SIDX_ss.get(cntRR));
                }
                RR_ss_m = (double) ArrayListHelper.avg(RR);
                double high = (SIDX_ss.get(SIDX_ss.size() - 1) - SIDX_ss.get(SIDX_ss.size() - 2));
                if (high <= (0.92 * RR_ss_m) || high >= (1.16 * RR_ss_m)) {
                    Threshold_FLevel_Win *= 0.5;
                    Threshold_TLevel_Win *= 0.5;
                } else {
                    RR_m = RR_ss_m;
                }
            }
            // Prefers the regular average and falls back to the latest one.
            Double curRRAvg = null;
            if (RR_m != null)
                curRRAvg = RR_m;
            else if (RR_ss_m != null && RR_m == null)
                curRRAvg = RR_ss_m;

            // Search-back: when the gap since the last signal peak reaches round(1.66 x average),
            // e.g. 266 samples for an average of 160, the integrated trace is scanned from 0.2 s
            // after that peak to 0.2 s before this one. If the maximum beats the secondary
            // threshold, it is taken as a missed beat, its R peak is sought 0.15 s back in the
            // filtered trace, and the levels are updated with weight 0.25 instead of 0.125.
            if (curRRAvg != null && (PeaksIndices.get(kk) - SIDX_ss.get(SIDX_ss.size() - 1)) >= Math.round(curRRAvg * 1.66)) {
                ArrayList<Double> tmsWindow = new ArrayList<>();
                for (int idxPeaks = (int) (SIDX_ss.get(SIDX_ss.size() - 1) + Math.round(this.fs * 0.200)); idxPeaks < PeaksIndices.get(kk) - Math.round(this.fs * 0.200); idxPeaks++)
                    tmsWindow.add(Signal_integrated[idxPeaks]);
                Double maxl = Collections.max(tmsWindow);
                int idxMaxl = tmsWindow.indexOf(maxl);
                int xval = (int) (SIDX_ss.get(SIDX_ss.size() - 1) + Math.round(this.fs * 0.200) + idxMaxl);
                if (maxl != null && maxl > Threshold_FLevel_Win_20) {
                    SSIG_ss.add(maxl);
                    SIDX_ss.add(xval);
                    // Clamps the window end to the filtered trace's last sample, because xval
                    // comes from the longer integrated trace.
                    int firstTLevel_Peak = (xval < Signal_filtered.length) ? xval : (Signal_filtered.length - 1);
                    ArrayList<Double> integratedWindow = new ArrayList<>();
                    for (int integrationWindow = xval - (int) (Math.round(this.fs * 0.15d)); integrationWindow <= firstTLevel_Peak; integrationWindow++)
                        integratedWindow.add(Signal_filtered[integrationWindow]);
                    Double maxTIW = Collections.max(integratedWindow);
                    int idxMaxTIW = integratedWindow.indexOf(maxTIW);
                    if (maxTIW != null && maxTIW > Threshold_TLevel_Win_20) {
                        RPeaksIndices.add(xval - (int) (Math.round(this.fs * 0.15d)) + idxMaxTIW);
                        RPeaks.add(maxTIW);
                        SIGNAL_TLevel_Win = 0.25 * maxTIW + 0.75 * SIGNAL_TLevel_Win;
                    }
                    SIGNAL_FLevel_Win = 0.25 * maxl + 0.75 * SIGNAL_FLevel_Win;
                }
            }
            boolean handled_Peak = false;
            // Peaks at or above the primary threshold count as signal unless the slope test below
            // marks them as noise.
            if (Peaks.get(kk) >= Threshold_FLevel_Win) {
                // Slope test: with at least three signal peaks and this peak within 0.36 s of the
                // last one (72 samples at fs=200), the mean slope over the 0.075 s before this
                // peak (slopeBeforeTrue) is compared with the mean slope before the last signal
                // peak (slopeNow). A magnitude of at most half of slopeNow classifies the peak as
                // noise.
                if (SSIG_ss.size() >= 3 && ((PeaksIndices.get(kk) - SIDX_ss.get(SIDX_ss.size() - 1)) <= Math.round(this.fs * 0.360))) {
                    ArrayList<Double> integratedWindow = new ArrayList<>();
                    for (int integrationWindow = (int) (PeaksIndices.get(kk) - Math.round(this.fs * 0.075)); integrationWindow <= PeaksIndices.get(kk); integrationWindow++)
                        integratedWindow.add(Signal_integrated[integrationWindow]);
                    ArrayList<Double> diffs = new ArrayList<>();
                    for (int j = 0; j < integratedWindow.size() - 1; j++)
                        diffs.add(integratedWindow.get(j + 1) - integratedWindow.get(j));
                    double slopeBeforeTrue = ArrayListHelper.avg(diffs);
                    integratedWindow = new ArrayList<>();
                    for (int integrationWindow = (int) (SIDX_ss.get(SIDX_ss.size() - 1) - Math.round(this.fs * 0.075)); integrationWindow <= SIDX_ss.get(SIDX_ss.size() - 1); integrationWindow++)
                        integratedWindow.add(Signal_integrated[integrationWindow]);
                    diffs = new ArrayList<>();
                    for (int j = 0; j < integratedWindow.size() - 1; j++)
                        diffs.add(integratedWindow.get(j + 1) - integratedWindow.get(j));
                    double slopeNow = ArrayListHelper.avg(diffs);
                    if (Math.abs(slopeBeforeTrue) <= Math.abs(0.5 * slopeNow)) {
                        handled_Peak = true;
                        NOISE_ss.add(Peaks.get(kk));
                        NIDX_ss.add(PeaksIndices.get(kk));
                        NOISE_FLevel_Win = 0.125 * Peaks.get(kk) + 0.875 * NOISE_FLevel_Win;
                        NOISE_TLevel_Win = 0.125 * TMS + 0.875 * NOISE_TLevel_Win;
                    }
                }
                if (!handled_Peak) {
                    SSIG_ss.add(Peaks.get(kk));
                    SIDX_ss.add(PeaksIndices.get(kk));
                    // An R peak is recorded only if the filtered-trace maximum also clears its
                    // threshold; the integrated-trace levels are updated either way.
                    if (TMS >= Threshold_TLevel_Win) {
                        // Outside the start case the window began round(0.15*fs) before the peak,
                        // so that offset is added back; e.g. a peak at 500 with idxTMS 12 at
                        // fs=200 gives 482.
                        if (bPeakAtStart) {
                            RPeaksIndices.add(idxTMS);
                        } else {
                            RPeaksIndices.add((int) (PeaksIndices.get(kk) - Math.round(this.fs * 0.15) + idxTMS));
                        }
                        RPeaks.add(TMS);
                        SIGNAL_TLevel_Win = (0.125 * TMS) + 0.875 * SIGNAL_TLevel_Win;
                    }
                    SIGNAL_FLevel_Win = (0.125 * (Peaks.get(kk))) + 0.875 * SIGNAL_FLevel_Win;
                }
            } else if (Threshold_FLevel_Win_20 <= Peaks.get(kk) && Peaks.get(kk) < Threshold_FLevel_Win) {
                // Between the two thresholds a peak only moves the noise levels and is not listed
                // as noise.
                NOISE_FLevel_Win = 0.125 * Peaks.get(kk) + 0.875 * NOISE_FLevel_Win;
                NOISE_TLevel_Win = 0.125 * TMS + 0.875 * NOISE_TLevel_Win;
            } else if (Peaks.get(kk) < Threshold_FLevel_Win_20) {
                // Below the secondary threshold a peak is listed as noise and moves the noise
                // levels.
                NOISE_ss.add(Peaks.get(kk));
                NIDX_ss.add(PeaksIndices.get(kk));
                NOISE_FLevel_Win = 0.125 * (Peaks.get(kk)) + 0.875 * NOISE_FLevel_Win;
                NOISE_TLevel_Win = 0.125 * TMS + 0.875 * NOISE_TLevel_Win;
            }
            // Threshold = noise + 25% of the signal-noise gap, and the secondary threshold is half
            // of that: signal 0.8 and noise 0.2 give 0.35 and 0.175. The update is skipped while
            // both levels are zero, which keeps the previous thresholds.
            if (NOISE_FLevel_Win != 0 || SIGNAL_FLevel_Win != 0) {
                Threshold_FLevel_Win = NOISE_FLevel_Win + Math.abs(SIGNAL_FLevel_Win - NOISE_FLevel_Win) * 0.25;
                Threshold_FLevel_Win_20 = Threshold_FLevel_Win * 0.5;
            }
            if (NOISE_TLevel_Win != 0 || SIGNAL_TLevel_Win != 0) {
                Threshold_TLevel_Win = NOISE_TLevel_Win + Math.abs(SIGNAL_TLevel_Win - NOISE_TLevel_Win) * 0.25;
                Threshold_TLevel_Win_20 = Threshold_TLevel_Win * 0.5;
            }
            // One entry per candidate peak, so these traces line up with locs_out.
            output.sigL_ss.add(SIGNAL_FLevel_Win);
            output.noiseL_ss.add(NOISE_FLevel_Win);
            output.thrs_ss.add(Threshold_FLevel_Win);

            output.sigL_fs.add(SIGNAL_TLevel_Win);
            output.noiseL_fs.add(NOISE_TLevel_Win);
            output.thrs_fs.add(Threshold_TLevel_Win);
        }
        // locs_out holds every candidate peak; rPeaks holds accepted beats in acceptance order,
        // where a search-back beat precedes the peak that triggered it.
        output.locs_out.addAll(PeaksIndices);
        output.rPeaks.addAll(RPeaksIndices);

        return output;
    }

    /**
     * Splits the millivolt trace into runs of samples that differ from
     * ECGFileHeader.FakeValueForSample, analyses each long run separately, and merges the results
     * in whole-trace indices. Runs are processed longest first, so ret.rPeaks and ret.locs_out are
     * grouped by run in that order rather than sorted by time. Elements must not be null, since
     * each is unboxed.
     */
    public ResultInfo runOnMVsamples(final Float[] ecgSamplesMV) {

        ArrayList<signalSegment> arrSegments = new ArrayList<>();
        signalSegment lastSeg = null;
        // A sentinel closes the open run; a real sample opens a run if none is open and moves its
        // inclusive end forward.
        for (int idxSample = 0; idxSample < ecgSamplesMV.length; idxSample++) {
            if (ecgSamplesMV[idxSample].floatValue() == ECGFileHeader.FakeValueForSample) {
                if (lastSeg != null) {
                    arrSegments.add(new signalSegment(lastSeg.startIndex, lastSeg.endIndex));
                    lastSeg = null;
                }
            } else {
                if (lastSeg == null) {
                    lastSeg = new signalSegment();
                    lastSeg.startIndex = idxSample;
                }
                lastSeg.endIndex = idxSample;
            }
        }
        // Closes a run that reaches the last sample.
        if (lastSeg != null)
            arrSegments.add(new signalSegment(lastSeg.startIndex, lastSeg.endIndex));

        Collections.sort(arrSegments, Collections.reverseOrder());
        ResultInfo ret = new ResultInfo();
        ArrayList<Float> arrHR = new ArrayList<>();
        for (signalSegment s : arrSegments) {
            // Runs with len() up to 8*fs are skipped: at fs=200 a run needs len() above 1600, i.e.
            // at least 1602 samples.
            if (s.len() <= MIN_REQUIRED_SAMPLE_COUNT(this.fs))
                continue;
            //we must do this for each continuous part
            final signalSegment seg = s;
            ArrayList<Double> current_Integrated = new ArrayList<>();
            ArrayList<Double> currentFiltered = new ArrayList<>();
            // Each run starts with fresh levels and thresholds and keeps its original sign.
            this.doFirstBlocks(new ArrayList<Double>() {
                {
                    for (int idxSample = seg.startIndex; idxSample <= seg.endIndex; idxSample++) {
                        this.add(new Double(ecgSamplesMV[idxSample]));
                    }
                }
            }, false, currentFiltered, current_Integrated);

            double[] current_Integrated_Double = new double[current_Integrated.size()];
            int cntI = 0;
            for (Double tmpI : current_Integrated)
                current_Integrated_Double[cntI++] = tmpI;
            double[] currentFiltered_Double = new double[currentFiltered.size()];
            int cntF = 0;
            for (Double tmpF : currentFiltered)
                currentFiltered_Double[cntF++] = tmpF;
            ResultInfo thisSegmentResult = this.doSecondBlocks(currentFiltered_Double, current_Integrated_Double);
            if (thisSegmentResult == null)
                continue;
            //drop leading peaks that fall inside the skip time
            while (thisSegmentResult.rPeaks.size() > 0) {
                if (this.peakIsInSkipSecs(thisSegmentResult.rPeaks.get(0))) {
                    thisSegmentResult.rPeaks.remove(0);
                } else
                    break;
            }
            // Intervals are taken before the shift to whole-trace indices, which leaves them
            // unchanged because the whole run shares one offset.
            ArrayList<Integer> RR = new ArrayList<>();
            for (int cntRR = 0; cntRR < thisSegmentResult.rPeaks.size() - 1; cntRR++) {
                RR.add(thisSegmentResult.rPeaks.get(cntRR + 1) - thisSegmentResult.rPeaks.get(cntRR));
            }
            for (Integer idxPeak : thisSegmentResult.rPeaks) {
                ret.rPeaks.add(seg.startIndex + idxPeak);
            }
            ret.sigL_ss.addAll(thisSegmentResult.sigL_ss);
            ret.noiseL_ss.addAll(thisSegmentResult.noiseL_ss);
            ret.thrs_ss.addAll(thisSegmentResult.thrs_ss);

            ret.sigL_fs.addAll(thisSegmentResult.sigL_fs);
            ret.noiseL_fs.addAll(thisSegmentResult.noiseL_fs);
            ret.thrs_fs.addAll(thisSegmentResult.thrs_fs);
            for (Integer tmpD : thisSegmentResult.locs_out)
                ret.locs_out.add(seg.startIndex + tmpD);
            //now calculate HR of this block
            ArrayList<Float> computedIHRs = new ArrayList<>();
            // Instantaneous rate in beats per minute is fs*60/RR, e.g. 200*60/160 = 75.
            for (int cntIHR = 0; cntIHR < RR.size(); cntIHR++)
                computedIHRs.add((this.fs * 60f) / RR.get(cntIHR));
            if (computedIHRs.size() > 0) {
                arrHR.add(ArrayListHelper.avg(computedIHRs));
            }
        }

        // The overall rate is the plain mean of the run means, with each run counting once
        // whatever its length, truncated to int; it is 0 when no run produced an interval.
        ret.hr = (int) (arrHR.size() != 0 ? ArrayListHelper.avg(arrHR) : 0);
        return ret;
    }

    /**
     * Converts ADC counts to millivolts with Utils.convertADC2MV and runs the detector. Any
     * exception from conversion or detection is logged and becomes an empty ResultInfo with hr 0,
     * so callers never see it thrown.
     */
    public ResultInfo runOnADCsamples(final int[] ADClSamples, float VT, int VT_Offset, boolean bHigherResolution, LibConfig.PCB_VERSION_TYPES pcb_ver) {
        ResultInfo ret = null;
        try {
            Float[] ECG_mV = Utils.convertADC2MV(ADClSamples, VT, VT_Offset, bHigherResolution, pcb_ver);
            ret = this.runOnMVsamples(ECG_mV);
        } catch (Exception ex) {
            LibExHandler.addExData(TAG, ex, ex.getMessage());
            ret = new ResultInfo();
            ret.hr = 0;
        }
        return ret;
    }

    /**
     * Run-length threshold used by runOnMVsamples: eight seconds of samples at rate sf.
     */
    public static int MIN_REQUIRED_SAMPLE_COUNT(int sf) {
        return sf * 8;
    }

}
