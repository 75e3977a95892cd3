/*
 * Two launch-setting choices, shown as a screen or applied automatically, each with a storage code
 * that lookupByCode resolves through a static map filled at class load.
 */
package com.dalmetor.hobo.settings;

import java.util.HashMap;
import java.util.Map;

public enum TSLaunchSettingType {

	SHOW_SCREEN("SCREEN"),
	AUTOMATICALLY("AUTO");

	private static final Map<String,TSLaunchSettingType> valuesByCode = new HashMap<String, TSLaunchSettingType>();

    static {
        for (TSLaunchSettingType value : TSLaunchSettingType.values()) {
            valuesByCode.put(value.code, value);
        }
    }

	private final String code;

	TSLaunchSettingType(String code) {
		this.code = code;
	}

	/**
	 * An unknown or null code yields null.
	 */
	public static TSLaunchSettingType lookupByCode(String code) {
	    return valuesByCode.get(code);
	}
	
	public String getCode() {
		return code;
	}
}
