/*
 * Logging options nested under logging_settings in ConfigJson. They hold a logging mode lookup
 * code; flags choosing whether average, maximum, minimum and standard deviation are logged; a
 * sampling interval; and a list of LoggingIntervalJson entries.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoggingSettingsJson {
	
	@SerializedName("logging_mode")
	private String loggingModeLookupCode;
	
	@SerializedName("is_log_avg")
	private Boolean isLogAvg;
	
	@SerializedName("is_log_max")
	private Boolean isLogMax;
	
	@SerializedName("is_log_min")
	private Boolean isLogMin;
	
	@SerializedName("is_log_std_dev")
	private Boolean isLogStdDev;
	
	/**
	 * The sampling interval is stored independently of the entries in loggingIntervals, and
	 * nothing here reconciles the two.
	 */
	@SerializedName("sampling_interval")
	private Integer samplingInterval;
	
	@SerializedName("logging_intervals")
	private List<LoggingIntervalJson> loggingIntervals;
	
	public LoggingSettingsJson(final String loggingModeLookupCode, final Boolean isLogAvg, final Boolean isLogMax, 
			final Boolean isLogMin, final Boolean isLogStdDev, final Integer samplingInterval, 
			final List<LoggingIntervalJson> loggingIntervals) {
		
		this.loggingModeLookupCode = loggingModeLookupCode;
		this.isLogAvg = isLogAvg;
		this.isLogMax = isLogMax;
		this.isLogMin = isLogMin;
		this.isLogStdDev = isLogStdDev;
		this.samplingInterval = samplingInterval;
		// The list is kept by reference rather than copied, so later changes to it reach the
		// serialized output.
		this.loggingIntervals = loggingIntervals;
		
	}
	
}
