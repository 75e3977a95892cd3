/*
 * Declares the HTTP endpoints of the remote service as a Retrofit interface, where each method
 * returns an RxJava Observable that performs its request when subscribed. The restv2.5 calls
 * authenticate and exchange protobuf messages for device data, the loggerAPIV1 calls query and
 * download firmware, and the ws calls carry JSON configuration and logger hardware and request a
 * token. Methods that take an Authorization header need the caller to supply that value; the
 * interface does not enforce any order of calls.
 */
package com.dalmetor.hobo.api;

import com.onset.rest.gpb.OnsetWebServiceProtos;
import com.dalmetor.hobo.api.pojos.ConfigJson;
import com.dalmetor.hobo.api.pojos.HardwareJson;
import com.dalmetor.hobo.api.pojos.TokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rx.Observable;

/**
 * Retrofit interface that represents the structure of the Onset webservice.
 */
interface OnsetHoboLinkWebservice {
    @POST("restv2.5/userAuthentication")
    Observable<HoboLinkUser> authenticate(@Body final AuthenticateRequest credentials);

    /**
     * The serial number and the long timestamp are written into the path as text, and Retrofit
     * URL-encodes both path segments.
     */
    @GET("restv2.5/private/data/minmax/{dsn}/{timestamp}")
    Observable<OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult> getMinMaxTimestamps(@Header("Authorization") final String auth,
                                                                     @Path("dsn") final String serialNumber,
                                                                     @Path("timestamp") long timestamp);

    /**
     * With Observable<Void> the caller learns only whether the upload succeeded or failed; it gets
     * no response data.
     */
    @POST("restv2.5/private/data")
    Observable<Void> uploadDevice(@Header("Authorization") final String auth,
                                  @Body final OnsetWebServiceProtos.GPBDevice device);

    @POST("loggerAPIV1/firmware/getLatestFWVersions")
    Observable<FirmwareVersionResponse> firmwareVersions(@Body FirmwareVersionRequest versions);

    @Streaming
    @POST("loggerAPIV1/firmware/getLatestFWFile")
    Observable<Response<ResponseBody>> fetchFirmware(@Body FirmwareFetchRequest request);

    @POST("ws/loggers/configurations/{userId}")
    Observable<Void> uploadConfiguration(@Path("userId") final Long userId,
                                         @Body final ConfigJson config);

    // Upload the logger; the server answers with the logger data
    @PUT("ws/loggers")
    Observable<HardwareJson> uploadLogger(@Body final HardwareJson loggerJson);

    /**
     * The three fields are sent as a form-encoded body. Unlike the restv2.5 private calls, this
     * method takes no Authorization header.
     */
    @FormUrlEncoded
    @POST("ws/auth/token")
    Observable<TokenResponse> requestToken(@Field("grant_type") final String grantType,
                                            @Field("client_id") final String clientId,
                                            @Field("client_secret") final String clientSecret);
}
