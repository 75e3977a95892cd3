// Stand-in for the chart library (model only, no rendering): a number axis for categories, shown over the given range.
package com.rentavan.charts;

public class CategoryAxis extends NumberAxis {

    public CategoryAxis(NumberRange defaultRange) {
        setDefaultRange(defaultRange);
    }
}
