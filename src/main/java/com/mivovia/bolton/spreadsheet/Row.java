/*
 * A row is an ordered list of cells of any value type.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.List;

public interface Row {
    public List<Cell<? super Object>> cells();
}
