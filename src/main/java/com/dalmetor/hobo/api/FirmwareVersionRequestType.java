package com.dalmetor.hobo.api;

/**
 * One firmware file the app holds: the firmware model's name, the version held (0 = none) and the
 * file's type, "RADIO" or "PIC".
 */
public class FirmwareVersionRequestType {

    private final String modelName;
    private final int version;
    private final String type;

    public FirmwareVersionRequestType(final String modelName, final int version, final String type) {
        this.modelName = modelName;
        this.version = version;
        this.type = type;
    }

    @Override
    public String toString() {
        return modelName + " " + type + " " + version;
    }
}
