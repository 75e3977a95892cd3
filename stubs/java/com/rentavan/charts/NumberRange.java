// Stand-in for the chart library (model only, no rendering): a range of numbers.
package com.rentavan.charts;

public class NumberRange extends Range<Double> {

    public NumberRange(Double minimum, Double maximum) {
        super(minimum, maximum);
    }
}
