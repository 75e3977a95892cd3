package com.dalmetor.hobo.api;

import com.dalmetor.hobo.api.pojos.LoggerUpload;

import java.util.List;

import java8.util.Optional;

import rx.Observable;

/**
 * Everything the app asks of the web service and the firmware service. Results are delivered on
 * the Android main thread.
 */
public interface APIManager {

    /**
     * Emits the signed-in user, or an empty Optional when the credentials are refused or the
     * service can't be reached.
     */
    Observable<Optional<HoboLinkUser>> loginAuthentication(AuthenticateRequest credentials);

    Observable<FirmwareVersionResponse> firmwareVersions(List<FirmwareVersionRequestType> versions);

    /**
     * Emits the file's bytes, or an empty Optional when it could not be fetched.
     */
    Observable<Optional<byte[]>> fetchFirmware(FirmwareFetchType fetchType);

    Observable<HoboLinkData> getMinMaxTimestamps(String authToken, HoboLinkData data);

    Observable<HoboLinkData> uploadDevice(String authToken, HoboLinkData data);

    Observable<Void> uploadLogger(long userId, LoggerUpload loggerUpload);
}
