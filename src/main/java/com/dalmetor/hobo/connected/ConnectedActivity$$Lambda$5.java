/*
 * Supplies a stateless Func1 that casts its argument to Boolean and returns the result of
 * ConnectedActivity's static _lambda$null$3.
 */
package com.dalmetor.hobo.connected;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final /* synthetic */ class ConnectedActivity$$Lambda$5 implements Func1 {
    private static final ConnectedActivity$$Lambda$5 instance;
    
    static {
        instance = new ConnectedActivity$$Lambda$5();
    }
    
    private ConnectedActivity$$Lambda$5() {
    }
    
    /**
     * Returns the same shared instance every time. It is built when the class loads.
     */
    public static Func1 lambdaFactory$() {
        return ConnectedActivity$$Lambda$5.instance;
    }
    
    @Override
    @LambdaForm$Hidden
    public Object call(final Object o) {
        return ConnectedActivity._lambda$null$3((Boolean) o);
    }
}
