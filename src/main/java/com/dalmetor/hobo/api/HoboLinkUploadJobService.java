package com.dalmetor.hobo.api;

import android.app.job.JobParameters;
import android.util.Base64;

import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Job Service for uploading the data of a readout file to the web service.
 */
public class HoboLinkUploadJobService extends JobRoboService {
    public static final String EXTRA_READOUT_FILE = "EXTRA_READOUT_FILE";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    private final static Logger LOG = LoggerFactory.getLogger(HoboLinkUploadJobService.class);

    /**
     * Shared by every job in the process. Screens listen for false, which means the service
     * refused the stored credentials; jobs run on their own threads, hence serialized.
     */
    private static final Subject<Boolean, Boolean> VALID_CREDENTIALS =
            PublishSubject.<Boolean>create().toSerialized();

    /**
     * Parsing a readout fills the managers for the logger's serial, so one job parses at a time.
     */
    private static final Object PARSE_LOCK = new Object();

    @Inject
    private APIManager apiManager;

    @Inject
    private FileLocator fileLocator;

    @Inject
    private ReadoutStore readoutStore;

    @Inject
    private UserPreferences prefManager;

    @Inject
    private DeviceSensorManager sensorManager;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private DeviceStore deviceStore;

    @Inject
    private LoggerDataManager loggerDataManager;

    /**
     * One service instance runs every job at once, so the upload and the stop are kept per job id.
     */
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();

    private final Set<Integer> stoppedJobs = Sets.newConcurrentHashSet();

    /**
     * Emits true after an upload the service accepted and false when it refused the credentials.
     */
    public static Observable<Boolean> validCredentials() {
        return VALID_CREDENTIALS.asObservable();
    }

    /**
     * @return true when job should continue with asynchronous work.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        boolean rv;
        LOG.info("Job ID {} Tag {}: Execution started.", jobParams.getJobId(), getTag(jobParams));

        if (null == jobParams.getExtras()) {
            LOG.error("Job ID {} Tag {}: No data provided!", jobParams.getJobId(), getTag(jobParams));
            jobFinished(jobParams, false);
            rv = false;
        } else {
            // Both extras are required. Without either, the job finishes at once and is not
            // rescheduled.
            final boolean invalidParams =
                    !jobParams.getExtras().containsKey(EXTRA_READOUT_FILE) ||
                    !jobParams.getExtras().containsKey(EXTRA_USER_ID);

            if (invalidParams) {
                LOG.error("Job ID {} Tag {}: No data provided!", jobParams.getJobId(), getTag(jobParams));
                jobFinished(jobParams, false);
                rv = false;
            } else {
                // Reading and parsing the file is slow, so the upload goes to its own thread.
                // Returning true keeps the job alive until jobFinished is called.
                stoppedJobs.remove(jobParams.getJobId());
                new Thread(() -> performUpload(jobParams)).start();
                rv = true;
            }
        }

        return rv;
    }

    /**
     * @return true if job should be rescheduled
     */
    @Override
    public boolean onStopJob(final JobParameters jobParams) {
        LOG.debug("Job ID {} Tag {}: cancelled.", jobParams.getJobId(), getTag(jobParams));

        // The job's subscription may still be missing if the upload thread hasn't stored it yet.
        // Its stopped mark keeps the finished chain from calling jobFinished again.
        synchronized (this) {
            stoppedJobs.add(jobParams.getJobId());
        }
        Optional.ofNullable(subscriptions.remove(jobParams.getJobId()))
                .ifPresent(s -> s.unsubscribe());

        jobFinished(jobParams, true);

        return true;
    }

