/*
 * Row wrapping the cell list it is given; RowBuilder passes a new list it keeps no reference to.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.List;

final class ImmutableRow implements Row {

    private final List<Cell<? super Object>> cells;

    ImmutableRow(List<Cell<? super Object>> cells) {
        this.cells = cells;
    }

    @Override
    public List<Cell<? super Object>> cells() {
        return cells;
    }

}
