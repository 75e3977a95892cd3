// Stand-in for the chart library (model only, no rendering): the style values a bar/column render pass reads.
package com.rentavan.charts;

import java.util.List;

abstract class AbstractBarColumnStyleValues {

    abstract int[] areaColors();

    abstract int[] areaColorsBelowBaseline();

    abstract int[] areaColorGradients();

    abstract int[] areaColorGradientsBelowBaseline();

    abstract int[] lineColors();

    abstract int[] lineColorsBelowBaseline();

    abstract float[] lineWidths();

    abstract int[] gradientStopsCounts();

    abstract List<int[]> gradientColors();

    abstract List<float[]> gradientLocations();

    abstract int gradientDirection();

    abstract float[] cornerRatios();

    abstract boolean shouldDrawLines();

    abstract boolean shouldDrawArea();

    abstract static class AbstractBarColumnStyleValuesBuilder {

        abstract AbstractBarColumnStyleValuesBuilder setAreaColors(int[] areaColors);

        abstract AbstractBarColumnStyleValuesBuilder setAreaColorsBelowBaseline(int[] areaColorsBelowBaseline);

        abstract AbstractBarColumnStyleValuesBuilder setAreaColorGradients(int[] areaColorGradients);

        abstract AbstractBarColumnStyleValuesBuilder setAreaColorGradientsBelowBaseline(int[] areaColorGradientsBelowBaseline);

        abstract AbstractBarColumnStyleValuesBuilder setLineColors(int[] lineColors);

        abstract AbstractBarColumnStyleValuesBuilder setLineColorsBelowBaseline(int[] lineColorsBelowBaseline);

        abstract AbstractBarColumnStyleValuesBuilder setLineWidths(float[] lineWidths);

        abstract AbstractBarColumnStyleValuesBuilder setGradientStopsCounts(int[] gradientStopsCounts);

        abstract AbstractBarColumnStyleValuesBuilder setGradientColors(List<int[]> gradientColors);

        abstract AbstractBarColumnStyleValuesBuilder setGradientLocations(List<float[]> gradientLocations);

        abstract AbstractBarColumnStyleValuesBuilder setGradientDirection(int gradientDirection);

        abstract AbstractBarColumnStyleValuesBuilder setCornerRatios(float[] cornerRatios);

        abstract AbstractBarColumnStyleValuesBuilder setShouldDrawLines(boolean shouldDrawLines);

        abstract AbstractBarColumnStyleValuesBuilder setShouldDrawArea(boolean shouldDrawArea);

        abstract AbstractBarColumnStyleValues build();
    }
}
