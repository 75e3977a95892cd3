/*
 * Start settings nested under start_settings in ConfigJson: a start option string, an optional
 * start date, an optional delay in seconds, and a flag for restarting with the button.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class StartSettingsJson {
	
	@SerializedName("start_logging_option")
	private String startLoggingOption;
	
	@SerializedName("start_date")
	private String startDate;
	
	/**
	 * Both a start date and a delay can be supplied; the constructor does not check either against
	 * the chosen option.
	 */
	@SerializedName("start_after_seconds")
	private Integer startAfterSeconds;
	
	@SerializedName("allow_button_restart")
	private Boolean allowButtonRestart;
	
	public StartSettingsJson(final String startLoggingOption, final String startDate, final Integer startAfterSeconds,
			final Boolean allowButtonRestart) {
		
		this.startLoggingOption = startLoggingOption;
		this.startDate = startDate;
		this.startAfterSeconds = startAfterSeconds;
		this.allowButtonRestart = allowButtonRestart;
		
	}
	
}
