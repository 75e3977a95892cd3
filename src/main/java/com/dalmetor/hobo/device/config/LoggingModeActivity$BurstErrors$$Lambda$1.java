/*
 * Supplies a DialogInterface.OnClickListener that passes each button press, with the dialog and
 * the button code, on to the static BurstErrors._lambda$onCreateDialog$0.
 */
package com.dalmetor.hobo.device.config;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class LoggingModeActivity$BurstErrors$$Lambda$1 implements DialogInterface.OnClickListener {
    /**
     * The listener keeps no state, so this one instance, made when the class loads, is returned by
     * lambdaFactory$ and can serve any number of dialogs.
     */
    private static final LoggingModeActivity$BurstErrors$$Lambda$1 instance = new LoggingModeActivity$BurstErrors$$Lambda$1();

    private LoggingModeActivity$BurstErrors$$Lambda$1() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int which) {
        LoggingModeActivity.BurstErrors._lambda$onCreateDialog$0(dialogInterface, which);
    }
}
