/*
 * Action1 bound to one GattManager that casts each value it receives to Long and hands it to the
 * manager's startpHCalibrationCheck handler. A non-Long value fails the cast. Each factory call
 * builds a new instance.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class GattManager$$Lambda$10 implements Action1 {
    private final GattManager arg$1;

    private GattManager$$Lambda$10(GattManager gattManager) {
        this.arg$1 = gattManager;
    }

    private static Action1 get$Lambda(GattManager gattManager) {
        return new GattManager$$Lambda$10(gattManager);
    }

    public static Action1 lambdaFactory$(GattManager gattManager) {
        return new GattManager$$Lambda$10(gattManager);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$startpHCalibrationCheck$9((Long) obj);
    }
}
