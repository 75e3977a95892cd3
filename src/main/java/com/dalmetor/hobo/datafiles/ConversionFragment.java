/*
 * Runs one data-file conversion per convert call on the injected worker pool and reports its
 * progress to RxJava subscribers. convert creates a SettableFuture that stands for completion,
 * publishes a progress Observable built around it, and schedules a ConversionRunnableFuture. That
 * task resolves the readout's metadata, calls the converter, then sets or fails the future. Each
 * subscriber gets its own ForwardingListener for progress values and a CompleteSubscriber callback
 * on the future. The fragment retains its instance, so the stream and the submitted task lists
 * survive activity recreation.
 */
package com.dalmetor.hobo.datafiles;

import android.os.Bundle;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public final class ConversionFragment extends RoboFragment {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionFragment.class);
    @Inject
    private DataFileConverter converter;
    @Inject
    private ReadoutStore readoutStore;
    @Inject
    private UserPreferences preferences;
    @Inject
    private DeviceStore deviceStore;
    @Inject
    @Named("workerPool")
    private ScheduledExecutorService workerPool;
    /**
     * Progress of the most recent convert call; null until convert first runs and replaced by each
     * new call. Volatile so a reader on another thread sees the latest stream.
     */
    private volatile Observable<Integer> progress;

    // Collection of converters in progress
    private List<Future<?>> submittedConversions;
    /**
     * Kept alongside the scheduled handles because cancelling the task itself is what calls
     * converter.cancelConversion; neither list is ever cleared, so cancelConversions reaches every
     * conversion submitted so far.
     */
    private List<RunnableFuture<Void>> submittedConversionFutures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its task lists and progress stream, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);
        submittedConversions = new ArrayList<Future<?>>();
        submittedConversionFutures = new ArrayList<RunnableFuture<Void>>();
    }

    public void convert(final Format format, final File file) {
        // Completes when the conversion ends; subscribers learn of success or failure only through
        // this future.
        final SettableFuture<Void> future = SettableFuture.create();
        // Nothing is registered until someone subscribes, and each subscription attaches its own
        // listener and completion callback, so several views can watch one conversion. A
        // subscriber that attaches after the future is set is completed or failed at once by
        // addCallback, but it sees none of the earlier progress.
        progress = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                LOG.debug("Attaching new subscriber");
                final ForwardingListener listener = new ForwardingListener(subscriber);
                converter.subscribeToConversionProgress(listener);
                Futures.addCallback(future, new CompleteSubscriber(subscriber, converter, listener));
            }
        }).debounce(10, TimeUnit.MILLISECONDS);

        convertInBackground(format, file, future);
    }

    /**
     * Returns null before the first convert call.
     */
    public Observable<Integer> progress() {
        return progress;
    }

    private void convertInBackground(final Format format, final File file, final SettableFuture<Void> future) {
        LOG.debug("Creating future conversion");
        final RunnableFuture<Void> conversion = new ConversionRunnableFuture(format, file, future);

        submittedConversionFutures.add(conversion);
        // Starts the task one second after this call; both the task and its scheduled handle are
        // kept for cancelConversions.
        submittedConversions.add(workerPool.schedule(conversion, 1, TimeUnit.SECONDS));
        LOG.debug("Done creating future conversion");
    }
    /**
     * Cancelling each task asks the converter to stop its current work, and cancelling each
     * scheduled handle keeps tasks that have not started from running.
     */
    public void cancelConversions() {
        LOG.debug("Cancelling conversion");
        for (final RunnableFuture<Void> runnable : submittedConversionFutures) {
            runnable.cancel(true);
        }
        for (final Future<?> conversion : submittedConversions) {
            conversion.cancel(true);
        }
        LOG.debug("Done cancelling conversion");
    }

    /**
     * Ends a subscriber's stream when the conversion future resolves: success completes it and
     * removes its progress listener from the converter, while failure passes the exception on.
     */
    private static final class CompleteSubscriber implements FutureCallback<Void> {
        private final Subscriber<? super Integer> subscriber;
        private final DataFileConverter converter;
        private final ForwardingListener listener;

        private CompleteSubscriber(final Subscriber<? super Integer> subscriber,
                                   final DataFileConverter converter,
                                   final ForwardingListener listener) {
            this.subscriber = subscriber;
            this.converter = converter;
            this.listener = listener;
        }

        @Override
        public void onSuccess(final Void result) {
            LOG.debug("Triggering observer's completion callback");
            subscriber.onCompleted();
            converter.unsubscribeFromConversionProgress(listener);
        }

        @Override
        public void onFailure(final Throwable t) {
            LOG.debug("Encountered error");
            subscriber.onError(t);
        }
    }

    /**
     * Adapts converter progress callbacks to an RxJava observer, passing each value to onNext
     * unchanged.
     */
    private static final class ForwardingListener implements DataFileConversionListener {
        private final Observer<? super Integer> observer;

        private ForwardingListener(final Observer<? super Integer> observer) {
            this.observer = observer;
        }

        @Override
        public void onConversionProgressUpdated(int progress) {
            observer.onNext(progress);
        }
    }

    /**
     * Task run on the worker pool; its cancel asks the converter to stop, while results and errors
     * travel through the SettableFuture given to the constructor.
     */
    private class ConversionRunnableFuture implements RunnableFuture<Void> {
        private boolean cancelled;
        private boolean finished;
        public ConversionRunnableFuture(final Format format, final File file, final SettableFuture<Void> future) {
            this.format = format;
            this.file = file;
            this.future = future;
        }

        private final File file;
        private final Format format;
        private final SettableFuture<Void> future;

        @Override
        public void run() {
            // Both flags reset on each run, so isCancelled and isDone describe only the current or
            // last run.
            cancelled = false;
            finished = false;
            // Metadata is looked up by the file's bare name, without its directory.
            final Optional<ReadoutMetaData> readoutMeta = readoutStore.findReadoutMetaData(file.getName());
            // With no metadata for the file, nothing is converted and subscribers get an error.
            if (readoutMeta.isPresent()) {
                final String readoutTime = readoutMeta.get().readoutTime();
                final String deviceSerialNumber = readoutMeta.get().deviceSerialNumber();
                // The model number comes from the metadata when present, else from the device
                // store by serial number.
                String modelNumber = readoutMeta.get().modelNumber();
                if (modelNumber == null) {
                    // The store is opened only for this lookup and closed in finally, so it is
                    // released even if getModelNumber throws; a close failure is only logged.
                    deviceStore.open();
                    try {
                        modelNumber = deviceStore
                                .getModelNumber(deviceSerialNumber);
                    } finally {
                        try {
                            deviceStore.close();
                        } catch (final IOException e) {
                            LOG.warn("Could not clean up device store", e);
                        }
                    }

                }
                // A missing model number is logged, but the conversion still runs with null passed
                // to the converter.
                if (modelNumber == null) {
                    LOG.error("No model number found for readout {}",
                            file.getName());
                }
                // Database format
                String pattern = getString(R.string.readout_time_pattern);
                final SimpleDateFormat dbFormat = OnsetUtil.getDateFormatForDB(pattern);
                // File Format
                pattern = getString(R.string.readout_file_time_pattern);
                // Locale.US keeps the text of this pattern independent of the device locale, and
                // the time zone is the one the user picked in settings.
                final SimpleDateFormat fileFormat = new SimpleDateFormat(pattern, Locale.US);
                fileFormat.setTimeZone(TimeZone.getTimeZone(preferences.getTimeZoneSelection()));
                try {
                    // Get final readout time
                    final String fileReadoutTime = OnsetUtil.getFileReadoutTime(readoutTime, dbFormat, fileFormat);
                    converter.convertFile(format, file, fileReadoutTime,
                            deviceSerialNumber, modelNumber);
                    // Success reaches every subscriber through CompleteSubscriber.onSuccess.
                    future.set(null);
                } catch (final RuntimeException e) {
                    // The scheduled future that would keep this is never read, so subscribers get it.
                    future.setException(e);
                }
            } else {
                future.setException(new IllegalStateException("No readout metadata for " + file.getName()));
            }
            // Reached after both the success and the caught-error paths, since caught exceptions
            // are stored in the future.
            finished = true;
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning) {
            converter.cancelConversion();
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return finished;
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }
}
