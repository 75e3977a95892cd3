/*
 * Produces styles through a Flyweight in the same way as the font class: a shared matcher tests a
 * style's font, format and alignment against the request, and a shared maker builds one from the
 * same values. getStyle overwrites both helpers' fields and then calls getItem, all under the
 * class lock, so concurrent callers cannot see each other's values.
 */
package com.mivovia.bolton.spreadsheet;

import com.mivovia.bolton.Flyweight;

import java.util.Objects;

import javax.annotation.Nullable;

final class ImmutableStyle implements Style {
    private final static Flyweight<ImmutableStyle> FACTORY = new Flyweight<>();

    private final static IsSameStyle SAME_STYLE = new IsSameStyle();
    private final static MakeNewStyle MAKE_STYLE = new MakeNewStyle();

    static synchronized ImmutableStyle getStyle(@Nullable
    Font font, @Nullable
    String format, @Nullable
    Alignment alignment) {
        SAME_STYLE.font = font;
        SAME_STYLE.format = format;
        SAME_STYLE.alignment = alignment;

        MAKE_STYLE.font = font;
        MAKE_STYLE.format = format;
        MAKE_STYLE.alignment = alignment;
        return FACTORY.getItem(SAME_STYLE, MAKE_STYLE);
    }

    @Nullable
    private final Font font;

    @Nullable
    private final String format;

    @Nullable
    private final Alignment alignment;

    private ImmutableStyle(Font font, String format, Alignment alignment) {
        this.font = font;
        this.format = format;
        this.alignment = alignment;
    }

    @Override
    public Font font() {
        return font;
    }

    @Override
    public String format() {
        return format;
    }

    @Override
    public Alignment alignment() {
        return alignment;
    }

    private static final class IsSameStyle
            implements
            Flyweight.IsSame<ImmutableStyle> {
        @Nullable
        private Font font;
        @Nullable
        private String format;
        @Nullable
        private Alignment alignment;

        @Override
        public boolean isSame(ImmutableStyle t) {
            // Fonts are compared with equals, which ImmutableFont does not override, so for those
            // fonts a match needs the same instance; alignments use Alignment's value equality.
            return Objects.equals(t.font, this.font)
                    && Objects.equals(t.format, this.format)
                    && Objects.equals(t.alignment, this.alignment);
        }

    }

    private static final class MakeNewStyle
            implements
            Flyweight.MakeNew<ImmutableStyle> {
        @Nullable
        private Font font;
        @Nullable
        private String format;
        @Nullable
        private Alignment alignment;

        @Override
        public ImmutableStyle make() {
            // Builds from the values getStyle stored just before calling getItem.
            return new ImmutableStyle(font, format, alignment);
        }

    }
}
