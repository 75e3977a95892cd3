package com.rentavan.charts;

import androidx.annotation.NonNull;

/*
 * Runs the delegate validator, then checks the x value of the series' first data point
 * against the series' x axis.
 */
class CartesianXDataValidator implements SeriesDataValidator {

    private final SeriesDataValidator delegate;

    public CartesianXDataValidator() {
        this(SeriesDataValidator.DEFAULT);
    }

    public CartesianXDataValidator(SeriesDataValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(@NonNull Series<?> series) {
        // The delegate runs first, so its failure is reported before the axis check is made.
        delegate.validate(series);

        // Only the first data point's x is checked. Null or empty data passes without an axis
        // lookup.
        if (series.dataPoints != null && !series.dataPoints.isEmpty()) {
            Chart chart = series.chart;
            Axis xAxis = chart.getXAxisForSeries(series);
            if (!xAxis.isDataValid(series.dataPoints.get(0).getX())) {
                // The message text comes from the chart's Context resources, so chart must be set
                // once data is present.
                throw new IllegalStateException(chart.getContext().getString(R.string.CartesianInvalidDataX));
            }
        }
    }
}
