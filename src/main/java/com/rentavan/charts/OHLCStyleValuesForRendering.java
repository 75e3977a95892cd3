/*
 * Stores four final arrays (colours, gradient colours, trunk widths and arm widths) behind the
 * getters of AbstractOHLCStyleValues. Instances are created only through the nested
 * OHLCStyleValuesBuilder, whose build throws if any array was never set. The arrays are kept by
 * reference and returned as-is, and equals and hashCode work on their contents.
 */
package com.rentavan.charts;

import java.util.Arrays;

final class OHLCStyleValuesForRendering extends AbstractOHLCStyleValues {

    private final int[] colors;
    private final int[] gradientColors;
    private final float[] trunkWidths;
    private final float[] armWidths;

    /**
     * Private, so callers must go through OHLCStyleValuesBuilder.build, which guarantees that all
     * four arrays are non-null before this runs.
     */
    private OHLCStyleValuesForRendering(int[] colors, int[] gradientColors, float[] trunkWidths, float[] armWidths) {
        this.colors = colors;
        this.gradientColors = gradientColors;
        this.trunkWidths = trunkWidths;
        this.armWidths = armWidths;
    }

    @Override
    int[] getColors() {
        return colors;
    }

    @Override
    int[] getGradientColors() {
        return gradientColors;
    }

    @Override
    float[] getTrunkWidths() {
        return trunkWidths;
    }

    @Override
    float[] getArmWidths() {
        return armWidths;
    }

    @Override
    public String toString() {
        return "OHLCStyleValuesForRendering{" +
                "colors=" + Arrays.toString(colors) +
                ", gradientColors=" + Arrays.toString(gradientColors) +
                ", trunkWidths=" + Arrays.toString(trunkWidths) +
                ", armWidths=" + Arrays.toString(armWidths) +
                '}';
    }

    /**
     * Accepts any AbstractOHLCStyleValues. Arrays are read directly from another
     * OHLCStyleValuesForRendering and through the getters of any other subclass, then compared
     * element by element with Arrays.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AbstractOHLCStyleValues) {
            AbstractOHLCStyleValues that = (AbstractOHLCStyleValues) o;
            return (Arrays.equals(this.colors, that instanceof OHLCStyleValuesForRendering
                    ? ((OHLCStyleValuesForRendering) that).colors : that.getColors()))
                    && (Arrays.equals(this.gradientColors, that instanceof OHLCStyleValuesForRendering
                    ? ((OHLCStyleValuesForRendering) that).gradientColors : that.getGradientColors()))
                    && (Arrays.equals(this.trunkWidths, that instanceof OHLCStyleValuesForRendering
                    ? ((OHLCStyleValuesForRendering) that).trunkWidths : that.getTrunkWidths()))
                    && (Arrays.equals(this.armWidths, that instanceof OHLCStyleValuesForRendering
                    ? ((OHLCStyleValuesForRendering) that).armWidths : that.getArmWidths()));
        }
        return false;
    }

    /**
     * For each array in turn, multiplies the running value by 1000003 and then XORs in its content
     * hash, with int overflow wrapping. Two instances of this class with equal contents therefore
     * hash alike. For example, four empty arrays each contribute Arrays.hashCode of 1.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= Arrays.hashCode(colors);
        h *= 1000003;
        h ^= Arrays.hashCode(gradientColors);
        h *= 1000003;
        h ^= Arrays.hashCode(trunkWidths);
        h *= 1000003;
        h ^= Arrays.hashCode(armWidths);
        return h;
    }

    static final class OHLCStyleValuesBuilder extends Builder {
        private int[] colors;
        private int[] gradientColors;
        private float[] trunkWidths;
        private float[] armWidths;

        /**
         * Null is rejected here, so build can treat a null field as never set; the array is stored
         * without copying.
         */
        @Override
        Builder setColors(int[] colors) {
            if (colors == null) {
                throw new NullPointerException("Null colors");
            }
            this.colors = colors;
            return this;
        }

        @Override
        Builder setGradientColors(int[] gradientColors) {
            if (gradientColors == null) {
                throw new NullPointerException("Null gradientColors");
            }
            this.gradientColors = gradientColors;
            return this;
        }

        @Override
        Builder setTrunkWidths(float[] trunkWidths) {
            if (trunkWidths == null) {
                throw new NullPointerException("Null trunkWidths");
            }
            this.trunkWidths = trunkWidths;
            return this;
        }

        @Override
        Builder setArmWidths(float[] armWidths) {
            if (armWidths == null) {
                throw new NullPointerException("Null armWidths");
            }
            this.armWidths = armWidths;
            return this;
        }

        /**
         * Lists every unset array in one IllegalStateException. For example, if only setColors was
         * called, the message is "Missing required properties: gradientColors trunkWidths
         * armWidths".
         */
        @Override
        AbstractOHLCStyleValues build() {
            String missing = "";
            if (this.colors == null) {
                missing += " colors";
            }
            if (this.gradientColors == null) {
                missing += " gradientColors";
            }
            if (this.trunkWidths == null) {
                missing += " trunkWidths";
            }
            if (this.armWidths == null) {
                missing += " armWidths";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new OHLCStyleValuesForRendering(
                    this.colors,
                    this.gradientColors,
                    this.trunkWidths,
                    this.armWidths);
        }
    }
}
