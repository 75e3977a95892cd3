/*
 * Accumulates a worksheet's name and row builders and produces an ImmutableWorksheet. Instances
 * are created only through WorkbookBuilder.newSheet, which passes in the workbook's number-type
 * flag and fixes it for the sheet's lifetime. Rows are kept as builders in insertion order and
 * built only when the sheet is built, so changes made to a returned RowBuilder after newRow still
 * appear. A name must be set before building.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WorksheetBuilder {

  @Nullable private String name;
  private final List<RowBuilder> mutableRows = new ArrayList<RowBuilder>();
  @Nonnull private final boolean disableNumberTypeAttribute;

  /**
   * Package-private so sheets inherit the flag from WorkbookBuilder rather than choosing it
   * themselves.
   */
  static WorksheetBuilder newBuilder(final boolean disableNumberTypeAttribute) {
    return new WorksheetBuilder(disableNumberTypeAttribute);
  }

  private WorksheetBuilder(final boolean disableNumberTypeAttribute) {
    this.disableNumberTypeAttribute = disableNumberTypeAttribute;
  }

  public WorksheetBuilder setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * The builder is kept by reference, so cells added to it after this returns are included at
   * build time.
   */
  public RowBuilder newRow() {
    final RowBuilder rowBuilder = RowBuilder.newBuilder();
    mutableRows.add(rowBuilder);
    return rowBuilder;
  }

  /**
   * Adds a RowBuilder the caller never receives, so that row is built with nothing added to it and
   * occupies that position as a blank row.
   */
  public WorksheetBuilder skipRow() {
    mutableRows.add(RowBuilder.newBuilder());
    return this;
  }

  Worksheet build() {
    // A sheet without a name cannot be built; this is the only check made before building rows.
    if (name == null) {
      throw new IllegalStateException("No name has been set for this worksheet");
    }

    final List<Row> immutableRows = new ArrayList<Row>();
    for (RowBuilder builder : mutableRows) {
      immutableRows.add(builder.build());
    }
    return new ImmutableWorksheet(name, immutableRows, disableNumberTypeAttribute);
  }
}
