package com.dalmetor.hobo.api;

import com.dalmetor.hobo.commands.FirmwareModel;
import com.dalmetor.hobo.commands.FirmwareVersion;

import java.util.Collections;
import java.util.Map;

/**
 * Answer of the latest-versions request: the newest radio and PIC versions per firmware model.
 * Filled by Gson.
 */
public class FirmwareVersionResponse {

    private Map<FirmwareModel, FirmwareVersion> versions;

    /**
     * Never null; empty when the answer listed no models.
     */
    public Map<FirmwareModel, FirmwareVersion> getVersions() {
        return versions == null ? Collections.<FirmwareModel, FirmwareVersion>emptyMap() : versions;
    }
}
