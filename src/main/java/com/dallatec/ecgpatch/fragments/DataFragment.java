/*
 * Plots a window of ECG samples as an AChartEngine time chart and draws tagged stretches as extra
 * highlighted series. updateTimeSeries rebuilds time_series and taggedXYSeriesList from incoming
 * data and marks fake-packet samples with Double.MAX_VALUE. For pocket devices in baseline mode it
 * also smooths the drawn values, then calls graphInit, which rebuilds the dataset, renderers and
 * chart view. setYAxisDefaultRange and setLimitations derive the axis bounds from the current
 * samples, and Y labels are converted through mapToRange. The host activity must implement
 * OnFragmentInteractionListener; onAttach throws otherwise, and the buttons report through it.
 */
package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.FrameScrollView;
import com.dallatec.ecgpatch.utility.GraphConfig;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.Preprocess;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 */
public class DataFragment extends Fragment {
    /**
     * Main series. It is cleared and refilled in place on each update, and samples in fake packets
     * hold Double.MAX_VALUE as Y, which the range code skips.
     */
    TimeSeries time_series = new TimeSeries("Time Base Signal");
    /**
     * One XYSeries per tagged stretch. graphInit adds a renderer for each one in this same order
     * after the main series' renderer.
     */
    ArrayList<XYSeries> taggedXYSeriesList = new ArrayList<>();

    private final String TAG = DataFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    FrameScrollView chart;
    XYMultipleSeriesDataset dataSet;
    DataLogger dataLogger;
    XYMultipleSeriesRenderer mRenderer;
    GraphicalView chartView;
    ImageButton toHR, expand;
    /**
     * Comes from the "landscape" argument and is passed back to the host with every listener call.
     */
    private boolean isLandscape = false;
    int seriesColor, tagPressedSeriesColor;
    float yAxisMin;
    float yAxisMax;
    /**
     * Reread from Storage at each setYAxisDefaultRange call. Y labels are divided by it when no
     * PCB version is in use, and the fixed Y maximum is rounded to a multiple of it.
     */
    float gainScaleCoeff;
    /**
     * When true on a pocket device, updateTimeSeries fills fake-packet gaps and filters the values
     * it draws.
     */
    boolean baselineMode = false;
    /**
     * Stored by updateTimeSeries and used by mapToRange for the ADC conversion; it is null until
     * the first update.
     */
    LibConfig.PCB_VERSION_TYPES pcbVersion;

    public DataFragment() {
        // Required empty public constructor
    }

