// Stand-in for the chart library (model only, no rendering): the style of an axis' tick marks.
package com.rentavan.charts;

/**
 * Setters only store each value in a private field that has no getter.
 */
public class TickStyle {

    private int lineColor;
    private int labelColor;
    private float labelTextSize;
    private boolean minorTicksShown;
    private float lineWidth;
    private float lineLength;
    private float tickGap;

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setLabelTextSize(float labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public void setMinorTicksShown(boolean minorTicksShown) {
        this.minorTicksShown = minorTicksShown;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineLength(float lineLength) {
        this.lineLength = lineLength;
    }

    public void setTickGap(float tickGap) {
        this.tickGap = tickGap;
    }
}
