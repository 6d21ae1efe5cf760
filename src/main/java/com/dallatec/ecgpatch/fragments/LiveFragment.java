/*
 * Shows live ECG from the patch as a scrolling AChartEngine line chart, with heart-rate and
 * duration readouts. dataReceived pushes incoming samples into per-channel GraphCircularBuffer
 * rings of 2000 slots. A single-thread scheduler started by playShow calls drawRT, or
 * drawRTFromAlpha on alpha builds, every 30 ms; each tick pulls a paced batch, appends it to
 * alternating XYSeries pairs and posts a UI-thread step that trims old points, scrolls the X
 * window through checkWindowPos and repaints. The pacing clock t0/cnt0, the X counter cnt and the
 * series are shared between that worker thread and the UI thread. graphInit must build the series
 * and renderer before init_chart wraps them in a view, while playShow and pauseShow start and stop
 * the worker and viewModes decides which of the play, fit and pause buttons shows.
 */
package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgpatch.DeviceAlpha.AlphaChannelBuffer;
import com.dallatec.ecgpatch.DeviceAlpha.GraphCircularBuffer;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.GraphConfig;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MedianFilter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

public class LiveFragment extends Fragment {
    private static final String TAG = LiveFragment.class.getSimpleName();
    Handler mHandler;
    XYMultipleSeriesRenderer mRenderer;
    XYMultipleSeriesDataset dataSet;
    GraphicalView chartView;
    DataLogger drawRTLogger;
    FrameLayout chart;
    TextView heartRateText;
    /**
     * Start of the pacing clock in epoch milliseconds; 0 means unset, so the first draw tick
     * stamps it. getSizePlot counts samples due since this instant at one per 5 ms.
     */
    long t0 = 0;
    /**
     * Value of cnt when t0 was stamped, so cnt - cnt0 is the number of samples drawn since then.
     */
    int cnt0 = 0;
    /**
     * Last heart rate handed to heartRateReceived; the label is only rewritten when a different
     * value arrives.
     */
    int previousHR = 0;
    Runnable durationUpdaterRunnable;
    TextView tvDuration;
    /**
     * Index of the channel-1 series (0 or 1) to clear at the next window boundary;
     * currentSeriesCh2 plays the same role with 2 or 3 for channel 2.
     */
    int currentSeriesCh1 = 0;
    int currentSeriesCh2 = 0;
    /**
     * X-axis maximum seen on the previous REAL_TIME pass of checkWindowPos, used to notice the
     * user dragging the view back.
     */
    double previousMax = 0;
    /**
     * Divisor between raw samples and displayed units, loaded from Storage in setYAxisDefaultRange
     * and used by the Y label formatter and mapToRange.
     */
    float gainScaleCoeff;
    float yAxisMax;
    float yAxisMin;
    /**
     * Each channel has two series fed identical points; they are cleared in turn at window
     * boundaries, so one still holds the recent window while the other is emptied.
     */
    XYSeries series0;
    XYSeries series1;
    XYSeries series2;
    XYSeries series3;
    /**
     * Worker created by threadInit and stopped by playShow, pauseShow or onStop; a new one is made
     * on each start.
     */
    ScheduledExecutorService executorService;
    ImageButton normalScreen;

    ImageButton playBtn;
    ImageButton pauseBtn;
    ImageButton baselineBtn;
    ImageButton fitBtn;

    /**
     * X coordinate of the next sample to plot, advanced once per drawn sample; at 200 samples per
     * second, 600 is three seconds.
     */
    private int cnt = 0;