    /**
     * The flag goes into the arguments Bundle so it is restored when the fragment is recreated.
     */
    public static DataFragment newInstance(boolean isLandscape) {
        DataFragment fragment = new DataFragment();
        Bundle args = new Bundle();
        args.putBoolean("landscape", isLandscape);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "on create called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "on createview called");
        View view = inflater.inflate(R.layout.fragment_data, container, false);

        if (getArguments() != null) {
            isLandscape = getArguments().getBoolean("landscape");
        }
        // Landscape mode forces the whole activity's orientation, not just this view.
        if (isLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Colors are read before graphInit because graphInit applies them to the renderers.
        seriesColor = getResources().getColor(R.color.series_color);
        tagPressedSeriesColor = getResources().getColor(R.color.colorTertiary);
        initView(view);
        // Builds the chart from whatever time_series holds. On a first creation it is empty, so
        // the X window becomes now to now + 60 s.
        graphInit(false);

        return view;
    }

    private void initView(View view) {
        toHR = view.findViewById(R.id.to_hr);
        toHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFragmentInteraction(true, isLandscape);
                }
            }
        });
        chart = view.findViewById(R.id.hr_chart);
        expand = view.findViewById(R.id.expandBtn);
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when there is data. It resets the Y range and narrows the view to 5000
                // ms from the current left edge, so a minimum of 12:00:00.000 gives a maximum of
                // 12:00:05.000.
                if (!(time_series.getItemCount() == 0)) {
                    setYAxisDefaultRange();

                    double currentXViewMin = mRenderer.getXAxisMin();

                    mRenderer.setXAxisMax(currentXViewMin + 5000);
                    chartView.repaint();
                }
            }
        });

        view.findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the host to show the data view full screen; false marks it as not the
                // heart-rate screen.
                mListener.fullScreenData(false, isLandscape);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "on attach called");
        // Attaching to a context that does not implement the listener fails at once, not later at
        // the first button press.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the logger, if one exists, when the fragment leaves its activity.
        if (dataLogger != null) {
            dataLogger.release();
            dataLogger = null;
        }
    }

    /**
     * Rebuilds the dataset, renderers and chart view from scratch on every call. The first
     * renderer pairs with time_series and each tag renderer with the tagged series at the same
     * index, because AChartEngine matches renderers to series by position.
     */
    private void graphInit(boolean isAllSeries) {
        Log.d(TAG, "init Graph");
        dataSet = new XYMultipleSeriesDataset();

        dataSet.addSeries(time_series);

        for (XYSeries series : taggedXYSeriesList)
            dataSet.addSeries(series);

        mRenderer = new XYMultipleSeriesRenderer();
        //renderer setting
        // -- whole series - default color
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(5);
        renderer.setColor(seriesColor);
        renderer.setDisplayBoundingPoints(true);
        renderer.setPointStyle(PointStyle.POINT);
        // - for annotations
        renderer.setAnnotationsColor(tagPressedSeriesColor);
        renderer.setAnnotationsTextSize(25);

        mRenderer.addSeriesRenderer(renderer);

        // Runs after mRenderer exists, so the null-guarded renderer update inside it takes effect.
        setYAxisDefaultRange();

        mRenderer.setShowGrid(true);
        mRenderer.setGridLineWidth(2);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setLabelsTextSize(20);
        mRenderer.setChartTitle("");
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsAngle(0);
        mRenderer.setXLabelsPadding(5);
        mRenderer.setYLabelsPadding(30);
        mRenderer.setMargins(new int[] {0, 60, 0, 20});// top, left, bottom, right
        // - limitations
        if (!GraphConfig.isEnabledZoomPan()) {
            mRenderer.setZoomInLimitX(GraphConfig.ZOOM_LIMIT_IN_XAXIS);
            mRenderer.setZoomInLimitY(GraphConfig.ZOOM_LIMIT_IN_YAXIS);
        }
        // Needs mRenderer and the current time_series to set the X window and the pan/zoom bounds.
        setLimitations(false);

        // Labels show converted values, not raw samples. Without an active PCB version the value
        // is first divided by gainScaleCoeff, then passed through mapToRange and rounded to 2
        // decimals. In zoom/pan mode seven leading spaces are added.
        mRenderer.setYLabelFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                if (LibConfig.PCBVerIsInUsed()) {
                    //nothing
                } else {
                    value = Float.valueOf((float) value / gainScaleCoeff);
                }

                String text = (GraphConfig.isEnabledZoomPan() ? "       " : "") + precision(2, mapToRange(Float.valueOf((float) value)));

                return new StringBuffer(text);
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                float floatValue = value;
                if (LibConfig.PCBVerIsInUsed()) {
                    //nothing
                } else {
                    floatValue = Float.valueOf(floatValue / gainScaleCoeff);
                }

                String text = (GraphConfig.isEnabledZoomPan() ? "       " : "") + precision(2, mapToRange(floatValue));

                return new StringBuffer(text);
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                float value = Float.parseFloat(string);

                if (LibConfig.PCBVerIsInUsed()) {
                    //nothing
                } else {
                    value = Float.valueOf(value / gainScaleCoeff);
                }

                return precision(2, mapToRange(value));
            }
        }, 0);

        for (XYSeries series : taggedXYSeriesList) {
            XYSeriesRenderer tagRenderer = new XYSeriesRenderer();
            tagRenderer.setLineWidth(5);
            tagRenderer.setColor(tagPressedSeriesColor);
            tagRenderer.setDisplayBoundingPoints(true);
            tagRenderer.setPointStyle(PointStyle.POINT);
            tagRenderer.setPointStrokeWidth(5);

            mRenderer.addSeriesRenderer(tagRenderer);
        }

        // Falls back to the global context so the chart can still be built when updateTimeSeries
        // runs while the fragment is detached.
        Context context = getContext() != null ? getContext() : G.context;
        chartView = ChartFactory.getTimeChartView(context, dataSet, mRenderer, "HH:mm:ss");
        // With no container view yet, the chart is built but not shown.
        if (chart != null) {
            chart.removeAllViews();
            chart.addView(chartView);
        }
        chartView.setGridConstant(true, 5);

        chartView.repaint();
    }

    private void setYAxisDefaultRange() {
        // The gain is reread here because the stored scale can change between calls.
        gainScaleCoeff = Storage.getScaleOnView(getContext() != null ? getContext() : G.context);

        if (GraphConfig.isEnabledZoomPan()) {
            // On these boards the range fits the real samples. For example, min 1800 and max 2200
            // give a diff of 400, which is not above 1000, so the pad is 200 and the range is
            // 1600..2400.
            if (LibConfig.PCBisVer9() || LibConfig.PCBisVer8ed()) {
                double maxY = Double.MIN_VALUE;
                double minY = Double.MAX_VALUE;

                for (int i = 0; i < time_series.getItemCount(); i++) {
                    if (time_series.getY(i) != Double.MAX_VALUE) {
                        maxY = Math.max(maxY, time_series.getY(i));
                        minY = Math.min(minY, time_series.getY(i));
                    }
                }

                // Both board types use a spread threshold of 1000.
                double goodRange = LibConfig.PCBisVer9() ? 1000.0 : 1000.0;
                double diff = Math.abs(maxY - minY);
                double valueToAdd = 0.0d;
                // A wide spread is padded toward the 5000 scale. For example, min 500 and max 3500
                // give a diff of 3000 and a pad of (5000 − 3000) / 2 = 1000, so the range is 0
                // (clamped from −500)..4500.
                if (goodRange < diff) {
                    // then need to under row be expanded by some value
                    valueToAdd = Utils.roundToPrecision(Math.max(0.0f, (5000 - diff) / 2), 2);
                } else {
                    // then just need expand with some ratio
                    valueToAdd = Utils.roundToPrecision(diff / 2, 2);
                }

                // Results are clamped to 0..5000 so the padding never shows values outside the
                // sample scale. With no real sample (empty or all fake) the default range is used.
                yAxisMin = minY > maxY ? GraphConfig.YAXIS_MIN_VALUE : (float) Math.max(0.0f, minY - valueToAdd);
                yAxisMax = minY > maxY ? GraphConfig.YAXIS_MAX_VALUE : (float) Math.min(5000, maxY + valueToAdd);
            } else {
                yAxisMin = GraphConfig.YAXIS_MIN_VALUE;
                yAxisMax = GraphConfig.YAXIS_MAX_VALUE;
            }

            if (mRenderer != null) {
                mRenderer.setYAxisMax(yAxisMax);
                mRenderer.setYAxisMin(yAxisMin);
            }

            return;
        }

        yAxisMin = GraphConfig.YAXIS_MIN_VALUE;
        // Rounds the top up to a whole multiple of gainScaleCoeff; if the ratio were 3.2, the max
        // would become 4 × gain.
        yAxisMax = (float) Math.ceil(GraphConfig.MAX_POSSIBLE_Y_VALUE / gainScaleCoeff) * gainScaleCoeff;

        if (time_series != null && time_series.getItemCount() > 0) {
            // should follow first point of graph, under row must be expanded for that
            float middlePoint = (yAxisMin + yAxisMax) / 2;  // middle point of defined axis
            Double firstPoint = null; // first point of graph
            for (int i = 0; i < time_series.getItemCount(); i++) {
                if (time_series.getY(i) != Double.MAX_VALUE) {
                    firstPoint = time_series.getY(i);
                    break;
                }
            }

            // Shifts the whole window so its middle sits on the first real sample, which keeps the
            // width. For example, 0..4000 has its middle at 2000, and a first sample of 2300
            // shifts it by 300 to 300..4300.
            if (firstPoint != null && middlePoint != firstPoint) {
                float diff = Utils.roundToPrecision(firstPoint - middlePoint, 2);

                yAxisMin = yAxisMin + diff;
                yAxisMax = yAxisMax + diff;
            }
        }

        if (mRenderer != null) {
            mRenderer.setYAxisMax(yAxisMax);
            mRenderer.setYAxisMin(yAxisMin);
        }
    }

    public static Float precision(int decimalPlace, Float floatInput) {
        // Going through Float.toString rounds the decimal form that is shown, not the binary
        // expansion, so 1.235f becomes 1.24 with HALF_UP.
        BigDecimal bd = new BigDecimal(Float.toString(floatInput));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

        return bd.floatValue();
    }

    float mapToRange(float value) {
        // With a PCB version in use, the value is truncated to int, offset by ADC_ZERO and
        // converted to millivolts by the library.
        if (LibConfig.PCBVerIsInUsed()) {
            float max = 3000.0f / GraphConfig.MAX_POSSIBLE_ECG_SAMPLE_VALUE;
            return Utils.convertADC2MV((int) value - GraphConfig.ADC_ZERO, max, LibConfig.GAIN_RAW_VALUE_FOR_12BIT, 1.0f, pcbVersion);
        } else {
            float min = -3;
            float max = 3;
            float inMin = 0;
            float inMax = GraphConfig.MAX_POSSIBLE_ECG_SAMPLE_VALUE / gainScaleCoeff;

            // Linear map of 0..inMax onto −3..3 with a +1 shift, so the value inMax − 1 maps to
            // exactly 3 and 0 maps to −3 + 6 / inMax.
            return (value + 1 - inMin) * (max - min) / (inMax - inMin) + min;
        }
    }

    private void setLimitations(boolean isAllSeries) {
        // An empty series starts the window at the current time.
        mRenderer.setXAxisMin(time_series.getItemCount() == 0 ? Calendar.getInstance().getTime().getTime() : time_series.getMinX());
        // An empty series gets a 60 s window from now. Otherwise the window runs from the first
        // sample to index min(count − 1, 1200), so at most 1201 samples show at first.
        mRenderer.setXAxisMax(time_series.getItemCount() == 0 ? new Date(Calendar.getInstance().getTime().getTime() + 60000).getTime() : time_series.getX(time_series.getItemCount() <= 1200 ? time_series.getItemCount() - 1 : 1200));

        if (GraphConfig.isEnabledZoomPan()) {
            // Zoom/pan mode lifts all pan and zoom bounds on both axes.
            mRenderer.setPanLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
        } else {
            // Otherwise panning and zooming stay within the data's X span and from 0 to the
            // configured Y maximums.
            mRenderer.setPanLimits(new double[]{time_series.getMinX(), time_series.getMaxX(), 0.0, GraphConfig.YAXIS_PAN_MAX_VALUE});
            mRenderer.setZoomLimits(new double[]{time_series.getMinX(), time_series.getMaxX(), 0.0, GraphConfig.YAXIS_ZOOM_MAX_VALUE});
        }
    }

    /**
     * input data get updated
     *
     * @param data
     */
    public void updateTimeSeries(TimeSeries data, boolean isAllSeries, ArrayList<Integer> tagIndexes, LibConfig.PCB_VERSION_TYPES pcbVersion) {
        Log.d(TAG, "tagTest - updateTimeSeries - tagIndexes input: " + tagIndexes.toString());
        // Kept for mapToRange, which labels the Y axis when a PCB version is in use.
        this.pcbVersion = pcbVersion;

        // Both collections are cleared in place and refilled below, then graphInit rebuilds the
        // chart from them.
        time_series.clear();
        taggedXYSeriesList.clear();

        // Y values are truncated to int for the fake-packet checks. If reading fails, the error is
        // reported and the rest of the array stays 0.
        int[] baseSeries = new int[data.getItemCount()];
        try {
            for (int i = 0; i < data.getItemCount(); i++)
                baseSeries[i] = (int) data.getY(i);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Log.d(TAG, "BaseLine:" + (baselineMode ? "ON" : "OFF"));
        // fake-packet checks stay on the raw samples; only the drawn values are filtered
        int[] displaySeries = baseSeries;
        if (LibConfig.DeviceIsPocket() && baselineMode) {
            int[] currentBaseSeries = new int[baseSeries.length];
            // Fills fake samples with a neighbour's value. If sample 0 is fake, the fill runs
            // backward, so [F, F, 12, 13] becomes [12, 12, 12, 13]. Otherwise it runs forward, so
            // [10, F, F, 14] becomes [10, 10, 10, 14].
            if (HeartRateSensor.checkSampleIsInFakePacket(baseSeries, 0, 1)) {
                currentBaseSeries[currentBaseSeries.length - 1] = baseSeries[baseSeries.length - 1];

                for (int i = baseSeries.length - 2; i >= 0; i--) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(baseSeries, i, 1))
                        currentBaseSeries[i] = currentBaseSeries[i + 1];
                    else
                        currentBaseSeries[i] = baseSeries[i];
                }
            } else {
                currentBaseSeries[0] = baseSeries[0];

                for (int i = 1; i < baseSeries.length; i++) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(baseSeries, i, 1)) {
                        currentBaseSeries[i] = currentBaseSeries[i - 1];
                    } else {
                        currentBaseSeries[i] = baseSeries[i];
                    }
                }
            }

            // The filled array is passed over its full length through Preprocess.median, and the
            // result becomes what pocket devices draw.
            displaySeries = new Preprocess().median(currentBaseSeries, currentBaseSeries.length);
        }

        Integer lastTaggedXYSeriesIndex = null;
        for (int i = 0; i < data.getItemCount(); i++) {
            double yAxis = -1d;
            // Fake samples get Double.MAX_VALUE, which the range code skips. The check window is 1
            // sample with interleaving and the whole series without it.
            if (HeartRateSensor.checkSampleIsInFakePacket(baseSeries, i, Config.WITH_INTERLEAVE ? 1 : data.getItemCount()))
                yAxis = Double.MAX_VALUE;
            else {
                // Pocket devices draw the int display array, raw or filtered; other devices draw
                // the original double values.
                if (LibConfig.DeviceIsPocket())
                    yAxis = displaySeries[i];
                else
                    yAxis = data.getY(i);
            }
            time_series.add(data.getX(i), yAxis);
            HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE();

            // A sample is tagged if it is a tag index or falls within 18 ×
            // BLE_PACKET_ECG_SAMPLE_COUNT samples after the last tag, so each tag highlights a
            // fixed run after it.
            if (tagIndexes.contains(i) || (lastTaggedXYSeriesIndex != null && i - lastTaggedXYSeriesIndex < 18 * HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT)) {
                boolean isNewXYSeries = false;
                // When the list is empty, the first test short-circuits, so the null index is
                // never unboxed. The gap is measured from the previous tag, before it is updated
                // below: with tags at 0 and 10, sample 10 joins the first series, while a tag at
                // or beyond the span starts a new series.
                if (taggedXYSeriesList.size() == 0 || i - lastTaggedXYSeriesIndex >= 18 * HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT)
                    isNewXYSeries = true;

                if (tagIndexes.contains(i)) {
                    lastTaggedXYSeriesIndex = i;
                }

                if (isNewXYSeries) {
                    XYSeries xySeries = new XYSeries("tag series");
                    xySeries.add(data.getX(i), yAxis);
                    taggedXYSeriesList.add(xySeries);
                } else {
                    taggedXYSeriesList.get(taggedXYSeriesList.size() - 1).add(data.getX(i), yAxis);
                }
            }
        }

        try {
            // The chart is rebuilt from the refilled series; a null pointer here is logged and
            // reported instead of thrown.
            graphInit(isAllSeries);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Empties the series and the dataset, then repaints; the next updateTimeSeries rebuilds the
     * dataset through graphInit.
     */
    public void clearTimeSeries() {
        time_series.clear();
        taggedXYSeriesList.clear();
        if (dataSet != null) {
            dataSet.clear();
        }
        try {
            if (chartView != null) {
                chartView.repaint();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by the heart-rate button with action true and the current landscape flag.
         */
        void onFragmentInteraction(boolean action, boolean isFullScreen);
        /**
         * Called by the full-screen button with isHRScreen false.
         */
        void fullScreenData(boolean isHRScreen, boolean isFullScreen);
    }
}
