// Stand-in for the chart library (model only, no rendering): a tooltip: a view placed at a data point.
package com.rentavan.charts;

import android.view.View;

public class Tooltip {

    private final View view;
    private DataPoint<?, ?> center;

    Tooltip(View view) {
        this.view = view;
    }

    public void setCenter(DataPoint<?, ?> center) {
        this.center = center;
    }

    public View getView() {
        return view;
    }
}
