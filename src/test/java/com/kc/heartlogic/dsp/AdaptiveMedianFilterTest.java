/*
 * Checks AdaptiveMedianFilter in three cases: medFilt2's windowed median at the array edges, apply
 * on Float and Integer samples, and the fallback output that apply gives when it fails.
 */
package com.kc.heartlogic.dsp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveMedianFilterTest {

    private final AdaptiveMedianFilter<Float> filter = new AdaptiveMedianFilter<>();

    @Test
    public void lastOutputsRepeatTheLastFullWindowMedian() {
        Float[] x = {1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 20f};

        // With window 5 the first full window {1..5} has median 3, which the first two outputs
        // copy. The last full window {5,6,7,8,20} has median 7, which the last two outputs copy,
        // so the outlier 20 never appears.
        assertArrayEquals(new Float[]{3f, 3f, 3f, 4f, 5f, 6f, 7f, 7f, 7f}, filter.medFilt2(x, 5));
    }

    @Test
    public void errorFallbackKeepsTheSignalUpright() {
        // a sample interval of 0 fails inside apply, which then shifts the input to the baseline
        Float[] out = filter.apply(new Float[]{10f, 20f, 30f}, 0, null, 100f);

        // Every sample rises by 80 here, which moves the middle value 20 onto the baseline 100.
        assertArrayEquals(new Float[]{90f, 100f, 110f}, out);
    }

    @Test
    public void integerSamplesComeBackAsIntegers() {
        AdaptiveMedianFilter<Integer> ints = new AdaptiveMedianFilter<>();
        Integer[] spike = new Integer[400];
        Arrays.fill(spike, 5);
        spike[200] = 405;
        Integer[] filtered = new Integer[400];
        Arrays.fill(filtered, 100);
        filtered[200] = 500;

        // A flat 5 is moved to the baseline 100, and the 400-count spike keeps its height, ending
        // at 500.
        assertArrayEquals(filtered, ints.apply(spike, 200, null, 100));
        assertArrayEquals(new Integer[]{90, 100, 110}, ints.apply(new Integer[]{10, 20, 30}, 0, null, 100)); // error fallback
    }
}
