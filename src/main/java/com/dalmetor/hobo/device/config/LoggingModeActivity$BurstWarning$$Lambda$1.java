/*
 * Binds a LoggingModeActivity to a DialogInterface.OnClickListener. Each button press calls the
 * static BurstWarning._lambda$onCreateDialog$0 with three arguments in this order: the bound
 * activity, the dialog and the button code.
 */
package com.dalmetor.hobo.device.config;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$BurstWarning$$Lambda$1 implements DialogInterface.OnClickListener {
    /**
     * The activity is captured at construction and goes out as the first argument on every press.
     * The listener forwards it as it is and does no null check of its own.
     */
    private final LoggingModeActivity arg$1;

    private LoggingModeActivity$BurstWarning$$Lambda$1(LoggingModeActivity loggingModeActivity) {
        this.arg$1 = loggingModeActivity;
    }

    private static DialogInterface.OnClickListener get$Lambda(LoggingModeActivity loggingModeActivity) {
        return new LoggingModeActivity$BurstWarning$$Lambda$1(loggingModeActivity);
    }

    /**
     * Each call returns a new listener, because every listener carries its own activity and so
     * cannot be shared the way the stateless dialog listeners are.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(LoggingModeActivity loggingModeActivity) {
        return new LoggingModeActivity$BurstWarning$$Lambda$1(loggingModeActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int which) {
        LoggingModeActivity.BurstWarning._lambda$onCreateDialog$0(this.arg$1, dialogInterface, which);
    }
}
