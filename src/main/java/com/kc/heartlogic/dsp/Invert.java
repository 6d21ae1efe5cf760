/*
 * Flips an ECG-like Float array upside down while keeping it in the same vertical range. Each
 * sample except the unreadable marker is negated, then shifted so the midpoint of the inverted
 * extremes lands on the original midpoint. For example, values spanning 0 to 100 have midpoint 50,
 * and the negated span -100 to 0 has midpoint -50. A sample of 10 therefore becomes -10 + 50 + 50
 * = 90. Any exception returns the input array unchanged.
 */
package com.kc.heartlogic.dsp;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.ECGFileHeader;
import com.kc.heartlogic.LibExHandler;

import org.apache.commons.lang3.ArrayUtils;

//inversed version of S(k)
public class Invert {
    private static final String TAG = Invert.class.getSimpleName();

    public static Float[] Run(Float[] values)
    {
        Float[] newValues = null;
        try
        {
            newValues = new Float[values.length];
            float[] currInverse = new float[values.length];
            // 40 marks an unreadable sample and is kept as is
            for(int i = 0; i < values.length; i++) {
                currInverse[i] = (values[i] == ECGFileHeader.FakeValueForSample) ? values[i] : (-1f * values[i]);
            }
            float[] ecgOffsetEstimates = ArrayListHelper.getMinMax_ignoreFakes(ArrayUtils.toPrimitive(values));
            float[] inverseOffsetEstimates = ArrayListHelper.getMinMax_ignoreFakes(currInverse);

            float ecgOffset = (ecgOffsetEstimates[0] + ecgOffsetEstimates[1]) / 2;
            float inverseOffset = (inverseOffsetEstimates[0] + inverseOffsetEstimates[1]) / 2;

            for (int i = 0; i < newValues.length; i++)
            {
                newValues[i] = (currInverse[i] == ECGFileHeader.FakeValueForSample) ? currInverse[i] : (currInverse[i] - inverseOffset + ecgOffset);
            }

            return newValues;
        }
        catch(Exception ex)
        {
            LibExHandler.addExData(TAG, ex, ex.getMessage());
            return values;
        }
    }
}
