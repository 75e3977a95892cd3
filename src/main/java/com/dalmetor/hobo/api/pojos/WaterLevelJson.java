/*
 * Water level reference data for one sensor channel, nested under water_level in SensorUploadJson
 * and set only by its water level constructor. It pairs a reference level and a water density,
 * each with its own unit string, and keeps the time of the reference as a string.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class WaterLevelJson {

	@SerializedName("reference_water_level")
	private Float referenceWaterLevel;

	@SerializedName("reference_water_level_units")
	private String referenceWaterLevelUnits;

	@SerializedName("reference_water_level_time")
	private String referenceWaterLevelTime;

	/**
	 * Both numeric fields are Float, so their values are held at single precision before
	 * serialization.
	 */
	@SerializedName("water_density")
	private Float waterDensity;

	@SerializedName("water_density_units")
	private String waterDensityUnits;

	public WaterLevelJson(final Float referenceWaterLevel, final String referenceWaterLevelUnits,
			final String referenceWaterLevelTime, final Float waterDensity, final String waterDensityUnits) {

		this.referenceWaterLevel = referenceWaterLevel;
		this.referenceWaterLevelUnits = referenceWaterLevelUnits;
		this.referenceWaterLevelTime = referenceWaterLevelTime;
		this.waterDensity = waterDensity;
		this.waterDensityUnits = waterDensityUnits;

	}

}
