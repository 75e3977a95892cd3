package com.dalmetor.hobo.api;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.onset.rest.gpb.OnsetWebServiceProtos;
import com.dalmetor.hobo.api.pojos.LoggerUpload;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import java8.util.Optional;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The API Manager used to handle all internet related activities in the app.
 *
 * <p>This implementation uses Retrofit to transport calls over http/https.</p>
 */
public class HoboMobileAPIManager implements APIManager {

  private static final Logger LOG = LoggerFactory.getLogger(HoboMobileAPIManager.class);

  /**
   * Injected after construction, so it must not be used inside the constructor.
   */
  @Inject
  private UserPreferences prefs;

  /**
   * Builders are kept rather than built clients because each call sets the base URL from
   * preferences and then builds.
   */
  private final Retrofit.Builder hoboLinkRetrofit;
  private final Retrofit.Builder v3Retrofit;
  private final String appName;

  /**
   * Every call does its network work on the io scheduler and delivers results on the Android main
   * thread.
   */
  @Inject
  public HoboMobileAPIManager(@Named("hoboLinkRetrofit") Retrofit.Builder hoboLinkRetrofit,
                              @Named("v3Retrofit") Retrofit.Builder v3Retrofit,
                              @Named("appName") String appName) {
    this.hoboLinkRetrofit = hoboLinkRetrofit;
    this.v3Retrofit = v3Retrofit;
    this.appName = appName;
  }

  /**
   * Test the authentication credentials provided in the request against the HoboLink web service.
   *
   * @param credentials the object containing the entered credentials
   * @return an observable for HoboLinkUser object that will be the results of the authentication
   *     request
   */
  @Override
  public Observable<Optional<HoboLinkUser>> loginAuthentication(
      AuthenticateRequest credentials) {
    // The base URL is read when this method is called, so a preference change affects only later
    // calls.
    return hoboLinkRetrofit
        .baseUrl(prefs.getHobolinkURL())
        .build()
        .create(OnsetHoboLinkWebservice.class)
        .authenticate(credentials)
        .map(new Func1<HoboLinkUser, Optional<HoboLinkUser>>() {
          @Override
          public Optional<HoboLinkUser> call(HoboLinkUser hoboLinkUser) {
            // Keeps the server's fields but replaces username and password with the ones entered,
            // so the emitted user carries the credentials used.
            return Optional.of(HoboLinkUser.builder()
                .copy(hoboLinkUser)
                .username(credentials.user())
                .password(credentials.password())
                .build());
          }
        })
        // Any failure is reported as an empty result rather than an error
        .onErrorReturn(new Func1<Throwable, Optional<HoboLinkUser>>() {
          @Override
          public Optional<HoboLinkUser> call(Throwable throwable) {
            LOG.debug("Authentication failed: {}", throwable);
            return Optional.empty();
          }
        })
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream
  }

  /**
   * Request version information for the target firmware versions.
   *
   * @param versions the firmware files the hobo has that need to have version information
   * @return an observable for FirmwareVersionResponse object that will be the results of the
   *     versions request
   */
  @Override
  public Observable<FirmwareVersionResponse> firmwareVersions(
      List<FirmwareVersionRequestType> versions) {
    LOG.debug("Executing request for versions: {}", versions);
    return hoboLinkRetrofit
        .baseUrl(prefs.getFirmwareUrl())
        .build()
        .create(OnsetHoboLinkWebservice.class)
        .firmwareVersions(new FirmwareVersionRequest(appName,
                                                     "2.0",
                                                     "YOUR_FIRMWARE_API_KEY",
                                                     versions))
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream
  }

