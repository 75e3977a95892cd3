/*
 * Lists the sensor kinds with their display data: a unit text plus integers for chart color, full
 * label, short name and measurement type, read through plain getters. Several kinds share
 * identical data, such as the four thermistor kinds and the three humidity kinds, so code that
 * must tell them apart has to compare the constants themselves rather than these values.
 */
package com.dalmetor.hobo.device.sensors;

import com.dalmetor.hobo.R;

public enum SensorType {
    CXTRANSPORT_THERMISTOR("\u2109", R.color.temperature, R.string.temperature_sensor, R.string.temperature_short_name, R.string.measurement_type_temp),
    THERMISTOR("\u2109", R.color.temperature, R.string.temperature_sensor, R.string.temperature_short_name, R.string.measurement_type_temp),
    WATER_THERMISTOR("\u2109", R.color.temperature, R.string.temperature_sensor, R.string.temperature_short_name, R.string.measurement_type_temp),
    SI7051_THERMISTOR("\u2109", R.color.temperature, R.string.temperature_sensor, R.string.temperature_short_name, R.string.measurement_type_temp),
    GE_CHIPCAP2_RH("%", R.color.humidity, R.string.humidity_sensor, R.string.humidity, R.string.measurement_type_humidity),
    RH_SENSIRION_SHT75("%", R.color.humidity, R.string.humidity_sensor, R.string.humidity, R.string.measurement_type_humidity),
    RH_SENSIRION_SHT31("%", R.color.humidity, R.string.humidity_sensor, R.string.humidity, R.string.measurement_type_humidity),
    CARBON_DIOXIDE("ppm", R.color.co2, R.string.co2_sensor, R.string.co2, R.string.measurement_type_co2),
    DIFFERENTIAL_PRESSURE("psi", R.color.temperature, R.string.diff_pres_sensor, R.string.diff_pres_short_name, R.string.measurement_type_diff_press),
    ABSOLUTE_PRESSURE("psi", R.color.temperature, R.string.abs_pres_sensor, R.string.abs_pres_short_name, R.string.measurement_type_abs_press),
    /**
     * WATER_DEPTH and BARO_PRES reuse the absolute-pressure label resource, and LIGHT uses its
     * short-name resource as its label too.
     */
    WATER_DEPTH("ft", R.color.temperature, R.string.abs_pres_sensor, R.string.water_level, R.string.measurement_type_water_level),
    LIGHT("lum", R.color.temperature, R.string.light_short_name, R.string.light_short_name, R.string.measurement_type_light),
    MILLIVOLTS("mV", R.color.temperature, R.string.millivolt_sensor, R.string.millivolt_short_name, R.string.measurement_type_millivolts),
    PH("pH", R.color.temperature, R.string.ph_sensor, R.string.pH_short_name, R.string.measurement_type_pH),
    /**
     * The battery kinds pass a literal int as chartColor rather than an R.color id. getChartColor
     * therefore returns that literal for them and a resource id for the other kinds.
     */
    BATTERYTYPE_00("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    BATTERYTYPE_11("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    BATTERYTYPE_13("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    BATTERYTYPE_2200("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    BATTERYTYPE_2300("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    BATTERYTYPE_2500("V", 0xFF00FF00, R.string.battery_name, R.string.battery_short_name, R.string.measurement_type_battery),
    DEWPOINT("\u2109", R.color.dewpoint, R.string.dewpoint_sensor, R.string.dew_point_short_name, R.string.measurement_type_dew_point),
    BARO_PRES("psi", R.color.temperature, R.string.abs_pres_sensor, R.string.baro_pres_short_name, R.string.measurement_type_baro_press);

    /**
     * Arguments map in order onto the five final fields, so each new constant must supply all
     * five.
     */
    SensorType( String pUnitDescription, int pChartColor, int pLabel, int pBaseShortName, int pMeasurementType ) {
        unitDescription = pUnitDescription;
        chartColor = pChartColor;
        label = pLabel;
        baseShortName = pBaseShortName;
        measurementType = pMeasurementType;
    }

    public String getUnitDescription() {
        return unitDescription;
    }
    public int getChartColor() {
        return chartColor;
    }
    public int getLabel() { return label; }
    public int getBaseShortName() { return baseShortName; }
    public int getMeasurementType() {
        return measurementType;
    }

    private final String unitDescription;
    private final int chartColor;
    private final int label;
    private final int baseShortName;
    private final int measurementType;

    /**
     * Keeps one copy of values(), which builds a new array on each call. Its order follows
     * declaration order, so any indexing into it depends on the constants keeping their positions.
     */
    public static final SensorType[] values = SensorType.values();
}
