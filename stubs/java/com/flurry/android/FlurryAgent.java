// Stand-in for the Flurry analytics agent: the static calls the app makes, all doing nothing (no analytics are sent).
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
    }
}
