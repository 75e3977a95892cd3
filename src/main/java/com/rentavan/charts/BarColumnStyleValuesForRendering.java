/*
 * Holds the style values used to draw bars and columns, and builds them through a nested builder
 * that insists on completeness. A caller creates the builder, calls every setter, then calls
 * build(). The array and list setters throw NullPointerException on null, and build() throws
 * IllegalStateException naming each property that was never set. The built object returns the same
 * arrays and lists that were handed to the builder through its accessors. Its equals and hashCode
 * compare and hash the array fields by content, so two separately built style sets with the same
 * values match.
 */
package com.rentavan.charts;

import java.util.Arrays;
import java.util.List;

/**
 * Immutable set of style values used when rendering Bars/Columns.
 */
final class BarColumnStyleValuesForRendering extends AbstractBarColumnStyleValues {

    /**
     * Every array and list field holds the exact object passed to the builder; nothing in this
     * class copies them, so a change made through any reference shows through the accessors and
     * shifts hashCode.
     */
    private final int[] areaColors;
    private final int[] areaColorsBelowBaseline;

    private final int[] areaColorGradients;
    private final int[] areaColorGradientsBelowBaseline;

    private final int[] lineColors;
    private final int[] lineColorsBelowBaseline;
    /**
     * A float array, so equality goes through Arrays.equals on floats, which compares bit
     * patterns: NaN matches NaN, but 0.0f and -0.0f count as different.
     */
    private final float[] lineWidths;

    private final int[] gradientStopsCounts;
    /**
     * A list of int arrays; equals and hashCode delegate to the list's own equals and hashCode
     * instead of Arrays.equals and Arrays.hashCode.
     */
    private final List<int[]> gradientColors;
    private final List<float[]> gradientLocations;

    /**
     * Kept as a primitive here, while the builder holds it as a boxed Integer so that it can tell
     * "never set" apart from an explicit 0.
     */
    private final int gradientDirection;

    private final float[] cornerRatios;

    /**
     * Plain flags that are read back unchanged; hashCode folds them in as 1231 for true and 1237
     * for false.
     */
    private final boolean shouldDrawLines;
    private final boolean shouldDrawArea;

    /**
     * Private, so only code inside this class can call it. In the code shown, build() is its sole
     * caller, and it calls it only after confirming that every argument is non-null.
     */
    private BarColumnStyleValuesForRendering(int[] areaColors, int[] areaColorsBelowBaseline,
                                             int[] areaColorGradients, int[] areaColorGradientsBelowBaseline,
                                             int[] lineColors, int[] lineColorsBelowBaseline,
                                             float[] lineWidths, int[] gradientStopsCounts,
                                             List<int[]> gradientColors, List<float[]> gradientLocations,
                                             int gradientDirection, float[] cornerRatios,
                                             boolean shouldDrawLines, boolean shouldDrawArea) {
        this.areaColors = areaColors;

        this.areaColorsBelowBaseline = areaColorsBelowBaseline;
        this.areaColorGradients = areaColorGradients;
        this.areaColorGradientsBelowBaseline = areaColorGradientsBelowBaseline;
        this.lineColors = lineColors;
        this.lineColorsBelowBaseline = lineColorsBelowBaseline;
        this.lineWidths = lineWidths;
        this.gradientStopsCounts = gradientStopsCounts;
        this.gradientColors = gradientColors;
        this.gradientLocations = gradientLocations;
        this.gradientDirection = gradientDirection;
        this.cornerRatios = cornerRatios;
        this.shouldDrawLines = shouldDrawLines;
        this.shouldDrawArea = shouldDrawArea;
    }

    /**
     * Accessors return the stored references directly, so writing into a returned array changes
     * what this instance holds.
     */
    @Override
    int[] areaColors() {
        return areaColors;
    }

    @Override
    int[] areaColorsBelowBaseline() {
        return areaColorsBelowBaseline;
    }

    @Override
    int[] areaColorGradients() {
        return areaColorGradients;
    }

