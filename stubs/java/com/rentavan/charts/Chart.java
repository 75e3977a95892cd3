// Stand-in for the chart library (model only, no rendering): the chart model behind a ChartView.
package com.rentavan.charts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the axes, series, styles and listeners of one ChartView in memory and renders nothing. The
 * title, the tick mark draw listener and the tooltip tracking listener are only stored and are
 * never read or called, whereas the library uses them when it draws the chart and tracks touches.
 */
class Chart implements ShinobiChart {

    private final Handler main = new Handler(Looper.getMainLooper());

    private final ChartView view;
    private final Legend legend;
    private final AnnotationsManager annotationsManager = new AnnotationsManager();
    private final AxisList yAxes = new AxisList("y axes");
    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private Axis<?, ?> xAxis;
    private String title;
    private ChartStyle style = new ChartStyle();
    private MainTitleStyle titleStyle = new MainTitleStyle();
    private OnAxisRangeChangeListener axisRangeChangeListener;
    private OnTickMarkDrawListener tickMarkDrawListener;
    private OnTrackingInfoChangedForTooltipListener trackingInfoListener;
    private OnSnapshotDoneListener snapshotDoneListener;
    /** The range each axis was last announced with to the range listener. */
    private final Map<Axis<?, ?>, Range<?>> announcedRanges = new HashMap<Axis<?, ?>, Range<?>>();
    private boolean rangeCheckPosted;

    Chart(ChartView view) {
        this.view = view;
        this.legend = new Legend(view.getContext());
    }

    Context getContext() {
        return view.getContext();
    }

    Axis<?, ?> getXAxisForSeries(Series<?> series) {
        return series.xAxis;
    }

    Axis<?, ?> getYAxisForSeries(Series<?> series) {
        return series.yAxis;
    }

    void fireAxisRangeChange(Axis<?, ?> axis) {
        announcedRanges.put(axis, axis.getCurrentDisplayedRange());
        if (axisRangeChangeListener != null) {
            axisRangeChangeListener.onAxisRangeChange(axis);
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setStyle(ChartStyle style) {
        this.style = style;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    @Override
    public void setTitleStyle(MainTitleStyle titleStyle) {
        this.titleStyle = titleStyle;
    }

    @Override
    public MainTitleStyle getTitleStyle() {
        return titleStyle;
    }

    @Override
    public void setXAxis(Axis<?, ?> axis) {
        if (xAxis != null && xAxis != axis) {
            xAxis.chart = null;
        }
        xAxis = axis;
        axis.chart = this;
        axis.orientation = Axis.Orientation.HORIZONTAL;
    }

    @Override
    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    @Override
    public Axis<?, ?> getYAxis() {
        return yAxes.getFirstAxis();
    }

    @Override
    public void addYAxis(Axis<?, ?> axis) {
        axis.chart = this;
        axis.orientation = Axis.Orientation.VERTICAL;
        yAxes.addAxisLast(axis);
    }

    /** Also drops the annotations placed against the axis. */
    @Override
    public void removeYAxis(Axis<?, ?> axis) {
        yAxes.removeAxis(axis);
        annotationsManager.removeAnnotationsFor(axis);
        if (axis.chart == this && axis != xAxis) {
            axis.chart = null;
        }
    }

    @Override
    public List<Axis<?, ?>> getAllYAxes() {
        return Collections.unmodifiableList(Arrays.asList(yAxes.axes));
    }

    /** The series' validator runs once it is on the chart; a series it rejects is not added. */
    @Override
    public void addSeries(Series<?> newSeries, Axis<?, ?> x, Axis<?, ?> y) {
        newSeries.chart = this;
        newSeries.xAxis = x;
        newSeries.yAxis = y;
        try {
            newSeries.validator.validate(newSeries);
        } catch (RuntimeException e) {
            detach(newSeries);
            throw e;
        }
        series.add(newSeries);
        postRangeCheck();
    }

    /**
     * As the library does when it next lays the chart out after its data changed: every axis whose
     * displayed range differs from the one last announced is told to the range listener.
     */
    private void postRangeCheck() {
        if (rangeCheckPosted) {
            return;
        }
        rangeCheckPosted = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                rangeCheckPosted = false;
                List<Axis<?, ?>> axes = new ArrayList<Axis<?, ?>>(getAllYAxes());
                if (xAxis != null) {
                    axes.add(0, xAxis);
                }
                for (Axis<?, ?> axis : axes) {
                    Range<?> range = axis.getCurrentDisplayedRange();
                    if (axis.chart == Chart.this && !range.equals(announcedRanges.get(axis))) {
                        fireAxisRangeChange(axis);
                    }
                }
            }
        });
    }

    @Override
    public void removeSeries(Series<?> oldSeries) {
        if (series.remove(oldSeries)) {
            detach(oldSeries);
            postRangeCheck();
        }
    }

    private static void detach(Series<?> oldSeries) {
        oldSeries.chart = null;
        oldSeries.xAxis = null;
        oldSeries.yAxis = null;
    }

    @Override
    public List<Series<?>> getSeriesForAxis(Axis<?, ?> axis) {
        List<Series<?>> result = new ArrayList<Series<?>>();
        for (Series<?> s : series) {
            if (s.xAxis == axis || s.yAxis == axis) {
                result.add(s);
            }
        }
        return result;
    }

    @Override
    public Legend getLegend() {
        return legend;
    }

    @Override
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    /** Delivered later on the main thread, as the library renders the snapshot before handing it over. */
    @Override
    public void requestSnapshot() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (snapshotDoneListener != null) {
                    snapshotDoneListener.onSnapshotDone(view.snapshot());
                }
            }
        });
    }

    @Override
    public void redrawChart() {
        // Only invalidates the host view, and nothing in the model draws, so no series, axes or
        // title appear, unlike a redraw in the library.
        view.invalidate();
    }

    @Override
    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        axisRangeChangeListener = listener;
    }

    @Override
    public void setOnTickMarkDrawListener(OnTickMarkDrawListener listener) {
        tickMarkDrawListener = listener;
    }

    @Override
    public void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener) {
        trackingInfoListener = listener;
    }

    @Override
    public void setOnSnapshotDoneListener(OnSnapshotDoneListener listener) {
        snapshotDoneListener = listener;
    }
}
