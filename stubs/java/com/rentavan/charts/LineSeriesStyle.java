// Stand-in for the chart library (model only, no rendering): a line series' style.
package com.rentavan.charts;

public class LineSeriesStyle {

    private int lineColor;

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }
}
