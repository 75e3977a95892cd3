// Stand-in for the chart library (model only, no rendering): checks a series' data before it is shown.
package com.rentavan.charts;

interface SeriesDataValidator {

    /** @throws IllegalStateException when the data cannot be shown */
    void validate(Series<?> series);

    /** Accepts everything. */
    SeriesDataValidator DEFAULT = new SeriesDataValidator() {
        @Override
        public void validate(Series<?> series) {
        }
    };
}
