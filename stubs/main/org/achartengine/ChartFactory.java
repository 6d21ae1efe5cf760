// Stand-in for AChartEngine's ChartFactory (the org.achartengine library is not served).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.LineChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes the chart views.
 */
public class ChartFactory {

  public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer) {
    // Series counts are not checked here, while AChartEngine throws when they differ.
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
