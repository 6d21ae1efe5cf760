// Stand-in for AChartEngine's MathHelper (the org.achartengine library is not served).
package org.achartengine.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Auxiliary class that handles some mathematical operations.
 */
public class MathHelper {
  /**
   * Number format to be used.
   */
  private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

  /**
   * Returns scale values for the given range and number of labels.
   * 
   * @param start the scale start
   * @param end the scale end
   * @param approxNumLabels the approximate number of labels
   * @return the labels
   */
  public static List<Double> getLabels(double start, double end, int approxNumLabels) {
    // The list is empty when approxNumLabels is zero or negative; computeLabels would otherwise
    // divide by it.
    List<Double> result = new ArrayList<Double>();
    if (approxNumLabels <= 0) {
      return result;
    }
    // FORMAT is shared with getConstantLabel, which sets 2 digits, so the precision must be set
    // again on every call.
    FORMAT.setMaximumFractionDigits(5);
    // For start 0, end 97 and 5 labels the step is 20, so the result is {0, 80, 20} and five
    // labels 0, 20, 40, 60 and 80 follow.
    double[] labels = computeLabels(start, end, approxNumLabels);
    // For an inverted range the span and the step are both negative, so the count is still
    // positive: (0 - 80) / -20 + 1 = 5.
    int n = (int) ((labels[1] - labels[0]) / labels[2]) + 1;
    for (int i = 0; i < n; i++) {
      double label = labels[0] + i * labels[2];
      try { // remove any double precision errors
        // Formatting to 5 fraction digits and parsing back turns values such as
        // 0.30000000000000004 into 0.3.
        label = FORMAT.parse(FORMAT.format(label)).doubleValue();
      } catch (ParseException e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      result.add(label);
    }
    return result;
  }

  public static List<Double> getConstantLabel(double start, double end, int approxNumLabels, int step) {
    List<Double> result = new ArrayList<Double>();
    if (approxNumLabels <= 0) {
      return result;
    }
    // This precision is never used below; it does change the shared FORMAT that getLabels relies
    // on.
    FORMAT.setMaximumFractionDigits(2);

    // Every whole number from ceil(start) up to, but not including, floor(end) that divides by
    // step becomes a label; approxNumLabels only acts as the empty-result guard. For start 0.3,
    // end 10.7 and step 5 the result is [5.0], because 10 is not below floor(end).
    double ceilingStart = Math.ceil(start);

    while (ceilingStart < Math.floor(end)) {
      if(ceilingStart % step == 0){
        result.add(ceilingStart);
      }
      ceilingStart = ceilingStart + 1;
    }
    return result;
  }

  /**
   * Computes the scale values.
   * 
   * @param start start
   * @param end end
   * @param approxNumLabels approximate number of labels
   * @return an array containing the start, end, and the step
   */
  private static double[] computeLabels(double start, double end, int approxNumLabels) {
    // Returns {first label, last label, step}. For a reversed range the labels run from high to
    // low and the step is negative.
    double s = start;
    double e = end;
    boolean inverted = false;
    // Nearly equal bounds give a zero step and a single label. The threshold is a float literal
    // widened to double.
    if (Math.abs(s - e) < 0.0000001f) {
      return new double[]{s, s, 0};
    }
    if (s > e) {
      inverted = true;
      s = end;
      e = start;
    }
    double approxStep = Math.abs(s - e) / approxNumLabels;
    double step = roundUp(approxStep);
    // Bounds snap inward to multiples of the step, so the labels never fall outside the range.
    double newStart = Math.ceil(s / step) * step;
    double newEnd = Math.floor(e / step) * step;
    if (inverted) {
      return new double[]{newEnd, newStart, step * -1};
    } else {
      return new double[]{newStart, newEnd, step};
    }
  }

  /**
   * Rounds the value up to the next round value (2, 5 or 10 times the
   * power of 10 below it).
   * 
   * @param step the number to be rounded
   * @return the rounded value
   */
  private static double roundUp(double step) {
    // largest power of 10 that's smaller than step
    int p = (int) Math.floor(Math.log10(step));
    // d is the mantissa, in [1, 10). For step 19.4, p is 1 and d is 1.94, which rounds up to 2,
    // giving 20.
    double d = step * Math.pow(10, -p);
    if (d > 5) {
      d = 10;
    } else if (d > 2) {
      d = 5;
    } else if (d > 1) {
      d = 2;
    }
    return d * Math.pow(10, p);
  }
}
