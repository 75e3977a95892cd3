// Stand-in for the chart library (model only, no rendering): the style of the chart's title.
package com.rentavan.charts;

import android.graphics.Typeface;

/**
 * Setters only store values that nothing reads, so unlike in the library none of them changes how
 * the title looks.
 */
public class MainTitleStyle {

    private int textColor;
    private float textSize;
    private Typeface typeface;
    private float margin;
    private Title.CentersOn centersOn;
    private boolean overlapsChart;
    private Title.Position position;

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setCentersOn(Title.CentersOn centersOn) {
        this.centersOn = centersOn;
    }

    public void setOverlapsChart(boolean overlapsChart) {
        this.overlapsChart = overlapsChart;
    }

    public void setPosition(Title.Position position) {
        this.position = position;
    }
}
