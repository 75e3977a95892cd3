/*
 * Adapts a ConnectedActivity into an Action1 that passes each value on to the activity's
 * _lambda$updatePhCalibrationRow$2 as a Boolean.
 */
package com.dalmetor.hobo.connected;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final /* synthetic */ class ConnectedActivity$$Lambda$3 implements Action1 {
    private final ConnectedActivity activity;
    
    private ConnectedActivity$$Lambda$3(final ConnectedActivity activity) {
        this.activity = activity;
    }
    
    private static Action1 create(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$3(activity);
    }
    
    public static Action1 lambdaFactory$(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$3(activity);
    }
    
    @Override
    @LambdaForm$Hidden
    public void call(final Object o) {
        // A value that is not a Boolean throws ClassCastException here, before the activity is
        // reached.
        this.activity._lambda$updatePhCalibrationRow$2((Boolean) o);
    }
}
