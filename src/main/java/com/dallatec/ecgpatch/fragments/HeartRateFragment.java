/*
 * Shows one day of heart-rate readings as a yellow time chart inside a FrameScrollView and passes
 * user actions to the host context through HeartRateFragmentListener. onCreateView reads the
 * landscape flag from the arguments, wires the buttons and then builds the chart. updateTimeSeries
 * later refills the shared hr_time_series, stores the axis bounds and reapplies them through
 * setLimitations before repainting. In portrait, tapping a point asks for confirmation and then
 * hands that point's time, converted by Utils.LocToUtc, to the host.
 */
package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.utility.FrameScrollView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeartRateFragment extends Fragment {
    private static final String TAG = HeartRateFragment.class.getSimpleName();

    private HeartRateFragmentListener mListener;
    /**
     * This is the only series in the chart's dataset. updateTimeSeries refills it in place rather
     * than replacing it, so the chart built in graphInit shows the new points on repaint.
     */
    TimeSeries hr_time_series = new TimeSeries("Heart Rate Log");
    XYMultipleSeriesRenderer hrRenderer;

    FrameScrollView hrChart;
    GraphicalView hrView;
    ImageButton toSignal;
    /**
     * These are the data minimums that setLimitations pads the axes from. Both are 0 until
     * updateTimeSeries supplies values.
     */
    double minX, minY = 0;
    /**
     * Start of the shown day in milliseconds; it is the lower edge of the pan and zoom limits.
     */
    long beginningOfDay;
    boolean isLandscape = false;

    public HeartRateFragment() {
        // Required empty public constructor
    }

    /**
     * The flag is stored in the arguments bundle under "LANDSCAPE" and read back in onCreateView.
     */
    public static HeartRateFragment newInstance(boolean isLandscape) {
        HeartRateFragment fragment = new HeartRateFragment();
        Bundle args = new Bundle();
        args.putBoolean("LANDSCAPE", isLandscape);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_heart_rate, container, false);

        // With no arguments bundle the fragment stays in portrait mode. Landscape mode also locks
        // the activity's orientation.
        if ((getArguments() !=null) && getArguments().getBoolean("LANDSCAPE")) {
            isLandscape = true;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // init_view must run first, because graphInit adds the chart into the hrChart container
        // that init_view finds.
        init_view(rootView);
        graphInit();

        return rootView;
    }

    private void init_view(View view) {
        hrChart = view.findViewById(R.id.hr_chart);
        toSignal = view.findViewById(R.id.to_signal);

        toSignal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mListener != null)
                            mListener.onFragmentInteraction(false, isLandscape);
                    }
                }
        );

        // These two handlers call mListener without a null check, so they assume the fragment is
        // attached when clicked.
        view.findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.fullScreenData(true, isLandscape);
            }
        });

        view.findViewById(R.id.expandBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.updateHRTimeSeries();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to implement the listener; any other context fails attachment with a
        // RuntimeException.
        if (context instanceof HeartRateFragmentListener) {
            mListener = (HeartRateFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, toSignal's null check turns its click into a no-op.
        mListener = null;
    }

    /**
     * Builds the single-series time chart from the current hr_time_series and the stored bounds,
     * and replaces whatever view hrChart held before.
     */
    private void graphInit() {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(5);
        renderer.setColor(Color.YELLOW);
        renderer.setDisplayBoundingPoints(true);
        renderer.setPointStyle(PointStyle.POINT);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(hr_time_series);

        hrRenderer = new XYMultipleSeriesRenderer(Locale.ENGLISH);
        hrRenderer.addSeriesRenderer(renderer);

        hrRenderer.setShowGrid(true);
        hrRenderer.setZoomButtonsVisible(false);
        hrRenderer.setLabelsTextSize(25);
        hrRenderer.setChartTitle("");
        hrRenderer.setShowLegend(false);
        hrRenderer.setXLabelsAngle(0);
        hrRenderer.setXLabelsPadding(0);
        hrRenderer.setYLabelsPadding(30);
        hrRenderer.setMargins(new int[]{0, 60, 0, 20});
        hrRenderer.setShowLabels(true);
        hrRenderer.setClickEnabled(true);
        // Sets how far from a point a tap may land and still select it, for
        // getCurrentSeriesAndPoint in the click handler below.
        hrRenderer.setSelectableBuffer(30);
        setLimitations();

        Log.d(TAG,"min x"+hrRenderer.getXAxisMin() );

        // The "HH:mm" pattern formats the x-axis time labels.
        hrView = ChartFactory.getTimeChartView(getContext(), dataset, hrRenderer, "HH:mm");
        hrChart.removeAllViews();
        hrChart.addView(hrView);
        hrView.setGridConstant(false, 1);
        hrView.setHRGraph(true);
        hrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap-to-open is turned off in landscape mode.
                if (isLandscape) return;

                SeriesSelection pointClicked = hrView.getCurrentSeriesAndPoint();
                if (pointClicked != null) {
                    long time_point = (long) pointClicked.getXValue();
                    int HR = (int) pointClicked.getValue();
                    // Only readings above 5 open the dialog. For example, a point at 72 prompts
                    // the user, while a point at 0 is ignored.
                    if (HR > 5)
                        showSpecificSignal(time_point);
                }
            }
        });

        hrView.repaint();
    }

    private void setLimitations() {
        // The x axis starts five minutes (300000 ms) before minX and ends at the last sample. The
        // y axis runs from 10 below minY to 20 above the peak, so readings of 60 to 120 are drawn
        // on a 50 to 140 scale.
        hrRenderer.setXAxisMin(minX - (5 * 60 * 1000));
        hrRenderer.setXAxisMax(hr_time_series.getMaxX());
        hrRenderer.setYAxisMin(minY - 10);
        hrRenderer.setYAxisMax(hr_time_series.getMaxY() + 20);

        // pan and zoom are limited to the current day (86400000 ms) and 0..250 bpm
        hrRenderer.setPanLimits(new double[]{beginningOfDay, beginningOfDay + 86400000L, 0, 250});
        hrRenderer.setZoomLimits(new double[]{beginningOfDay, beginningOfDay + 86400000L, 0, 250});
        hrRenderer.setZoomInLimitX(20.0);
    }

    /**
     * Asks whether to show the ECG at the tapped time. Only "yes" notifies the host, passing
     * Utils.LocToUtc(time_point); "no" only closes the dialog.
     */
    private void showSpecificSignal(long time_point) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mListener.onTimeSelectedInHR(Utils.LocToUtc(time_point));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // This SimpleDateFormat has no locale argument, so the weekday and month names follow the
        // device's default locale.
        builder.setMessage(getString(R.string.dlg_showECGatTime) + "\r\n"
                + new SimpleDateFormat("EEEE dd-MMM-HH:mm").format(new Date(time_point)))
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Copies the points one by one into the existing series and stores the bounds before
     * setLimitations reads them.
     */
    public void updateTimeSeries(TimeSeries extractedSeries, long beginningOfDay, double minX, double minY){
        hr_time_series.clear();
        for (int i = 0 ; i < extractedSeries.getItemCount() ; i++) {
            hr_time_series.add(extractedSeries.getX(i) , extractedSeries.getY(i));
        }
        this.minX = minX;
        this.minY = minY;
        this.beginningOfDay = beginningOfDay;

        // If this runs before onCreateView has built hrRenderer and hrView, the
        // NullPointerException is logged and reported. The data and bounds are still stored, so
        // graphInit applies them once the view exists.
        try {
            setLimitations();
            hrView.repaint();
        }catch(NullPointerException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface HeartRateFragmentListener {
        /**
         * The toSignal button calls this with status false; fullScreenData is called with true.
         * Both pass the current landscape flag.
         */
        void onFragmentInteraction(boolean status, boolean landscapeData);

        void onTimeSelectedInHR(long ecg_time);

        void fullScreenData(boolean status, boolean landscapeData);

        void updateHRTimeSeries();
    }

}
