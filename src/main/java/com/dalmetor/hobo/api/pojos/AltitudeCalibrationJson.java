/*
 * Per-sensor altitude compensation, nested under altitude_calibration in SensorUploadJson: an
 * enable flag, an altitude with its unit string, and a calibration option lookup code.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class AltitudeCalibrationJson {

	@SerializedName("altitude_comp_enabled")
	private Boolean altitudeCompEnabled;

	/**
	 * The altitude carries no unit of its own, so altitudeUnits must describe it for the value to
	 * be read correctly.
	 */
	@SerializedName("altitude")
	private Double altitude;

	@SerializedName("altitude_units")
	private String altitudeUnits;

	@SerializedName("calibration_option")
	private String calibrationOptionLookup;

	public AltitudeCalibrationJson(final Boolean altitudeCompEnabled, final Double altitude, final String altitudeUnits,
			final String calibrationOptionLookup) {

		this.altitudeCompEnabled = altitudeCompEnabled;
		this.altitude = altitude;
		this.altitudeUnits = altitudeUnits;
		this.calibrationOptionLookup = calibrationOptionLookup;

	}

}
