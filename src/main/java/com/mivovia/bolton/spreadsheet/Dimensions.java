/*
 * Immutable width and height, counted in cells, for how far a cell spans, with value equality;
 * both sides must be at least 1.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class Dimensions {
    /** Immutable 1x1 */
    @Nonnull
    public final static Dimensions DEFAULT_DIMENSIONS = new Dimensions(1, 1);

    private final int width;
    private final int height;

    /**
     * Rejects zero and negatives, so every instance spans at least one column and one row; width
     * is checked first, so new Dimensions(0, 0) reports the width.
     */
    public Dimensions(int width, int height) {
        if (width < 1) {
            throw new IllegalArgumentException(
                    "Width must be greater than or equal to 1, but was "
                            + width);
        }
        if (height < 1) {
            throw new IllegalArgumentException(
                    "Height must be greater than or equal to 1, but was "
                            + height);
        }
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hashing consistent with
        // equality for use as map keys.
        return Objects.hash(width, height);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Dimensions) {
            Dimensions other = Dimensions.class.cast(obj);
            result = other.width == width && other.height == height;
        }

        return result;
    }

}
