/*
 * Stop settings nested under stop_settings in ConfigJson: a stop option string, a wrap flag, a
 * delay in seconds, a stop date, and a flag for stopping with the button.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class StopSettingsJson {

	@SerializedName("stop_logging_option")
	private String stopLoggingOption;

	@SerializedName("wrap_enabled")
	private Boolean wrapEnabled;

	@SerializedName("stop_after_seconds")
	private Integer stopAfterSeconds;

	@SerializedName("stop_date")
	private String stopDate;

	@SerializedName("allow_stop_with_button")
	private Boolean allowStopWithButton;

	/**
	 * Values are stored as given, with no check that the delay or the date fits the stop option;
	 * null arguments stay null.
	 */
	public StopSettingsJson(final String stopLoggingOption, final Boolean wrapEnabled,
			final Integer stopAfterSeconds, final String stopDate, final Boolean allowStopWithButton) {

		this.stopLoggingOption = stopLoggingOption;
		this.wrapEnabled = wrapEnabled;
		this.stopAfterSeconds = stopAfterSeconds;
		this.stopDate = stopDate;
		this.allowStopWithButton = allowStopWithButton;

	}

}
