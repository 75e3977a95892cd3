/*
 * Exposes a built workbook as its list of worksheets.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.List;

public interface Workbook {

  List<Worksheet> worksheets();
}