    /**
     * Width of the visible X window in samples; checkWindowPos and the view-mode changes overwrite
     * it with the axis width, and the trimming step in the draw runnables uses it as the boundary
     * period.
     */
    private double window_size = 2 * 1000;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity does not implement
        // DashboardFragment.FirmwareWriter.
        writeCallback = (DashboardFragment.FirmwareWriter) context;
        Log.d(TAG, "lifeCycle: onAttach");
    }

    private DashboardFragment.FirmwareWriter writeCallback;

    /**
     * Ring buffers of 2000 slots per channel, written by dataReceived and read by the draw methods
     * through readPtr and writePtr.
     */
    GraphCircularBuffer gBufferCh1 = new GraphCircularBuffer("CH1");
    GraphCircularBuffer gBufferCh2 = new GraphCircularBuffer("CH2");

    boolean isNUS = false;
    /**
     * Toggled by the baseline button; drawRT then repairs fake samples and median-filters the
     * batch, and drawRTFromAlpha passes it on to getDataToDraw.
     */
    boolean baselineMode = false;
    /**
     * True between playShow and pauseShow; dataReceived drops samples while it is false, and
     * checkAutoPlay only starts drawing while it is false.
     */
    private boolean isLive = false;
    private boolean isLandscape = false;

    // 圖表控制相關變數
    private enum viewModes {
        /**
         * INITIAL is idle before playback, REAL_TIME follows the newest sample, ZOOM and ZOOM_OUT
         * leave the window where the user moved it, and PAUSE stops new points from being
         * appended.
         */
        INITIAL, ZOOM, PAUSE, REAL_TIME, ZOOM_OUT, NONE
    }

    private viewModes currentViewMode = viewModes.INITIAL;

    public LiveFragment() {
        // Required empty public constructor
    }

    /**
     * The landscape flag travels in the arguments bundle so it survives fragment recreation;
     * onCreateView reads it back.
     */
    public static LiveFragment newInstance(boolean isLandscape) {
        Log.d(TAG, "newIns");
        LiveFragment liveFragment = new LiveFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("landscape", isLandscape);
        liveFragment.setArguments(bundle);
        return liveFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "lifeCycle: onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "lifeCycle: onCreateView");

        View view = inflater.inflate(R.layout.fragment_live, container, false);
        if (getArguments() != null) {
            isLandscape = getArguments().getBoolean("landscape");
        }

        // A landscape instance forces landscape orientation and shows the normalScreen button,
        // which leaves through onBackPressed.
        if (isLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // init_view must run before graphInit because graphInit only builds data objects; the
        // chart view itself is attached later in onResume by init_chart.
        init_view(view);

        graphInit();


        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "lifeCycle: onStart");
        super.onStart();
        // Reset to idle on each start; on pocket devices checkAutoPlay then restarts drawing when
        // the activity has signal.
        isLive = false;
        Log.d(TAG, "1 isLive: " + isLive);
        changeViewMode(viewModes.INITIAL);

        checkAutoPlay();

    }

    @Override
    public void onStop() {
        Log.d(TAG, "lifeCycle: onStop");

        super.onStop();

        // Only a live session has a worker to stop; after onPause has run pauseShow, isLive is
        // already false here.
        if (isLive == true) {
            if (executorService != null) executorService.shutdown();
            Log.d(TAG, "executorService shutdowned onstop");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "lifeCycle: onPause");
        // pauseShow empties the series and buffers and stops the worker, so returning to the
        // screen starts from an empty chart.
        super.onPause();
        Log.d(TAG, "On stop called");
        // 資源釋放
        pauseShow();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "lifeCycle: onResume");
        super.onResume();
        // A fresh GraphicalView is built on every resume around the current dataSet and mRenderer,
        // then checkAutoPlay resumes pocket devices; the isLive check keeps this from starting a
        // second worker when onStart already started one.
        init_chart();
        checkAutoPlay();
    }


    private void init_chart() {
        chartView = ChartFactory.getLineChartView(getContext(), dataSet, mRenderer);
        // removeAllViews keeps a single chart view in the container across repeated resumes.
        chart.removeAllViews();
        chart.addView(chartView);
        chartView.setGridConstant(true, 5);
    }

    /**
     * graphInit replaces the series, dataset and renderer objects, so init_chart has to rebuild
     * the view around them; the draw methods read these fields on each tick and pick up the new
     * ones.
     */
    public void resetChartConfig() {
        graphInit();
        init_chart();
    }

    private void init_view(View view) {
        // 圖表顯示區域
        chart = view.findViewById(R.id.chart);
        // Created on the thread running onCreateView, the main thread, so durationUpdater
        // callbacks posted to it run there.
        mHandler = new Handler();

        // 播放、暫停按鈕
        playBtn = view.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playShow();
            }
        });
        fitBtn = view.findViewById(R.id.fitBtn);
        // Fit restarts real-time drawing the same way as Play: playShow clears the chart and
        // starts a new worker.
        fitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playShow();
            }
        });
        pauseBtn = view.findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeViewMode(viewModes.PAUSE);
            }
        });
        baselineBtn = view.findViewById(R.id.baselineBtn);
        baselineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle only changes while MainActivity.isServiceConnected_bleConnected()
                // returns true; otherwise the tap does nothing.
                if (((MainActivity) getActivity()).isServiceConnected_bleConnected()) {
                    baselineMode = !baselineMode;
                    Toast.makeText(view.getContext(), getString(R.string.baseLineModeVal) + " " + (baselineMode ? getString(R.string.on) : getString(R.string.off)), Toast.LENGTH_LONG).show();
                }
            }
        });

        // 心率顯示
        heartRateText = view.findViewById(R.id.heartRate);
        tvDuration = view.findViewById(R.id.tvDuration);
        ((View) tvDuration.getParent()).setVisibility(View.GONE);

        normalScreen = view.findViewById(R.id.normalScreen);
        normalScreen.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        normalScreen.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        baselineBtn.setVisibility(View.GONE);

        // pocket
        if (LibConfig.DeviceIsPocket()) {
            // Pocket devices start through checkAutoPlay, so the manual playback buttons stay
            // hidden.
            playBtn.setVisibility(View.GONE);
            fitBtn.setVisibility(View.GONE);
            pauseBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the series and their renderers in matching order, since AChartEngine pairs the n-th
     * series with the n-th renderer; the channel-2 pair is added only on alpha builds. It also
     * sets the Y range, fixes X to the first 600 samples and installs the label formatters.
     */
    public void graphInit() {
        // series0 and series1 are for channel 1 with horizontal scrolling effect
        series0 = new XYSeries("CH1");
        series1 = new XYSeries("CH1");
        // series2 and series3 are for channel 2 with horizontal scrolling effect
        series2 = new XYSeries("CH2");
        series3 = new XYSeries("CH2");

        // Creating a dataset to hold each series
        dataSet = new XYMultipleSeriesDataset();
        // Adding X-Y Series to the dataset for channel 1
        dataSet.addSeries(series0);
        dataSet.addSeries(series1);
        if (Config.BUILD_FOR_ALPHA_DEVICE) {
            // Adding X-Y Series to the dataset for channel 2
            dataSet.addSeries(series2);
            dataSet.addSeries(series3);
        }
        // using for drawRT to control series to clear or not. (this is for switch series)
        currentSeriesCh1 = 0;
        // drawRT and drawRTFromAlpha check these to decide which series of each pair to clear
        // next; each starts at the first series of its pair.
        currentSeriesCh2 = 2;

        //Creating a XYSeriesRenderer to customize series 0
        XYSeriesRenderer seriesCh1_1 = new XYSeriesRenderer();
        seriesCh1_1.setLineWidth(2);
        seriesCh1_1.setColor(getResources().getColor(R.color.series_color));
        // Enabling bounding Points
        seriesCh1_1.setDisplayBoundingPoints(true);

        // Setting Series0 Point Style
        PointStyle pointStyle = PointStyle.POINT;
        seriesCh1_1.setPointStyle(pointStyle);
        //Creating a XYSeriesRenderer to customize series 1
        XYSeriesRenderer seriesCh1_2 = new XYSeriesRenderer();
        seriesCh1_2.setLineWidth(2);
        seriesCh1_2.setColor(getResources().getColor(R.color.series_color));
        // Enabling bounding Points
        seriesCh1_2.setDisplayBoundingPoints(true);

        // Setting Series1 Point Style
        seriesCh1_2.setPointStyle(pointStyle);
        //XYSeriesRenderer for series2
        XYSeriesRenderer seriesCh2_1 = new XYSeriesRenderer();
        seriesCh2_1.setLineWidth(2);
        seriesCh2_1.setColor(getResources().getColor(R.color.series_color));
        // Enabling bounding Points
        seriesCh2_1.setDisplayBoundingPoints(true);

        // Setting Series2 Point Style
        seriesCh2_1.setPointStyle(pointStyle);
        //XYSeriesRenderer for series3
        XYSeriesRenderer seriesCh2_2 = new XYSeriesRenderer();
        seriesCh2_2.setLineWidth(2);
        seriesCh2_2.setColor(getResources().getColor(R.color.series_color));
        // Enabling bounding Points
        seriesCh2_2.setDisplayBoundingPoints(true);

        // Setting Series3 Point Style
        seriesCh2_2.setPointStyle(pointStyle);

        //Creating a multiple series xy renderer
        mRenderer = new XYMultipleSeriesRenderer();
        // Adding the XYSeriesRenderer to XYMultipleSeriesRenderer for channel 1
        mRenderer.addSeriesRenderer(seriesCh1_1);
        mRenderer.addSeriesRenderer(seriesCh1_2);
        if (Config.BUILD_FOR_ALPHA_DEVICE) {
            // Adding the XYSeriesRenderer to XYMultipleSeriesRenderer for channel 2
            mRenderer.addSeriesRenderer(seriesCh2_1);
            mRenderer.addSeriesRenderer(seriesCh2_2);
        }

        setYAxisDefaultRange();

        // Showing the graph grids
        mRenderer.setShowGrid(true);

        // With zoom and pan enabled the limits below are unbounded; otherwise the Y limits come
        // from GraphConfig and X zoom-in is capped.
        if (GraphConfig.isEnabledZoomPan()) {
            mRenderer.setZoomEnabled(true, true);
            mRenderer.setPanEnabled(true, true);
        }
        mRenderer.setGridLineWidth(2);

        // Disabling the zoom in, out, reset buttons
        mRenderer.setZoomButtonsVisible(false);
        // Changing the label text size of X-Axis and Y-Axis
        mRenderer.setLabelsTextSize(25);

        // Disabling Chart Title and Legend
        mRenderer.setChartTitle("");
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsPadding(5);
        mRenderer.setYLabelsPadding(30);
        // Set Margin for different sides
        mRenderer.setMargins(new int[]{10, 60, 25, 20});

        // Setting the boundary for X and Y Axis
        if (!GraphConfig.isEnabledZoomPan())
            mRenderer.setZoomInLimitX(GraphConfig.ZOOM_LIMIT_IN_XAXIS);
        mRenderer.setXAxisMin(0);
        // 600 samples at 200 per second gives a three-second initial window.
        mRenderer.setXAxisMax(600);

        // Pan and zoom limits
        if (GraphConfig.isEnabledZoomPan()) {
            mRenderer.setPanLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
        } else {
            mRenderer.setPanLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, GraphConfig.YAXIS_MIN_VALUE, GraphConfig.YAXIS_PAN_MAX_VALUE});
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, GraphConfig.YAXIS_MIN_VALUE, GraphConfig.YAXIS_ZOOM_MAX_VALUE});
        }
        mRenderer.setShowLabels(true);

        // Setting the title for X and Y Axis
        mRenderer.setXTitle("Seconds");
        mRenderer.setYTitle("Milli Volt");

        // Setting the format for X label
        mRenderer.setXLabelFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                // X values are sample counts, so dividing by 200 labels them in seconds: 400
                // prints as 2.0, while the long overload uses integer division, so 300 prints as
                // 1.
                return new StringBuffer("" + value / 200.0);
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                return new StringBuffer("" + value / 200);
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return Float.parseFloat(string) / 200.0f;
            }
        });

        // Setting the format for Y label
        if (!Config.BUILD_FOR_ALPHA_DEVICE)
            mRenderer.setYLabelFormat(new NumberFormat() {
                @Override
                public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                    float rawValue = (float) value;
                    float tempValue;
                    // When no PCB version is in use the raw value is first divided by
                    // gainScaleCoeff; mapToRange then converts it and precision rounds to two
                    // decimals. With zoom and pan enabled, leading spaces pad the label.
                    if (!LibConfig.PCBVerIsInUsed()) {
                        tempValue = rawValue / gainScaleCoeff;
                    } else {
                        tempValue = rawValue;
                    }
                    return new StringBuffer(((GraphConfig.isEnabledZoomPan()) ? "       " : "") + precision(2, mapToRange(tempValue)));
                }

                @Override
                public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                    float rawValue = value;
                    float tempValue;
                    if (!LibConfig.PCBVerIsInUsed()) {
                        tempValue = rawValue / gainScaleCoeff;
                    } else {
                        tempValue = rawValue;
                    }

                    return new StringBuffer(((GraphConfig.isEnabledZoomPan()) ? "       " : "") + precision(2, mapToRange(tempValue)));
                }

                @Override
                public Number parse(String string, ParsePosition position) {
                    float rawValue = Float.parseFloat(string);
                    float tempValue;
                    if (!LibConfig.PCBVerIsInUsed()) {
                        tempValue = rawValue / gainScaleCoeff;
                    } else {
                        tempValue = rawValue;
                    }
                    return precision(2, mapToRange(tempValue));
                }
            }, 0);
    }

    /**
     * Converts a Y value to the label's millivolt figure. With a PCB version in use it subtracts
     * GraphConfig.ADC_ZERO and hands the difference to Utils.convertADC2MV; otherwise it maps
     * 0..MAX_POSSIBLE_ECG_SAMPLE_VALUE/gainScaleCoeff linearly onto -3..3.
     */
    float mapToRange(float inValue) {
        if (LibConfig.PCBVerIsInUsed()) {
            float outMax = 2900f;
            return Utils.convertADC2MV((int) inValue - GraphConfig.ADC_ZERO, outMax / GraphConfig.MAX_POSSIBLE_ECG_SAMPLE_VALUE, LibConfig.GAIN_RAW_VALUE_FOR_12BIT, 1.0f, LibConfig.getPCBVersion());
        }
        float inMin = 0;
        float inMax = GraphConfig.MAX_POSSIBLE_ECG_SAMPLE_VALUE / gainScaleCoeff;
        float outMin = -(3.0f);
        float outMax = (3.0f);
        // The +1 shifts the input by one step, so inValue = inMax/2 - 1 lands on 0 and inValue =
        // -1 lands on -3.
        return (inValue + 1 - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    /**
     * Picks the default Y range. With zoom and pan, PCB versions 9 and 8ed get 1500..2500 and
     * others the GraphConfig pair; without them, the gain is loaded first and the range depends on
     * the build.
     */
    private void setYAxisDefaultRange() {
        if (GraphConfig.isEnabledZoomPan()) {
            if (LibConfig.PCBisVer9()) {
                yAxisMin = 1500f;
                yAxisMax = 2500f;
            } else if (LibConfig.PCBisVer8ed()) {
                yAxisMin = 1500f;
                yAxisMax = 2500f;
            } else {
                yAxisMin = GraphConfig.YAXIS_MIN_VALUE;
                yAxisMax = GraphConfig.YAXIS_MAX_VALUE;
            }

            if (mRenderer != null) {
                mRenderer.setYAxisMax(yAxisMax);
                mRenderer.setYAxisMin(yAxisMin);
            }

        } else {
            // Only this branch loads gainScaleCoeff, which the label formatter and mapToRange
            // divide by.
            gainScaleCoeff = Storage.getScaleOnView(getContext());

            yAxisMin = GraphConfig.YAXIS_MIN_VALUE;
            // Rounds MAX_POSSIBLE_Y_VALUE up to a whole multiple of the gain: with a gain of 4 and
            // a maximum of 1001, ceil(250.25) = 251 gives 1004.
            yAxisMax = (float) Math.ceil(GraphConfig.MAX_POSSIBLE_Y_VALUE / gainScaleCoeff) * gainScaleCoeff;

            if (!Config.BUILD_FOR_ALPHA_DEVICE) {
                // Setting the height for Y Axis

                if (mRenderer != null) {
                    mRenderer.setYAxisMax(yAxisMax);
                    mRenderer.setYAxisMin(yAxisMin);
                }
            } else {
                // Fixed Y axis range for the alpha device
                if (mRenderer != null) {
                    // Alpha builds use this fixed window whatever yAxisMin and yAxisMax were
                    // computed above.
                    mRenderer.setYAxisMax(131250);
                    mRenderer.setYAxisMin(130800);
                }
            }


        }


    }

    /**
     * Rounds half up to n decimals. Going through Float.toString keeps the short decimal form, so
     * 1.005f becomes 1.01, whereas the float's exact binary value lies just below 1.005 and would
     * round to 1.0. A null input throws on unboxing.
     */
    public static Float precision(int n, Float input) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(input));//先手動construct一個BigDecimal
        return bigDecimal.setScale(n, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Restores the default Y range and puts the X window back to 600 samples ending at the current
     * maximum, then switches to REAL_TIME so the view follows new data.
     */
    public void expand() {
        setYAxisDefaultRange();

        // 捲軸回到最右邊
        double xmax = mRenderer.getXAxisMax();
        mRenderer.setXAxisMin(xmax - 2.0 * 300);
        chartView.repaint();

        changeViewMode(viewModes.REAL_TIME);
    }



    /**
     * Each call builds a new executor, so callers stop any previous one first, as playShow does.
     * Ticks run every 30 ms after a 30 ms delay; if a tick throws, the scheduler suppresses all
     * later ticks.
     */
    private void threadInit() {
        Log.d(TAG, "executorService init");
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (Config.BUILD_FOR_ALPHA_DEVICE) {
                    // Alpha ticks stamp the pacing clock here because drawRTFromAlpha does not;
                    // drawRT stamps it itself.
                    if (t0 == 0) {
                        t0 = System.currentTimeMillis();
                        cnt0 = cnt;
                    }
                    drawRTFromAlpha();
                } else {
                    drawRT();
                }
            }
        }, 30, 30, TimeUnit.MILLISECONDS); // 30ms
    }

    /**
     * Runs on the worker thread. It copies a batch from the channel-1 ring into plotWindow,
     * optionally cleans it and advances readPtr. It then appends the points to series0 and series1
     * and posts the trimming, scrolling and repaint to the UI thread.
     */
    private void drawRT() {
        if (t0 == 0) {
            t0 = System.currentTimeMillis();
            cnt0 = cnt;
        }
        int[] plotWindow = new int[2000];
        int plotWindowLen;

        // The isNUS path sizes the batch from the backlog rather than from the clock: with 800
        // samples waiting it takes (800 - 200) / 3 = 200, and with 90 it takes 30.
        if (isNUS) {
            int bufferLen = gBufferCh1.writePtr - gBufferCh1.readPtr;

            if (bufferLen > 500) { // 如果資料量太多, 代表跟不上速度
                plotWindowLen = (bufferLen - 200) / 3;
                System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, plotWindowLen);
            } else if (bufferLen > 5) {
                plotWindowLen = bufferLen / 3;
                System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, plotWindowLen);
            } else {
                // Five or fewer unwrapped samples are left for later. When writePtr has wrapped
                // behind readPtr, the backlog is counted across the end of the ring: readPtr 1900
                // and writePtr 100 give (100 + 2000 - 1900) / 3 = 66.
                if (gBufferCh1.readPtr <= gBufferCh1.writePtr) {
                    //paint nothing
                    return;
                }

                plotWindowLen = (gBufferCh1.writePtr + 2000 - gBufferCh1.readPtr) / 3;
                int NUS_PLOT_MAX = 2000;
                // A batch reaching past slot 2000 is copied in two parts, first the tail of the
                // ring and then its head.
                if (gBufferCh1.readPtr + plotWindowLen <= NUS_PLOT_MAX) {
                    //check run up Max capacity of gBufferCh1.getBufferPlot();
                    System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, plotWindowLen);
                } else {
                    System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, NUS_PLOT_MAX - gBufferCh1.readPtr);
                    System.arraycopy(gBufferCh1.getBufferPlot(), 0, plotWindow, NUS_PLOT_MAX - gBufferCh1.readPtr, plotWindowLen - (NUS_PLOT_MAX - gBufferCh1.readPtr));
                }
            }
        } else {
            // The normal path lets getSizePlot pace the batch against the clock, then copies with
            // the same wrap: readPtr 1950 and 80 samples copy 50 from slot 1950 and 30 from slot
            // 0.
            plotWindowLen = getSizePlot(gBufferCh1.readPtr, gBufferCh1.writePtr, gBufferCh1.lastPlottingSize, gBufferCh1.bufferName);
            if (gBufferCh1.readPtr + plotWindowLen < 2000) {
                System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, plotWindowLen);
            } else {
                System.arraycopy(gBufferCh1.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, 2000 - gBufferCh1.readPtr);
                System.arraycopy(gBufferCh1.getBufferPlot(), 0, plotWindow, 2000 - gBufferCh1.readPtr, plotWindowLen - 2000 + gBufferCh1.readPtr);
            }
        }

        long startTS = System.currentTimeMillis();


        int[] series0Buffer;
        // In baseline mode the whole 2000-slot plotWindow is repaired in place. If the first
        // sample is real, each fake sample takes the value before it; otherwise, working back from
        // the end, each takes the value after it. The result then goes through MedianFilter.
        if (baselineMode) {
            series0Buffer = plotWindow;
            if (!HeartRateSensor.checkSampleIsInFakePacket(series0Buffer, 0, 1)) {
                // 從頭開始if in 0, 表示後面都是異常
                for (int i = 1; i < series0Buffer.length; i++) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(series0Buffer, i, 1)) {
                        series0Buffer[i] = series0Buffer[i - 1];
                    }
                }
            } else {
                // 從尾開始if in 0, 表示前面都是異常
                for (int i = series0Buffer.length - 2; i >= 0; i--) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(series0Buffer, i, 1)) {
                        series0Buffer[i] = series0Buffer[i + 1];
                    }
                }
            }

            series0Buffer = MedianFilter.execute(series0Buffer, new int[2000]);
        } else {
            series0Buffer = plotWindow;
        }


        //draw into graph from bufferPtr to plotSize
        gBufferCh1.readPtr = (gBufferCh1.readPtr + plotWindowLen) % 2000;
        Log.d(TAG, "drawRT - new readPtr:" + gBufferCh1.readPtr + ", sizePlot:" + plotWindowLen);

        // readPtr has already moved past the batch, so batches read while paused are consumed
        // without being drawn.
        if (series0Buffer != null) {
            if (currentViewMode != viewModes.PAUSE) {
                double min = Double.MAX_VALUE;
                double max = Double.MIN_VALUE;
                Log.d(TAG, "drawRT - plotSizeFinal:" + plotWindowLen);
                for (int k = 0; k < plotWindowLen; k++) {
                    double yVal;
                    // Fake samples are plotted at Double.MAX_VALUE and left out of the min and max
                    // passed to checkWindowPos.
                    if (HeartRateSensor.checkSampleIsInFakePacket(plotWindow, k, 1)) {
                        yVal = Double.MAX_VALUE; // 發現連續正負極限, 視為不正常
                    } else {
                        yVal = series0Buffer[k];
                    }

                    series0.add(cnt, yVal);
                    series1.add(cnt, yVal);
                    if (yVal != Double.MAX_VALUE) {
                        min = Math.min(min, yVal);
                        max = Math.max(max, yVal);
                    }
                    cnt++;
                }

                // Starts the once-per-second duration refresh; repeated calls return at once while
                // it is scheduled.
                if (cnt > 0) {
                    durationUpdater();
                }

                int finalPlotSizeFinal = plotWindowLen;
                double finalMin = min;
                double finalMax = max;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A window_size of 0 would make the modulo below divide by zero.
                        if (window_size == 0) return;

                        // cnt % window_size below the batch size means this batch crossed a
                        // multiple of the window: with a window of 600, cnt 1205 and a batch of
                        // 10, 1205 % 600 = 5 is below 10. The marked series is cleared only when
                        // the other holds more than 100 points, so the recent points stay visible.
                        if (cnt % (int) window_size < finalPlotSizeFinal) { // 清除舊資料, 節省記憶體
                            if (currentSeriesCh1 == 0 && series1.getItemCount() > 100) {
                                series0.clear();
                                series2.clear();
                                currentSeriesCh1 = 1;
                            } else if (currentSeriesCh1 == 1 && series0.getItemCount() > 100) {
                                series1.clear();
                                series3.clear();
                                currentSeriesCh1 = 0;
                            }
                        }

                        // This reads the shared cnt at the time the runnable runs, not when the
                        // batch was appended.
                        checkWindowPos(mRenderer, cnt, finalMin, finalMax);
                        chartView.repaint();
                    }
                });
            }
        }
    }

    /**
     * Alpha counterpart of drawRT: it paces both channel buffers with getSizePlot, reads them
     * through getDataToDraw and draws the two traces over the same X positions.
     */
    private void drawRTFromAlpha() {
        Log.d(TAG, "lastPlotSize Before: " + ArrayUtils.toString(gBufferCh1.lastPlottingSize));
        int sizePlot = getSizePlot(gBufferCh1.readPtr, gBufferCh1.writePtr, gBufferCh1.lastPlottingSize, gBufferCh1.bufferName);
        Log.d(TAG, "lastPlotSize after: " + ArrayUtils.toString(gBufferCh1.lastPlottingSize));
        int sizePlotCh2 = getSizePlot(gBufferCh2.readPtr, gBufferCh2.writePtr, gBufferCh2.lastPlottingSize, gBufferCh2.bufferName);
        Log.d(TAG, "sizePlot of channel buffers are mismatch. CH1(readPtr: " + gBufferCh1.readPtr + ", writePtr: " + gBufferCh1.writePtr + ") - CH2(readPtr: " + gBufferCh2.readPtr + ", writePtr: " + gBufferCh2.writePtr + ")");

        // 應該要一致他們的取的 plot 大小, 否則 readPtr 會有偏移量 (造成畫面會固定越來越向左或向右偏移)
        if (sizePlot != sizePlotCh2) {
            // On a mismatch the tick returns before getDataToDraw is called on either buffer. Each
            // getSizePlot call has still appended to its buffer's size history, and a resetTime
            // triggered in the first call moves t0 before the second call runs.
            Log.d(TAG, "sizePlot of channel buffers are mismatch. sizePlot: " + sizePlot + ", sizePlotCh2: " + sizePlotCh2);
            return;
        }

        double[] plotWindowCH1 = gBufferCh1.getDataToDraw(sizePlot, baselineMode);
        double[] plotWindowCH2 = gBufferCh2.getDataToDraw(sizePlotCh2, baselineMode);

        Log.d(TAG, "drawRTFromAlpha - plotWindowCH1: " + Arrays.toString(plotWindowCH1));
        Log.d(TAG, "drawRTFromAlpha - plotWindowCH2: " + Arrays.toString(plotWindowCH2));

        if (plotWindowCH1 != null && plotWindowCH2 != null) {
            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            if (currentViewMode != viewModes.PAUSE) {
                double sample;
                // Both channels start at the same cnt, so sample k of each lands on the same X;
                // tempCnt leaves cnt unchanged until both loops are done.
                int tempCnt = cnt;
                for (int k = 0; k < sizePlot; k++) {
                    sample = plotWindowCH1[k];

                    series0.add(tempCnt, sample);
                    series1.add(tempCnt, sample);

                    min = Math.min(min, sample);
                    max = Math.max(max, sample);

                    tempCnt++;
                }

                tempCnt = cnt;
                for (int k = 0; k < sizePlotCh2; k++) {
                    sample = plotWindowCH2[k];

                    series2.add(tempCnt, sample);
                    series3.add(tempCnt, sample);

                    min = Math.min(min, sample);
                    max = Math.max(max, sample);
                    tempCnt++;
                }

                // The sizes are equal after the check above, so this is the shared batch length.
                int plotSizeFinal = Math.max(sizePlot, sizePlotCh2);

                Log.d(TAG, "drawRT - plotSizeFinal:" + sizePlot);
                cnt += plotSizeFinal;

                if (cnt > 0) {
                    durationUpdater();
                }

                double finalMin = min;
                double finalMax = max;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (window_size == 0) return;

                        if (cnt % (int) window_size < plotSizeFinal) { // 清除舊資料, 節省記憶體
                            if (currentSeriesCh1 == 0 && series1.getItemCount() > 100) {
                                series0.clear();
                                currentSeriesCh1 = 1;
                                Log.d(TAG, "series0.cleared");
                            } else if (currentSeriesCh1 == 1 && series0.getItemCount() > 100) {
                                series1.clear();
                                currentSeriesCh1 = 0;
                                Log.d(TAG, "series1.cleared");
                            }

                            // Channel 2 alternates its own pair, series2 and series3, on the same
                            // window boundaries, tracked separately in currentSeriesCh2.
                            if (currentSeriesCh2 == 2 && series3.getItemCount() > 100) {
                                series2.clear();
                                currentSeriesCh2 = 3;
                                Log.d(TAG, "series2.cleared");
                            } else if (currentSeriesCh2 == 3 && series2.getItemCount() > 100) {
                                series3.clear();
                                currentSeriesCh2 = 2;
                                Log.d(TAG, "series3.cleared");
                            }
                        }

                        checkWindowPos(mRenderer, cnt, finalMin, finalMax);
                        chartView.repaint();
                    }
                });
            }
        }
    }


    /**
     * Decides how many samples to draw this tick so the chart advances at one sample per 5 ms. It
     * adds the samples due since t0 to the buffer's history, keeps the last four, and blends their
     * average half and half with the current need. A backlog over 120 adds 10 and restarts the
     * clock; the result never exceeds what is in the ring, and hitting that cap also restarts the
     * clock.
     */
    private int getSizePlot(int readPtr, int writePtr, List<Integer> lastPlottingSize, String bufferName) {
        final int BUFFER_SIZE = 2000;

        int curCnt = cnt; // 圖表X軸座標位置, 避免Thread一直變化, 宣告區域變數

        // Modular distance from readPtr to writePtr: readPtr 1900 and writePtr 100 give 200, and
        // equal pointers give 0.
        int bufferLen = (writePtr - readPtr + BUFFER_SIZE) % BUFFER_SIZE;
        // Samples due at 200 per second minus those drawn since t0: 90 ms after t0 with 12 drawn
        // gives 18 - 12 = 6. If drawing runs ahead of the clock, this is floored at 0.
        int bufferLenNeedToDraw = Math.max((int) ((System.currentTimeMillis() - t0) / 5) - (curCnt - cnt0), 0);

        int sizePlot = 0;
        lastPlottingSize.add(bufferLenNeedToDraw);
        int limitLen = 4;
        if (lastPlottingSize.size() > limitLen) {
            lastPlottingSize.remove(0);
        }
        Log.d(TAG, "lastPlotSize Inner: " + ArrayUtils.toString(lastPlottingSize));

        // average of the recent sizes, blended with the current need
        int sum = 0;
        for (int i = 0; i < lastPlottingSize.size(); i++) {
            sum += lastPlottingSize.get(i);
        }
        int average = sum / lastPlottingSize.size();
        // With a history of 4, 6, 8 and 6 the average is 6; a current need of 7 then gives ceil(3
        // + 3.5) = 7.
        int weightedAverage = (int) Math.ceil(average * 0.5 + bufferLenNeedToDraw * 0.5);


        sizePlot = weightedAverage;
        if (bufferLen > 120) {
            sizePlot += 10; // 多畫一些
            resetTime(false); // 將game loop計算時間校正
        }

        Log.d(TAG, "getSizePlot " + bufferName + " - writePtr: " + writePtr + ", readPtr: " + readPtr + ", delta: " + bufferLen + ", pid:" + sizePlot);

        // With an empty ring the size becomes 0, so nothing is drawn and the clock restarts.
        if (sizePlot >= bufferLen) {
            sizePlot = bufferLen;
            resetTime(false); // 將game loop計算時間校正
        }
        return sizePlot;
    }

    /**
     * Restarts pacing so that due samples are counted from now; with true it also empties both
     * ring buffers.
     */
    private void resetTime(boolean isAlsoResetBuffer) {
        t0 = System.currentTimeMillis();
        cnt0 = cnt;

        if (isAlsoResetBuffer) {
            gBufferCh1.resetBuffer();
            gBufferCh2.resetBuffer();
        }
    }


    /**
     * Runs on the UI thread after each batch. It moves the X window according to the view mode,
     * which may also switch modes. On PCB versions 9 and 8ed it then fits the Y range to the data,
     * and it finally records the window width in window_size.
     */
    private void checkWindowPos(XYMultipleSeriesRenderer multipleSeriesRenderer, int cnt, double min, double max) {
        double minXaxis = multipleSeriesRenderer.getXAxisMin();
        double maxXaxis = multipleSeriesRenderer.getXAxisMax();

        double window = maxXaxis - minXaxis;
        switch (currentViewMode) {
            case REAL_TIME:
                double currentMaxXaxis = maxXaxis;
                // Until cnt fills a window, the left edge is pinned at 0 and the right edge is
                // left where it is.
                if (window > cnt) { // for startup & pause, start or redraw
                    minXaxis = 0;
                } else if (maxXaxis - cnt > window * 0.05) {
                    maxXaxis = maxXaxis;
                    minXaxis = minXaxis;
                    changeViewMode(viewModes.ZOOM_OUT);
                    Log.d(TAG, "set view mode to zoom out");
                } else if (maxXaxis < (previousMax - window * 0.02)) {
                    maxXaxis = maxXaxis;
                    minXaxis = minXaxis;
                    changeViewMode(viewModes.ZOOM);
                    Log.d(TAG, "set view mode to zoom");
                } else {
                    // Otherwise the window follows the data: a window of 600 and cnt 1000 show
                    // 400..1000.
                    maxXaxis = cnt;
                    minXaxis = cnt - window;
                }

                // Stores the edge as it was before this pass moved it.
                previousMax = currentMaxXaxis;
                break;
            case ZOOM:
                // Snaps back to following the data once the user brings the right edge within 2%
                // of cnt. A right edge beyond cnt becomes ZOOM_OUT; otherwise the view stays put.
                if (Math.abs(maxXaxis - cnt) < window * 0.02) {
                    maxXaxis = cnt;
                    minXaxis = cnt - window;
                    changeViewMode(viewModes.REAL_TIME);
                    Log.d(TAG, "set view mode to real time");
                } else if (maxXaxis > cnt) { //user zoom to look specific pos for moment
                    maxXaxis = maxXaxis;
                    minXaxis = minXaxis;
                    changeViewMode(viewModes.ZOOM_OUT);
                } else {
                    maxXaxis = maxXaxis;
                    minXaxis = minXaxis;
                }
                break;
            case ZOOM_OUT:
                // ZOOM_OUT returns to REAL_TIME when the edge is within 2% of cnt or the data has
                // run past it. Any other mode leaves both edges untouched.
                if ((Math.abs(maxXaxis - cnt) < window * 0.02) || (cnt > maxXaxis)) {
                    maxXaxis = cnt;
                    minXaxis = cnt - window;
                    changeViewMode(viewModes.REAL_TIME);
                } else {
                    maxXaxis = maxXaxis;
                    minXaxis = minXaxis;
                }
                break;
        }


        multipleSeriesRenderer.setXAxisMin(minXaxis);
        multipleSeriesRenderer.setXAxisMax(maxXaxis);


        // Skipped when min or max still holds its starting value, as after a batch with no real
        // samples.
        if ((LibConfig.PCBisVer9() || LibConfig.PCBisVer8ed()) && min != Double.MAX_VALUE && max != Double.MIN_VALUE) {
            double peakToValley = Math.abs(max - min);

            double seriesMax = Math.max(series0.getMaxY(), series1.getMaxY());
            double seriesMin = Math.min(series0.getMinY(), series1.getMinY());
            try {
                // A fake sample plotted at Double.MAX_VALUE spoils the series extremes, so they
                // are recomputed over every point with ArrayListHelper.getMinMax_ignoreFakes,
                // reading index 0 as the minimum and index 1 as the maximum. An empty series
                // contributes neither.
                boolean hasNULLVALUE = Math.abs(seriesMin) == Double.MAX_VALUE || Math.abs(seriesMax) == Double.MAX_VALUE;
                if (hasNULLVALUE) {
                    Log.e(TAG, "has NULL_VALUE");
                    // recompute min/max over the series while ignoring fake samples
                    double[] values0Tmp;
                    if (series0.getItemCount() == 0) {
                        values0Tmp = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
                    } else {
                        values0Tmp = ArrayListHelper.getMinMax_ignoreFakes(series0.getRange(series0.getX(0), series0.getX(series0.getItemCount() - 1), true).values());
                    }
                    double[] values1Tmp;
                    if (series1.getItemCount() == 0) {
                        values1Tmp = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
                    } else {
                        values1Tmp = ArrayListHelper.getMinMax_ignoreFakes(series1.getRange(series1.getX(0), series1.getX(series1.getItemCount() - 1), true).values());
                    }

                    seriesMax = Math.max(values0Tmp[1], values1Tmp[1]);
                    seriesMin = Math.min(values0Tmp[0], values1Tmp[0]);
                }
            } catch (Exception e) {
                // On failure the error is reported and the extremes from getMaxY and getMinY are
                // kept.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, e.toString());
                Log.e(TAG, "has NULL_VALUE catch");
            }

            double seriesPeakToValley = Math.abs(seriesMax - seriesMin);
            double defaultYAxisRange = 5000 / 5;
            double curYAxisMax = multipleSeriesRenderer.getYAxisMax();
            double curYAxisMin = multipleSeriesRenderer.getYAxisMin();
            double curYAxisRange = Math.abs(curYAxisMax - curYAxisMin);

            Log.d(TAG, "defaultYAxisRange: " + defaultYAxisRange + ", curYAxisRange: " + curYAxisRange + ", peakToValley: " + peakToValley
                    + ", seriesPeakToValley: " + seriesPeakToValley + ", curYAxisMax: " + curYAxisMax + ", curYAxisMin: " + curYAxisMin);

            // Refits when the data spans less than half the current range, or when this batch's
            // min or max falls outside it.
            if (seriesPeakToValley * 2 < curYAxisRange
                    || !(curYAxisMin <= min && min < curYAxisMax)
                    || !(curYAxisMin <= max && max < curYAxisMax)) {
                // Adjust range
                double increaseRange;
                // Spans above 1000 get a margin that stretches the range toward 5000 in total;
                // smaller spans get half the span on each side. A series from 2000 to 2400 gets a
                // margin of 200, giving 1800..2600, and one from 1000 to 2500 gets 1750, giving
                // 0..4250 after the clamp.
                if (defaultYAxisRange < seriesPeakToValley) {
                    increaseRange = Utils.roundToPrecision(Math.max(0, (5000 - seriesPeakToValley) / 2), 2);
                    Log.d(TAG, "checkWindowPos - IF 1");
                } else {
                    increaseRange = Utils.roundToPrecision(seriesPeakToValley / 2, 2);
                    Log.d(TAG, "checkWindowPos - IF 3");
                }
                multipleSeriesRenderer.setYAxisMin(Math.max(0, seriesMin - increaseRange));
                multipleSeriesRenderer.setYAxisMax(Math.min(5000, seriesMax + increaseRange));
            }
        }

        // The width is truncated to whole samples for the trimming check in the draw runnables.
        window_size = (int) window;
    }

    private void changeViewMode(viewModes mode) {
        // Repeating the current mode does nothing, except INITIAL, which always reapplies its
        // buttons.
        if (currentViewMode == mode && currentViewMode != viewModes.INITIAL) {
            return;
        }

        currentViewMode = mode;

        Log.d(TAG, "changeViewMode: " + mode.name());

        switch (mode) {
            case REAL_TIME:
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
                break;
            case ZOOM:
                // ZOOM, ZOOM_OUT and PAUSE copy the current axis width into window_size, so
                // trimming matches what the user sees.
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);

                break;
            case ZOOM_OUT:
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
            // Pocket devices never show Play; they start through checkAutoPlay.
            case INITIAL:
                playBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
                fitBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case PAUSE:
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
                break;
        }
    }

    /**
     * Starts drawing without a tap only on pocket devices, only while idle and only once
     * MainActivity.hasSignalForDraw() returns true; it is called from onStart and onResume.
     */
    public void checkAutoPlay() {
        if (!isLive && LibConfig.DeviceIsPocket() && getActivity() != null && ((MainActivity) getActivity()).hasSignalForDraw()) {
            playShow();
        }
    }

    /**
     * Clears the chart, starts the draw thread, then zeroes the pacing clock and buffers. A draw
     * thread already running, as when Fit is tapped after Pause, is stopped first.
     */
    public void playShow() {
        if (isLive && executorService != null) executorService.shutdown();
        isLive = true;

        clearGraph();
        Log.d(TAG, "2 isLive: " + isLive);
        threadInit();
        changeViewMode(viewModes.REAL_TIME);


        // Emptying both rings and restarting the clock here makes getSizePlot count due samples
        // from this moment.
        resetTime(true);
        durationUpdater();
    }

    /**
     * On pocket devices the X counter, series, buffers and axis survive a restart; elsewhere
     * everything returns to 0..600 with cnt at 0.
     */
    private void clearGraph() {
        if (!LibConfig.DeviceIsPocket()) {
            cnt = 0;
            series0.clear();
            series1.clear();
            series2.clear();
            series3.clear();

            gBufferCh1.initialParams();
            gBufferCh2.initialParams();

            mRenderer.setXAxisMin(0);
            mRenderer.setXAxisMax(600);
        }
    }

    /**
     * Unlike clearGraph, this empties the series and buffers on every device type and returns to
     * INITIAL before stopping the worker.
     */
    public void pauseShow() {
        series0.clear();
        series1.clear();
        series2.clear();
        series3.clear();

        gBufferCh1.initialParams();
        gBufferCh2.initialParams();

        changeViewMode(viewModes.INITIAL);

        if (isLive == true) {
            Log.d(TAG, "executorService shutdowned by pauseShow");
            if (executorService != null) executorService.shutdown();
        }
        isLive = false;
        Log.d(TAG, "3 isLive: " + isLive);

        if (drawRTLogger != null) {
            drawRTLogger.release();
            drawRTLogger = null;
        }
    }

    /**
     * Besides what pauseShow does, this puts cnt and the X axis back to the start and blanks both
     * readouts.
     */
    public void doResetGraphForRedrawing() {
        pauseShow();
        cnt = 0;
        mRenderer.setXAxisMin(0);
        mRenderer.setXAxisMax(600);
        heartRateText.setText("");
        tvDuration.setText("");
    }

    boolean durationUpdaterIsScheduled = false;

    /**
     * Keeps one self-reposting runnable on mHandler that refreshes tvDuration each second, with
     * the first refresh after one second. The flag makes repeated calls from the draw ticks no-ops
     * while a run is pending. The loop ends, clearing the flag, once the activity is gone or cnt
     * is 0.
     */
    void durationUpdater() {
        if (durationUpdaterIsScheduled) return;
        if (durationUpdaterRunnable == null) {
            durationUpdaterRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        durationUpdaterIsScheduled = false;
                        return;
                    }
                    if (cnt == 0) {
                        getActivity().runOnUiThread(() -> {
                            tvDuration.setText("--");
                        });
                        durationUpdaterIsScheduled = false;
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        String durationStr = "--";
                        try {
                            // The chart's getLastPlotPointsCount() times 5 ms per sample is passed
                            // to Utils.getDuration; an empty result or any exception shows "--".
                            durationStr = com.dallatec.ecgpatch.utility.Utils.getDuration(chartView.getChart().getLastPlotPointsCount() * 5);
                            if (durationStr == null || durationStr.trim().length() == 0)
                                durationStr = "--";
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        tvDuration.setText(durationStr);
                    });
                    mHandler.postDelayed(durationUpdaterRunnable, 1000);
                }
            };
        }

        durationUpdaterIsScheduled = true;
        mHandler.postDelayed(durationUpdaterRunnable, 1000);

    }

    /**
     * previousHR is updated even when the rate is out of range, so a repeated value never rewrites
     * the label. A NullPointerException, such as heartRateText still being null before the view
     * exists, is logged and reported instead of thrown.
     */
    public void heartRateReceived(int heartRate) {
        try {
            Log.d(TAG, "previousHR: " + previousHR + "- HR: " + heartRate);
            if (previousHR != heartRate) {
                previousHR = heartRate;
                if (Utils.hrIsInNormalRange(heartRate))
                    heartRateText.setText(String.valueOf(heartRate) + "bpm");
                else
                    heartRateText.setText("--");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Always forwards the heart rate, but buffers samples only while live.
     */
    public void dataReceived(int[] packet, int HR, int[] rawPackets) {
        heartRateReceived(HR);

        if (!isLive) {
            return;
        }

        // The helper is given offset 2 and length packet.length - 2 along with the raw packets; a
        // null result is logged and dropped.
        List<Integer> ecgSamples = HeartRateSensor.getArrayList(packet, 2, packet.length - 2, rawPackets);

        if (ecgSamples != null) {
            // On alpha builds packet[1] is the ordinal of the channel type, and a value outside
            // its range throws ArrayIndexOutOfBoundsException; other builds always write to
            // channel 1.
            AlphaChannelBuffer.CHANNEL_TYPE channelType = (Config.BUILD_FOR_ALPHA_DEVICE) ? AlphaChannelBuffer.CHANNEL_TYPE.values()[packet[1]] : AlphaChannelBuffer.CHANNEL_TYPE.CH1;
            int bufLen = 0;
            switch (channelType) {
                case CH1:
                    gBufferCh1.addToBuffer(ecgSamples);
                    bufLen = gBufferCh1.getBufferLen();
                    break;
                case CH2:
                    gBufferCh2.addToBuffer(ecgSamples);
                    bufLen = gBufferCh2.getBufferLen();
                    break;
            }

            // bufferPlot
            Log.d(TAG, "new bufferPlot.length:" + bufLen + ", ecgSamples.len:" + ecgSamples.size() + ",  writePtr:" + 0 + ", cur_readPtr:" + 0);

        } else {
            Log.i(TAG, "ecgSamples unavailable");
        }
    }
}
