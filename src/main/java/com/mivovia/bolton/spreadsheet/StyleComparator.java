/*
 * Orders styles by font, then alignment, then format, moving to the next attribute only when the
 * previous one ties. A null style sorts after any non-null style, and within alignment and format
 * a null value sorts after any present value. Font ordering is delegated wholly to FontComparator.
 * For example, two styles with equal fonts and alignments and formats "a" and "b" compare negative
 * because of the format step.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.Comparator;

import javax.annotation.Nonnull;

public class StyleComparator implements Comparator<Style> {

  public int compare(Style o1, Style o2) {
    if (o1 == null && o2 == null) return 0;
    // Nulls go last: compare(null, style) returns 1.
    if (o1 == null) return 1;
    if (o2 == null) return -1;
    return compareAttributes(o1, o2);
  }

  private static int compareAttributes(@Nonnull Style o1, @Nonnull Style o2) {
    int result = compareFont(o1, o2);
    if (result == 0) {
      result = compareAlignment(o1, o2);
      if (result == 0) {
        result = compareFormat(o1, o2);
      }
    }
    return result;
  }

  private static int compareFont(@Nonnull Style o1, @Nonnull Style o2) {
    Font firstFont = o1.font();
    Font secondFont = o2.font();
    return new FontComparator().compare(firstFont, secondFont);
  }

  private static int compareAlignment(@Nonnull Style o1, @Nonnull Style o2) {
    Alignment firstAlignment = o1.alignment();
    Alignment secondAlignment = o2.alignment();
    // The identity check returns 0 both for the same alignment and for two nulls before any null
    // branch is reached.
    return firstAlignment == secondAlignment
        ? 0
        : (firstAlignment == null
            ? 1
            : (secondAlignment == null ? -1 : firstAlignment.compareTo(secondAlignment)));
  }

  private static int compareFormat(@Nonnull Style o1, @Nonnull Style o2) {
    String firstFormat = o1.format();
    String secondFormat = o2.format();
    // == only catches the same instance or two nulls; equal but distinct strings fall through to
    // compareTo, which also returns 0.
    return firstFormat == secondFormat
        ? 0
        : (firstFormat == null
            ? 1
            : (secondFormat == null ? -1 : firstFormat.compareTo(secondFormat)));
  }
}