    private void performUpload(final JobParameters jobParams) {
        final Optional<ReadoutMetaData> found = readoutStore.findReadoutMetaData(getTag(jobParams));
        if (!found.isPresent()) {
            LOG.error("Job ID {} Tag {}: No readout of this name, nothing to upload.", jobParams.getJobId(), getTag(jobParams));
            jobFinished(jobParams, false);
            return;
        }
        final ReadoutMetaData metaData = found.get();

        // A job queued for a user who has since signed out or been replaced is dropped; the
        // readout stays pending, and signing in queues the pending readouts again.
        final long userId = jobParams.getExtras().getLong(EXTRA_USER_ID);
        if (userId != prefManager.getHoboLinkUserId()) {
            LOG.warn("Job ID {} Tag {}: Queued for user {}, but user {} is signed in. Not uploading.", jobParams.getJobId(), getTag(jobParams), userId, prefManager.getHoboLinkUserId());
            saveState(metaData, UploadState.UploadPending, 0);
            jobFinished(jobParams, false);
            return;
        }

        // The chain yields one reschedule flag. Success maps to false and errors map through
        // handleError, so the subscriber receives a flag on both paths.
        final Subscription subscription = Observable.just(metaData)
                .map(readout -> loadData(jobParams, readout))
                .flatMap(data -> {
                    if (data.isGatewayLogger()) {
                        // The gateway uploads this logger's data itself.
                        LOG.info("Job ID {} Tag {}: Gateway logger, not uploading.", jobParams.getJobId(), getTag(jobParams));
                        saveState(metaData, UploadState.GatewayLogger, 0);
                        return Observable.just(false);
                    }
                    final String authorization = authorization();
                    saveState(metaData, UploadState.SelectingRange, 0);
                    return apiManager.getMinMaxTimestamps(authorization, data)
                            .doOnNext(rangedData -> saveState(metaData, UploadState.Transmitting, 0))
                            .flatMap(rangedData -> apiManager.uploadDevice(authorization, rangedData))
                            .doOnNext(uploadedData -> {
                                saveState(metaData, UploadState.Finished, 0);
                                VALID_CREDENTIALS.onNext(true);
                            })
                            .map(uploadedData -> false);
                })
                .onErrorReturn(throwable -> handleError(jobParams, metaData, throwable))
                .subscribe(reschedule -> {
                    LOG.info("Job ID {} Tag {}: Upload job finished. Reschedule: {}", jobParams.getJobId(), getTag(jobParams), reschedule);
                    synchronized (this) {
                        if (!stoppedJobs.contains(jobParams.getJobId())) {
                            jobFinished(jobParams, reschedule);
                        }
                    }
                });
        subscriptions.put(jobParams.getJobId(), subscription);
        if (stoppedJobs.contains(jobParams.getJobId())) {
            subscription.unsubscribe();
        }
    }

    /**
     * Parses the readout file as the data file screens do. A read or parse failure becomes
     * IllegalStateException, which ends the job in the Error state without rescheduling.
     */
    final HoboLinkData loadData(final JobParameters jobParams, final ReadoutMetaData metaData) {
        final String serial = metaData.deviceSerialNumber();
        final String model = metaData.modelNumber();
        final File file = fileLocator.getIOFile(new DataFile(metaData.hoboFileName()), Format.HOBO);
        LOG.info("Job ID {} Tag {}: Loading readout file: {}", jobParams.getJobId(), getTag(jobParams), file.getAbsolutePath());
        try {
            final byte[] datafileBytes = Files.toByteArray(file);
            synchronized (PARSE_LOCK) {
                // MX2001 data is parsed with the bottom sensor properties saved with the readout;
                // without them the parser takes the device's.
                if (Model.valueOf(model) == Model.MX2001) {
                    loggerDataManager.addSensorProperties(serial, readoutStore.getReadoutBottomSensorProperties(metaData.hoboFileName()));
                }
                final ReadoutParser parser = new ReadoutParser(datafileBytes, sensorManager, propManager, serial, model,
                        prefManager, deviceStore, loggerDataManager, this);
                final LoggerData loggerData = parser.createRealDeviceData(model);
                if (parser.getParsingSensorCollection() == null) {
                    throw new IllegalStateException("Readout header not parsed.");
                }
                return new HoboLinkData(propManager.getLaunchProperties(serial), propManager.getRemoteSensorProperties(serial),
                        loggerData, parser.getParsingSensorCollection(), sensorManager, prefManager);
            }
        } catch (final IOException e) {
            LOG.error("Unable to load readout file!", e);
            throw new IllegalStateException("Readout file not loaded.", e);
        }
    }

