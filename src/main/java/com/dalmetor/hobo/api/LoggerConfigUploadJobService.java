/*
 * Runs an Android scheduled job that reads a stored logger config file, parses it as JSON into a
 * LoggerUpload, sends it through APIManager for the user id in the job extras, and deletes the
 * file after the upload emits. onStartJob checks the extras and starts a thread that runs
 * performUpload, whose Rx chain turns any error into a reschedule flag through handleError and
 * handleHttpException before calling jobFinished. onStopJob and the upload thread share the
 * subscriptions map and the stoppedJobs set, keyed by job id. Locking on the service orders the
 * stop mark against the final jobFinished call, so a stopped job is not finished a second time.
 */
package com.dalmetor.hobo.api;

import android.app.job.JobParameters;

import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.dalmetor.hobo.api.pojos.LoggerUpload;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;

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

/**
 * Job Service for uploading a config file from the file system.
 */
public class LoggerConfigUploadJobService extends JobRoboService {
    /**
     * Extras keys the job must carry; the file name value also serves as the log tag.
     */
    public static final String LOGGER_CONFIG_FILE_NAME = "LOGGER_CONFIG_FILE_NAME";
    public static final String LOGGER_CONFIG_USER_ID = "LOGGER_CONFIG_USER_ID";

    private final static Logger LOG = LoggerFactory.getLogger(LoggerConfigUploadJobService.class);

    @Inject
    private APIManager apiManager;

    @Inject
    private FileLocator fileLocator;

    /**
     * One service instance runs every job at once, so the upload and the stop are kept per job id.
     */
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * Ids of jobs for which onStopJob has run; it is read by the upload chain and by
     * performUpload.
     */
    private final Set<Integer> stoppedJobs = Sets.newConcurrentHashSet();

