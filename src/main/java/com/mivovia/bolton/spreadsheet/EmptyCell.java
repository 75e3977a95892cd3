/*
 * A cell with no value, no style and a fixed 1x1 span.
 */
package com.mivovia.bolton.spreadsheet;

final class EmptyCell extends AbstractCell<Void> {
    EmptyCell() {
        super(null, Dimensions.DEFAULT_DIMENSIONS);
    }

    @Override
    public Void value() {
        return null;
    }

}
