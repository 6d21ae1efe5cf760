// Stand-in for AChartEngine's GraphicalView (the org.achartengine library is not served).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The view that shows a chart. A drag pans it and a pinch zooms it, as far as the renderer
 * allows; a tap goes to the click listener when the renderer has clicks enabled.
 */
public class GraphicalView extends View {
  private final LineChart mChart;
  private final XYMultipleSeriesRenderer mRenderer;
  private final ScaleGestureDetector mScaleDetector;
  private final int mTouchSlop;
  /** The last touch, which getCurrentSeriesAndPoint looks around. */
  private float mLastX;
  private float mLastY;
  private float mDownX;
  private float mDownY;
  private boolean mMoved;

  /**
   * This constructor is package-private and takes only a LineChart, while AChartEngine's public
   * constructor takes any AbstractChart.
   */
  GraphicalView(Context context, LineChart chart, XYMultipleSeriesRenderer renderer) {
    super(context);
    mChart = chart;
    mRenderer = renderer;
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    mScaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            mChart.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            invalidate();
            return true;
          }
        });
  }

  public LineChart getChart() {
    return mChart;
  }

  /** Redraws the chart; may be called from any thread. */
  public void repaint() {
    postInvalidate();
  }

  /** See LineChart.setGridConstant. */
  public void setGridConstant(boolean constant, int step) {
    mChart.setGridConstant(constant, step);
    invalidate();
  }

  /** See LineChart.setHRGraph. */
  public void setHRGraph(boolean hrGraph) {
    mChart.setHRGraph(hrGraph);
    invalidate();
  }

  /** The point nearest to the last touch, or null if none is within the selectable buffer. */
  public SeriesSelection getCurrentSeriesAndPoint() {
    return mChart.getSeriesAndPointForScreenCoordinate(mLastX, mLastY);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // No zoom buttons are drawn, even when the renderer asks AChartEngine for them.
    mChart.draw(canvas, getWidth(), getHeight());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean pan = mRenderer.isPanXEnabled() || mRenderer.isPanYEnabled();
    boolean zoom = mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled();
    if (!pan && !zoom && !mRenderer.isClickEnabled()) {
      return super.onTouchEvent(event);
    }
    if (zoom) {
      mScaleDetector.onTouchEvent(event);
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mDownX = x;
        mDownY = y;
        mLastX = x;
        mLastY = y;
        mMoved = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        mMoved = true;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // The drag goes on from the finger that stays down.
        int index = event.getActionIndex() == 0 ? 1 : 0;
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        break;
      case MotionEvent.ACTION_MOVE:
        if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()
            || (!mMoved && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop)) {
          break;
        }
        mMoved = true;
        if (pan) {
          mChart.pan(x - mLastX, y - mLastY);
          invalidate();
        }
        mLastX = x;
        mLastY = y;
        break;
      case MotionEvent.ACTION_UP:
        if (!mMoved && mRenderer.isClickEnabled()) {
          performClick();
        }
        break;
    }
    return true;
  }
}
