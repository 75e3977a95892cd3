// Stand-in for the chart library (model only, no rendering): the style values a candlestick render pass reads.
package com.rentavan.charts;

abstract class AbstractCandlestickStyleValues {

    abstract int[] colors();

    abstract int[] gradientColors();

    abstract int[] outlineColors();

    abstract int[] stickColors();

    abstract float[] outlineWidths();

    abstract float[] stickWidths();

    abstract boolean shouldDrawOutlines();

    abstract boolean shouldDrawSticks();

    abstract static class AbstractCandlestickStyleValuesBuilder {

        abstract AbstractCandlestickStyleValuesBuilder setColors(int[] colors);

        abstract AbstractCandlestickStyleValuesBuilder setGradientColors(int[] gradientColors);

        abstract AbstractCandlestickStyleValuesBuilder setOutlineColors(int[] outlineColors);

        abstract AbstractCandlestickStyleValuesBuilder setStickColors(int[] stickColors);

        abstract AbstractCandlestickStyleValuesBuilder setOutlineWidths(float[] outlineWidths);

        abstract AbstractCandlestickStyleValuesBuilder setStickWidths(float[] stickWidths);

        abstract AbstractCandlestickStyleValuesBuilder setShouldDrawOutlines(boolean shouldDrawOutlines);

        abstract AbstractCandlestickStyleValuesBuilder setShouldDrawSticks(boolean shouldDrawSticks);

        abstract AbstractCandlestickStyleValues build();
    }
}
