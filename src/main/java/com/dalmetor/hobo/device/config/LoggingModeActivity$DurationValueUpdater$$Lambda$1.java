/*
 * Packs a DurationValueUpdater and two long values into a Runnable. When it runs, it calls
 * _lambda$onDurationChanged$0 on that updater with the two values, in the same order they were
 * passed to lambdaFactory$.
 */
package com.dalmetor.hobo.device.config;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$DurationValueUpdater$$Lambda$1 implements Runnable {
    private final LoggingModeActivity.DurationValueUpdater arg$1;
    /**
     * Both longs are primitive copies taken at construction, so the call always uses the values as
     * they were when the Runnable was built, even if the caller's variables change later.
     */
    private final long arg$2;
    private final long arg$3;

    private LoggingModeActivity$DurationValueUpdater$$Lambda$1(LoggingModeActivity.DurationValueUpdater durationValueUpdater, long first, long second) {
        this.arg$1 = durationValueUpdater;
        this.arg$2 = first;
        this.arg$3 = second;
    }

    private static Runnable get$Lambda(LoggingModeActivity.DurationValueUpdater durationValueUpdater, long first, long second) {
        return new LoggingModeActivity$DurationValueUpdater$$Lambda$1(durationValueUpdater, first, second);
    }

    public static Runnable lambdaFactory$(LoggingModeActivity.DurationValueUpdater durationValueUpdater, long first, long second) {
        return new LoggingModeActivity$DurationValueUpdater$$Lambda$1(durationValueUpdater, first, second);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onDurationChanged$0(this.arg$2, this.arg$3);
    }
}
