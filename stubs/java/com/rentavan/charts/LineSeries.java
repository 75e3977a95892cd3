// Stand-in for the chart library (model only, no rendering): a series drawn as a line; its first point must fit its x and y axes.
package com.rentavan.charts;

public class LineSeries extends Series<LineSeriesStyle> {

    public LineSeries() {
        super(new LineSeriesStyle());
        validator = new CartesianYDataValidator(new CartesianXDataValidator());
    }
}
