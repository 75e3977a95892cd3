// Stand-in for the chart library (model only, no rendering): one x/y data point.
package com.rentavan.charts;

public class DataPoint<X, Y> {

    private final X x;
    private final Y y;

    public DataPoint(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }

    public Y getY() {
        return y;
    }
}