    @Override
    int[] areaColorGradientsBelowBaseline() {
        return areaColorGradientsBelowBaseline;
    }

    @Override
    int[] lineColors() {
        return lineColors;
    }

    @Override
    int[] lineColorsBelowBaseline() {
        return lineColorsBelowBaseline;
    }

    @Override
    float[] lineWidths() {
        return lineWidths;
    }

    @Override
    int[] gradientStopsCounts() {
        return gradientStopsCounts;
    }

    @Override
    List<int[]> gradientColors() {
        return gradientColors;
    }

    @Override
    List<float[]> gradientLocations() {
        return gradientLocations;
    }

    @Override
    int gradientDirection() {
        return gradientDirection;
    }

    @Override
    float[] cornerRatios() {
        return cornerRatios;
    }

    @Override
    boolean shouldDrawLines() {
        return shouldDrawLines;
    }

    @Override
    boolean shouldDrawArea() {
        return shouldDrawArea;
    }


    /**
     * Arrays print their elements via Arrays.toString, for example lineWidths=[1.0, 2.0]. The two
     * lists print through List.toString, which shows each inner array by its default
     * Object.toString rather than its elements.
     */
    @Override
    public String toString() {
        return "BarColumnStyleValuesForRendering{" +
                "areaColors=" + Arrays.toString(areaColors) +
                ", areaColorsBelowBaseline=" + Arrays.toString(areaColorsBelowBaseline) +
                ", areaColorGradients=" + Arrays.toString(areaColorGradients) +
                ", areaColorGradientsBelowBaseline=" + Arrays.toString(areaColorGradientsBelowBaseline) +
                ", lineColors=" + Arrays.toString(lineColors) +
                ", lineColorsBelowBaseline=" + Arrays.toString(lineColorsBelowBaseline) +
                ", lineWidths=" + Arrays.toString(lineWidths) +
                ", gradientStopsCounts=" + Arrays.toString(gradientStopsCounts) +
                ", gradientColors=" + gradientColors +
                ", gradientLocations=" + gradientLocations +
                ", gradientDirection=" + gradientDirection +
                ", cornerRatios=" + Arrays.toString(cornerRatios) +
                ", shouldDrawLines=" + shouldDrawLines +
                ", shouldDrawArea=" + shouldDrawArea +
                "}";
    }

