// Stand-in for the chart library (model only, no rendering): an axis of numbers.
package com.rentavan.charts;

/**
 * Turns finite numbers into doubles and anything else into null, takes zero as origin, and pads
 * only the maximum, by rangePaddingHigh when set.
 */
public class NumberAxis extends Axis<Double, Double> {

    private Double rangePaddingHigh;

    public NumberAxis() {
    }

    public Double getRangePaddingHigh() {
        return rangePaddingHigh;
    }

    /** Added above the maximum of the data extent. */
    public void setRangePaddingHigh(Double rangePaddingHigh) {
        this.rangePaddingHigh = rangePaddingHigh;
    }

    @Override
    boolean isDataValid(Object data) {
        return data instanceof Number;
    }

    @Override
    Double valueOf(Object data) {
        if (!(data instanceof Number)) {
            return null;
        }
        double value = ((Number) data).doubleValue();
        return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
    }

    @Override
    Double origin() {
        return 0d;
    }

    @Override
    Range<Double> createRange(Double minimum, Double maximum) {
        return new NumberRange(minimum, maximum);
    }

    @Override
    Range<Double> pad(Range<Double> extent) {
        return rangePaddingHigh == null ? extent
                : new NumberRange(extent.getMinimum(), extent.getMaximum() + rangePaddingHigh);
    }
}
