/*
 * Declares analytics session control, event logging with or without parameters, timed events and
 * error reporting.
 */
package com.dalmetor.hobo;

import android.content.Context;

import java.util.Map;

/**
 * Analytics session and event logging. Bound to FlurryHelper.
 */
public interface FlurryWrapper {

    public void startFlurry(Context c, String apiKey);

    /**
     * Ends the session, told whether the app was in the background.
     */
    public void stopFlurry(Context c, boolean wasInBackground);

    public void logBasicEvent(String eventName);

    public void logEventWithParams(String eventName, Map<String, String> params);

    /**
     * Starts a timed event that endTimedEvent closes by the same name.
     */
    public void logTimedEvent(String eventName);

    public void logTimedEventWithParams(String eventName, Map<String, String> params);

    public void endTimedEvent(String eventName);

    public void raiseFlurryError(String errorId, String message, Throwable error);
}
