/*
 * Stores twenty final style values (line and fill colours above and below a baseline, gradient
 * settings, line width and dashes, per-point colours and radii, and draw flags) and exposes them
 * through the getters of AbstractLineStyleValues. Instances are created only by the nested
 * LineStyleValuesBuilder, whose build throws unless every property was set. equals and hashCode
 * compare and hash the arrays by content. equals also accepts any other AbstractLineStyleValues
 * whose getters return matching values.
 */
package com.rentavan.charts;

import java.util.Arrays;

final class LineStyleValuesForRendering extends AbstractLineStyleValues {

    private final int lineColor;
    private final int lineColorBelowBaseline;
    private final int fillColor;
    private final int fillColorBelowBaseline;
    private final int fillGradientColor;
    private final int fillGradientBelowBaseline;
    private final float lineWidth;
    /**
     * Stored as given; nothing here checks this count against the lengths of gradientColors or
     * gradientLocations.
     */
    private final int gradientStopsCount;
    /**
     * Array fields hold the very arrays passed to the builder, with no copy, so later writes into
     * those arrays show through the getters, toString, equals and hashCode.
     */
    private final int[] gradientColors;
    private final float[] gradientLocations;
    private final int gradientDirection;
    private final float[] lineDashes;
    private final boolean shouldDrawLine;
    private final boolean shouldDrawArea;
    private final int[] pointColors;
    private final int[] pointInnerColors;
    private final float[] pointRadii;
    private final float[] pointInnerRadii;
    private final boolean shouldDrawPoints;
    private final boolean shouldDrawInnerPoints;

    /**
     * Private, so every instance comes from LineStyleValuesBuilder.build, which has already
     * rejected unset properties; this constructor only assigns.
     */
    private LineStyleValuesForRendering(int lineColor, int lineColorBelowBaseline, int fillColor,
                            int fillColorBelowBaseline, int fillGradientColor,
                            int fillGradientBelowBaseline, float lineWidth, int gradientStopsCount,
                            int[] gradientColors, float[] gradientLocations, int gradientDirection,
                            float[] lineDashes, boolean shouldDrawLine, boolean shouldDrawArea,
                            int[] pointColors, int[] pointInnerColors, float[] pointRadii,
                            float[] pointInnerRadii, boolean shouldDrawPoints, boolean shouldDrawInnerPoints) {
        this.lineColor = lineColor;
        this.lineColorBelowBaseline = lineColorBelowBaseline;
        this.fillColor = fillColor;
        this.fillColorBelowBaseline = fillColorBelowBaseline;
        this.fillGradientColor = fillGradientColor;
        this.fillGradientBelowBaseline = fillGradientBelowBaseline;
        this.lineWidth = lineWidth;
        this.gradientStopsCount = gradientStopsCount;
        this.gradientColors = gradientColors;
        this.gradientLocations = gradientLocations;
        this.gradientDirection = gradientDirection;
        this.lineDashes = lineDashes;
        this.shouldDrawLine = shouldDrawLine;
        this.shouldDrawArea = shouldDrawArea;
        this.pointColors = pointColors;
        this.pointInnerColors = pointInnerColors;
        this.pointRadii = pointRadii;
        this.pointInnerRadii = pointInnerRadii;
        this.shouldDrawPoints = shouldDrawPoints;
        this.shouldDrawInnerPoints = shouldDrawInnerPoints;
    }

    @Override
    int getLineColor() {
        return lineColor;
    }

    @Override
    int getLineColorBelowBaseline() {
        return lineColorBelowBaseline;
    }

    @Override
    int getFillColor() {
        return fillColor;
    }

    @Override
    int getFillColorBelowBaseline() {
        return fillColorBelowBaseline;
    }

    @Override
    int getFillGradientColor() {
        return fillGradientColor;
    }

    @Override
    int getFillGradientBelowBaseline() {
        return fillGradientBelowBaseline;
    }

    @Override
    float getLineWidth() {
        return lineWidth;
    }

    @Override
    int getGradientStopsCount() {
        return gradientStopsCount;
    }

    /**
     * Returns the stored array itself rather than a copy; every array getter in this class does
     * the same.
     */
    @Override
    int[] getGradientColors() {
        return gradientColors;
    }

    @Override
    float[] getGradientLocations() {
        return gradientLocations;
    }

    @Override
    int getGradientDirection() {
        return gradientDirection;
    }

    @Override
    float[] getLineDashes() {
        return lineDashes;
    }

    @Override
    boolean getShouldDrawLine() {
        return shouldDrawLine;
    }

    @Override
    boolean getShouldDrawArea() {
        return shouldDrawArea;
    }

    @Override
    int[] getPointColors() {
        return pointColors;
    }

    @Override
    int[] getPointInnerColors() {
        return pointInnerColors;
    }

