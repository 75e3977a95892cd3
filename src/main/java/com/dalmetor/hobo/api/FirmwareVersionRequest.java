package com.dalmetor.hobo.api;

import java.util.List;

/**
 * JSON body of the latest-versions request: who asks, and the versions the app holds.
 */
public class FirmwareVersionRequest {

    private final String appName;
    private final String appVersion;
    private final String apiKey;
    private final List<FirmwareVersionRequestType> versions;

    public FirmwareVersionRequest(final String appName, final String appVersion, final String apiKey,
                                  final List<FirmwareVersionRequestType> versions) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.versions = versions;
    }
}