    /**
     * @return true when job should continue with asynchronous work.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        boolean rv;
        LOG.info("Job ID {} Tag {}: Execution started.", jobParams.getJobId(), getTag(jobParams));

        // With no extras the job ends at once without reschedule, and returning false tells the
        // scheduler no work continues.
        if (null == jobParams.getExtras()) {
            LOG.error("Job ID {} Tag {}: No data provided!", jobParams.getJobId(), getTag(jobParams));
            jobFinished(jobParams, false);
            rv = false;
        } else {
            // Both keys are required; if either is absent the job ends like the no-extras case.
            final boolean invalidParams =
                    !jobParams.getExtras().containsKey(LOGGER_CONFIG_FILE_NAME) ||
                    !jobParams.getExtras().containsKey(LOGGER_CONFIG_USER_ID);

            if (invalidParams) {
                LOG.error("Job ID {} Tag {}: No data provided!", jobParams.getJobId(), getTag(jobParams));
                jobFinished(jobParams, false);
                rv = false;
            } else {
                // Clears any stop mark left by an earlier run of the same id, so it cannot
                // suppress this run's jobFinished.
                stoppedJobs.remove(jobParams.getJobId());
                // The upload runs on its own thread; returning true keeps the job alive until
                // jobFinished is called.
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
        // Unsubscribing cancels the chain, so its subscribe callback never reports a second
        // result.
        Optional.ofNullable(subscriptions.remove(jobParams.getJobId()))
                .ifPresent(s -> s.unsubscribe());

        // The job is reported finished with reschedule requested, and the return value also asks
        // for a reschedule.
        jobFinished(jobParams, true);

        return true;
    }

    private void performUpload(final JobParameters jobParams) {
        // Success maps to false (no reschedule) and deletes the file, while any error becomes the
        // flag from handleError; either way the subscriber receives a single boolean.
        final Subscription subscription = Observable.just(jobParams)
                .map(params -> loadData(params))
                .flatMap(loggerUpload -> {
                    // The key's presence was checked in onStartJob before this thread started.
                    final long userId = jobParams.getExtras().getLong(LOGGER_CONFIG_USER_ID);
                    return apiManager.uploadLogger(userId, loggerUpload);
                })
                .map(v -> false)
                .doOnNext(reschedule -> deleteFile(jobParams))
                .onErrorReturn(throwable -> handleError(jobParams, throwable))
                .subscribe(reschedule -> {
                    LOG.info("Job ID {} Tag {}: Upload job finished. Reschedule: {}", jobParams.getJobId(), getTag(jobParams), reschedule);
                    synchronized (this) {
                        // The check happens under the same lock as onStopJob's add, so once a stop
                        // is marked this callback skips jobFinished.
                        if (!stoppedJobs.contains(jobParams.getJobId())) {
                            jobFinished(jobParams, reschedule);
                        }
                    }
                });
        // The subscription is stored only after subscribe returns, so a stop arriving earlier
        // finds nothing to cancel; the mark check below unsubscribes it afterwards.
        subscriptions.put(jobParams.getJobId(), subscription);
        if (stoppedJobs.contains(jobParams.getJobId())) {
            subscription.unsubscribe();
        }
    }

    final LoggerUpload loadData(final JobParameters jobParams) {
        try {
            final String filename = jobParams.getExtras().getString(LOGGER_CONFIG_FILE_NAME);
            // deleteFile resolves the name the same way, so it removes exactly the file read here.
            final File file = fileLocator.getIOFile(new DataFile(filename), Format.CONFIG);
            LOG.info("Job ID {} Tag {}: Looking up config file: {}", jobParams.getJobId(), getTag(jobParams), file.getAbsolutePath());
            // The file is decoded with the platform default charset.
            final String configUpload = Files.toString(file, Charset.defaultCharset());

            return new Gson().fromJson(configUpload, LoggerUpload.class);
        } catch (final IOException e) {
            // The IllegalStateException becomes an error in the chain; handleError has no case for
            // it, so it returns false and the job is not rescheduled.
            LOG.error("Unable to load config file!", e);
            // Not recoverable-- if file reading fails for config upload, then
            // config wont upload so we can't continue.
            throw new IllegalStateException("Config file not loaded.", e);
        }
    }

    private void deleteFile(final JobParameters jobParams) {
        final String filename = jobParams.getExtras().getString(LOGGER_CONFIG_FILE_NAME);
        final File file = fileLocator.getIOFile(new DataFile(filename), Format.CONFIG);
        // A failed delete is only logged; the result stays false, so the upload is not retried.
        final boolean deleteSuccessful = file.delete();

        if (deleteSuccessful) {
            LOG.debug("Job ID {} Tag {}: Deleted config file: {}.", jobParams.getJobId(), getTag(jobParams), file.getAbsolutePath());
        } else {
            LOG.warn("Job ID {} Tag {}: Unable to delete config file {}! Will still be present on file system.", jobParams.getJobId(), getTag(jobParams), file.getAbsolutePath());
        }
    }

    private boolean handleError(final JobParameters jobParams, final Throwable throwable) {
        // Defaults to false, so only HTTP codes handled as retryable, timeouts and unresolved
        // hosts ask for a reschedule; for example a SocketTimeoutException yields true and
        // jobFinished(params, true).
        boolean rv = false;

        if (throwable instanceof HttpException) {
            rv = handleHttpException(jobParams, ((HttpException) throwable));
        } else if (throwable instanceof SocketTimeoutException) {
            LOG.warn("Job ID {} Tag {}: Experienced timeout while uploading. Will reschedule and try again.", jobParams.getJobId(), getTag(jobParams));
            rv = true;
        } else if (throwable instanceof UnknownHostException) {
            LOG.warn("Job ID {} Tag {}: Unable to resolve host. Will reschedule and try again.", jobParams.getJobId(), getTag(jobParams));
            rv = true;
        } else {
            LOG.error("Job ID {} Tag {}: Unknown error occurred while attempting upload.", jobParams.getJobId(), getTag(jobParams), throwable);
        }

        return rv;
    }

    private boolean handleHttpException(final JobParameters jobParams, final HttpException httpException) {
        // Defaults to true: codes 401, 404, 500, 503, 504 and 509 reschedule, while 400 and any
        // other code, such as 403, end the job without retry.
        boolean rv = true;

        switch (httpException.code()) {
            case 400:
                LOG.warn("Job ID {} Tag {}: Upload had data quality errors, unable to upload.", jobParams.getJobId(), getTag(jobParams));
                rv = false;
                break;
            case 401:
            case 404:
                LOG.warn("Job ID {} Tag {}: Upload was unauthorized, likely due to change of password. Rescheduling.", jobParams.getJobId(), getTag(jobParams));
                break;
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

    private String getTag(final JobParameters jobParams) {
        // The config file name doubles as the tag shown in every log line.
        return jobParams.getExtras().getString(LOGGER_CONFIG_FILE_NAME);
    }
}
