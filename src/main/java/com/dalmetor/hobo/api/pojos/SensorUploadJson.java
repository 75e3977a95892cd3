/*
 * Describes one sensor channel for the sensors list in ConfigJson, with identity and state fields
 * plus optional nested settings. Three constructors cover the cases: the base one sets only the
 * six channel fields, one also adds the burst, alarm and altitude calibration blocks, and one adds
 * a water level block. Both longer constructors delegate to the base one first. Any nested field
 * that a constructor does not set stays null.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Object representing the Java representation of the Sensor Upload in JSON format
 */
public class SensorUploadJson {
    @SerializedName("channel_number")
    private Integer channelNumber;
    @SerializedName("sid")
    private Integer sid;
    @SerializedName("serial_number")
    private String serialNumber;
    @SerializedName("measurement_type")
    private String measurementType;
    @SerializedName("derived")
    private Boolean derived;
    @SerializedName("enabled")
    private Boolean enabled;

    /**
     * These four fields stay null unless a longer constructor sets them. No constructor sets
     * waterLevel together with the other three.
     */
    @SerializedName("burst")
    private BurstJson burst;
    @SerializedName("alarms")
    private AlarmsJson alarms;
    @SerializedName("altitude_calibration")
    private AltitudeCalibrationJson altitudeCalibration;
    @SerializedName("water_level")
    private WaterLevelJson waterLevel;

    public SensorUploadJson(final Integer channelNumber, final Integer sid, final String serialNumber,
                            final String measurementType, final Boolean derived, final Boolean enabled) {
        this.channelNumber = channelNumber;
        this.sid = sid;
        this.serialNumber = serialNumber;
        this.measurementType = measurementType;
        this.derived = derived;
        this.enabled = enabled;
    }

    // Burst, alarms and altitude calibration
    public SensorUploadJson(final Integer channelNumber, final Integer sid, final String serialNumber,
                            final String measurementType, final Boolean derived, final Boolean enabled,
                            final BurstJson burst, final AlarmsJson alarms,
                            final AltitudeCalibrationJson altitudeCalibration) {

        // Delegating keeps the six shared fields assigned in one place, so a new shared field only
        // needs adding to the base constructor.
        this(channelNumber, sid, serialNumber, measurementType, derived, enabled);
        this.burst = burst;
        this.alarms = alarms;
        this.altitudeCalibration = altitudeCalibration;
    }

    // Water Level
    public SensorUploadJson(final Integer channelNumber, final Integer sid, final String serialNumber,
                            final String measurementType, final Boolean derived, final Boolean enabled,
                            final WaterLevelJson waterLevel) {

        // Only waterLevel is set here, so burst, alarms and altitudeCalibration stay null for
        // water level channels.
        this(channelNumber, sid, serialNumber, measurementType, derived, enabled);
        this.waterLevel = waterLevel;
    }

}
