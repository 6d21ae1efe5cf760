package com.dormelor;

import android.content.Context;

import com.dormelor.chart.LineChart;
import com.dormelor.chart.TimeChart;
import com.dormelor.model.XYMultipleSeriesDataset;
import com.dormelor.renderer.XYMultipleSeriesRenderer;

/**
 * Makes the chart views.
 */
public class ChartFactory {

  public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer) {
    return new GraphicalView(context, new LineChart(dataset, renderer), renderer);
  }

  /**
   * The x values are epoch milliseconds, labelled with format, a SimpleDateFormat pattern such as
   * "HH:mm".
   */
  public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, String format) {
    return new GraphicalView(context, new TimeChart(dataset, renderer, format), renderer);
  }
}
