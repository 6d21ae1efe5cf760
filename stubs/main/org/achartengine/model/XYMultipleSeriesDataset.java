// Stand-in for AChartEngine's XYMultipleSeriesDataset (the org.achartengine library is not served).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart; the series at index i is drawn with the renderer's series renderer i.
 */
public class XYMultipleSeriesDataset {
  private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

  public synchronized void addSeries(XYSeries series) {
    mSeries.add(series);
  }

  public synchronized void clear() {
    mSeries.clear();
  }

  /** Returns a copy, so the caller may go through it while series are added or removed. */
  public synchronized XYSeries[] getSeries() {
    return mSeries.toArray(new XYSeries[0]);
  }
}
