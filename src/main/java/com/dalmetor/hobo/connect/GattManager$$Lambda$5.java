/*
 * Runnable bound to one GattManager that calls the manager's resumeCommandAction body when run. It
 * captures no other state, and each factory call yields a new instance.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

final class GattManager$$Lambda$5 implements Runnable {
    private final GattManager arg$1;

    private GattManager$$Lambda$5(GattManager gattManager) {
        this.arg$1 = gattManager;
    }

    private static Runnable get$Lambda(GattManager gattManager) {
        return new GattManager$$Lambda$5(gattManager);
    }

    public static Runnable lambdaFactory$(GattManager gattManager) {
        return new GattManager$$Lambda$5(gattManager);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$resumeCommandAction$4();
    }
}
