/*
 * Pairs a logger's hardware description with its configuration so both can travel as one value.
 * The two final references are returned as stored, so the wrapped objects are shared, not copied.
 */
package com.dalmetor.hobo.api.pojos;

/**
 * Container for a logger and its configuration.
 */
public class LoggerUpload {
    private final HardwareJson hardwareJson;
    private final ConfigJson configJson;

    public LoggerUpload(HardwareJson hardwareJson, ConfigJson configJson) {
        this.hardwareJson = hardwareJson;
        this.configJson = configJson;
    }

    public HardwareJson getHardwareJson() {
        return hardwareJson;
    }

    public ConfigJson getConfigJson() {
        return configJson;
    }
}
