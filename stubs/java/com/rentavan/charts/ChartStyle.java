// Stand-in for the chart library (model only, no rendering): the chart's style.
package com.rentavan.charts;

public class ChartStyle {

    /** Fills snapshots. */
    int backgroundColor;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
