/*
 * Runnable capturing a GattManager and a PhCalibrationControl. When run, it passes that control to
 * the manager's sendControlPhCalCommand body. The control reference is fixed at creation, so the
 * command uses the object handed in then even if the caller later works with another. Both
 * factories create a new instance per call.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.device.config.PhCalibrationControl;

import java.lang.invoke.LambdaForm$Hidden;

final class GattManager$$Lambda$8 implements Runnable {
    private final GattManager arg$1;
    private final PhCalibrationControl val$control;

    private GattManager$$Lambda$8(GattManager gattManager, PhCalibrationControl phCalibrationControl) {
        this.arg$1 = gattManager;
        this.val$control = phCalibrationControl;
    }

    private static Runnable get$Lambda(GattManager gattManager, PhCalibrationControl phCalibrationControl) {
        return new GattManager$$Lambda$8(gattManager, phCalibrationControl);
    }

    public static Runnable lambdaFactory$(GattManager gattManager, PhCalibrationControl phCalibrationControl) {
        return new GattManager$$Lambda$8(gattManager, phCalibrationControl);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$sendControlPhCalCommand$7(this.val$control);
    }
}
