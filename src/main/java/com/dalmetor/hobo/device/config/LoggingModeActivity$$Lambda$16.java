/*
 * Turns a LoggingModeActivity into a View.OnClickListener: every click hands the clicked view
 * straight to the activity's _lambda$onResume$15 method.
 */
package com.dalmetor.hobo.device.config;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$$Lambda$16 implements View.OnClickListener {
    /**
     * The activity that receives each click. It is set once in the constructor, and a null here
     * would make onClick throw NullPointerException.
     */
    private final LoggingModeActivity arg$1;

    private LoggingModeActivity$$Lambda$16(LoggingModeActivity loggingModeActivity) {
        this.arg$1 = loggingModeActivity;
    }

    private static View.OnClickListener get$Lambda(LoggingModeActivity loggingModeActivity) {
        return new LoggingModeActivity$$Lambda$16(loggingModeActivity);
    }

    /**
     * Builds a new listener on every call and never caches one, so two calls give two distinct
     * objects bound to the same activity.
     */
    public static View.OnClickListener lambdaFactory$(LoggingModeActivity loggingModeActivity) {
        return new LoggingModeActivity$$Lambda$16(loggingModeActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$onResume$15(view);
    }
}
