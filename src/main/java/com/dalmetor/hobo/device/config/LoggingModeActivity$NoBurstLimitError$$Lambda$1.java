/*
 * A single shared DialogInterface.OnClickListener: lambdaFactory$ always hands out the one
 * instance, and each click forwards its dialog and button index unchanged to
 * LoggingModeActivity.NoBurstLimitError._lambda$onCreateDialog$0.
 */
package com.dalmetor.hobo.device.config;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$NoBurstLimitError$$Lambda$1 implements DialogInterface.OnClickListener {
    /**
     * One instance serves every caller because the listener keeps no state of its own.
     */
    private static final LoggingModeActivity$NoBurstLimitError$$Lambda$1 instance = new LoggingModeActivity$NoBurstLimitError$$Lambda$1();

    private LoggingModeActivity$NoBurstLimitError$$Lambda$1() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public void onClick(DialogInterface dialog, int which) {
        LoggingModeActivity.NoBurstLimitError._lambda$onCreateDialog$0(dialog, which);
    }
}
