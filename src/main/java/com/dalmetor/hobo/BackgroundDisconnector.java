/*
 * Turns activity lifecycle changes into background events and reacts when the app goes to the
 * background. start subscribes to an observable whose subscription registers BackgroundListener
 * callbacks on the application; events are debounced by one second, moved to the main thread and
 * then handled according to the type of the activity that was backgrounded. Each call to start
 * registers another set of callbacks and another handler, so repeated calls handle each event once
 * per call. Activity types not checked below are left alone.
 */
package com.dalmetor.hobo;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalmetor.hobo.connect.HoboConnectActivity;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.datafiles.DatafilesActivity;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * After receiving a background event from the BackgroundListener,
 * tells the backgrounded activity to end its session or close its editing state
 */
@Singleton
public final class BackgroundDisconnector {
    private static final Logger LOG = LoggerFactory.getLogger(BackgroundDisconnector.class);

    private final Application app;

    @Inject public BackgroundDisconnector(Application app) {
        this.app = app;
    }

    public void start() {
        Observable.create(new Observable.OnSubscribe<BackgroundListener.BackgroundEvent>() {
            @Override
            public void call(Subscriber<? super BackgroundListener.BackgroundEvent> subscriber) {
                // Registration happens at subscription time, so the callbacks only exist once
                // start has subscribed below.
                app.registerActivityLifecycleCallbacks(BackgroundListener.adapt(subscriber));
            }
        }).debounce(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BackgroundListener.BackgroundEvent>() {
                    @Override
                    public void onCompleted() {
                        // intentionally unhandled
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Per the Rx contract the subscription ends after an error, so no further
                        // background events are handled.
                        LOG.error("Unexpected error from background listener", e);
                    }

                    @Override
                    public void onNext(BackgroundListener.BackgroundEvent backgroundEvent) {
                        // Foreground events are ignored; only a backgrounded activity triggers a
                        // disconnect or close.
                        if (backgroundEvent.isBackgrounded()) {
                            LOG.debug("App was backgrounded, terminating any open connections");

                            // The instanceof chain picks at most one action per event.
                            if (backgroundEvent.getActivity() instanceof IdleMonitoringActivity) {
                                IdleMonitoringActivity.class.cast(backgroundEvent.getActivity())
                                        .endSession(IdleMonitoringActivity.DisconnectReason.FORCE_DISCONNECTED);
                            } else if (backgroundEvent.getActivity() instanceof HoboConnectActivity) {
                                HoboConnectActivity.class.cast(backgroundEvent.getActivity()).didEnterBackground();
                            } else if (backgroundEvent.getActivity() instanceof DatafilesActivity) {
                                DatafilesActivity.class.cast(backgroundEvent.getActivity()).dismissDeleteAndCloseEdit();
                            }
                        }
                    }
                });
    }
}
