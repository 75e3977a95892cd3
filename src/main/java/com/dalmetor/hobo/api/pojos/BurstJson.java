/*
 * Burst logging limits for one sensor, nested under burst in SensorUploadJson, with separate
 * enable flags for the low limit and the high limit.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class BurstJson {

	@SerializedName("burst_low_enabled")
	private Boolean burstLowEnabled;

	@SerializedName("burst_high_enabled")
	private Boolean burstHighEnabled;

	/**
	 * The limits are stored as given; nothing here checks how the low limit relates to the high
	 * one.
	 */
	@SerializedName("burst_low_limit")
	private Double burstLowLimit;

	@SerializedName("burst_high_limit")
	private Double burstHighLimit;

	public BurstJson(final Boolean burstLowEnabled, final Boolean burstHighEnabled, final Double burstLowLimit,
			final Double burstHighLimit) {
		this.burstLowEnabled = burstLowEnabled;
		this.burstHighEnabled = burstHighEnabled;
		this.burstLowLimit = burstLowLimit;
		this.burstHighLimit = burstHighLimit;
	}

}