    /**
     * Accepts any AbstractBarColumnStyleValues, not only this class. It compares field by field in
     * declaration order and stops at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference short-circuits before any array comparison is made.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) falls through to false.
        if (o instanceof AbstractBarColumnStyleValues) {
            AbstractBarColumnStyleValues that = (AbstractBarColumnStyleValues) o;
            // When the other object is this class, its private fields are read directly; otherwise
            // the abstract accessors supply the values. Either way Arrays.equals compares
            // contents, so two distinct arrays {1, 2} and {1, 2} count as equal, and two null
            // arrays match too.
            return (Arrays.equals(this.areaColors, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColors : that.areaColors()))
                    && (Arrays.equals(this.areaColorsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorsBelowBaseline : that.areaColorsBelowBaseline()))
                    && (Arrays.equals(this.areaColorGradients, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorGradients : that.areaColorGradients()))
                    && (Arrays.equals(this.areaColorGradientsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorGradientsBelowBaseline : that.areaColorGradientsBelowBaseline()))
                    && (Arrays.equals(this.lineColors, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineColors : that.lineColors()))
                    && (Arrays.equals(this.lineColorsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineColorsBelowBaseline : that.lineColorsBelowBaseline()))
                    && (Arrays.equals(this.lineWidths, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineWidths : that.lineWidths()))
                    && (Arrays.equals(this.gradientStopsCounts, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).gradientStopsCounts : that.gradientStopsCounts()))
                    && (this.gradientColors.equals(that.gradientColors()))
                    && (this.gradientLocations.equals(that.gradientLocations()))
                    && (this.gradientDirection == that.gradientDirection())
                    && (Arrays.equals(this.cornerRatios, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).cornerRatios : that.cornerRatios()))
                    && (this.shouldDrawLines == that.shouldDrawLines())
                    && (this.shouldDrawArea == that.shouldDrawArea());
        }
        return false;
    }

    /**
     * Folds the fields in the same order equals checks them, using the same content-based hashing
     * for arrays, so two instances of this class that are equal under equals produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash.
        // For areaColors {5}, Arrays.hashCode gives 31*1+5 = 36, and 1000003 ^ 36 = 1000039. Later
        // multiplications overflow int and wrap around, which only scrambles the bits further.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(areaColors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(areaColorsBelowBaseline);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(areaColorGradients);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(areaColorGradientsBelowBaseline);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(lineColors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(lineColorsBelowBaseline);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(lineWidths);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(gradientStopsCounts);
        h$ *= 1000003;
        h$ ^= gradientColors.hashCode();
        h$ *= 1000003;
        h$ ^= gradientLocations.hashCode();
        h$ *= 1000003;
        h$ ^= gradientDirection;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(cornerRatios);
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        h$ ^= shouldDrawLines ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= shouldDrawArea ? 1231 : 1237;

        return h$;
    }

    /**
     * Builder class for the BarColumnStyleValuesForRendering.
     */
    static final class BarColumnStyleValuesBuilder extends AbstractBarColumnStyleValuesBuilder {
        /**
         * Every property starts as null, meaning not yet set; build() checks each one before
         * constructing anything.
         */
        private int[] areaColors;
        private int[] areaColorsBelowBaseline;
        private int[] areaColorGradients;
        private int[] areaColorGradientsBelowBaseline;
        private int[] lineColors;
        private int[] lineColorsBelowBaseline;
        private float[] lineWidths;
        private int[] gradientStopsCounts;
        private List<int[]> gradientColors;
        private List<float[]> gradientLocations;
        /**
         * Boxed so that null can mean unset; a primitive int would default to 0 and could not be
         * told apart from an explicit 0.
         */
        private Integer gradientDirection;
        private float[] cornerRatios;
        /**
         * Boolean for the same reason: a primitive false would be indistinguishable from never
         * having been set.
         */
        private Boolean shouldDrawLines;
        private Boolean shouldDrawArea;

