/*
 * Compares MovingAverage.exec with a window of 5 against a hand-worked moving average whose window
 * narrows to 1 and 3 samples at the ends, within 1e-5.
 */
package com.kc.heartlogic.dsp;

import static org.junit.Assert.assertArrayEquals;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

public class MovingAverageTest {

    @Test
    public void plainSignalMatchesMatlabSmoothMoving() {
        Float[] y = {2f, 7f, 1f, 8f, 3f, 6f, 4f, 9f};
        // smooth(y, 5, 'moving'): the window shrinks to 1 and 3 samples at both edges
        float[] expected = {2f, (2 + 7 + 1) / 3f, (2 + 7 + 1 + 8 + 3) / 5f, (7 + 1 + 8 + 3 + 6) / 5f,
                (1 + 8 + 3 + 6 + 4) / 5f, (8 + 3 + 6 + 4 + 9) / 5f, (6 + 4 + 9) / 3f, 9f};

        assertArrayEquals(expected, ArrayUtils.toPrimitive(MovingAverage.exec(y, 5, 0f)), 1e-5f);
    }
}
