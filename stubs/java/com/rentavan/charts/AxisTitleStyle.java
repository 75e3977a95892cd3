// Stand-in for the chart library (model only, no rendering): the style of an axis title.
package com.rentavan.charts;

/**
 * Setters only store values that nothing reads, so none of them changes how the title looks.
 */
public class AxisTitleStyle {

    private int textColor;
    private float textSize;
    private Title.Orientation orientation;
    private Title.Position position;
    private float margin;
    private float padding;

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setOrientation(Title.Orientation orientation) {
        this.orientation = orientation;
    }

    public void setPosition(Title.Position position) {
        this.position = position;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }
}