  /**
   * Download the firmware file of the given type from the firmware service and read its contents
   * into memory.
   *
   * @param fetchType the type of FW file desired
   * @return an observable for an optional byte array that will be the results of the fetch request,
   *     if the fetch succeeded the byte array will be present
   */
  @Override
  public Observable<Optional<byte[]>> fetchFirmware(FirmwareFetchType fetchType) {
    LOG.debug("Executing request for FW file type: {}", fetchType);
    return hoboLinkRetrofit
        .baseUrl(prefs.getFirmwareUrl())
        .build()
        .create(OnsetHoboLinkWebservice.class)
        .fetchFirmware(new FirmwareFetchRequest(appName, "2.0", "YOUR_FIRMWARE_API_KEY", fetchType))
        .map(new Func1<Response<ResponseBody>, Optional<byte[]>>() {
          @Override
          public Optional<byte[]> call(Response<ResponseBody> response) {
            LOG.debug("FW File Response retrieved, extracting file");
            // Both buffers are sized from the reported content length, or the chunk size when no
            // length is reported; the loop copies in 1024-byte chunks until read returns -1 at
            // end of stream.
            long length = response.body().contentLength();
            int bufferSize = length > 0 ? (int) length : 1024;
            try (BufferedInputStream inStream = new BufferedInputStream(
                     response.body().byteStream(),
                     bufferSize);
                 ByteArrayOutputStream byteOutStream =
                     new ByteArrayOutputStream(bufferSize)) {

              byte[] data = new byte[1024];
              int count;
              while ((count = inStream.read(data)) != -1) {
                byteOutStream.write(data, 0, count);
              }
              // A body that ends at once still yields a present, zero-length array; only a read
              // failure or an upstream error gives an empty result.
              return Optional.of(byteOutStream.toByteArray());
            } catch (IOException e) {
              // The IOException itself is not logged, only that extraction failed.
              LOG.error("Unable to extract file from response.");
              return Optional.empty();
            }
          }
        })
        .onErrorReturn(new Func1<Throwable, Optional<byte[]>>() {
          // Network, HTTP and extraction errors all end as an empty result, so subscribers never
          // see onError from this call.
          @Override
          public Optional<byte[]> call(Throwable throwable) {
            LOG.error("Encountered error trying to download FW file", throwable);
            return Optional.empty();
          }
        })
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream
  }

  /**
   * Request the MinMax timestamps for an existing logger device.
   *
   * @param authToken user authentication token
   * @param data Hobolink data object
   * @return an observable for the Hobolink object returned after timestamps have been retrieved
   */
  @Override
  public Observable<HoboLinkData> getMinMaxTimestamps(String authToken, HoboLinkData data) {
    return hoboLinkRetrofit
        .baseUrl(prefs.getHobolinkURL())
        .build()
        .create(OnsetHoboLinkWebservice.class)
        .getMinMaxTimestamps(authToken, data.serial(), data.configureDate())
        .map(new Func1<OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult, HoboLinkData>() {
          @Override
          public HoboLinkData call(OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult datum) {
            // Mutates the caller's object and re-emits that same instance; errors are not caught
            // here and reach the subscriber.
            data.processMinMaxResults(datum);
            return data;
          }
        })
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream
  }


  @Override
  public Observable<HoboLinkData> uploadDevice(String authToken, HoboLinkData data) {
    return hoboLinkRetrofit
        .baseUrl(prefs.getHobolinkURL())
        .build()
        .create(OnsetHoboLinkWebservice.class)
        .uploadDevice(authToken, data.getGPBDevice())
        .map(new Func1<Void, HoboLinkData>() {
            @Override
            public HoboLinkData call(Void aVoid) {
              // Emits the unchanged input once the upload completes; upload errors propagate to
              // the subscriber.
              return data;
            }
        })
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream

  }

  @Override
  public Observable<Void> uploadLogger(long userId, LoggerUpload loggerUpload) {
    // Built once so both chained requests go through the same service instance, using the v3
    // builder against the HoboLink URL.
    OnsetHoboLinkWebservice v3WebService = v3Retrofit.baseUrl(prefs.getHobolinkURL())
          .build()
          .create(OnsetHoboLinkWebservice.class);
    // The configuration upload starts only after the hardware upload emits, so a failed hardware
    // upload means the configuration is never sent; the first response is ignored.
    return v3WebService
        .uploadLogger(loggerUpload.getHardwareJson())
        .flatMap(hardwareJson ->
                 v3WebService.uploadConfiguration(userId, loggerUpload.getConfigJson()))
        .subscribeOn(Schedulers.io()) // Upstream
        .observeOn(AndroidSchedulers.mainThread()); // Downstream
  }
}