    @Override
    float[] getPointRadii() {
        return pointRadii;
    }

    @Override
    float[] getPointInnerRadii() {
        return pointInnerRadii;
    }

    @Override
    boolean getShouldDrawPoints() {
        return shouldDrawPoints;
    }

    @Override
    boolean getShouldDrawInnerPoints() {
        return shouldDrawInnerPoints;
    }

    /**
     * Arrays.toString prints array contents; concatenating an array field directly would print
     * only its type and identity hash.
     */
    @Override
    public String toString() {
        return "LineStyleValuesForRendering{" +
                "lineColor=" + lineColor +
                ", lineColorBelowBaseline=" + lineColorBelowBaseline +
                ", fillColor=" + fillColor +
                ", fillColorBelowBaseline=" + fillColorBelowBaseline +
                ", fillGradientColor=" + fillGradientColor +
                ", fillGradientBelowBaseline=" + fillGradientBelowBaseline +
                ", lineWidth=" + lineWidth +
                ", gradientStopsCount=" + gradientStopsCount +
                ", gradientColors=" + Arrays.toString(gradientColors) +
                ", gradientLocations=" + Arrays.toString(gradientLocations) +
                ", gradientDirection=" + gradientDirection +
                ", lineDashes=" + Arrays.toString(lineDashes) +
                ", shouldDrawLine=" + shouldDrawLine +
                ", shouldDrawArea=" + shouldDrawArea +
                ", pointColors=" + Arrays.toString(pointColors) +
                ", pointInnerColors=" + Arrays.toString(pointInnerColors) +
                ", pointRadii=" + Arrays.toString(pointRadii) +
                ", pointInnerRadii=" + Arrays.toString(pointInnerRadii) +
                ", shouldDrawPoints=" + shouldDrawPoints +
                ", shouldDrawInnerPoints=" + shouldDrawInnerPoints +
                '}';
    }

    /**
     * Returns true at once for the same instance and false for null, because instanceof is false
     * for null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AbstractLineStyleValues) {
            // For each array field, the other object's field is read directly when it is also a
            // LineStyleValuesForRendering, and through its getter otherwise. Arrays.equals then
            // compares element by element, so two null arrays count as equal.
            AbstractLineStyleValues that = (AbstractLineStyleValues) o;
            // lineWidth is compared through Float.floatToIntBits, as in hashCode: two NaN widths
            // are equal, while 0.0f and -0.0f are not, unlike with ==.
            return (this.lineColor == that.getLineColor())
                    && (this.lineColorBelowBaseline == that.getLineColorBelowBaseline())
                    && (this.fillColor == that.getFillColor())
                    && (this.fillColorBelowBaseline == that.getFillColorBelowBaseline())
                    && (this.fillGradientColor == that.getFillGradientColor())
                    && (this.fillGradientBelowBaseline == that.getFillGradientBelowBaseline())
                    && (Float.floatToIntBits(this.lineWidth) == Float.floatToIntBits(that.getLineWidth()))
                    && (this.gradientStopsCount == that.getGradientStopsCount())
                    && (Arrays.equals(this.gradientColors, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).gradientColors : that.getGradientColors()))
                    && (Arrays.equals(this.gradientLocations, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).gradientLocations : that.getGradientLocations()))
                    && (this.gradientDirection == that.getGradientDirection())
                    && (Arrays.equals(this.lineDashes, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).lineDashes : that.getLineDashes()))
                    && (this.shouldDrawLine == that.getShouldDrawLine())
                    && (this.shouldDrawArea == that.getShouldDrawArea())
                    && (Arrays.equals(this.pointColors, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).pointColors : that.getPointColors()))
                    && (Arrays.equals(this.pointInnerColors, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).pointInnerColors : that.getPointInnerColors()))
                    && (Arrays.equals(this.pointRadii, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).pointRadii : that.getPointRadii()))
                    && (Arrays.equals(this.pointInnerRadii, that instanceof LineStyleValuesForRendering ?
                    ((LineStyleValuesForRendering) that).pointInnerRadii : that.getPointInnerRadii()))
                    && (this.shouldDrawPoints == that.getShouldDrawPoints())
                    && (this.shouldDrawInnerPoints == that.getShouldDrawInnerPoints());
        }
        // Reached for any object that is not an AbstractLineStyleValues.
        return false;
    }

    /**
     * Folds in the fields in the same order as equals: multiply the running value by 1000003, then
     * XOR in the field's hash, letting int overflow wrap. Arrays use Arrays.hashCode and lineWidth
     * uses floatToIntBits, so two instances of this class that are equal get the same hash.
     */
    @Override
    public int hashCode() {
        // Starting at 1 makes the first step 1 * 1000003 = 1000003, which lineColor is then XORed
        // into.
        int h = 1;
        h *= 1000003;
        h ^= lineColor;
        h *= 1000003;
        h ^= lineColorBelowBaseline;
        h *= 1000003;
        h ^= fillColor;
        h *= 1000003;
        h ^= fillColorBelowBaseline;
        h *= 1000003;
        h ^= fillGradientColor;
        h *= 1000003;
        h ^= fillGradientBelowBaseline;
        h *= 1000003;
        h ^= Float.floatToIntBits(lineWidth);
        h *= 1000003;
        h ^= gradientStopsCount;
        h *= 1000003;
        h ^= Arrays.hashCode(gradientColors);
        h *= 1000003;
        h ^= Arrays.hashCode(gradientLocations);
        h *= 1000003;
        h ^= gradientDirection;
        h *= 1000003;
        h ^= Arrays.hashCode(lineDashes);
        h *= 1000003;
        // Booleans contribute 1231 for true and 1237 for false, the same constants
        // Boolean.hashCode uses.
        h ^= (shouldDrawLine) ? 1231 : 1237;
        h *= 1000003;
        h ^= (shouldDrawArea) ? 1231 : 1237;
        h *= 1000003;
        h ^= Arrays.hashCode(pointColors);
        h *= 1000003;
        h ^= Arrays.hashCode(pointInnerColors);
        h *= 1000003;
        h ^= Arrays.hashCode(pointRadii);
        h *= 1000003;
        h ^= Arrays.hashCode(pointInnerRadii);
        h *= 1000003;
        h ^= (shouldDrawPoints) ? 1231 : 1237;
        h *= 1000003;
        h ^= (shouldDrawInnerPoints) ? 1231 : 1237;
        return h;
    }

