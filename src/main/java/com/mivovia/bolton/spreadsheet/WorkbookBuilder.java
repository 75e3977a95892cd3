/*
 * Collects worksheet builders and turns them into an ImmutableWorkbook. newSheet hands out a
 * builder that stays registered, so the caller can keep filling it until build. build then builds
 * each sheet in the order it was created. Because sheets copy the number-type flag when they are
 * created, disableNumberTypeAttribute only affects sheets made after it is called.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

public final class WorkbookBuilder {

  @Nonnull private boolean disableNumberTypeAttribute = false;
  private final List<WorksheetBuilder> mutableSheets = new LinkedList<WorksheetBuilder>();

  public static WorkbookBuilder newBuilder() {
    return new WorkbookBuilder();
  }

  private WorkbookBuilder() {}

  /**
   * Applies only to sheets created afterwards; a sheet made before this call keeps the flag false.
   */
  public WorkbookBuilder disableNumberTypeAttribute() {
    this.disableNumberTypeAttribute = true;
    return this;
  }

  public WorksheetBuilder newSheet() {
    final WorksheetBuilder sheetBuilder =
        WorksheetBuilder.newBuilder(disableNumberTypeAttribute);
    mutableSheets.add(sheetBuilder);
    return sheetBuilder;
  }

  public Workbook build() {
    final List<Worksheet> immutableSheets = new ArrayList<Worksheet>(mutableSheets.size());
    for (WorksheetBuilder builder : mutableSheets) {
      // Throws IllegalStateException from WorksheetBuilder.build if any sheet was never given a
      // name.
      immutableSheets.add(builder.build());
    }
    return new ImmutableWorkbook(immutableSheets);
  }
}
