package com.rentavan.charts;

import androidx.annotation.NonNull;

/*
 * Runs the delegate validator, then checks the y value of the series' first data point
 * against the series' y axis.
 */
class CartesianYDataValidator implements SeriesDataValidator {

    private final SeriesDataValidator delegate;

    public CartesianYDataValidator() {
        this(SeriesDataValidator.DEFAULT);
    }

    public CartesianYDataValidator(SeriesDataValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(@NonNull Series<?> series) {
        delegate.validate(series);

        // Only the first data point's y is checked. Null or empty data passes without an axis
        // lookup.
        if (series.dataPoints != null && !series.dataPoints.isEmpty()) {
            Chart chart = series.chart;
            Axis yAxis = chart.getYAxisForSeries(series);
            if (!yAxis.isDataValid(series.dataPoints.get(0).getY())) {
                // The message text comes from the chart's Context resources, so chart must be set
                // once data is present.
                throw new IllegalStateException(chart.getContext().getString(R.string.CartesianInvalidDataY));
            }
        }
    }
}