    /**
     * Collects values one setter at a time. Each setter overwrites any earlier value for its
     * property and returns this for chaining, and build turns the collected values into a
     * LineStyleValuesForRendering.
     */
    static final class LineStyleValuesBuilder extends Builder {
        /**
         * Boxed types let null mean that the setter was never called; a primitive would default to
         * 0 or false and hide an unset property.
         */
        private Integer lineColor;
        private Integer lineColorBelowBaseline;
        private Integer fillColor;
        private Integer fillColorBelowBaseline;
        private Integer fillGradientColor;
        private Integer fillGradientBelowBaseline;
        private Float lineWidth;
        private Integer gradientStopsCount;
        private int[] gradientColors;
        private float[] gradientLocations;
        private Integer gradientDirection;
        private float[] lineDashes;
        private Boolean shouldDrawLine;
        private Boolean shouldDrawArea;
        private int[] pointColors;
        private int[] pointInnerColors;
        private float[] pointRadii;
        private float[] pointInnerRadii;
        private Boolean shouldDrawPoints;
        private Boolean shouldDrawInnerPoints;

        @Override
        Builder setLineColor(int lineColor) {
            this.lineColor = lineColor;
            return this;
        }

        @Override
        Builder setLineColorBelowBaseline(int lineColorBelowBaseline) {
            this.lineColorBelowBaseline = lineColorBelowBaseline;
            return this;
        }

