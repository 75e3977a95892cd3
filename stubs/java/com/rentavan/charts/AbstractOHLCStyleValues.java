// Stand-in for the chart library (model only, no rendering): the style values an OHLC render pass reads.
package com.rentavan.charts;

abstract class AbstractOHLCStyleValues {

    abstract int[] getColors();

    abstract int[] getGradientColors();

    abstract float[] getTrunkWidths();

    abstract float[] getArmWidths();

    abstract static class Builder {

        abstract Builder setColors(int[] colors);

        abstract Builder setGradientColors(int[] gradientColors);

        abstract Builder setTrunkWidths(float[] trunkWidths);

        abstract Builder setArmWidths(float[] armWidths);

        abstract AbstractOHLCStyleValues build();
    }
}
