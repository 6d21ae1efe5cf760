// Stand-in for AChartEngine's PointStyle (the org.achartengine library is not served).
package org.achartengine.chart;

/**
 * How the points of a series are marked: POINT draws a dot, as wide as the point stroke width, at
 * each point.
 */
public enum PointStyle {
  /**
   * This is the only style in this stub; AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE and
   * DIAMOND.
   */
  POINT
}