        /**
         * Setters fail fast on null with a NullPointerException naming the property, rather than
         * waiting for build(). Each returns the builder itself so calls can be chained, and
         * calling a setter twice keeps the last value.
         */
        @Override
        AbstractBarColumnStyleValuesBuilder setAreaColors(int[] areaColors) {
            if (areaColors == null) {
                throw new NullPointerException("Null areaColors");
            }
            this.areaColors = areaColors;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setAreaColorsBelowBaseline(int[] areaColorsBelowBaseline) {
            if (areaColorsBelowBaseline == null) {
                throw new NullPointerException("Null areaColorsBelowBaseline");
            }
            this.areaColorsBelowBaseline = areaColorsBelowBaseline;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setAreaColorGradients(int[] areaColorGradients) {
            if (areaColorGradients == null) {
                throw new NullPointerException("Null areaColorGradients");
            }
            this.areaColorGradients = areaColorGradients;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setAreaColorGradientsBelowBaseline(int[] areaColorGradientsBelowBaseline) {
            if (areaColorGradientsBelowBaseline == null) {
                throw new NullPointerException("Null areaColorGradientsBelowBaseline");
            }
            this.areaColorGradientsBelowBaseline = areaColorGradientsBelowBaseline;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setLineColors(int[] lineColors) {
            if (lineColors == null) {
                throw new NullPointerException("Null lineColors");
            }
            this.lineColors = lineColors;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setLineColorsBelowBaseline(int[] lineColorsBelowBaseline) {
            if (lineColorsBelowBaseline == null) {
                throw new NullPointerException("Null lineColorsBelowBaseline");
            }
            this.lineColorsBelowBaseline = lineColorsBelowBaseline;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setLineWidths(float[] lineWidths) {
            if (lineWidths == null) {
                throw new NullPointerException("Null lineWidths");
            }
            this.lineWidths = lineWidths;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setGradientStopsCounts(int[] gradientStopsCounts) {
            if (gradientStopsCounts == null) {
                throw new NullPointerException("Null gradientStopsCounts");
            }
            this.gradientStopsCounts = gradientStopsCounts;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setGradientColors(List<int[]> gradientColors) {
            if (gradientColors == null) {
                throw new NullPointerException("Null gradientColors");
            }
            this.gradientColors = gradientColors;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setGradientLocations(List<float[]> gradientLocations) {
            if (gradientLocations == null) {
                throw new NullPointerException("Null gradientLocations");
            }
            this.gradientLocations = gradientLocations;
            return this;
        }

        /**
         * No null check is needed because the int argument autoboxes to a non-null Integer; the
         * same holds for the two boolean setters below.
         */
        @Override
        AbstractBarColumnStyleValuesBuilder setGradientDirection(int gradientDirection) {
            this.gradientDirection = gradientDirection;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setCornerRatios(float[] cornerRatios) {
            if (cornerRatios == null) {
                throw new NullPointerException("Null cornerRatios");
            }
            this.cornerRatios = cornerRatios;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setShouldDrawLines(boolean shouldDrawLines) {
            this.shouldDrawLines = shouldDrawLines;
            return this;
        }

        @Override
        AbstractBarColumnStyleValuesBuilder setShouldDrawArea(boolean shouldDrawArea) {
            this.shouldDrawArea = shouldDrawArea;
            return this;
        }

        /**
         * Collects the name of every unset property before failing, so one exception reports all
         * the gaps. For example, with only lineWidths and cornerRatios unset, the message reads
         * "Missing required properties: lineWidths cornerRatios".
         */
        @Override
        AbstractBarColumnStyleValues build() {
            // Each name is appended with a leading space, which is why the message prefix ends
            // directly at the colon.
            String missing = "";
            if (areaColors == null) {
                missing += " areaColors";
            }
            if (areaColorsBelowBaseline == null) {
                missing += " areaColorsBelowBaseline";
            }
            if (areaColorGradients == null) {
                missing += " areaColorGradients";
            }
            if (areaColorGradientsBelowBaseline == null) {
                missing += " areaColorGradientsBelowBaseline";
            }
            if (lineColors == null) {
                missing += " lineColors";
            }
            if (lineColorsBelowBaseline == null) {
                missing += " lineColorsBelowBaseline";
            }
            if (lineWidths == null) {
                missing += " lineWidths";
            }
            if (gradientStopsCounts == null) {
                missing += " gradientStopsCounts";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (gradientLocations == null) {
                missing += " gradientLocations";
            }
            if (gradientDirection == null) {
                missing += " gradientDirection";
            }
            if (cornerRatios == null) {
                missing += " cornerRatios";
            }
            if (shouldDrawLines == null) {
                missing += " shouldDrawLines";
            }
            if (shouldDrawArea == null) {
                missing += " shouldDrawArea";
            }
            // An empty string here means all fourteen properties were set.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The Integer and Boolean fields unbox into the constructor's primitive parameters;
            // the checks above guarantee none is null at this point. The builder keeps its state,
            // so calling build() again returns another instance that shares the same arrays and
            // lists.
            return new BarColumnStyleValuesForRendering(
                    areaColors,
                    areaColorsBelowBaseline,
                    areaColorGradients,
                    areaColorGradientsBelowBaseline,
                    lineColors,
                    lineColorsBelowBaseline,
                    lineWidths,
                    gradientStopsCounts,
                    gradientColors,
                    gradientLocations,
                    gradientDirection,
                    cornerRatios,
                    shouldDrawLines,
                    shouldDrawArea);
        }
    }

}
