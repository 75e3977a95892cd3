/*
 * A cell carrying a Date value; style and span are kept by AbstractCell, and the value reference
 * is stored as given.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class DateCell extends AbstractCell<Date> {
    private final Date value;

    DateCell(Date value, @Nullable Style style, @Nonnull Dimensions dimensions) {
        super(style, dimensions);
        this.value = value;
    }

    @Override
    public Date value() {
        return value;
    }
}
