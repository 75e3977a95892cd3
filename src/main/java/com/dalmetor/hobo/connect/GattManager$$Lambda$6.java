/*
 * Stateless Func2 shared as a single static instance. It casts its two inputs to
 * OnsetCommandWithCharacteristic and Void and returns whatever GattManager's static
 * setupDFUUpdateSubscriptions combiner produces for them.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.commands.OnsetCommandWithCharacteristic;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func2;

final class GattManager$$Lambda$6 implements Func2 {
    private static final GattManager$$Lambda$6 instance = new GattManager$$Lambda$6();

    private GattManager$$Lambda$6() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj, Object obj2) {
        return GattManager._lambda$setupDFUUpdateSubscriptions$5((OnsetCommandWithCharacteristic) obj, (Void) obj2);
    }
}
