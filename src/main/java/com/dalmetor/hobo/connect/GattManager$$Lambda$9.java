/*
 * Stateless Func2 kept as one shared instance. It casts its inputs to Long and Void and returns
 * what GattManager's static startpHCalibrationCheck combiner gives for them.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func2;

final class GattManager$$Lambda$9 implements Func2 {
    private static final GattManager$$Lambda$9 instance = new GattManager$$Lambda$9();

    private GattManager$$Lambda$9() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj, Object obj2) {
        return GattManager._lambda$startpHCalibrationCheck$8((Long) obj, (Void) obj2);
    }
}
