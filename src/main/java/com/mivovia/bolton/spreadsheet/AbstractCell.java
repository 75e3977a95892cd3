/*
 * Holds the style and span shared by every concrete cell type, so subclasses only supply value();
 * both fields are set once in the constructor and returned unchanged.
 */
package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class AbstractCell<T> implements Cell<T> {
    /** May be null */
    @Nullable
    private final Style style;

    @Nonnull
    private final Dimensions dimensions;

    protected AbstractCell (
            @Nullable Style style, @Nonnull Dimensions dimensions) {
        this.style = style;
        this.dimensions = dimensions;
    }

    @Override
    public Style style() {
        return style;
    }

    @Override
    public Dimensions dimensions() {
        return dimensions;
    }
}
