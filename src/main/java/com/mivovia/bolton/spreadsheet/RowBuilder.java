/*
 * Accumulates one cell builder per position, in the order newCell and skipCell are called, then
 * builds each into a cell for a new row.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class RowBuilder {

    static RowBuilder newBuilder() {
        return new RowBuilder();
    }

    private final List<CellBuilder> mutableCells = new LinkedList<>();

    private RowBuilder() {

    }

    /**
     * Returns the stored builder, so changes made to it after this call still show up when the row
     * is built.
     */
    public CellBuilder newCell() {
        CellBuilder builder = CellBuilder.newBuilder();
        mutableCells.add(builder);
        return builder;
    }

    public RowBuilder skipCell() {
        mutableCells.add(CellBuilder.newBuilder().setEmpty());
        return this;
    }

    @SuppressWarnings("unchecked")
    Row build() {
        final List<Cell<? super Object>> dest =
                new ArrayList<>(mutableCells.size());

        // Each built cell is transferred one by one with an unchecked cast
        for (CellBuilder builder : mutableCells) {
            dest.add((Cell<? super Object>) builder.build());
        }

        return new ImmutableRow(dest);
    }

}
