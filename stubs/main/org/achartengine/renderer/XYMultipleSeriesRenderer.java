// Stand-in for AChartEngine's XYMultipleSeriesRenderer (the org.achartengine library is not served).
package org.achartengine.renderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How a chart is drawn: axes, grid, labels, titles, margins, and what touches may do. An axis
 * bound left unset (NaN) is fitted to the data. Panning and zooming set the bounds, so the getters
 * give what is on screen.
 */
public class XYMultipleSeriesRenderer {
  private final Locale mLocale;
  private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
  private double mXAxisMin = Double.NaN;
  private double mXAxisMax = Double.NaN;
  private double mYAxisMin = Double.NaN;
  private double mYAxisMax = Double.NaN;
  private boolean mPanXEnabled = true;
  private boolean mPanYEnabled = true;
  private boolean mZoomXEnabled = true;
  private boolean mZoomYEnabled = true;
  private double[] mPanLimits;
  private double[] mZoomLimits;
  private double mZoomInLimitX;
  private double mZoomInLimitY;
  private boolean mClickEnabled;
  private int mSelectableBuffer = 15;
  private boolean mShowGrid;
  private float mGridLineWidth = 1;
  private boolean mShowLabels = true;
  private float mLabelsTextSize = 10;
  private float mXLabelsAngle;
  private float mXLabelsPadding;
  private float mYLabelsPadding;
  private NumberFormat mXLabelFormat;
  private NumberFormat mYLabelFormat;
  private String mChartTitle = "";
  private String mXTitle = "";
  private String mYTitle = "";
  private int[] mMargins = new int[]{20, 30, 10, 20};

  public XYMultipleSeriesRenderer() {
    this(Locale.getDefault());
  }

  /** The locale formats the default number labels and the time labels. */
  public XYMultipleSeriesRenderer(Locale locale) {
    mLocale = locale;
  }

  public Locale getLocale() {
    return mLocale;
  }

  public void addSeriesRenderer(XYSeriesRenderer renderer) {
    mRenderers.add(renderer);
  }

  public int getSeriesRendererCount() {
    return mRenderers.size();
  }

  public XYSeriesRenderer getSeriesRendererAt(int index) {
    return mRenderers.get(index);
  }

  public double getXAxisMin() {
    return mXAxisMin;
  }

  public void setXAxisMin(double min) {
    mXAxisMin = min;
  }

  public double getXAxisMax() {
    return mXAxisMax;
  }

  public void setXAxisMax(double max) {
    mXAxisMax = max;
  }

  public double getYAxisMin() {
    return mYAxisMin;
  }

  public void setYAxisMin(double min) {
    mYAxisMin = min;
  }

  public double getYAxisMax() {
    return mYAxisMax;
  }

  public void setYAxisMax(double max) {
    mYAxisMax = max;
  }

  public boolean isPanXEnabled() {
    return mPanXEnabled;
  }

  public boolean isPanYEnabled() {
    return mPanYEnabled;
  }

  public void setPanEnabled(boolean enabledX, boolean enabledY) {
    mPanXEnabled = enabledX;
    mPanYEnabled = enabledY;
  }

  public boolean isZoomXEnabled() {
    return mZoomXEnabled;
  }

  public boolean isZoomYEnabled() {
    return mZoomYEnabled;
  }

  public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    mZoomXEnabled = enabledX;
    mZoomYEnabled = enabledY;
  }

  /** {x min, x max, y min, y max} that panning stays within; null for none. */
  public double[] getPanLimits() {
    return mPanLimits;
  }

  public void setPanLimits(double[] panLimits) {
    mPanLimits = panLimits;
  }

  /** {x min, x max, y min, y max} that zooming out stays within; null for none. */
  public double[] getZoomLimits() {
    return mZoomLimits;
  }

  public void setZoomLimits(double[] zoomLimits) {
    mZoomLimits = zoomLimits;
  }

  /** The smallest x range that zooming in may reach. */
  public double getZoomInLimitX() {
    return mZoomInLimitX;
  }

  public void setZoomInLimitX(double zoomInLimitX) {
    mZoomInLimitX = zoomInLimitX;
  }

  public double getZoomInLimitY() {
    return mZoomInLimitY;
  }

  public void setZoomInLimitY(double zoomInLimitY) {
    mZoomInLimitY = zoomInLimitY;
  }

  /** The chart draws no zoom buttons; callers only ever hide them. */
  public void setZoomButtonsVisible(boolean visible) {
  }

  /** Whether a tap on the chart reaches the view's click listener. */
  public boolean isClickEnabled() {
    return mClickEnabled;
  }

  public void setClickEnabled(boolean enabled) {
    mClickEnabled = enabled;
  }

  /** How far, in pixels, a tap may be from a point to select it. */
  public int getSelectableBuffer() {
    return mSelectableBuffer;
  }

  public void setSelectableBuffer(int buffer) {
    mSelectableBuffer = buffer;
  }

  public boolean isShowGrid() {
    return mShowGrid;
  }

  public void setShowGrid(boolean showGrid) {
    mShowGrid = showGrid;
  }

  public float getGridLineWidth() {
    return mGridLineWidth;
  }

  public void setGridLineWidth(float width) {
    mGridLineWidth = width;
  }

  public boolean isShowLabels() {
    return mShowLabels;
  }

  public void setShowLabels(boolean showLabels) {
    mShowLabels = showLabels;
  }

  /** The size of the labels and of the titles. */
  public float getLabelsTextSize() {
    return mLabelsTextSize;
  }

  public void setLabelsTextSize(float textSize) {
    mLabelsTextSize = textSize;
  }

  public float getXLabelsAngle() {
    return mXLabelsAngle;
  }

  public void setXLabelsAngle(float angle) {
    mXLabelsAngle = angle;
  }

  /** The space between the x axis and its labels. */
  public float getXLabelsPadding() {
    return mXLabelsPadding;
  }

  public void setXLabelsPadding(float padding) {
    mXLabelsPadding = padding;
  }

  /** The distance from the y axis to the centre of its labels. */
  public float getYLabelsPadding() {
    return mYLabelsPadding;
  }

  public void setYLabelsPadding(float padding) {
    mYLabelsPadding = padding;
  }

  /** Null formats the labels with the locale's number format. */
  public NumberFormat getXLabelFormat() {
    return mXLabelFormat;
  }

  public void setXLabelFormat(NumberFormat format) {
    mXLabelFormat = format;
  }

  public NumberFormat getYLabelFormat() {
    return mYLabelFormat;
  }

  /** scale is the index of the y axis; the chart has one, 0, so it is not used. */
  public void setYLabelFormat(NumberFormat format, int scale) {
    mYLabelFormat = format;
  }

  /** The chart draws no legend; callers only ever hide it. */
  public void setShowLegend(boolean showLegend) {
  }

  public String getChartTitle() {
    return mChartTitle;
  }

  public void setChartTitle(String title) {
    mChartTitle = title;
  }

  public String getXTitle() {
    return mXTitle;
  }

  public void setXTitle(String title) {
    mXTitle = title;
  }

  public String getYTitle() {
    return mYTitle;
  }

  public void setYTitle(String title) {
    mYTitle = title;
  }

  /** Pixels around the chart: {top, left, bottom, right}. */
  public int[] getMargins() {
    return mMargins;
  }

  public void setMargins(int[] margins) {
    mMargins = margins;
  }
}
