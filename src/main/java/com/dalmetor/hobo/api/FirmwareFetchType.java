package com.dalmetor.hobo.api;

import com.dalmetor.hobo.commands.FirmwareModel;

/**
 * Names one firmware file to fetch: the firmware model and the file type, "RADIO" or "PIC".
 */
public class FirmwareFetchType {

    public final FirmwareModel loggerModel;
    public final String type;

    public FirmwareFetchType(final FirmwareModel loggerModel, final String type) {
        this.loggerModel = loggerModel;
        this.type = type;
    }

    @Override
    public String toString() {
        return loggerModel + " " + type;
    }
}
