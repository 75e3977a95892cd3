/*
 * Supplies a DialogInterface.OnClickListener that passes each button press, with the dialog and
 * the button code, on to the static BurstWarning._lambda$onCreateDialog$1.
 */
package com.dalmetor.hobo.device.config;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$BurstWarning$$Lambda$2 implements DialogInterface.OnClickListener {
    /**
     * No activity is captured here, so this single instance, made when the class loads, is
     * returned by every lambdaFactory$ call.
     */
    private static final LoggingModeActivity$BurstWarning$$Lambda$2 instance = new LoggingModeActivity$BurstWarning$$Lambda$2();

    private LoggingModeActivity$BurstWarning$$Lambda$2() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int which) {
        LoggingModeActivity.BurstWarning._lambda$onCreateDialog$1(dialogInterface, which);
    }
}
