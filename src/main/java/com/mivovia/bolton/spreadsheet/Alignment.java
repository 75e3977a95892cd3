/*
 * Pairs an optional horizontal and an optional vertical alignment as an immutable value with
 * equality, hashing and a total ordering. Either part may be null, meaning unset; equals compares
 * both parts with null-aware checks, and compareTo orders by horizontal before vertical.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Objects;

import javax.annotation.Nullable;

public final class Alignment implements Comparable<Alignment> {

    public static enum Horizontal {
        LEFT,
        CENTER,
        RIGHT;
    }

    public static enum Vertical {
        TOP,
        CENTER,
        BOTTOM;
    }

    @Nullable
    private final Horizontal horizontal;

    @Nullable
    private final Vertical vertical;

    public Alignment(@Nullable Horizontal horizontal, @Nullable Vertical vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Nullable
    public Horizontal horizontal() {
        return horizontal;
    }

    @Nullable
    public Vertical vertical() {
        return vertical;
    }

    @Override
    public int hashCode() {
        return Objects.hash(vertical, horizontal);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Alignment) {
            Alignment other = Alignment.class.cast(obj);
            result = Objects.equals(other.horizontal, horizontal)
                    && Objects.equals(other.vertical, vertical);
        }

        return result;
    }

    /**
     * Compare by horizontal first, then vertical; nulls go last
     */
    @Override
    public int compareTo(Alignment o) {
        int result;

        Horizontal selfH = horizontal;
        Horizontal otherH = o.horizontal;
        // Identity comparison is enough for enum constants and also matches two nulls, so vertical
        // is only consulted when the horizontals tie.
        if (selfH == otherH) {
            Vertical selfV = vertical;
            Vertical otherV = o.vertical;
            if (selfV == otherV) {
                result = 0;
            } else if (selfV == null) {
                // Null sorts after any constant: for example, (LEFT, null) against (LEFT, TOP)
                // gives 1.
                result = 1;
            } else if (otherV == null) {
                result = -1;
            } else {
                // Enum compareTo follows declaration order, so TOP < CENTER < BOTTOM.
                result = selfV.compareTo(otherV);
            }

        } else if (selfH == null) {
            result = 1;
        } else if (otherH == null) {
            result = -1;
        } else {
            // Declaration order again gives LEFT < CENTER < RIGHT, so (LEFT, BOTTOM) precedes
            // (RIGHT, TOP) whatever the vertical.
            result = selfH.compareTo(otherH);
        }

        return result;
    }
}
