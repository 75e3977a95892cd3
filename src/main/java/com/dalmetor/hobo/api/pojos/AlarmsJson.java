/*
 * Per-sensor alarm thresholds, serialized under the alarms key of SensorUploadJson. The low alarm
 * and the high alarm each have an enable flag and a threshold value, and they share a sample count
 * and a trip action lookup string. Every field is a nullable wrapper set once by the constructor.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class AlarmsJson {

	@SerializedName("low_alarm_enabled")
	private Boolean lowAlarmEnabled;

	@SerializedName("high_alarm_enabled")
	private Boolean highAlarmEnabled;

	@SerializedName("low_alarm_value")
	private Double lowAlarmValue;

	@SerializedName("high_alarm_value")
	private Double highAlarmValue;

	@SerializedName("samples_before_alarm")
	private Integer samplesBeforeAlarm;

	@SerializedName("trip_action")
	private String tripAlarmActionLookup;

	/**
	 * Arguments are stored without checks, so a null flag or a null value leaves that field null.
	 */
	public AlarmsJson(final Boolean lowAlarmEnabled, final Boolean highAlarmEnabled, final Double lowAlarmValue,
			final Double highAlarmValue, final Integer samplesBeforeAlarm, final String tripAlarmActionLookup) {
		this.lowAlarmEnabled = lowAlarmEnabled;
		this.highAlarmEnabled = highAlarmEnabled;
		this.lowAlarmValue = lowAlarmValue;
		this.highAlarmValue = highAlarmValue;
		this.samplesBeforeAlarm = samplesBeforeAlarm;
		this.tripAlarmActionLookup = tripAlarmActionLookup;
	}

}
