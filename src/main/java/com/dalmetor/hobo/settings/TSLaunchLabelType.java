/*
 * Two launch-label choices, each with a string code for storage. lookupByCode maps a stored code
 * back through a map built once when the class loads.
 */
package com.dalmetor.hobo.settings;

import java.util.HashMap;
import java.util.Map;

public enum TSLaunchLabelType {

	CURRENT_LOGGER_LABEL("CURR"),
	SERIAL_NUMBER("SERIAL");

	private static final Map<String,TSLaunchLabelType> valuesByCode = new HashMap<String, TSLaunchLabelType>();

    static {
        for (TSLaunchLabelType value : TSLaunchLabelType.values()) {
            valuesByCode.put(value.code, value);
        }
    }

	private final String code;

	TSLaunchLabelType(String code) {
		this.code = code;
	}

	/**
	 * Gives null for any code not listed, such as "serial" in lower case.
	 */
	public static TSLaunchLabelType lookupByCode(String code) {
	    return valuesByCode.get(code);
	}
	
	public String getCode() {
		return code;
	}
}
