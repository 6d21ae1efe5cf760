// Stand-in for AChartEngine's TimeSeries (the org.achartengine library is not served).
package org.achartengine.model;

import java.util.Date;

/**
 * A series whose x values are times in epoch milliseconds.
 */
public class TimeSeries extends XYSeries {

  public TimeSeries(String title) {
    super(title);
  }

  public void add(Date x, double y) {
    add(x.getTime(), y);
  }
}
