// Stand-in for the chart library (model only, no rendering): the chart a ChartView or ChartFragment holds.
package com.rentavan.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

public interface ShinobiChart {

    interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    interface OnTickMarkDrawListener {
        void onDrawTickMark(Canvas canvas, TickMark tickMark, Rect clipRect, Rect bounds, Axis<?, ?> axis);
    }

    interface OnTrackingInfoChangedForTooltipListener {
        void onTrackingInfoChanged(Tooltip tooltip, DataPoint<?, ?> dataPoint, DataPoint<?, ?> dataPointPosition,
                                   DataPoint<?, ?> interpolatedDataPointPosition);
    }

    /** Gets a mutable bitmap, which the listener may draw on. */
    interface OnSnapshotDoneListener {
        void onSnapshotDone(Bitmap bitmap);
    }

    void setTitle(String title);

    void setStyle(ChartStyle style);

    ChartStyle getStyle();

    void setTitleStyle(MainTitleStyle titleStyle);

    MainTitleStyle getTitleStyle();

    void setXAxis(Axis<?, ?> axis);

    Axis<?, ?> getXAxis();

    /** The first y axis, or null when there is none. */
    Axis<?, ?> getYAxis();

    void addYAxis(Axis<?, ?> axis);

    void removeYAxis(Axis<?, ?> axis);

    List<Axis<?, ?>> getAllYAxes();

    void addSeries(Series<?> series, Axis<?, ?> xAxis, Axis<?, ?> yAxis);

    void removeSeries(Series<?> series);

    List<Series<?>> getSeriesForAxis(Axis<?, ?> axis);

    Legend getLegend();

    AnnotationsManager getAnnotationsManager();

    /** Delivers the snapshot to the OnSnapshotDoneListener before returning. */
    void requestSnapshot();

    void redrawChart();

    void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener);

    void setOnTickMarkDrawListener(OnTickMarkDrawListener listener);

    void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener);

    void setOnSnapshotDoneListener(OnSnapshotDoneListener listener);
}
