/*
 * Mutable builder that collects an optional font, format and alignment and hands them to
 * ImmutableStyle.getStyle when built. Each setter returns the builder for chaining, and any
 * attribute never set is passed on as null.
 */
package com.mivovia.bolton.spreadsheet;

import javax.annotation.Nullable;

public class StyleBuilder {

  @Nullable private Font font;
  @Nullable private String format;
  @Nullable private Alignment alignment;

  public static StyleBuilder newBuilder() {
    return new StyleBuilder();
  }

  private StyleBuilder() {
  }

  public StyleBuilder setFont(@Nullable Font font) {
    this.font = font;
    return this;
  }

  public StyleBuilder setFormat(@Nullable String format) {
    this.format = format;
    return this;
  }

  public StyleBuilder setAlignment(@Nullable Alignment alignment) {
    this.alignment = alignment;
    return this;
  }

  /**
   * Leaves the builder's values in place, so build can be called again after further changes.
   */
  public Style build() {
    return ImmutableStyle.getStyle(font, format, alignment);
  }
}
