// Stand-in for AChartEngine's XYSeries (the org.achartengine library is not served).
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A series of x, y points, kept in the order they are added (callers add them by ascending x). A
 * worker thread may add points while the UI thread draws them, so every method is synchronized;
 * the chart holds the series' lock while it reads a whole series. A y of Double.MAX_VALUE marks a
 * lost sample.
 */
public class XYSeries implements Serializable {
  private final String mTitle;
  private final List<Double> mX = new ArrayList<Double>();
  private final List<Double> mY = new ArrayList<Double>();
  private double mMinX = Double.MAX_VALUE;
  private double mMaxX = -Double.MAX_VALUE;
  private double mMinY = Double.MAX_VALUE;
  private double mMaxY = -Double.MAX_VALUE;

  public XYSeries(String title) {
    mTitle = title;
  }

  public synchronized void add(double x, double y) {
    mX.add(x);
    mY.add(y);
    // The bounds include lost-sample markers; callers that fit an axis check for them.
    mMinX = Math.min(mMinX, x);
    mMaxX = Math.max(mMaxX, x);
    mMinY = Math.min(mMinY, y);
    mMaxY = Math.max(mMaxY, y);
  }

  public synchronized void clear() {
    mX.clear();
    mY.clear();
    mMinX = Double.MAX_VALUE;
    mMaxX = -Double.MAX_VALUE;
    mMinY = Double.MAX_VALUE;
    mMaxY = -Double.MAX_VALUE;
  }

  public synchronized int getItemCount() {
    return mX.size();
  }

  public synchronized double getX(int index) {
    return mX.get(index);
  }

  public synchronized double getY(int index) {
    return mY.get(index);
  }

  /** Empty, the series gives Double.MAX_VALUE here and -Double.MAX_VALUE from getMaxX. */
  public synchronized double getMinX() {
    return mMinX;
  }

  public synchronized double getMaxX() {
    return mMaxX;
  }

  public synchronized double getMinY() {
    return mMinY;
  }

  public synchronized double getMaxY() {
    return mMaxY;
  }

  /**
   * Returns the points with x from start to stop, keyed by x. With beforeAfterPoints the nearest
   * point before start and the nearest after stop are included as well.
   */
  public synchronized SortedMap<Double, Double> getRange(double start, double stop,
      boolean beforeAfterPoints) {
    int from = 0;
    while (from < mX.size() && mX.get(from) < start) {
      from++;
    }
    int to = mX.size() - 1;
    while (to >= 0 && mX.get(to) > stop) {
      to--;
    }
    if (beforeAfterPoints) {
      from = Math.max(0, from - 1);
      to = Math.min(mX.size() - 1, to + 1);
    }
    SortedMap<Double, Double> range = new TreeMap<Double, Double>();
    for (int i = from; i <= to; i++) {
      range.put(mX.get(i), mY.get(i));
    }
    return range;
  }
}
