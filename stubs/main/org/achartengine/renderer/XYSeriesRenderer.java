// Stand-in for AChartEngine's XYSeriesRenderer (the org.achartengine library is not served).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn.
 */
public class XYSeriesRenderer {
  private int mColor = Color.BLUE;
  private float mLineWidth = 1;
  private PointStyle mPointStyle;
  private float mPointStrokeWidth = 1;
  private boolean mDisplayBoundingPoints = true;

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    mColor = color;
  }

  public float getLineWidth() {
    return mLineWidth;
  }

  public void setLineWidth(float lineWidth) {
    mLineWidth = lineWidth;
  }

  /** Null draws no point marks, only the line. */
  public PointStyle getPointStyle() {
    return mPointStyle;
  }

  public void setPointStyle(PointStyle pointStyle) {
    mPointStyle = pointStyle;
  }

  public float getPointStrokeWidth() {
    return mPointStrokeWidth;
  }

  public void setPointStrokeWidth(float pointStrokeWidth) {
    mPointStrokeWidth = pointStrokeWidth;
  }

  /**
   * Whether the line runs on to the first point outside each end of the visible x range, so it
   * reaches the edges of the chart instead of stopping at the last point inside.
   */
  public boolean isDisplayBoundingPoints() {
    return mDisplayBoundingPoints;
  }

  public void setDisplayBoundingPoints(boolean display) {
    mDisplayBoundingPoints = display;
  }

  /** The series hold no annotations, so there is nothing for this colour to draw. */
  public void setAnnotationsColor(int color) {
  }

  /** The series hold no annotations, so there is nothing for this size to draw. */
  public void setAnnotationsTextSize(float textSize) {
  }
}
