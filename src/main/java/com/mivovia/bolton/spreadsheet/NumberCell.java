/*
 * A cell carrying any Number value; style and span are kept by AbstractCell, and the value is
 * stored as given.
 */
package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class NumberCell extends AbstractCell<Number> {
    private final Number value;

    NumberCell(Number value, @Nullable Style style,
            @Nonnull Dimensions dimensions) {
        super(style, dimensions);
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

}
