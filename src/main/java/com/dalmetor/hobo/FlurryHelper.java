package com.dalmetor.hobo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public method does nothing unless diagnostic sharing is enabled in the user preferences.
 * The check runs on each call, so changing the preference takes effect at the next call.
 */
public class FlurryHelper implements FlurryWrapper {
	private static final Logger LOG = LoggerFactory.getLogger(FlurryHelper.class);

	private boolean isFirstFlurrySession = true;

	private final UserPreferences prefs;

	@Inject
	public FlurryHelper(UserPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Used to wrap the FlurryAgent.init call
	 */
	public void startFlurry(Context c, String apiKey) {
		if (prefs.isDiagnosticSharingEnabled()) {
			FlurryAgent.setLogLevel(Log.VERBOSE);
			FlurryAgent.init(c, apiKey);
			LOG.debug("Flurry Started");

			// The device-type event is sent once per session. The flag is set again only by
			// stopFlurry with wasInBackground true. A stop without that flag means the next start
			// sends no device event.
			if (isFirstFlurrySession) {
				isFirstFlurrySession = false;
				LOG.debug("Logging Device Type Event");
				String deviceType = getMakeModelInformation();
				// The version string fills the version_info resource with "2.0" and the build
				// number.
				String appVersion = String.format(c.getString(R.string.version_info), "2.0",
						OnsetUtil.getBuildNumber(c));

				Map<String, String> params = new HashMap<String, String>();
				params.put(c.getString(R.string.Param_Device_Type), deviceType);
				params.put(c.getString(R.string.Param_App_Version), appVersion);
				// This goes through logEventWithParams, so OS_Version is also added to this map.
				logEventWithParams(c.getString(R.string.Event_Device_Type), params);
			}
		}
	}

	/*
	 * Used to wrap the FlurryAgent.onEndSession call.
	 */
	public void stopFlurry(Context c, boolean wasInBackground) {
		if (prefs.isDiagnosticSharingEnabled()) {
			FlurryAgent.onEndSession(c);
			LOG.debug("Flurry Ended");
			
			// Only a stop caused by going to the background starts a new session for the
			// device-type event.
			if(wasInBackground) {
				isFirstFlurrySession = true;
			}
		}
	}

	/*
	 * Used to wrap the FlurryAgent.LogEvent(String eventId). Simply marks when a view or function has been accessed.
	 */
	public void logBasicEvent(String eventName) {
		if (prefs.isDiagnosticSharingEnabled()) {
			LOG.debug("logBasicEvent. Event Name: " + eventName);
			FlurryAgent.logEvent(eventName);
		}
	}

	/*
	 * Used to wrap the FlurryAgent.LogEvent(String eventId, Map<String, String>
	 * parameters). Used to create an event at a moment in time related to
	 * actions/parameters that help describe it. This is used when something
	 * important may have happened like an error or important user action.
	 */
	public void logEventWithParams(String eventName, Map<String, String> params) {
		if (prefs.isDiagnosticSharingEnabled()) {
			LOG.debug("logEventWithParams. Event Name: " + eventName);
			FlurryAgent.logEvent(eventName, appendOSVersionToParams(params));
		}
	}

	/*
	 * Used to wrap the FlurryAgent.logEvent(String eventId, boolean timed) Used
	 * to create a pair of events one marking the start and the other finish of
	 * a specific activities execution. This is so you can compare how long it
	 * took each user to perfoem an action across the app.
	 */
	public void logTimedEvent(String eventName) {
		if (prefs.isDiagnosticSharingEnabled()) {
			LOG.debug("logTimedEvent. Event Name: " + eventName);
			FlurryAgent.logEvent(eventName, true);
		}

	}

	/*
	 * Used to wrap the FlurryAgent.logEvent(String eventId, Map<String, String>
	 * parameters, boolean timed) Used to create a pair of events one marking
	 * the start and the other finish of a specific activities execution. This is
	 * so you can compare how long it took each user to perfoem an action across
	 * the app.
	 */
	public void logTimedEventWithParams(String eventName, Map<String, String> params) {
		if (prefs.isDiagnosticSharingEnabled()) {
			LOG.debug("logTimedEventWithParams. Event Name: " + eventName);
			FlurryAgent.logEvent(eventName, appendOSVersionToParams(params), true);
		}

	}

	/*
	 * Used to wrap the FlurryAgent.endTimedEvent(String eventId) To be used on
	 * the 2nd event "logTimedEvent" call.
	 */
	public void endTimedEvent(String eventName) {
		if (prefs.isDiagnosticSharingEnabled()) {
			LOG.debug("endTimedEvent. Event Name: " + eventName);
			FlurryAgent.endTimedEvent(eventName);
		}

	}

	public void raiseFlurryError(String errorId, String message, Throwable error) {
		if (prefs.isDiagnosticSharingEnabled()) {
			// The full stack trace is written to the local log only while sharing is enabled.
			LOG.error(String.format("ErrorID: %s, Message: %s, Exception: %s", errorId, message,
					Log.getStackTraceString(error)));
			FlurryAgent.onError(errorId, message, error);
		}
	}

	/**
	 * This changes the caller's map and returns it. An existing OS_Version entry is overwritten,
	 * and an unmodifiable map throws UnsupportedOperationException.
	 */
	private Map<String, String> appendOSVersionToParams(Map<String, String> params) {
		String osVersion = Build.VERSION.RELEASE;
		params.put("OS_Version", osVersion);
		return params;

	}

	private String getMakeModelInformation() {
		LOG.debug("MANUFACTURER: " + Build.MANUFACTURER);
		LOG.debug("MODEL: " + Build.MODEL);
		return String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
	}
}
