// Stand-in for the chart library (model only, no rendering): the data points of a series, in the order added.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataAdapter<X, Y> {

    private final List<DataPoint<X, Y>> data = new ArrayList<DataPoint<X, Y>>();
    /** Read-only view of the points, handed to the series. */
    final List<DataPoint<X, Y>> points = Collections.unmodifiableList(data);

    DataAdapter() {
    }

    public void add(DataPoint<X, Y> point) {
        data.add(point);
    }
}
