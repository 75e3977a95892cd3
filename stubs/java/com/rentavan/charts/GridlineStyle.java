// Stand-in for the chart library (model only, no rendering): the style of an axis' gridlines.
package com.rentavan.charts;

public class GridlineStyle {

    private float lineWidth;
    private boolean gridlinesShown;

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setGridlinesShown(boolean gridlinesShown) {
        this.gridlinesShown = gridlinesShown;
    }
}
