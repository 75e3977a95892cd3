package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates the values and metadata for a single cell in a worksheet.
 * 
 * @param <T> the data type of the cell
 */
public interface Cell<T> {
    /**
     * Null for an empty cell.
     */
    @Nullable
    T value();

    /**
     * Null when no style was set.
     */
    @Nullable
    Style style();

    /** The number of columns and rows this cell spans */
    @Nonnull
    Dimensions dimensions();
}
