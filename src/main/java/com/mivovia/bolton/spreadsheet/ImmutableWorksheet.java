/*
 * Worksheet holding a name, its rows and the flag returned by numberTypeAttributeDisabled; all
 * three are set once, and the row list is kept as passed rather than wrapped or copied.
 */
package com.mivovia.bolton.spreadsheet;

import java.util.List;

final class ImmutableWorksheet implements Worksheet {
	
	private final String name;
	
	private final List<Row> rows;
	
	private final boolean numberTypeAttributeDisabled;
	

	ImmutableWorksheet(String name, List<Row> rows, boolean numberTypeAttributeDisabled) {
		this.name = name;
		this.rows = rows;
		this.numberTypeAttributeDisabled = numberTypeAttributeDisabled;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public List<Row> rows() {
		return rows;
	}

	@Override
	public boolean numberTypeAttributeDisabled() {
		return numberTypeAttributeDisabled;
	}
}
