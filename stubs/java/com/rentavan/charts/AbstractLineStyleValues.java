// Stand-in for the chart library (model only, no rendering): the style values a line render pass reads.
package com.rentavan.charts;

/**
 * Declares the getters and builder setters but implements none of them, so this class sets no
 * defaults and checks no values itself.
 */
abstract class AbstractLineStyleValues {

    abstract int getLineColor();

    abstract int getLineColorBelowBaseline();

    abstract int getFillColor();

    abstract int getFillColorBelowBaseline();

    abstract int getFillGradientColor();

    abstract int getFillGradientBelowBaseline();

    abstract float getLineWidth();

    abstract int getGradientStopsCount();

    abstract int[] getGradientColors();

    abstract float[] getGradientLocations();

    abstract int getGradientDirection();

    abstract float[] getLineDashes();

    abstract boolean getShouldDrawLine();

    abstract boolean getShouldDrawArea();

    abstract int[] getPointColors();

    abstract int[] getPointInnerColors();

    abstract float[] getPointRadii();

    abstract float[] getPointInnerRadii();

    abstract boolean getShouldDrawPoints();

    abstract boolean getShouldDrawInnerPoints();

    abstract static class Builder {

        abstract Builder setLineColor(int lineColor);

        abstract Builder setLineColorBelowBaseline(int lineColorBelowBaseline);

        abstract Builder setFillColor(int fillColor);

        abstract Builder setFillColorBelowBaseline(int fillColorBelowBaseline);

        abstract Builder setFillGradientColor(int fillGradientColor);

        abstract Builder setFillGradientBelowBaseline(int fillGradientBelowBaseline);

        abstract Builder setLineWidth(float lineWidth);

        abstract Builder setGradientStopsCount(int gradientStopsCount);

        abstract Builder setGradientColors(int[] gradientColors);

        abstract Builder setGradientLocations(float[] gradientLocations);

        abstract Builder setGradientDirection(int gradientDirection);

        abstract Builder setLineDashes(float[] lineDashes);

        abstract Builder setShouldDrawLine(boolean shouldDrawLine);

        abstract Builder setShouldDrawArea(boolean shouldDrawArea);

        abstract Builder setPointColors(int[] pointColors);

        abstract Builder setPointInnerColors(int[] pointInnerColors);

        abstract Builder setPointRadii(float[] pointRadii);

        abstract Builder setPointInnerRadii(float[] pointInnerRadii);

        abstract Builder setShouldDrawPoints(boolean shouldDrawPoints);

        abstract Builder setShouldDrawInnerPoints(boolean shouldDrawInnerPoints);

        abstract AbstractLineStyleValues build();
    }
}
