package com.mivovia.bolton.spreadsheet;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FontBuilder {
    /**
     * Means the default size; the only non-positive size setSize accepts.
     */
    public static final int DEFAULT_SIZE = -1;

    public static FontBuilder newBuilder() {
        return new FontBuilder();
    }

    @Nullable
    private IndexedColor color;
    /**
     * Starts empty, so a font without setDecorations has no decorations.
     */
    @Nonnull
    private Set<TextDecoration> decorations = Collections.emptySet();
    @Nullable
    private String family;
    private int size = DEFAULT_SIZE;

    private FontBuilder() {
    }

    /**
     * Set the size of the font to be set inside the worksheet.
     * Must be positive.
     * 
     * -1 is reserved for denoting "default" size.
     * 
     * @throws IllegalArgumentException If size is set to zero or a negative
     *         other than -1
     */
    public FontBuilder
            setSize(
                    int size) {
        // Accepts -1 and any positive size; e.g. 0 and -2 throw.
        if ((size < DEFAULT_SIZE) || (size == 0)) {
            throw new IllegalArgumentException(
                    "Cannot set font size to " + size);
        }
        this.size = size;
        return this;
    }

    /**
     * May be null
     * e.g. "Comic Sans MS"
     */
    public FontBuilder setFamily(@Nullable
    String family) {
        this.family = family;
        return this;
    }

    /**
     * May be null
     */
    public FontBuilder setColor(@Nullable
    IndexedColor color) {
        this.color = color;
        return this;
    }

    /**
     * Cannot be null
     */
    public FontBuilder
            setDecorations(
                    @Nonnull
                    TextDecoration... decorations) {
        // EnumSet.copyOf rejects an empty collection, so start from an empty set
        EnumSet<TextDecoration> copy = EnumSet.noneOf(TextDecoration.class);
        // Duplicates collapse into one; a null element throws.
        copy.addAll(Arrays.asList(decorations));
        this.decorations = copy;
        return this;
    }

    public Font build() {
        // Goes through ImmutableFont's flyweight factory rather than building a font here.
        return ImmutableFont.getFont(size, family, color, decorations);
    }
}
