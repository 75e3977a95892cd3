/*
 * Produces fonts through a Flyweight, handing it a matcher that tests a font against the requested
 * size, family, color and decorations and a maker that builds a new font from the same values.
 * Both helpers are single static instances whose fields getFont overwrites on each call, so the
 * method is synchronized to keep one caller's values from mixing with another's, and the fields
 * must be set before getItem runs.
 */
package com.mivovia.bolton.spreadsheet;

import com.mivovia.bolton.Flyweight;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ImmutableFont implements Font {
    private final static Flyweight<ImmutableFont> FACTORY = new Flyweight<>();

    private final static IsSameFont SAME_FONT = new IsSameFont();
    private final static MakeNewFont MAKE_FONT = new MakeNewFont();

    static synchronized ImmutableFont
            getFont(
                    int size,
                    @Nullable
                    String family,
                    @Nullable
                    IndexedColor color,
                    @Nonnull
                    Set<TextDecoration> decorations) {
        SAME_FONT.decorations = decorations;
        SAME_FONT.size = size;
        SAME_FONT.family = family;
        SAME_FONT.color = color;

        MAKE_FONT.decorations = decorations;
        MAKE_FONT.size = size;
        MAKE_FONT.family = family;
        MAKE_FONT.color = color;
        return FACTORY.getItem(SAME_FONT, MAKE_FONT);
    }

    @Nonnull
    private final Set<TextDecoration> decorations;
    private final int size;
    @Nullable
    private final String family;
    @Nullable
    private final IndexedColor color;

    private ImmutableFont(int size,
            @Nullable
            String family,
            @Nullable
            IndexedColor color,
            @Nonnull
            Set<TextDecoration> decorations) {
        // The decoration set is stored as passed; FontBuilder replaces its own set on each
        // setDecorations call rather than changing it, so later builder calls do not reach this
        // font.
        this.decorations = decorations;
        this.size = size;
        this.family = family;
        this.color = color;
    }

    @Override
    public Set<TextDecoration> decorations() {
        return decorations;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public String family() {
        return family;
    }

    @Override
    public IndexedColor color() {
        return color;
    }

    private static final class IsSameFont
            implements
            Flyweight.IsSame<ImmutableFont> {

        private int size;
        @Nullable
        private String family;
        @Nullable
        private IndexedColor color;
        @Nonnull
        private Set<TextDecoration> decorations = Collections.emptySet();

        @Override
        public boolean isSame(ImmutableFont t) {
            // Colors are compared by reference while family and decorations use equals; set
            // equality ignores order, so the same decorations added in any order match.
            return (t.size == size)
                    && (t.color == color)
                    && Objects.equals(t.family, family)
                    && Objects.equals(t.decorations, decorations);
        }

    }

    private static final class MakeNewFont
            implements
            Flyweight.MakeNew<ImmutableFont> {
        private int size;
        @Nullable
        private String family;
        @Nullable
        private IndexedColor color;
        @Nonnull
        private Set<TextDecoration> decorations = Collections.emptySet();

        @Override
        public ImmutableFont make() {
            // Reads the values getFont stored just before calling getItem.
            return new ImmutableFont(size, family, color, decorations);
        }

    }
}
