// Stand-in for the chart library (model only, no rendering): a series of data points; T is its style type.
package com.rentavan.charts;

import java.util.List;

public abstract class Series<T> {

    /** Set while the series is on a chart. */
    Chart chart;
    Axis<?, ?> xAxis;
    Axis<?, ?> yAxis;
    /** The data adapter's points, kept current as the adapter grows. */
    List<? extends DataPoint<?, ?>> dataPoints;
    SeriesDataValidator validator = SeriesDataValidator.DEFAULT;
    private final T style;
    private String title;
    private boolean crosshairEnabled;

    Series(T style) {
        this.style = style;
    }

    public T getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }

    /** On a chart, the new data is validated at once. */
    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        dataPoints = adapter == null ? null : adapter.points;
        if (chart != null) {
            validator.validate(this);
        }
    }
}
