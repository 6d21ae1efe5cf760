// Stand-in for AChartEngine's TimeChart (the org.achartengine library is not served).
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A line chart whose x values are times in epoch milliseconds, labelled with a date pattern.
 */
public class TimeChart extends LineChart {
  private static final double MINUTE = 60 * 1000;
  private static final double HOUR = 60 * MINUTE;

  private final SimpleDateFormat mDateFormat;

  public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
      String datePattern) {
    super(dataset, renderer);
    mDateFormat = new SimpleDateFormat(datePattern, renderer.getLocale());
  }

  /** Label steps are whole hours over ranges above two hours, whole minutes above two minutes. */
  @Override
  protected double getXUnit(double range) {
    return range > 2 * HOUR ? HOUR : range > 2 * MINUTE ? MINUTE : 1;
  }

  @Override
  protected String formatX(double x) {
    return mDateFormat.format(new Date(Math.round(x)));
  }
}