        @Override
        Builder setFillColor(int fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        @Override
        Builder setFillColorBelowBaseline(int fillColorBelowBaseline) {
            this.fillColorBelowBaseline = fillColorBelowBaseline;
            return this;
        }

        @Override
        Builder setFillGradientColor(int fillGradientColor) {
            this.fillGradientColor = fillGradientColor;
            return this;
        }

        @Override
        Builder setFillGradientBelowBaseline(int fillGradientBelowBaseline) {
            this.fillGradientBelowBaseline = fillGradientBelowBaseline;
            return this;
        }

        @Override
        Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        @Override
        Builder setGradientStopsCount(int gradientStopsCount) {
            this.gradientStopsCount = gradientStopsCount;
            return this;
        }

        /**
         * Array setters reject null at once with NullPointerException, so a null array field at
         * build time can only mean the setter was never called. The array is kept by reference,
         * not copied.
         */
        @Override
        Builder setGradientColors(int[] gradientColors) {
            if (gradientColors == null) {
                throw new NullPointerException("Null gradientColors");
            }
            this.gradientColors = gradientColors;
            return this;
        }

        @Override
        Builder setGradientLocations(float[] gradientLocations) {
            if (gradientLocations == null) {
                throw new NullPointerException("Null gradientLocations");
            }
            this.gradientLocations = gradientLocations;
            return this;
        }

        @Override
        Builder setGradientDirection(int gradientDirection) {
            this.gradientDirection = gradientDirection;
            return this;
        }

        @Override
        Builder setLineDashes(float[] lineDashes) {
            if (lineDashes == null) {
                throw new NullPointerException("Null lineDashes");
            }
            this.lineDashes = lineDashes;
            return this;
        }

        @Override
        Builder setShouldDrawLine(boolean shouldDrawLine) {
            this.shouldDrawLine = shouldDrawLine;
            return this;
        }

        @Override
        Builder setShouldDrawArea(boolean shouldDrawArea) {
            this.shouldDrawArea = shouldDrawArea;
            return this;
        }

        @Override
        Builder setPointColors(int[] pointColors) {
            if (pointColors == null) {
                throw new NullPointerException("Null pointColors");
            }
            this.pointColors = pointColors;
            return this;
        }

        @Override
        Builder setPointInnerColors(int[] pointInnerColors) {
            if (pointInnerColors == null) {
                throw new NullPointerException("Null pointInnerColors");
            }
            this.pointInnerColors = pointInnerColors;
            return this;
        }

        @Override
        Builder setPointRadii(float[] pointRadii) {
            if (pointRadii == null) {
                throw new NullPointerException("Null pointRadii");
            }
            this.pointRadii = pointRadii;
            return this;
        }

        @Override
        Builder setPointInnerRadii(float[] pointInnerRadii) {
            if (pointInnerRadii == null) {
                throw new NullPointerException("Null pointInnerRadii");
            }
            this.pointInnerRadii = pointInnerRadii;
            return this;
        }

        @Override
        Builder setShouldDrawPoints(boolean shouldDrawPoints) {
            this.shouldDrawPoints = shouldDrawPoints;
            return this;
        }

        @Override
        Builder setShouldDrawInnerPoints(boolean shouldDrawInnerPoints) {
            this.shouldDrawInnerPoints = shouldDrawInnerPoints;
            return this;
        }

        /**
         * Checks all twenty properties and reports every missing one in a single
         * IllegalStateException. For example, with only lineWidth and pointRadii unset the message
         * is "Missing required properties: lineWidth pointRadii". The builder is not reset, so
         * build can be called again, and each instance built shares the same arrays.
         */
        @Override
        AbstractLineStyleValues build() {
            // Each missing name is appended with a leading space, which also separates the first
            // name from the colon in the message.
            String missing = "";
            if (this.lineColor == null) {
                missing += " lineColor";
            }
            if (this.lineColorBelowBaseline == null) {
                missing += " lineColorBelowBaseline";
            }
            if (this.fillColor == null) {
                missing += " fillColor";
            }
            if (this.fillColorBelowBaseline == null) {
                missing += " fillColorBelowBaseline";
            }
            if (this.fillGradientColor == null) {
                missing += " fillGradientColor";
            }
            if (this.fillGradientBelowBaseline == null) {
                missing += " fillGradientBelowBaseline";
            }
            if (this.lineWidth == null) {
                missing += " lineWidth";
            }
            if (this.gradientStopsCount == null) {
                missing += " gradientStopsCount";
            }
            if (this.gradientColors == null) {
                missing += " gradientColors";
            }
            if (this.gradientLocations == null) {
                missing += " gradientLocations";
            }
            if (this.gradientDirection == null) {
                missing += " gradientDirection";
            }
            if (this.lineDashes == null) {
                missing += " lineDashes";
            }
            if (this.shouldDrawLine == null) {
                missing += " shouldDrawLine";
            }
            if (this.shouldDrawArea == null) {
                missing += " shouldDrawArea";
            }
            if (this.pointColors == null) {
                missing += " pointColors";
            }
            if (this.pointInnerColors == null) {
                missing += " pointInnerColors";
            }
            if (this.pointRadii == null) {
                missing += " pointRadii";
            }
            if (this.pointInnerRadii == null) {
                missing += " pointInnerRadii";
            }
            if (this.shouldDrawPoints == null) {
                missing += " shouldDrawPoints";
            }
            if (this.shouldDrawInnerPoints == null) {
                missing += " shouldDrawInnerPoints";
            }
            // Any appended name makes the string non-empty, so this single test covers all twenty
            // checks.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Unboxing the wrapper fields here cannot throw, because any null would already have
            // caused the exception above.
            return new LineStyleValuesForRendering(
                    this.lineColor,
                    this.lineColorBelowBaseline,
                    this.fillColor,
                    this.fillColorBelowBaseline,
                    this.fillGradientColor,
                    this.fillGradientBelowBaseline,
                    this.lineWidth,
                    this.gradientStopsCount,
                    this.gradientColors,
                    this.gradientLocations,
                    this.gradientDirection,
                    this.lineDashes,
                    this.shouldDrawLine,
                    this.shouldDrawArea,
                    this.pointColors,
                    this.pointInnerColors,
                    this.pointRadii,
                    this.pointInnerRadii,
                    this.shouldDrawPoints,
                    this.shouldDrawInnerPoints);
        }
    }
}
