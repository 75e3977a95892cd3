// Stand-in for the chart library (model only, no rendering): a data adapter holding the points in a list.
package com.rentavan.charts;

public class SimpleDataAdapter<X, Y> extends DataAdapter<X, Y> {

    public SimpleDataAdapter() {
    }
}