    /**
     * The data calls take the stored user's name and password as HTTP basic credentials.
     */
    private String authorization() {
        final String credentials = prefManager.getHoboLinkUser() + ":" + prefManager.getHoboLinkPassword();
        return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    private void saveState(final ReadoutMetaData metaData, final UploadState state, final int resultCode) {
        metaData.updateUploadState(state);
        metaData.updateResultCode(resultCode);
        readoutStore.saveReadoutMetaData(metaData);
    }

    /**
     * Returns whether to reschedule. A refused login ends in AuthError and tells the screens; it
     * is not retried, since signing in again queues the readout anew. Other failures end in Error
     * with the HTTP code (0 = the file could not be read), and only timeouts, unresolved hosts
     * and some HTTP codes retry.
     */
    private boolean handleError(final JobParameters jobParams, final ReadoutMetaData metaData, final Throwable throwable) {
        boolean rv = false;

        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 401) {
            LOG.warn("Job ID {} Tag {}: Upload was unauthorized, the stored credentials were refused.", jobParams.getJobId(), getTag(jobParams));
            saveState(metaData, UploadState.AuthError, 401);
            VALID_CREDENTIALS.onNext(false);
        } else if (throwable instanceof HttpException) {
            rv = handleHttpException(jobParams, ((HttpException) throwable));
            saveState(metaData, UploadState.Error, ((HttpException) throwable).code());
        } else if (throwable instanceof SocketTimeoutException) {
            LOG.warn("Job ID {} Tag {}: Experienced timeout while uploading. Will reschedule and try again.", jobParams.getJobId(), getTag(jobParams));
            saveState(metaData, UploadState.Error, 0);
            rv = true;
        } else if (throwable instanceof UnknownHostException) {
            LOG.warn("Job ID {} Tag {}: Unable to resolve host. Will reschedule and try again.", jobParams.getJobId(), getTag(jobParams));
            saveState(metaData, UploadState.Error, 0);
            rv = true;
        } else {
            LOG.error("Job ID {} Tag {}: Unknown error occurred while attempting upload.", jobParams.getJobId(), getTag(jobParams), throwable);
            saveState(metaData, UploadState.Error, 0);
        }

        return rv;
    }

    /**
     * Starts as true, so listed codes that don't change rv reschedule. 400 and any unlisted code
     * end the job for good.
     */
    private boolean handleHttpException(final JobParameters jobParams, final HttpException httpException) {
        boolean rv = true;

        switch (httpException.code()) {
            case 400:
                LOG.warn("Job ID {} Tag {}: Upload had data quality errors, unable to upload.", jobParams.getJobId(), getTag(jobParams));
                rv = false;
                break;
            case 404:
            case 500:
            case 503:
            case 504:
                LOG.warn("Job ID {} Tag {}: Unable to upload. Rescheduling.", jobParams.getJobId(), getTag(jobParams));
                break;
            case 509:
                LOG.warn("Job ID {} Tag {}: Upload was rejected. Server requests slowing down upload. Reschedule to let JobScheduler handle exponential backoff.", jobParams.getJobId(), getTag(jobParams));
                break;
            default:
                LOG.error("Job ID {} Tag {}: Unable to upload.", jobParams.getJobId(), getTag(jobParams), httpException);
                rv = false;
        }

        return rv;
    }

    /**
     * The readout file name doubles as the log tag for this job.
     */
    private String getTag(final JobParameters jobParams) {
        return jobParams.getExtras().getString(EXTRA_READOUT_FILE);
    }
}
