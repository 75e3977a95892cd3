// Stand-in for the chart library (model only, no rendering): an axis' style.
package com.rentavan.charts;

/**
 * The paddings and line colour are kept in private fields that nothing reads, so unlike in the
 * library they change no drawing.
 */
public class AxisStyle {

    private TickStyle tickStyle = new TickStyle();
    private GridlineStyle gridlineStyle = new GridlineStyle();
    private AxisTitleStyle titleStyle = new AxisTitleStyle();
    private float interSeriesPadding;
    private float interSeriesSetPadding;
    private int lineColor;

    public void setTickStyle(TickStyle tickStyle) {
        this.tickStyle = tickStyle;
    }

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public void setGridlineStyle(GridlineStyle gridlineStyle) {
        this.gridlineStyle = gridlineStyle;
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public void setTitleStyle(AxisTitleStyle titleStyle) {
        this.titleStyle = titleStyle;
    }

    public AxisTitleStyle getTitleStyle() {
        return titleStyle;
    }

    public void setInterSeriesPadding(float interSeriesPadding) {
        this.interSeriesPadding = interSeriesPadding;
    }

    public void setInterSeriesSetPadding(float interSeriesSetPadding) {
        this.interSeriesSetPadding = interSeriesSetPadding;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }
}
