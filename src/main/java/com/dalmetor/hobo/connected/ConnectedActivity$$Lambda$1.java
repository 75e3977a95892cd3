/*
 * Adapts a ConnectedActivity into a click listener. Each click passes the clicked view on to the
 * activity's _lambda$updatePhCalibrationRow$0, and the listener keeps no state besides that
 * activity.
 */
package com.dalmetor.hobo.connected;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ConnectedActivity$$Lambda$1 implements View.OnClickListener {
    private final ConnectedActivity activity;
    
    private ConnectedActivity$$Lambda$1(final ConnectedActivity activity) {
        this.activity = activity;
    }
    
    private static View.OnClickListener create(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$1(activity);
    }
    
    /**
     * Makes a new listener on each call, bound to the given activity.
     */
    public static View.OnClickListener lambdaFactory$(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$1(activity);
    }
    
    @Override
    @LambdaForm$Hidden
    public void onClick(final View view) {
        this.activity._lambda$updatePhCalibrationRow$0(view);
    }
}
