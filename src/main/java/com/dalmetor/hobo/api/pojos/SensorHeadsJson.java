/*
 * Describes one sensor head for the sensor_heads list in ConfigJson by its serial number, firmware
 * version, range and calibration time, all held as strings.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class SensorHeadsJson {

	@SerializedName("serial_number")
	private String serialNumber;

    @SerializedName("firmware_version")
	private String firmwareVersion;

	@SerializedName("sensor_range")
	private String sensorRange;

	/**
	 * The calibration time is kept as a ready-formatted string, so the caller decides its format.
	 */
	@SerializedName("calibration_timestamp")
	private String calibrationTimestamp;

	public SensorHeadsJson(final String serialNumber, final String firmwareVersion, final String sensorRange,
			final String calibrationTimestamp) {

		this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
		this.sensorRange = sensorRange;
		this.calibrationTimestamp = calibrationTimestamp;

	}

}
