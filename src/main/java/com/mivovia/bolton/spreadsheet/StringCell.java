/*
 * A cell carrying a String value; style and span are kept by AbstractCell, and CellBuilder never
 * passes it null.
 */
package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class StringCell extends AbstractCell<String> {

    private final String value;

    StringCell(String value, @Nullable Style style,
            @Nonnull Dimensions dimensions) {
        super(style, dimensions);

        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

}
