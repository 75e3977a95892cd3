/*
 * Root of the configuration document that uploadConfiguration sends as its request body. It
 * combines the logger's identity, display options, location, configuration time and time zone with
 * nested logging, alarm, start and stop settings and with lists of sensor heads and sensor
 * channels. Gson writes each field under the name in its @SerializedName annotation, so renaming a
 * Java field is harmless, but changing an annotation changes the wire format. Every value comes
 * through the single constructor, and this class has no getters.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigJson {

	@SerializedName("label")
	private String label;

	@SerializedName("serial_number")
	private String serialNumber;

	@SerializedName("deployment_number")
	private Integer deploymentNumber;

	/**
	 * Unlike the other flags this is a primitive boolean, so Gson always writes it as true or
	 * false and never as null.
	 */
	@SerializedName("is_gateway_logger")
	private boolean isGatewayLogger;

	@SerializedName("is_display_metric")
	private Boolean isDisplayMetric;

	@SerializedName("is_lcd_off")
	private Boolean isLcdOff;

	@SerializedName("starting_battery_voltage")
	private Float startingBatteryVoltage;

	@SerializedName("latitude")
	private Double latitude;

	@SerializedName("longitude")
	private Double longitude;

	/**
	 * The date is held as a preformatted string; this class does no date formatting or parsing.
	 */
	@SerializedName("config_date")
	private String configDate;

	@SerializedName("config_timezone")
	private String configTimezone;

	/**
	 * The offset and the DST flag are stored apart from the zone name, so whoever builds the
	 * object must keep the three consistent.
	 */
	@SerializedName("config_timezone_offset")
	private Integer configTimezoneOffset;

	@SerializedName("is_timezone_dst_at_config_time")
	private Boolean isTimezoneDstAtConfigTime;

	@SerializedName("launch_agent")
	private String launchAgent;

	@SerializedName("group")
	private String group;

	@SerializedName("logging_settings")
	private LoggingSettingsJson loggingSettings;

	@SerializedName("alarm_settings")
	private AlarmSettingsJson alarmSettings;

	@SerializedName("start_settings")
	private StartSettingsJson startSettings;

	@SerializedName("stop_settings")
	private StopSettingsJson stopSettings;

	/**
	 * Both lists are stored by reference, so changes made to them after construction still show up
	 * when the object is serialized.
	 */
	@SerializedName("sensor_heads")
	private List<SensorHeadsJson> sensorHeads;

	@SerializedName("sensors")
	private List<SensorUploadJson> sensors;

	public ConfigJson(final String label, final String serialNumber, final Integer deploymentNumber,
			final Boolean isGatewayLogger, final Boolean isDisplayMetric, final Boolean isLcdOff,
			final Float startingBatteryVoltage, final Double latitude, final Double longitude, final String configDate,
			final String configTimezone, final Integer configTimezoneOffset,
			final Boolean isTimezoneDstAtConfigTime, final String launchAgent, final String group,
			final LoggingSettingsJson loggingSettings, final AlarmSettingsJson alarmSettings,
			final StartSettingsJson startSettings, final StopSettingsJson stopSettings,
			final List<SensorHeadsJson> sensorHeads, final List<SensorUploadJson> sensors) {

		this.label = label;
		this.serialNumber = serialNumber;
		this.deploymentNumber = deploymentNumber;
		// The Boolean argument is unboxed here, so passing null for isGatewayLogger throws
		// NullPointerException.
		this.isGatewayLogger = isGatewayLogger;
		this.isDisplayMetric = isDisplayMetric;
		this.isLcdOff = isLcdOff;
		this.startingBatteryVoltage = startingBatteryVoltage;
		this.latitude = latitude;
		this.longitude = longitude;
		this.configDate = configDate;
		this.configTimezone = configTimezone;
		this.configTimezoneOffset = configTimezoneOffset;
		this.isTimezoneDstAtConfigTime = isTimezoneDstAtConfigTime;
		this.launchAgent = launchAgent;
		this.group = group;
		this.loggingSettings = loggingSettings;
		this.alarmSettings = alarmSettings;
		this.startSettings = startSettings;
		this.stopSettings = stopSettings;
		this.sensorHeads = sensorHeads;
		this.sensors = sensors;

	}

}
