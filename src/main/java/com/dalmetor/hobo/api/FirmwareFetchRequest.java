package com.dalmetor.hobo.api;

/**
 * JSON body of the firmware file request: who asks, and which file.
 */
public class FirmwareFetchRequest {

    private final String appName;
    private final String appVersion;
    private final String apiKey;
    private final FirmwareFetchType fetchType;

    public FirmwareFetchRequest(final String appName, final String appVersion, final String apiKey,
                                final FirmwareFetchType fetchType) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.fetchType = fetchType;
    }
}
