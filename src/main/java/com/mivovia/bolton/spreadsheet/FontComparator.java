/*
 * Gives fonts a total ordering by checking size, then color, then decorations, then family, moving
 * to the next key only when the previous one ties. A null font, and a null color or family, sorts
 * after any non-null one. Each private helper returns -1, 0, 1 or the result of an underlying
 * compareTo, and compare is the only public entry point.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Comparator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 * Compares fonts by:
 * <ol>
 * <li>size</li>
 * <li>color</li>
 * <li>decorations</li>
 * <li>family</li>
 * </ol>
 */
public class FontComparator implements Comparator<Font> {
    @Override
    public int compare(
            @Nullable
            Font o1,
            @Nullable
            Font o2) {
        int result;
        if ((o1 == null) && (o2 == null)) {
            result = 0;
        } else if (o1 == null) {
            // Null fonts go last
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else {
            result = compareAttributes(o1, o2);
        }

        return result;
    }

    private static int
            compareAttributes(
                    @Nonnull
                    Font o1,
                    @Nonnull
                    Font o2) {
        // Each later key is only checked on a tie, so a 10-point font sorts before a 12-point one
        // whatever its color.
        int result = compareSize(o1, o2);

        if (result == 0) {
            result = compareColor(o1, o2);

            if (result == 0) {
                result = compareDecorations(o1, o2);

                if (result == 0) {
                    result = compareFamily(o1, o2);
                }
            }
        }

        return result;
    }

    private static int
            compareSize(
                    @Nonnull
                    Font o1,
                    @Nonnull
                    Font o2) {
        int result;
        // Smaller sizes come first, so the builder's default size of -1 sorts before any explicit
        // size.
        if (o1.size() == o2.size()) {
            result = 0;
        } else if (o1.size() < o2.size()) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }

    private static int
            compareColor(
                    @Nonnull
                    Font o1,
                    @Nonnull
                    Font o2) {
        int result;
        IndexedColor firstColor = o1.color();
        IndexedColor secondColor = o2.color();
        // Reference equality covers two nulls and the same color object; otherwise IndexedColor's
        // own compareTo decides.
        if (firstColor == secondColor) {
            result = 0;
        } else if (firstColor == null) {
            // Null colors go last
            result = 1;
        } else if (secondColor == null) {
            result = -1;
        } else {
            result = firstColor.compareTo(secondColor);
        }
        return result;
    }

    private static int
            compareDecorations(
                    @Nonnull
                    Font o1,
                    @Nonnull
                    Font o2) {
        int result = 0;
        Set<TextDecoration> first = o1.decorations();
        Set<TextDecoration> second = o2.decorations();
        if (!first.equals(second)) {
            // More decorations sort first: a font with two decorations comes before one with a
            // single decoration, regardless of which decorations they are.
            if (first.size() > second.size()) {
                result = -1;
            } else if (first.size() < second.size()) {
                result = 1;
            } else {

                // Sets are of the same size, but are not equal;
                // need to find a decoration present in one but not the other
                boolean found = false;
                // Walks the constants in declaration order and decides on the first one held by
                // exactly one set; the set holding it sorts first. Two unequal sets of the same
                // size that hold only TextDecoration values always differ in some constant, so the
                // loop then finds one.
                for (TextDecoration nextType : TextDecoration.values()) {
                    if (first.contains(nextType) && !second.contains(nextType)) {
                        result = -1;
                        found = true;
                        break;
                    } else if (!first.contains(nextType)
                            && second.contains(nextType)) {
                        result = 1;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new IllegalStateException(
                            "Sets were not equal, but no set had a different element than another");
                }
            }
        }

        return result;
    }

    private static int
            compareFamily(
                    @Nonnull
                    Font o1,
                    @Nonnull
                    Font o2) {
        int result;
        String firstFamily = o1.family();
        String secondFamily = o2.family();
        if ((firstFamily == null) && (secondFamily == null)) {
            result = 0;
        } else if (firstFamily == null) {
            // Null families go last
            result = 1;
        } else if (secondFamily == null) {
            result = -1;
        } else {
            // Plain String.compareTo, so the ordering is case-sensitive and by UTF-16 code units:
            // "Arial" precedes "arial".
            result = firstFamily.compareTo(secondFamily);
        }
        return result;
    }
}
