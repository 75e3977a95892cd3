/*
 * A single shared DialogInterface.OnClickListener: lambdaFactory$ always returns the one instance,
 * and each click passes its dialog and button index unchanged to
 * LoggingModeActivity.LimitError._lambda$onCreateDialog$0.
 */
package com.dalmetor.hobo.device.config;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$LimitError$$Lambda$1 implements DialogInterface.OnClickListener {
    /**
     * One instance is enough because the listener keeps no state of its own.
     */
    private static final LoggingModeActivity$LimitError$$Lambda$1 instance = new LoggingModeActivity$LimitError$$Lambda$1();

    private LoggingModeActivity$LimitError$$Lambda$1() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public void onClick(DialogInterface dialog, int which) {
        LoggingModeActivity.LimitError._lambda$onCreateDialog$0(dialog, which);
    }
}
