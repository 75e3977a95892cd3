/*
 * Supplies a stateless Func1 that casts its argument to Boolean and returns the result of
 * ConnectedActivity's static _lambda$updatePhCalibrationRow$1.
 */
package com.dalmetor.hobo.connected;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final /* synthetic */ class ConnectedActivity$$Lambda$2 implements Func1 {
    private static final ConnectedActivity$$Lambda$2 instance;
    
    static {
        instance = new ConnectedActivity$$Lambda$2();
    }
    
    private ConnectedActivity$$Lambda$2() {
    }
    
    /**
     * Returns the same shared instance every time. It is built when the class loads.
     */
    public static Func1 lambdaFactory$() {
        return ConnectedActivity$$Lambda$2.instance;
    }
    
    @Override
    @LambdaForm$Hidden
    public Object call(final Object o) {
        return ConnectedActivity._lambda$updatePhCalibrationRow$1((Boolean) o);
    }
}
