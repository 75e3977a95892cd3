/*
 * Func1 bound to one GattManager that casts each input to Long and returns the manager's
 * getSignalStrength mapping for that value. An input that is not a Long fails the cast.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class GattManager$$Lambda$7 implements Func1 {
    private final GattManager arg$1;

    private GattManager$$Lambda$7(GattManager gattManager) {
        this.arg$1 = gattManager;
    }

    private static Func1 get$Lambda(GattManager gattManager) {
        return new GattManager$$Lambda$7(gattManager);
    }

    public static Func1 lambdaFactory$(GattManager gattManager) {
        return new GattManager$$Lambda$7(gattManager);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        return this.arg$1._lambda$getSignalStrength$6((Long) obj);
    }
}
