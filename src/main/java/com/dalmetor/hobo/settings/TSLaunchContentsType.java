/*
 * Names two launch-content choices, each tied to a short string code. A static map filled once at
 * class load turns a stored code back into its constant.
 */
package com.dalmetor.hobo.settings;

import java.util.HashMap;
import java.util.Map;

public enum TSLaunchContentsType {

	CURRENT_LOGGER("CURR"),
	PREVIOUS_CONFIGURATION("PREV");

	private static final Map<String,TSLaunchContentsType> valuesByCode = new HashMap<String, TSLaunchContentsType>();

    static {
        for (TSLaunchContentsType value : TSLaunchContentsType.values()) {
            valuesByCode.put(value.code, value);
        }
    }

	private final String code;

	TSLaunchContentsType(String code) {
		this.code = code;
	}

	/**
	 * Matching is exact and case-sensitive; "curr" or null gives null.
	 */
	public static TSLaunchContentsType lookupByCode(String code) {
	    return valuesByCode.get(code);
	}
	
	public String getCode() {
		return code;
	}
}
