/*
 * Holds the eight style values used to draw candlesticks and assembles them through a nested
 * builder. Each of the six array setters throws NullPointerException on null, while the two flag
 * setters accept any boolean. build() throws IllegalStateException listing whichever properties
 * were never set, and otherwise passes everything to the private constructor. The finished object
 * returns its arrays by reference, and it defines equality and hashing over array contents plus
 * the two flags.
 */
package com.rentavan.charts;

import java.util.Arrays;

/**
 * Immutable set of style values used when rendering Candlesticks.
 */
final class CandlestickStyleValuesForRendering extends AbstractCandlestickStyleValues {

    /**
     * Each array is the builder's own reference and is never copied here, so a caller who mutates
     * one after build() changes this object's state and its hash.
     */
    private final int[] colors;

    private final int[] gradientColors;

    private final int[] outlineColors;

    private final int[] stickColors;

    /**
     * Width arrays are floats, so Arrays.equals and Arrays.hashCode treat them by bit pattern: NaN
     * equals NaN, while 0.0f and -0.0f differ.
     */
    private final float[] outlineWidths;

    private final float[] stickWidths;

    /**
     * The flags are stored as primitives here; the builder keeps them boxed until build().
     */
    private final boolean shouldDrawOutlines;

    private final boolean shouldDrawSticks;

    /**
     * Reachable only from inside this class. build() calls it only after confirming that no
     * property is missing.
     */
    private CandlestickStyleValuesForRendering(int[] colors, int[] gradientColors,
                                               int[] outlineColors, int[] stickColors,
                                               float[] outlineWidths, float[] stickWidths,
                                               boolean shouldDrawOutlines, boolean shouldDrawSticks) {
        this.colors = colors;
        this.gradientColors = gradientColors;
        this.outlineColors = outlineColors;
        this.stickColors = stickColors;
        this.outlineWidths = outlineWidths;
        this.stickWidths = stickWidths;
        this.shouldDrawOutlines = shouldDrawOutlines;
        this.shouldDrawSticks = shouldDrawSticks;
    }

    /**
     * Accessors hand out the stored arrays themselves, without copying.
     */
    @Override
    int[] colors() {
        return colors;
    }

    @Override
    int[] gradientColors() {
        return gradientColors;
    }

    @Override
    int[] outlineColors() {
        return outlineColors;
    }

    @Override
    int[] stickColors() {
        return stickColors;
    }

    @Override
    float[] outlineWidths() {
        return outlineWidths;
    }

    @Override
    float[] stickWidths() {
        return stickWidths;
    }

    @Override
    boolean shouldDrawOutlines() {
        return shouldDrawOutlines;
    }

    @Override
    boolean shouldDrawSticks() {
        return shouldDrawSticks;
    }


    /**
     * Each array prints its elements via Arrays.toString, for example colors=[1, 2].
     */
    @Override
    public String toString() {
        return "CandlestickStyleValuesForRendering{" +
                "colors=" + Arrays.toString(colors) +
                ", gradientColors=" + Arrays.toString(gradientColors) +
                ", outlineColors=" + Arrays.toString(outlineColors) +
                ", stickColors=" + Arrays.toString(stickColors) +
                ", outlineWidths=" + Arrays.toString(outlineWidths) +
                ", stickWidths=" + Arrays.toString(stickWidths) +
                ", shouldDrawOutlines=" + shouldDrawOutlines +
                ", shouldDrawSticks=" + shouldDrawSticks +
                "}";
    }

    /**
     * Compares against any AbstractCandlestickStyleValues. It uses content equality for all six
     * arrays and == for the two flags, and stops at the first field that differs.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // A null argument fails this instanceof test, so the method returns false.
        if (o instanceof AbstractCandlestickStyleValues) {
            AbstractCandlestickStyleValues that = (AbstractCandlestickStyleValues) o;
            // For another instance of this class, the private field is read directly; for other
            // subclasses, the accessor is called instead. Arrays.equals treats {1, 2} and a
            // separate {1, 2} as equal.
            return (Arrays.equals(this.colors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).colors : that.colors()))
                    && (Arrays.equals(this.gradientColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).gradientColors : that.gradientColors()))
                    && (Arrays.equals(this.outlineColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).outlineColors : that.outlineColors()))
                    && (Arrays.equals(this.stickColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).stickColors : that.stickColors()))
                    && (Arrays.equals(this.outlineWidths, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).outlineWidths : that.outlineWidths()))
                    && (Arrays.equals(this.stickWidths, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).stickWidths : that.stickWidths()))
                    && (this.shouldDrawOutlines == that.shouldDrawOutlines())
                    && (this.shouldDrawSticks == that.shouldDrawSticks());
        }
        return false;
    }

    /**
     * Uses the multiply-by-1000003-then-XOR pattern over the fields in the same order equals
     * checks them, so equal instances of this class hash alike.
     */
    @Override
    public int hashCode() {
        // With colors empty, Arrays.hashCode returns 1, so after the first round h$ = 1000003 ^ 1
        // = 1000002. Later rounds overflow int and wrap around.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(colors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(gradientColors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(outlineColors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(stickColors);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(outlineWidths);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(stickWidths);
        h$ *= 1000003;
        // Each boolean contributes 1231 or 1237, matching Boolean.hashCode.
        h$ ^= shouldDrawOutlines ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= shouldDrawSticks ? 1231 : 1237;
        return h$;
    }

