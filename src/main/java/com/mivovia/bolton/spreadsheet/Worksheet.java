/*
 * A named list of rows plus the number-type flag.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.List;

public interface Worksheet {

  List<Row> rows();

  String name();

  boolean numberTypeAttributeDisabled();
}
