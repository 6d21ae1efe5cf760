// Stand-in for AChartEngine's SeriesSelection (the org.achartengine library is not served).
package org.achartengine.model;

/**
 * A point of the chart picked by a touch.
 */
public class SeriesSelection {
  private final double mXValue;
  private final double mValue;

  /**
   * This stub takes no series or point index, unlike AChartEngine, which takes both ahead of the
   * values.
   */
  public SeriesSelection(double xValue, double value) {
    mXValue = xValue;
    mValue = value;
  }

  public double getXValue() {
    return mXValue;
  }

  public double getValue() {
    return mValue;
  }
}
