/*
 * Workbook over a read-only view of the sheet list; the view still reflects later changes made
 * through the caller's own reference.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Collections;
import java.util.List;

final class ImmutableWorkbook implements Workbook {

    private final List<Worksheet> sheets;

    ImmutableWorkbook(List<Worksheet> sheets) {
        this.sheets = Collections.unmodifiableList(sheets);
    }

    @Override
    public List<Worksheet> worksheets() {
        return sheets;
    }
    
}
