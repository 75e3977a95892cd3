/*
 * One entry of the logging_intervals list in LoggingSettingsJson, holding an interval, a sample
 * count and a sort order. All three are nullable Integers set only by the constructor.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class LoggingIntervalJson {

	@SerializedName("interval")
	private Integer interval;

	@SerializedName("sample_count")
	private Integer sampleCount;

	@SerializedName("sort_order")
	private Integer sortOrder;

	public LoggingIntervalJson(final Integer interval, final Integer sampleCount, final Integer sortOrder) {
		this.interval = interval;
		this.sampleCount = sampleCount;
		this.sortOrder = sortOrder;
	}

}
