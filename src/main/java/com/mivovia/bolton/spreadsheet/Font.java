/*
 * Describes a cell font: an optional color and family, a non-null decoration set and an integer
 * size.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Font {
    @Nullable
    IndexedColor color();

    @Nonnull
    Set<TextDecoration> decorations();

    @Nullable
    String family();

    int size();
}
