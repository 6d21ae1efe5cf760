package com.kc.heartlogic.wavelet;

import com.kc.heartlogic.ECGFileHeader;

import java.util.Arrays;

/**
 * Wavelet denoising of an ECG: each run of real samples between fake-sample markers is
 * decomposed with the Haar wavelet down to about 12 Hz, the detail coefficients are
 * soft-thresholded with the universal threshold (noise estimated from the finest level), and the
 * run is rebuilt. The length and the markers are kept.
 */
public class WaveletDenoiser<T> {

    public float[] Run(float[] samples, int fs) {
        float[] out = samples.clone();
        // Levels are log2(fs / 12.5) cut down to a whole number, at least 1: fs 250 gives 4 and fs
        // 500 gives 5.
        int levels = Math.max(1, (int) (Math.log(fs / 12.5) / Math.log(2)));
        int start = 0;
        while (start < samples.length) {
            // Markers are skipped, so they are never filtered and stay where they were in the
            // copy.
            while (start < samples.length && samples[start] == ECGFileHeader.FakeValueForSample)
                start++;
            int end = start;
            while (end < samples.length && samples[end] != ECGFileHeader.FakeValueForSample)
                end++;
            // A run of a single sample stays as it is.
            if (end - start >= 2)
                denoise(out, start, end, levels);
            start = end;
        }
        return out;
    }

    private static void denoise(float[] x, int start, int end, int levels) {
        int n = end - start;
        int block = 1 << levels;
        // block becomes the largest power of two not above n, so short runs get fewer levels. With
        // n 10 and 4 levels, block drops to 8, giving 3 levels.
        while (block > n)
            block >>= 1;
        // Rounds n up to a multiple of block: n 10 with block 8 gives 16.
        int padded = (n + block - 1) / block * block;
        double[] c = new double[padded];
        for (int i = 0; i < padded; i++)
            // symmetric extension past the end of the run
            c[i] = x[start + (i < n ? i : Math.max(0, 2 * n - 1 - i))];

        double threshold = -1;
        // Runs log2(block) times: with padded 16 and block 8, len is 16, 8, then 4.
        for (int len = padded; len >= padded / block * 2; len /= 2) {
            double[] tmp = new double[len];
            for (int i = 0; i < len / 2; i++) {
                tmp[i] = (c[2 * i] + c[2 * i + 1]) / Math.sqrt(2);
                tmp[len / 2 + i] = (c[2 * i] - c[2 * i + 1]) / Math.sqrt(2);
            }
            System.arraycopy(tmp, 0, c, 0, len);
            // The threshold is set once, from the finest detail level, and used on every level.
            if (threshold < 0) {
                double[] details = new double[len / 2];
                for (int i = 0; i < details.length; i++)
                    details[i] = Math.abs(tmp[len / 2 + i]);
                Arrays.sort(details);
                // With an even count this takes the upper of the two middle values.
                double sigma = details[details.length / 2] / 0.6745;
                threshold = sigma * Math.sqrt(2 * Math.log(padded));
            }
            for (int i = len / 2; i < len; i++)
                c[i] = Math.signum(c[i]) * Math.max(0, Math.abs(c[i]) - threshold);
        }

        // The inverse goes through the same lengths in the opposite order.
        for (int len = padded / block * 2; len <= padded; len *= 2) {
            double[] tmp = new double[len];
            for (int i = 0; i < len / 2; i++) {
                tmp[2 * i] = (c[i] + c[len / 2 + i]) / Math.sqrt(2);
                tmp[2 * i + 1] = (c[i] - c[len / 2 + i]) / Math.sqrt(2);
            }
            System.arraycopy(tmp, 0, c, 0, len);
        }
        // Only the run's own n samples are written back; the padding is dropped.
        for (int i = 0; i < n; i++)
            x[start + i] = (float) c[i];
    }
}
