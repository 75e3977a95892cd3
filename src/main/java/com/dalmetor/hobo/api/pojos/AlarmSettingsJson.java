/*
 * Gson-mapped holder for the logger-wide alarm options, nested under alarm_settings in ConfigJson;
 * the constructor sets both fields.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class AlarmSettingsJson {

	@SerializedName("chirp_on_alarm")
	private Boolean chirpOnAlarm;

	@SerializedName("maintain_alarms_until")
	private String maintainAlarmsUntilLookupCode;

	public AlarmSettingsJson(final Boolean chirpOnAlarm, final String maintainAlarmsUntilLookupCode) {
		this.chirpOnAlarm = chirpOnAlarm;
		this.maintainAlarmsUntilLookupCode = maintainAlarmsUntilLookupCode;
	}

}
