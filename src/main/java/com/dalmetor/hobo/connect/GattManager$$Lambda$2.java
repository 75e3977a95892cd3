/*
 * Runnable bound to one GattManager whose run calls the manager's sendNewRead64Command body with
 * no arguments. Each factory call returns a new instance.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

final class GattManager$$Lambda$2 implements Runnable {
    private final GattManager arg$1;

    private GattManager$$Lambda$2(GattManager gattManager) {
        this.arg$1 = gattManager;
    }

    private static Runnable get$Lambda(GattManager gattManager) {
        return new GattManager$$Lambda$2(gattManager);
    }

    public static Runnable lambdaFactory$(GattManager gattManager) {
        return new GattManager$$Lambda$2(gattManager);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$sendNewRead64Command$1();
    }
}