    /**
     * Builder class for the CandlestickStyleValuesForRendering.
     */
    static final class CandlestickStyleValuesBuilder extends AbstractCandlestickStyleValuesBuilder {
        /**
         * All properties start as null to mark them unset until their setter runs.
         */
        private int[] colors;
        private int[] gradientColors;
        private int[] outlineColors;
        private int[] stickColors;
        private float[] outlineWidths;
        private float[] stickWidths;
        /**
         * Boxed so that null can stand for never set, which a primitive false could not express.
         */
        private Boolean shouldDrawOutlines;
        private Boolean shouldDrawSticks;

        /**
         * Rejects null immediately with a message naming the property. Otherwise it keeps the
         * array by reference and returns this for chaining; a second call replaces the first
         * value.
         */
        @Override
        AbstractCandlestickStyleValuesBuilder setColors(int[] colors) {
            if (colors == null) {
                throw new NullPointerException("Null colors");
            }
            this.colors = colors;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setGradientColors(int[] gradientColors) {
            if (gradientColors == null) {
                throw new NullPointerException("Null gradientColors");
            }
            this.gradientColors = gradientColors;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setOutlineColors(int[] outlineColors) {
            if (outlineColors == null) {
                throw new NullPointerException("Null outlineColors");
            }
            this.outlineColors = outlineColors;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setStickColors(int[] stickColors) {
            if (stickColors == null) {
                throw new NullPointerException("Null stickColors");
            }
            this.stickColors = stickColors;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setOutlineWidths(float[] outlineWidths) {
            if (outlineWidths == null) {
                throw new NullPointerException("Null outlineWidths");
            }
            this.outlineWidths = outlineWidths;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setStickWidths(float[] stickWidths) {
            if (stickWidths == null) {
                throw new NullPointerException("Null stickWidths");
            }
            this.stickWidths = stickWidths;
            return this;
        }

        /**
         * The primitive argument autoboxes, so neither flag setter needs a null check.
         */
        @Override
        AbstractCandlestickStyleValuesBuilder setShouldDrawOutlines(boolean shouldDrawOutlines) {
            this.shouldDrawOutlines = shouldDrawOutlines;
            return this;
        }

        @Override
        AbstractCandlestickStyleValuesBuilder setShouldDrawSticks(boolean shouldDrawSticks) {
            this.shouldDrawSticks = shouldDrawSticks;
            return this;
        }

        /**
         * Gathers every missing name first, then throws once. With only stickColors and
         * stickWidths unset, the message reads "Missing required properties: stickColors
         * stickWidths".
         */
        @Override
        AbstractCandlestickStyleValues build() {
            String missing = "";
            if (colors == null) {
                missing += " colors";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (outlineColors == null) {
                missing += " outlineColors";
            }
            if (stickColors == null) {
                missing += " stickColors";
            }
            if (outlineWidths == null) {
                missing += " outlineWidths";
            }
            if (stickWidths == null) {
                missing += " stickWidths";
            }
            if (shouldDrawOutlines == null) {
                missing += " shouldDrawOutlines";
            }
            if (shouldDrawSticks == null) {
                missing += " shouldDrawSticks";
            }
            // An empty string means all eight properties were set.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The Boolean fields unbox into primitive parameters here, after the checks above have
            // ensured they are non-null. The builder keeps its state, so building again yields
            // another instance that shares the same arrays.
            return new CandlestickStyleValuesForRendering(
                    colors,
                    gradientColors,
                    outlineColors,
                    stickColors,
                    outlineWidths,
                    stickWidths,
                    shouldDrawOutlines,
                    shouldDrawSticks);
        }
    }

}
