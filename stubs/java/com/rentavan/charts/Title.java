// Stand-in for the chart library (model only, no rendering): the settings of titles.
package com.rentavan.charts;

public final class Title {

    public enum Orientation { VERTICAL }

    public enum Position { CENTER }

    public enum CentersOn { CHART }

    private Title() {
    }
}
