/*
 * Text styling options that can be applied to spreadsheet text.
 */
package com.mivovia.bolton.spreadsheet;

public enum TextDecoration {
  BOLD,
  UNDERLINED,
  ITALICIZED
}
