package com.dalmetor.hobo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rx.Subscriber;

/**
 * Turns activity lifecycle callbacks into BackgroundEvents. The adapter counts started
 * activities; each start or stop that changes the count emits an event for that activity, and
 * the event is a background event when no started activity is left. Moving from one screen to the
 * next starts the new activity before the old one stops, so the count only reaches zero when the
 * whole app leaves the foreground.
 */
public final class BackgroundListener {

    private BackgroundListener() {
    }

    public static Application.ActivityLifecycleCallbacks adapt(final Subscriber<? super BackgroundEvent> subscriber) {
        return new Application.ActivityLifecycleCallbacks() {
            // Lifecycle callbacks all arrive on the main thread.
            private int startedActivities = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                emit(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop never seen started (registered while it was running) leaves the count
                // at zero rather than going negative.
                if (startedActivities > 0) {
                    startedActivities--;
                }
                emit(activity);
            }

            private void emit(Activity activity) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(new BackgroundEvent(startedActivities == 0, activity));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    /**
     * The activity whose start or stop changed the count, and whether the app is now in the
     * background.
     */
    public static final class BackgroundEvent {
        private final boolean backgrounded;
        private final Activity activity;

        BackgroundEvent(boolean backgrounded, Activity activity) {
            this.backgrounded = backgrounded;
            this.activity = activity;
        }

        public boolean isBackgrounded() {
            return backgrounded;
        }

        public Activity getActivity() {
            return activity;
        }
    }
}
