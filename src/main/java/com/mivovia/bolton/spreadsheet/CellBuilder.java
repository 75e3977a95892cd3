/*
 * Collects a style, a span and at most one typed value, then turns them into one of the package's
 * concrete cell classes. Each value setter replaces any earlier value and records its kind in
 * type, which build uses to pick the matching cell class and cast to it; setEmpty resets both.
 * Builders can only be created through the package-level factory, and RowBuilder keeps one per
 * cell position.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for constructing immutable cells
 */
public class CellBuilder {
    
    /**
     * Records which setter ran last so build knows how to cast value; NULL is the starting state.
     */
    private enum Type {
        STRING,
        NUMBER,
        DATE,
        
        /** Empty */
        NULL;
    }
    
    static CellBuilder newBuilder() {
        return new CellBuilder();
    }
    
    @Nullable
    private Style style;
    
    @Nullable
    private Object value;
    
    @Nonnull
    private Type type = Type.NULL;
    
    @Nonnull
    private Dimensions dimensions = Dimensions.DEFAULT_DIMENSIONS;

    private CellBuilder() {
        
    }
    
    /** May be null */
    public CellBuilder setStyle(@Nullable Style style) {
        this.style = style;
        return this;
    }
    
    /** Cannot be null */
    public CellBuilder setStringValue(@Nonnull String value) {
        Objects.requireNonNull(value, "Use setEmpty to clear a value");
        this.value = value;
        this.type = Type.STRING;
        return this;
    }
    
    /** Cannot be null */
    public CellBuilder setNumberValue(@Nonnull Number value) {
        Objects.requireNonNull(value, "Use setEmpty to clear a value");
        this.value = value;
        this.type = Type.NUMBER;
        return this;
    }
    
    public CellBuilder setDateValue(@Nonnull Date value) {
        Objects.requireNonNull(value, "Use setEmpty to clear a value");
        this.value = value;
        this.type = Type.DATE;
        return this;
    }
    
    public CellBuilder setEmpty() {
        this.type = Type.NULL;
        this.value = null;
        return this;
    }

    /** Cannot be null */
    public CellBuilder setDimensions(@Nonnull Dimensions dimensions) {
        this.dimensions = dimensions;
        return this;
    }
    
    /**
     * Style and dimensions are dropped when no value is set: an empty builder yields an EmptyCell
     * with no style and a 1x1 span, even if setStyle or setDimensions were called.
     */
    Cell<?> build() {
        final AbstractCell<?> cell;
        
        switch (type) {
        case DATE:
            cell = new DateCell((Date) value, style, dimensions);
            break;
        case NUMBER:
            cell = new NumberCell((Number) value, style, dimensions);
            break;
        case STRING:
            cell = new StringCell((String) value, style, dimensions);
            break;
        case NULL:
        default:
            cell = new EmptyCell();
            break;
        }
        
        return cell;
    }
}
