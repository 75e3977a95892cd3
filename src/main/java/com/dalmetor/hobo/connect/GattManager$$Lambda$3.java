/*
 * Runnable capturing a GattManager and a LoggerStatus. Running it passes that captured status
 * reference to the manager's sendGetPhCalibration body, so it acts on the object given at creation
 * rather than any later one.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.LoggerStatus;

import java.lang.invoke.LambdaForm$Hidden;

final class GattManager$$Lambda$3 implements Runnable {
    private final GattManager arg$1;
    private final LoggerStatus val$status;

    private GattManager$$Lambda$3(GattManager gattManager, LoggerStatus loggerStatus) {
        this.arg$1 = gattManager;
        this.val$status = loggerStatus;
    }

    private static Runnable get$Lambda(GattManager gattManager, LoggerStatus loggerStatus) {
        return new GattManager$$Lambda$3(gattManager, loggerStatus);
    }

    public static Runnable lambdaFactory$(GattManager gattManager, LoggerStatus loggerStatus) {
        return new GattManager$$Lambda$3(gattManager, loggerStatus);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$sendGetPhCalibration$2(this.val$status);
    }
}
