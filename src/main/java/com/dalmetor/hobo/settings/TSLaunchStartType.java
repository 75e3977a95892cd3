/*
 * Five launch-start options, each bound to a short storage code. A static map built once at class
 * load resolves a stored code back to its constant.
 */
package com.dalmetor.hobo.settings;

import java.util.HashMap;
import java.util.Map;

public enum TSLaunchStartType {

	PREVIOUS_OPTION("PREV"),
	START_NOW("NOW"), 
	START_INTERVAL("INT"), 
	START_DATE("DATE"), 
	START_BUTTON("BUTTON");

	private static final Map<String, TSLaunchStartType> valuesByCode = new HashMap<String, TSLaunchStartType>();

	static {
		for (TSLaunchStartType value : TSLaunchStartType.values()) {
			valuesByCode.put(value.code, value);
		}
	}

	private final String code;

	TSLaunchStartType(String code) {
		this.code = code;
	}

	/**
	 * For example, "INT" gives START_INTERVAL, while an unlisted code gives null.
	 */
	public static TSLaunchStartType lookupByCode(String code) {
		return valuesByCode.get(code);
	}

	public String getCode() {
		return code;
	}
}
