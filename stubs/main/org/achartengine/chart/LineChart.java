// Stand-in for AChartEngine's LineChart (the org.achartengine library is not served).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the series of a dataset as lines over a grid with labelled axes, and turns pans, zooms and
 * taps given in screen pixels into axis ranges and points.
 */
public class LineChart {
  /** The approximate number of labels on each axis. */
  private static final int LABELS = 5;

  protected final XYMultipleSeriesDataset mDataset;
  protected final XYMultipleSeriesRenderer mRenderer;
  private final NumberFormat mFormat;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** The plot area and the axis ranges of the last draw. */
  private final RectF mPlot = new RectF();
  private double mXMin, mXMax, mYMin, mYMax;
  private boolean mGridConstant;
  private int mGridStep = 1;
  private boolean mHRGraph;
  private int mLastPlotPointsCount;

  public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
    mFormat = NumberFormat.getNumberInstance(renderer.getLocale());
    mPaint.setStrokeJoin(Paint.Join.ROUND);
  }

  /**
   * With constant on, the grid has a line at every 1/step of the label step, and the labels fall
   * on every step-th line, as on ECG paper; off, it only has lines at the labels.
   */
  public void setGridConstant(boolean constant, int step) {
    mGridConstant = constant;
    mGridStep = Math.max(1, step);
  }

  /** In a heart-rate graph a y of 0 or less means no heart rate was measured: a gap. */
  public void setHRGraph(boolean hrGraph) {
    mHRGraph = hrGraph;
  }

  /** The most points that the last draw plotted from one series. */
  public int getLastPlotPointsCount() {
    return mLastPlotPointsCount;
  }

  public void draw(Canvas canvas, int width, int height) {
    XYSeries[] series = mDataset.getSeries();
    float text = mRenderer.getLabelsTextSize();
    int[] margins = mRenderer.getMargins();
    boolean showLabels = mRenderer.isShowLabels();
    String title = mRenderer.getChartTitle();
    String xTitle = mRenderer.getXTitle();
    String yTitle = mRenderer.getYTitle();
    mPlot.set(margins[1] + (isEmpty(yTitle) ? 0 : text * 1.5f),
        margins[0] + (isEmpty(title) ? 0 : text * 1.5f), width - margins[3],
        height - margins[2] - (showLabels ? text * 1.2f + mRenderer.getXLabelsPadding() : 0)
            - (isEmpty(xTitle) ? 0 : text * 1.5f));
    if (mPlot.width() <= 0 || mPlot.height() <= 0) {
      return;
    }
    double[] x = range(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), series, true);
    double[] y = range(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), series, false);
    mXMin = x[0];
    mXMax = x[1];
    mYMin = y[0];
    mYMax = y[1];

    mPaint.setTextSize(text);
    mPaint.setStyle(Paint.Style.STROKE);
    List<Double> xLines = new ArrayList<Double>();
    List<Double> yLines = new ArrayList<Double>();
    List<Double> xLabels = ticks(mXMin, mXMax, getXUnit(mXMax - mXMin), xLines);
    List<Double> yLabels = ticks(mYMin, mYMax, 1, yLines);
    if (mRenderer.isShowGrid()) {
      mPaint.setStrokeWidth(1);
      // This stub always draws the grid in fixed greys, whereas AChartEngine takes the grid colour
      // from the renderer.
      mPaint.setColor(Color.argb(40, 128, 128, 128));
      for (double v : xLines) {
        canvas.drawLine(toX(v), mPlot.top, toX(v), mPlot.bottom, mPaint);
      }
      for (double v : yLines) {
        canvas.drawLine(mPlot.left, toY(v), mPlot.right, toY(v), mPaint);
      }
      mPaint.setStrokeWidth(mRenderer.getGridLineWidth());
      mPaint.setColor(Color.argb(100, 128, 128, 128));
      for (double v : xLabels) {
        canvas.drawLine(toX(v), mPlot.top, toX(v), mPlot.bottom, mPaint);
      }
      for (double v : yLabels) {
        canvas.drawLine(mPlot.left, toY(v), mPlot.right, toY(v), mPaint);
      }
    }

    canvas.save();
    canvas.clipRect(mPlot);
    mLastPlotPointsCount = 0;
    for (int i = 0; i < series.length && i < mRenderer.getSeriesRendererCount(); i++) {
      drawSeries(canvas, series[i], mRenderer.getSeriesRendererAt(i));
    }
    canvas.restore();

    mPaint.setStrokeWidth(1);
    // The axes, labels and titles are always grey in this stub, where AChartEngine uses the
    // renderer's axes and label colours.
    mPaint.setColor(Color.GRAY);
    canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mPaint);
    canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setTextAlign(Paint.Align.CENTER);
    if (showLabels) {
      for (double v : xLabels) {
        float tx = toX(v);
        float ty = mPlot.bottom + mRenderer.getXLabelsPadding() + text;
        canvas.save();
        canvas.rotate(mRenderer.getXLabelsAngle(), tx, ty);
        canvas.drawText(formatX(v), tx, ty, mPaint);
        canvas.restore();
      }
      NumberFormat yFormat =
          mRenderer.getYLabelFormat() != null ? mRenderer.getYLabelFormat() : mFormat;
      for (double v : yLabels) {
        canvas.drawText(yFormat.format(v), mPlot.left - mRenderer.getYLabelsPadding(),
            toY(v) + text / 3, mPaint);
      }
    }
    if (!isEmpty(title)) {
      canvas.drawText(title, mPlot.centerX(), margins[0] + text, mPaint);
    }
    if (!isEmpty(xTitle)) {
      canvas.drawText(xTitle, mPlot.centerX(), height - margins[2] - text * 0.3f, mPaint);
    }
    if (!isEmpty(yTitle)) {
      canvas.save();
      canvas.rotate(-90, text, mPlot.centerY());
      canvas.drawText(yTitle, text, mPlot.centerY(), mPaint);
      canvas.restore();
    }
  }

  /**
   * Draws one series as a line broken at lost samples, holding its lock so that a worker thread
   * cannot add points meanwhile.
   */
  private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer renderer) {
    Path path = new Path();
    float[] points;
    int count = 0;
    synchronized (series) {
      int n = series.getItemCount();
      points = new float[2 * n];
      boolean bounding = renderer.isDisplayBoundingPoints();
      boolean drawing = false;
      boolean previous = false;
      float px = 0;
      float py = 0;
      for (int i = 0; i < n; i++) {
        double x = series.getX(i);
        double y = series.getY(i);
        if (isGap(y)) {
          drawing = false;
          previous = false;
          continue;
        }
        float sx = toX(x);
        float sy = toY(y);
        if (x >= mXMin && x <= mXMax) {
          if (drawing) {
            path.lineTo(sx, sy);
          } else if (previous && bounding) {
            path.moveTo(px, py);
            path.lineTo(sx, sy);
          } else {
            path.moveTo(sx, sy);
          }
          drawing = true;
          points[2 * count] = sx;
          points[2 * count + 1] = sy;
          count++;
        } else if (drawing) {
          if (bounding) {
            path.lineTo(sx, sy);
          }
          drawing = false;
        }
        previous = true;
        px = sx;
        py = sy;
      }
    }
    mLastPlotPointsCount = Math.max(mLastPlotPointsCount, count);
    mPaint.setColor(renderer.getColor());
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(renderer.getLineWidth());
    canvas.drawPath(path, mPaint);
    if (renderer.getPointStyle() == PointStyle.POINT) {
      mPaint.setStrokeWidth(renderer.getPointStrokeWidth());
      canvas.drawPoints(points, 0, 2 * count, mPaint);
    }
  }

  /**
   * Returns the labels of an axis and, with a constant grid, adds the lines between them to lines.
   * unit is the size the label steps are chosen in, e.g. an hour on a time axis.
   */
  private List<Double> ticks(double min, double max, double unit, List<Double> lines) {
    List<Double> labels = MathHelper.getLabels(min / unit, max / unit, LABELS);
    double scale = unit;
    if (mGridConstant && labels.size() > 1) {
      // Counted in grid steps from a multiple of mGridStep near min, so that the whole numbers
      // getConstantLabel walks through stay small even for times in milliseconds.
      double step = (labels.get(1) - labels.get(0)) / mGridStep;
      double base = Math.floor(min / unit / step / mGridStep) * mGridStep;
      double start = min / unit / step - base;
      // getConstantLabel stops before floor(end); one more keeps the last whole step in range.
      double end = max / unit / step - base + 1;
      labels = MathHelper.getConstantLabel(start, end, LABELS, mGridStep);
      for (double line : MathHelper.getConstantLabel(start, end, LABELS, 1)) {
        lines.add((line + base) * step * unit);
      }
      for (int i = 0; i < labels.size(); i++) {
        labels.set(i, labels.get(i) + base);
      }
      scale = step * unit;
    }
    for (int i = 0; i < labels.size(); i++) {
      labels.set(i, labels.get(i) * scale);
    }
    return labels;
  }

  /** The size that x label steps are chosen in for an x range. */
  protected double getXUnit(double range) {
    return 1;
  }

  protected String formatX(double x) {
    NumberFormat format = mRenderer.getXLabelFormat();
    return format != null ? format.format(x) : mFormat.format(x);
  }

  /**
   * Moves the axis ranges by a drag of dx, dy pixels, as far as the pan limits allow.
   */
  public void pan(float dx, float dy) {
    double[] limits = mRenderer.getPanLimits();
    if (mRenderer.isPanXEnabled()) {
      double d = -dx * (mXMax - mXMin) / mPlot.width();
      setRange(true, mXMin + d, mXMax + d, limits, true);
    }
    if (mRenderer.isPanYEnabled()) {
      double d = dy * (mYMax - mYMin) / mPlot.height();
      setRange(false, mYMin + d, mYMax + d, limits, true);
    }
  }

  /**
   * Zooms in by factor (out when below 1) around the screen point fx, fy, no further in than the
   * zoom-in limits and no further out than the zoom limits.
   */
  public void zoom(float factor, float fx, float fy) {
    double[] limits = mRenderer.getZoomLimits();
    if (mRenderer.isZoomXEnabled()) {
      double c = mXMin + (fx - mPlot.left) * (mXMax - mXMin) / mPlot.width();
      double min = c - (c - mXMin) / factor;
      double max = c + (mXMax - c) / factor;
      if (factor <= 1 || max - min >= mRenderer.getZoomInLimitX()) {
        setRange(true, min, max, limits, false);
      }
    }
    if (mRenderer.isZoomYEnabled()) {
      double c = mYMax - (fy - mPlot.top) * (mYMax - mYMin) / mPlot.height();
      double min = c - (c - mYMin) / factor;
      double max = c + (mYMax - c) / factor;
      if (factor <= 1 || max - min >= mRenderer.getZoomInLimitY()) {
        setRange(false, min, max, limits, false);
      }
    }
  }

  /**
   * Sets an axis range kept within limits {x min, x max, y min, y max}: a pan is moved back
   * inside them, and left undone if the range is wider than they are; a zoom is cut to them.
   */
  private void setRange(boolean xAxis, double min, double max, double[] limits, boolean pan) {
    if (limits != null) {
      double low = limits[xAxis ? 0 : 2];
      double high = limits[xAxis ? 1 : 3];
      if (!pan) {
        min = Math.max(min, low);
        max = Math.min(max, high);
      } else if (max - min > high - low) {
        return;
      } else if (min < low) {
        max += low - min;
        min = low;
      } else if (max > high) {
        min -= max - high;
        max = high;
      }
    }
    if (!(max > min)) {
      return;
    }
    if (xAxis) {
      mXMin = min;
      mXMax = max;
      mRenderer.setXAxisMin(min);
      mRenderer.setXAxisMax(max);
    } else {
      mYMin = min;
      mYMax = max;
      mRenderer.setYAxisMin(min);
      mRenderer.setYAxisMax(max);
    }
  }

  /**
   * Returns the drawn point nearest to the screen point sx, sy if it lies within the renderer's
   * selectable buffer, else null.
   */
  public SeriesSelection getSeriesAndPointForScreenCoordinate(float sx, float sy) {
    SeriesSelection nearest = null;
    double best = mRenderer.getSelectableBuffer();
    for (XYSeries series : mDataset.getSeries()) {
      synchronized (series) {
        for (int i = 0; i < series.getItemCount(); i++) {
          double x = series.getX(i);
          double y = series.getY(i);
          double distance = Math.hypot(toX(x) - sx, toY(y) - sy);
          if (!isGap(y) && x >= mXMin && x <= mXMax && distance <= best) {
            best = distance;
            nearest = new SeriesSelection(x, y);
          }
        }
      }
    }
    return nearest;
  }

  private float toX(double x) {
    return (float) (mPlot.left + (x - mXMin) * mPlot.width() / (mXMax - mXMin));
  }

  private float toY(double y) {
    return (float) (mPlot.bottom - (y - mYMin) * mPlot.height() / (mYMax - mYMin));
  }

  private boolean isGap(double y) {
    return y == Double.MAX_VALUE || (mHRGraph && y <= 0);
  }

  /**
   * Returns the set bounds of an axis, a bound left unset (NaN) taken from the data, and the
   * data's range if the set one is empty or endless.
   */
  private double[] range(double min, double max, XYSeries[] series, boolean xAxis) {
    if (Double.isNaN(min) || Double.isNaN(max)) {
      double[] data = bounds(series, xAxis);
      min = Double.isNaN(min) ? data[0] : min;
      max = Double.isNaN(max) ? data[1] : max;
    }
    if (!(max > min) || Double.isInfinite(max - min)) {
      return bounds(series, xAxis);
    }
    return new double[]{min, max};
  }

  /** The x or y range of the drawn points of all series, without lost samples. */
  private double[] bounds(XYSeries[] series, boolean xAxis) {
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (XYSeries s : series) {
      synchronized (s) {
        for (int i = 0; i < s.getItemCount(); i++) {
          if (!isGap(s.getY(i))) {
            double v = xAxis ? s.getX(i) : s.getY(i);
            min = Math.min(min, v);
            max = Math.max(max, v);
          }
        }
      }
    }
    if (min > max) {
      return new double[]{0, 1};
    }
    return min == max ? new double[]{min - 1, max + 1} : new double[]{min, max};
  }

  private static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }
}
