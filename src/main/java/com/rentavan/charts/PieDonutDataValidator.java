/*
 * Throws IllegalStateException with a localized message when the series' first data point has a y
 * value that is not a Number; null or empty data passes.
 */
package com.rentavan.charts;

import androidx.annotation.NonNull;

class PieDonutDataValidator implements SeriesDataValidator {

    @Override
    public void validate(@NonNull Series<?> series) {
        if (series.dataPoints != null && !series.dataPoints.isEmpty()) {
            if (!(series.dataPoints.get(0).getY() instanceof Number)) {
                throw new IllegalStateException(series.chart.getContext().getString(R.string.PieDonutSeriesInvalidData));
            }
        }
    }
}
