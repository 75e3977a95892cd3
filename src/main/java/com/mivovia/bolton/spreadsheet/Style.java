package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nullable;

/**
 * Style attributes for a cell in a workbook
 */
public interface Style {
    /**
     * For example, "$#,##0.00" for dollars with 2 decimal places
     */
    @Nullable
    String format();

    /**
     * The font, the format and the alignment may each be null.
     */
    @Nullable
    Font font();

    @Nullable
    Alignment alignment();
}
