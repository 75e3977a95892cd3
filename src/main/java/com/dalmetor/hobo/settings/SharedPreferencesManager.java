/*
 * Persists the app's user settings in an Android SharedPreferences store, with one string key
 * constant per setting. Most methods read or write a single key, and writes go through an editor
 * committed with apply(), so later reads in the same process see the new value. Enums are stored
 * either as ordinal ints or as string codes. Launch properties and sensor lists are saved as JSON
 * through one shared Gson instance. The troubleshooting methods attach or remove a logback rolling
 * file appender on the root logger and record that state under a preference key.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;
import android.content.SharedPreferences;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorBasic;
import com.dalmetor.hobo.device.sensors.SensorJsonAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPreferencesManager implements UserPreferences {

	private static final Logger LOG = LoggerFactory
			.getLogger(SharedPreferencesManager.class);

	/**
	 * Backing store for every setting; context is used only to build the initial sensor collection
	 * when saved sensors are loaded.
	 */
	private final SharedPreferences prefs;
	private final Context context;

	/**
	 * The string values, not the constant names, are what is persisted, so changing a value here
	 * orphans data already stored under the old key.
	 */
	private static final String USER_SELECTED_TIMEZONE = "USER_SELECTED_TIMEZONE";
	private static final String AUTOMATIC_TIMEZONE_ENABLED = "AUTOMATIC_TIMEZONE_ENABLED";
	private static final String TIMESAVE_CONFIGURE_ENABLED = "TIMESAVE_CONFIGURE_ENABLED";
	private static final String TIMESAVE_READOUT_ENABLED = "TIMESAVE_READOUT_ENABLED";
	private static final String SHOW_REQUEST_BLUETOOTH = "SHOW_REQUEST_BLUETOOTH";
	private static final String SHOW_REQUEST_LOCATION = "SHOW_REQUEST_LOCATION";
	private static final String TS_LAUNCH_START_DATE = "TS_LAUNCH_START_DATE";
	private static final String TS_LAUNCH_START = "TS_LAUNCH_START";
	private static final String TS_LAUNCH_LABEL = "TS_LAUNCH_LABEL";
	private static final String TS_WINDOW_CONTENTS = "TS_WINDOW_CONTENTS";
	private static final String TS_WHEN_LAUNCHING = "TS_WHEN_LAUNCHING";
	private static final String TS_READOUT_FORMAT = "TS_READOUT_FORMAT";
	private static final String AUTO_SHARE_EMAIL_RECIPIENTS = "AUTO_SHARE_EMAIL_RECIPIENTS";
	private static final String AUTO_SHARE_EMAIL_SUBJECT = "AUTO_SHARE_EMAIL_SUBJECT";
	private static final String AUTO_SHARE_EMAIL_ENABLED = "AUTO_SHARE_EMAIL_ENABLED";
	private static final String LAUNCH_PROPS = "LAUNCH_PROPS";
	private static final String LAUNCH_SENSORS = "LAUNCH_SENSORS";
	/**
	 * The stored key is "UNITS", which differs from the constant's name.
	 */
	private static final String USER_UNITS_KEY = "UNITS";
	private static final String FIRMWARE_URL = "FIRMWARE_URL";
	private static final String HOBOLINK_URL = "HOBOLINK_URL";
	private static final String HOBOLINK_PASSWORD = "HOBOLINK_PASSWORD";
	private static final String HOBOLINK_USERNAME = "HOBOLINK_USERNAME";
	private static final String HOBOLINK_USER_ID = "HOBOLINK_USER_ID";
	private static final String ACCOUNT_PASSKEY = "ACCOUNT_PASSKEY";
	private static final String HOBOLINK_UPLOAD_ENABLED = "HOBOLINK_UPLOAD_ENABLED";
	private static final String WIFI_ONLY_UPLOAD = "WIFI_ONLY_UPLOAD";
	private static final String ONLY_MY_DEVICES = "ONLY_MY_DEVICES";
	private static final String TROUBLESHOOTING_ENABLED = "TROUBLESHOOTING_ENABLED";
	private static final String LAST_FW_CHECK = "LAST_FW_CHECK";
	private static final String DIAGNOSTICS_ENABLED = "DIAGNOSTICS_ENABLED";
	private static final String DEVICE_LIST_SELECTION = "DEVICE_LIST_SELECTION";
	private static final String SAVED_VERSION = "SAVED_VERSION";
	private static final String DEFAULT_UPLOAD_OPTION = "DEFAULT_UPLOAD_OPTION";
	private static final String USE_MX_GATEWAYS_TAPPED = "USE_MX_GATEWAYS_TAPPED";

	/**
	 * Every file in this directory is deleted when troubleshooting logging is disabled, including
	 * the rolled copies of logFile.
	 */
	private final File logDir;
	private final File logFile;

	private final Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(SensorBasic.class,
					new SensorJsonAdapter<SensorBasic>()).create();

	/**
	 * Guice injects the two File arguments by the names "logFile" and "logDir", which tells them
	 * apart.
	 */
	@Inject
	public SharedPreferencesManager(SharedPreferences prefs, Context context,
			@Named("logFile") File logFile, @Named("logDir") File logDir) {
		this.prefs = prefs;
		this.context = context;
		this.logFile = logFile;
		this.logDir = logDir;
	}

	@Override
	public void storeUnitsSelection(ValueUnits unit) {
		LOG.info("Using {} units", unit);
		// Stored as an ordinal, so reordering the ValueUnits constants changes the meaning of
		// values already saved.
		prefs.edit().putInt(USER_UNITS_KEY, unit.ordinal()).apply();
	}

	@Override
	public ValueUnits getSavedUnits() {
		// The ordinal indexes values() directly; with nothing stored it falls back to 0, the first
		// declared unit.
		int unitOrdinal = prefs.getInt(USER_UNITS_KEY, 0);
		return ValueUnits.values()[unitOrdinal];
	}

	@Override
	public boolean showOnlyMyDevices() {
		return prefs.getBoolean(ONLY_MY_DEVICES, false);
	}

	@Override
	public void showOnlyMyDevices(boolean showOnlyMyDevices) {
		LOG.info("Showing only previously connected devices: {}",
				showOnlyMyDevices);
		prefs.edit().putBoolean(ONLY_MY_DEVICES, showOnlyMyDevices).apply();
	}

	@Override
	public boolean isTroubleshootingLogEnabled() {
		return prefs.getBoolean(TROUBLESHOOTING_ENABLED, false);
	}

	@Override
	public void enableTroubleshootingLog() {
		// Builds a rolling file appender by hand; each component is given the same logger context
		// and started before the appender that uses it is started.
		final LoggerContext loggerContext = (LoggerContext) LoggerFactory
				.getILoggerFactory();
		final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

		final RollingFileAppender<ILoggingEvent> rollFileAppender = new RollingFileAppender<>();
		rollFileAppender.setContext(loggerContext);
		// The name "FILE" is how disableTroubleshootingLog finds and removes this appender again.
		rollFileAppender.setName("FILE");
		rollFileAppender.setFile(this.logFile.getAbsolutePath());

		// Rolls over at 1MB, keeping up to four older files (.1 to .4)
		final FixedWindowRollingPolicy rollPolicy = new FixedWindowRollingPolicy();
		rollPolicy.setContext(loggerContext);
		rollPolicy.setMinIndex(1);
		rollPolicy.setMaxIndex(4);
		rollPolicy.setFileNamePattern(this.logFile.getAbsolutePath() + ".%i");
		// The fixed-window policy takes the active file name from its parent appender when it
		// renames files on rollover.
		rollPolicy.setParent(rollFileAppender);
		rollPolicy.start();

		final SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
		triggerPolicy.setContext(loggerContext);
		triggerPolicy.setMaxFileSize("1MB");
		triggerPolicy.start();

		final PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
		patternLayoutEncoder.setContext(loggerContext);
		patternLayoutEncoder
				.setPattern("%date %level [%thread] %logger{10} [%file:%line] %msg%n");
		patternLayoutEncoder.start();

		rollFileAppender.setEncoder(patternLayoutEncoder);
		rollFileAppender.setRollingPolicy(rollPolicy);
		rollFileAppender.setTriggeringPolicy(triggerPolicy);
		// Started only after the encoder and both policies are set, since the appender checks its
		// parts when it starts.
		rollFileAppender.start();

		// Attaching to the root logger sends events from every logger in the app to this file.
		root.addAppender(rollFileAppender);

		LOG.info("Troubleshooting logging enabled");
		prefs.edit().putBoolean(TROUBLESHOOTING_ENABLED, true).apply();
	}

	@Override
	public void disableTroubleshootingLog() {
		final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		// The appender is looked up before it is detached so it can still be stopped, which closes
		// the open log file before the files are deleted below.
		final ch.qos.logback.core.Appender<ILoggingEvent> fileAppender = root.getAppender("FILE");
		root.detachAppender("FILE");
		if (fileAppender != null) {
			fileAppender.stop();
		}
		// listFiles returns null when the directory is missing or cannot be read, so that case
		// skips deletion; results of delete() are not checked.
		File[] files = logDir.listFiles();
		if (files != null) {
			for (File deleteFile : files) {
				deleteFile.delete();
			}
		}
		LOG.info("Troubleshooting logging disabled");
		prefs.edit().putBoolean(TROUBLESHOOTING_ENABLED, false).apply();
	}

	@Override
	public void enableAutomaticTimeZone() {
		prefs.edit().putBoolean(AUTOMATIC_TIMEZONE_ENABLED, true).apply();
	}

	@Override
	public void disableAutomaticTimeZone() {
		prefs.edit().putBoolean(AUTOMATIC_TIMEZONE_ENABLED, false).apply();
	}

	@Override
	public boolean isAutomaticTimeZoneEnabled() {
		// Defaults to true, so with nothing stored the device's time zone is used.
		return prefs.getBoolean(AUTOMATIC_TIMEZONE_ENABLED, true);
	}

	@Override
	public String getTimeZoneSelection() {
		// While automatic mode is on, each read overwrites the stored selection with the device's
		// current zone, replacing any earlier manual choice; the getString default only applies
		// when automatic is off and nothing is stored.
		if (isAutomaticTimeZoneEnabled()) {
			setTimeZoneSelection(TimeZone.getDefault().getID());
		}
		return prefs.getString(USER_SELECTED_TIMEZONE, TimeZone.getDefault()
				.getID());
	}

	@Override
	public void setTimeZoneSelection(String timezone) {
		prefs.edit().putString(USER_SELECTED_TIMEZONE, timezone).apply();
	}

	@Override
	public void setShowRequestBluetoothPrompt(boolean showPrompt) {
		prefs.edit().putBoolean(SHOW_REQUEST_BLUETOOTH, showPrompt).apply();
	}

	@Override
	public boolean showRequestBluetoothPrompt() {
		return prefs.getBoolean(SHOW_REQUEST_BLUETOOTH, true);
	}

	@Override
	public void setShowRequestLocationPrompt(boolean showPrompt) {
		prefs.edit().putBoolean(SHOW_REQUEST_LOCATION, showPrompt).apply();
	}

	@Override
	public boolean showRequestLocationPrompt() {
		return prefs.getBoolean(SHOW_REQUEST_LOCATION, true);
	}

	@Override
	public void enableTimeSaveConfigure() {
		prefs.edit().putBoolean(TIMESAVE_CONFIGURE_ENABLED, true).apply();
	}

	@Override
	public void disableTimeSaveConfigure() {
		prefs.edit().putBoolean(TIMESAVE_CONFIGURE_ENABLED, false).apply();
	}

	@Override
	public boolean isTimeSaveConfigureEnabled() {
		return prefs.getBoolean(TIMESAVE_CONFIGURE_ENABLED, false);
	}

	@Override
	public TSLaunchSettingType getLaunchSettingType() {
		// Each launch-related type is kept as its string code and mapped back through
		// lookupByCode, with a fixed default code when the key is absent.
		return TSLaunchSettingType.lookupByCode(prefs.getString(
				TS_WHEN_LAUNCHING, "SCREEN"));
	}

	@Override
	public TSLaunchContentsType getLaunchContentsType() {
		return TSLaunchContentsType.lookupByCode(prefs.getString(
				TS_WINDOW_CONTENTS, "CURR"));
	}

	@Override
	public TSLaunchStartType getLaunchStartType() {
		return TSLaunchStartType.lookupByCode(prefs.getString(TS_LAUNCH_START,
				"PREV"));
	}

	@Override
	public TSLaunchLabelType getLaunchLabelType() {
		return TSLaunchLabelType.lookupByCode(prefs.getString(TS_LAUNCH_LABEL,
				"CURR"));
	}

	@Override
	public void setLaunchSettingType(TSLaunchSettingType type) {
		prefs.edit().putString(TS_WHEN_LAUNCHING, type.getCode()).apply();
	}

	@Override
	public void setLaunchContentsType(TSLaunchContentsType type) {
		prefs.edit().putString(TS_WINDOW_CONTENTS, type.getCode()).apply();
	}

	@Override
	public void setLaunchStartType(TSLaunchStartType type) {
		prefs.edit().putString(TS_LAUNCH_START, type.getCode()).apply();
	}

	@Override
	public void setLaunchLabelType(TSLaunchLabelType type) {
		prefs.edit().putString(TS_LAUNCH_LABEL, type.getCode()).apply();
	}

	@Override
	public DateTime getLaunchStartDate() {
		// With nothing stored, each call returns the time of that call rather than a fixed date.
		return new DateTime(prefs.getLong(TS_LAUNCH_START_DATE, DateTime.now()
				.getMillis()));
	}

	@Override
	public void setLaunchStartDate(DateTime date) {
		prefs.edit().putLong(TS_LAUNCH_START_DATE, date.getMillis()).apply();
	}

	@Override
	public void saveLaunchProperties(LoggerLaunchProperties props) {
		// A null argument is saved as the empty string, the same value getSavedLaunchProperties
		// treats as nothing saved.
		if (props == null) {
			prefs.edit().putString(LAUNCH_PROPS, "").apply();
		} else {
			// Called before serializing; loading reverses it with applyMillisToDates, so the two
			// calls must stay paired.
			props.setMillisFromDates();
			prefs.edit().putString(LAUNCH_PROPS, gson.toJson(props)).apply();
		}
	}

	@Override
	public LoggerLaunchProperties getSavedLaunchProperties() {
		String savedValue = prefs.getString(LAUNCH_PROPS, "");
		LoggerLaunchProperties savedProps;
		// An empty or missing value yields null rather than a default properties object.
		if (savedValue.equals("")) {
			savedProps = null;
		} else {
			savedProps = gson.fromJson(savedValue, LoggerLaunchProperties.class);
			savedProps.applyMillisToDates();
		}
		return savedProps;
	}

	@Override
	public void saveSensorCollection(List<Sensor> sensorList) {
		if (sensorList == null) {
			prefs.edit().putString(LAUNCH_SENSORS, "").apply();
		} else {
			List<SensorBasic> sensorsToSave = new ArrayList<SensorBasic>();
			for (Sensor theSensor : sensorList) {
				// Only SensorBasic instances are kept; any other Sensor in the list is dropped
				// without notice.
				if (theSensor instanceof SensorBasic) {
					sensorsToSave.add((SensorBasic) theSensor);
				}
			}
			// Serialized as an array with an explicit SensorBasic[] type so the registered adapter
			// is applied to each element.
			String json = gson.toJson(sensorsToSave.toArray(),
					SensorBasic[].class);
			prefs.edit().putString(LAUNCH_SENSORS, json).apply();
		}
	}

	@Override
	public List<Sensor> getSavedSensorCollection(String modelNumber) {
		String savedValue = prefs.getString(LAUNCH_SENSORS, "");
		List<Sensor> theSensors;
		if (savedValue.equals("")) {
			theSensors = null;
		} else {
			theSensors = OnsetUtil.constructInitialSensorCollection(context,
					modelNumber, this);

			SensorBasic[] savedList = gson.fromJson(savedValue, SensorBasic[].class);

			for (Sensor destSensor : theSensors) {
				for (SensorBasic savedSensor : savedList) {
					if (savedSensor.getSensorType().equals(destSensor.getSensorType())) {
						// The cast assumes any constructed sensor whose type matches a saved one
						// is a SensorBasic; if several saved entries share a type, each is applied
						// in order.
						SensorBasic destSensorBasic = (SensorBasic) destSensor;
						destSensorBasic.applySavedProperties(savedSensor);
					}
				}
			}
		}

		return theSensors;
	}

	@Override
	public void enableDiagnosticSharing() {
		prefs.edit().putBoolean(DIAGNOSTICS_ENABLED, true).apply();
	}

	@Override
	public void disableDiagnosticSharing() {
		prefs.edit().putBoolean(DIAGNOSTICS_ENABLED, false).apply();
	}

	@Override
	public boolean isDiagnosticSharingEnabled() {
		// Defaults to true, so diagnostic sharing is on until the user turns it off.
		return prefs.getBoolean(DIAGNOSTICS_ENABLED, true);
	}

	@Override
	public void enableTimeSaveReadout() {
		prefs.edit().putBoolean(TIMESAVE_READOUT_ENABLED, true).apply();
	}

	@Override
	public void disableTimeSaveReadout() {
		prefs.edit().putBoolean(TIMESAVE_READOUT_ENABLED, false).apply();
	}

	@Override
	public boolean isTimeSaveReadoutEnabled() {
		return prefs.getBoolean(TIMESAVE_READOUT_ENABLED, false);
	}

	@Override
	public void setReadoutFileFormatType(Format format) {
		// Stored via toString and read via valueOf, so the two agree only while toString returns
		// the constant name; the default read is "XLSX".
		prefs.edit().putString(TS_READOUT_FORMAT, format.toString()).apply();
	}

	@Override
	public Format getReadoutFileFormatType() {
		return Format.valueOf(prefs.getString(TS_READOUT_FORMAT, "XLSX"));
	}

	@Override
	public boolean isAutoShareEmailEnabled() {
		return prefs.getBoolean(AUTO_SHARE_EMAIL_ENABLED, false);
	}

	@Override
	public void enableAutoShareEmail() {
		prefs.edit().putBoolean(AUTO_SHARE_EMAIL_ENABLED, true).apply();
	}

	@Override
	public void disableAutoShareEmail() {
		prefs.edit().putBoolean(AUTO_SHARE_EMAIL_ENABLED, false).apply();
	}

	@Override
	public void addReadoutRecipient(String recipient) {
		LOG.info("Adding auto share readout recipient {} to the list.",
				recipient);
		// The stored set is copied into a new HashSet instead of changed in place, as
		// SharedPreferences requires for sets returned by getStringSet.
		Set<String> recipients = prefs.getStringSet(
				AUTO_SHARE_EMAIL_RECIPIENTS, new HashSet<String>());
		Set<String> newRecipients = new HashSet<>();
		newRecipients.addAll(recipients);
		newRecipients.add(recipient);
		prefs.edit()
				.putStringSet(AUTO_SHARE_EMAIL_RECIPIENTS, newRecipients)
				.apply();
	}

	@Override
	public void removeReadoutRecipient(String recipient) {
		LOG.info("Removing auto share readout recipient {} from the list.",
				recipient);
		// Same copy-then-store pattern as addReadoutRecipient; removing an absent recipient saves
		// an unchanged set.
		Set<String> recipients = prefs.getStringSet(
				AUTO_SHARE_EMAIL_RECIPIENTS, new HashSet<String>());
		Set<String> newRecipients = new HashSet<>();
		newRecipients.addAll(recipients);
		newRecipients.remove(recipient);
		prefs.edit()
				.putStringSet(AUTO_SHARE_EMAIL_RECIPIENTS, newRecipients)
				.apply();
	}

	@Override
	public void setReadoutRecipients(Set<String> recipients) {
		LOG.info("Setting auto share readout recipient list to: {}", recipients);
		// Stores the caller's set as given, replacing the whole list.
		prefs.edit()
				.putStringSet(AUTO_SHARE_EMAIL_RECIPIENTS, recipients)
				.apply();
	}

	@Override
	public Set<String> getReadoutRecipients() {
		// Returns an empty set when no recipients have been stored.
		return prefs.getStringSet(AUTO_SHARE_EMAIL_RECIPIENTS,
				new HashSet<String>());
	}

	@Override
	public void setReadoutSubject(String subject) {
		LOG.info("Setting auto share readout subject to: {}", subject);
		prefs.edit().putString(AUTO_SHARE_EMAIL_SUBJECT, subject).apply();
	}

	@Override
	public String getReadoutSubject() {
		// Null, not an empty string, signals that no subject has been set.
		return prefs.getString(AUTO_SHARE_EMAIL_SUBJECT, null);
	}

	@Override
	public DateTime lastFirmwareApiCheck() {
		long millis = prefs.getLong(LAST_FW_CHECK, -1);
		// -1 marks "never checked"; the result then looks two days old, so a check is treated as
		// due under any interval of up to two days.
		if (millis == -1) {
			return DateTime.now().minusDays(2);
		}
		return new DateTime(millis);
	}

	@Override
	public void setLastFirmwareApiCheck(DateTime lastCheck) {
		prefs.edit().putLong(LAST_FW_CHECK, lastCheck.getMillis()).apply();
	}

	@Override
	public void setHoboLinkUser(String username) {
		LOG.debug("Setting HOBOlink user to: {}", username);
		prefs.edit().putString(HOBOLINK_USERNAME, username).apply();
	}

	@Override
	public String getHoboLinkUser() {
		return prefs.getString(HOBOLINK_USERNAME, "");
	}

	@Override
	public void setHoboLinkPassword(String password) {
		LOG.debug("Setting HOBOlink password.");
		// Only the fact of the change is logged, never the value.
		prefs.edit().putString(HOBOLINK_PASSWORD, password).apply();
	}

	@Override
	public String getHoboLinkPassword() {
		return prefs.getString(HOBOLINK_PASSWORD, "");
	}

	@Override
	public void setAccountPassKey(int passKey) {
		LOG.debug("Setting account passkey.");
		prefs.edit().putInt(ACCOUNT_PASSKEY, passKey).apply();
	}

	@Override
	public int getAccountPassKey() {
		// 0 is returned when no passkey has been stored.
		return prefs.getInt(ACCOUNT_PASSKEY, 0);
	}

	@Override
	public void setHoboLinkUserId(long userId) {
		prefs.edit().putLong(HOBOLINK_USER_ID, userId).apply();
	}

	@Override
	public long getHoboLinkUserId() {
		// -1 marks that no user id is stored.
		return prefs.getLong(HOBOLINK_USER_ID, -1);
	}

	@Override
	public void setHoboLinkUploadEnabled(boolean enabled) {
		LOG.debug("Setting HOBOlink upload enabled state to {}", enabled);
		prefs.edit().putBoolean(HOBOLINK_UPLOAD_ENABLED, enabled).apply();
	}

	@Override
	public boolean isUploadEnabled() {
		return prefs.getBoolean(HOBOLINK_UPLOAD_ENABLED, false);
	}

	@Override
	public void logoutUser() {
		// Clears the account and upload-enabled keys; each removal is a separate edit, and
		// settings such as Wi-Fi-only and the service URLs are left in place.
		prefs.edit().remove(HOBOLINK_USERNAME).apply();
		prefs.edit().remove(HOBOLINK_PASSWORD).apply();
		prefs.edit().remove(ACCOUNT_PASSKEY).apply();
		prefs.edit().remove(HOBOLINK_USER_ID).apply();
		prefs.edit().remove(HOBOLINK_UPLOAD_ENABLED).apply();
	}

	@Override
	public void setWiFiOnly(boolean onlyWiFi) {
		LOG.debug("Setting WiFi Only upload to {}", onlyWiFi);
		prefs.edit().putBoolean(WIFI_ONLY_UPLOAD, onlyWiFi).apply();
	}

	@Override
	public boolean isWiFiOnly() {
		return prefs.getBoolean(WIFI_ONLY_UPLOAD, false);
	}

	@Override
	public void setHobolinkURL(String hobolinkURL) {
		prefs.edit().putString(HOBOLINK_URL, hobolinkURL).apply();
	}

	@Override
	public String getHobolinkURL() {
		// The same default endpoint is returned by getFirmwareUrl when no URL is stored.
		return prefs.getString(HOBOLINK_URL,
				"https://webservice.datalink.example/");
	}

	@Override
	public void setFirmwareURL(String firmwareURL) {
		prefs.edit().putString(FIRMWARE_URL, firmwareURL).apply();
	}

	@Override
	public String getFirmwareUrl() {
		return prefs.getString(FIRMWARE_URL,
				"https://webservice.datalink.example/");
	}

	@Override
	public void setDeviceListSelection(Advertisement.AdvertisementType listType) {
		// Stored as an ordinal like the units setting, so the order of AdvertisementType constants
		// must stay stable.
		prefs.edit().putInt(DEVICE_LIST_SELECTION, listType.ordinal()).apply();
	}

	@Override
	public Advertisement.AdvertisementType deviceListSelection() {
		// With nothing stored, the first AdvertisementType constant is returned.
		return Advertisement.AdvertisementType.values()[prefs.getInt(DEVICE_LIST_SELECTION,
				0)];
	}

	@Override
	public boolean isDefaultUploadGateway() {
		return prefs.getBoolean(DEFAULT_UPLOAD_OPTION, false);
	}

	@Override
	public void setDefaultUploadGateway(boolean defaultUploadGateway) {
		prefs.edit().putBoolean(DEFAULT_UPLOAD_OPTION, defaultUploadGateway)
				.apply();
	}

	@Override
	public boolean isUseMxGatewaysTapped() {
		return prefs.getBoolean(USE_MX_GATEWAYS_TAPPED, false);
	}

	@Override
	public void setUseMxGatewaysTapped(boolean isTapped) {
		prefs.edit().putBoolean(USE_MX_GATEWAYS_TAPPED, isTapped).apply();
	}

	@Override
	public int getPreviouslySavedVersion() {
		// 0 is returned when no version has ever been saved, as on a fresh install.
		return prefs.getInt(SAVED_VERSION, 0);
	}

	@Override
	public void setSavedVersion(int versionCode) {
		prefs.edit().putInt(SAVED_VERSION, versionCode).apply();
	}
}
