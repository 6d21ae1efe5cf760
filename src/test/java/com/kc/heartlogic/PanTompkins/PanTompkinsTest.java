/*
 * Runs PanTompkins on a generated ECG whose beats repeat every 60/bpm seconds, and checks the
 * reported heart rate. At 200 Hz it also checks every R-peak position; at 250 and 360 Hz it checks
 * the rate only.
 */
package com.kc.heartlogic.PanTompkins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PanTompkinsTest {

    /** A synthetic ECG at fs Hz: P, Q, R, S and T waves repeating at the given rate. */
    static Float[] syntheticEcg(int fs, double bpm, int seconds) {
        Float[] x = new Float[fs * seconds];
        double rr = 60.0 / bpm;
        for (int i = 0; i < x.length; i++) {
            double t = i / (double) fs;
            // ph is the time within the current beat. Each wave is a Gaussian at a fixed phase,
            // with the 1.2 R peak at 0.2 s, and the 0.3 Hz sine adds baseline wander.
            double ph = t % rr;
            x[i] = (float) (0.1 * Math.exp(-Math.pow((ph - 0.08) / 0.02, 2))
                    - 0.2 * Math.exp(-Math.pow((ph - 0.17) / 0.01, 2))
                    + 1.2 * Math.exp(-Math.pow((ph - 0.2) / 0.012, 2))
                    - 0.25 * Math.exp(-Math.pow((ph - 0.23) / 0.01, 2))
                    + 0.3 * Math.exp(-Math.pow((ph - 0.45) / 0.05, 2))
                    + 0.05 * Math.sin(2 * Math.PI * 0.3 * t));
        }
        return x;
    }

    @Test
    public void findsEveryRPeakAndTheHeartRate() {
        ResultInfo result = new PanTompkins(200).runOnMVsamples(syntheticEcg(200, 75, 40));

        assertEquals(75, result.hr);
        assertEquals(50, result.rPeaks.size());
        // At 200 Hz and 75 bpm a beat lasts 0.8 s, or 160 samples, and R sits at 0.2 s, or sample
        // 40. So peak i is expected at 40 + 160i, within 2 samples, and 40 s hold 50 beats.
        for (int i = 0; i < result.rPeaks.size(); i++)
            assertEquals(40 + 160 * i, result.rPeaks.get(i), 2);
    }

    @Test
    public void findsTheHeartRateAtOtherSamplingRates() {
        assertEquals(75, new PanTompkins(250).runOnMVsamples(syntheticEcg(250, 75, 40)).hr);
        assertEquals(75, new PanTompkins(360).runOnMVsamples(syntheticEcg(360, 75, 40)).hr);
    }
}
