/*
 * Adapts a ConnectedActivity into a click listener. Each click passes the clicked view on to the
 * activity's _lambda$onCreate$7, and the listener keeps no state besides that activity.
 */
package com.dalmetor.hobo.connected;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ConnectedActivity$$Lambda$4 implements View.OnClickListener {
    private final ConnectedActivity activity;
    
    private ConnectedActivity$$Lambda$4(final ConnectedActivity activity) {
        this.activity = activity;
    }
    
    private static View.OnClickListener create(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$4(activity);
    }
    
    /**
     * Makes a new listener on each call, bound to the given activity.
     */
    public static View.OnClickListener lambdaFactory$(final ConnectedActivity activity) {
        return new ConnectedActivity$$Lambda$4(activity);
    }
    
    @Override
    @LambdaForm$Hidden
    public void onClick(final View view) {
        this.activity._lambda$onCreate$7(view);
    }
}
