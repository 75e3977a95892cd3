/*
 * Holds one set of readings taken from a device: temperature, humidity, battery percentage, CO2,
 * water depth, differential and absolute pressure, light, millivolts and pH. It is a plain mutable
 * holder with one getter and one setter per value. No value is validated, so any number is stored
 * as given.
 */
package com.dalmetor.hobo.device.sensors;

public class SensorReadings {
    /**
     * Fields start at Java defaults, so a reading that was never set reads back as 0 and cannot be
     * told apart from a genuine zero.
     */
    private double deviceScaledTemp;
    private double deviceScaledHumidity;
    private int deviceScaledBatteryAsPercentage;
    /**
     * CO2 is stored as an int rather than as a scaled floating-point value.
     */
    private int deviceRawCO2;
    private float deviceScaledWaterDepth;
    private float deviceScaledDiffPres;
    private double deviceScaledAbsPres;
    private double deviceScaledLight;
    private double deviceScaledMV;
    private double deviceScaledPH;

    public SensorReadings(){}

    /**
     * Covers only temperature, humidity and battery; every other reading stays 0 until its setter
     * is called.
     */
    public SensorReadings(double scaledTemp, double scaledRH, int batteryPercentage){
        this.deviceScaledTemp = scaledTemp;
        this.deviceScaledHumidity = scaledRH;
        this.deviceScaledBatteryAsPercentage = batteryPercentage;
    }

    public double getScaledTemp() {
        return deviceScaledTemp;
    }

    public void setScaledTemp(double deviceScaledTemp) {
        this.deviceScaledTemp = deviceScaledTemp;
    }

    public double getScaledHumidity() {
        return deviceScaledHumidity;
    }

    public void setScaledHumidity(double deviceScaledHumidity) {
        this.deviceScaledHumidity = deviceScaledHumidity;
    }

    public int getBatteryPercentage() {
        return deviceScaledBatteryAsPercentage;
    }

    public void setBatteryPercentage(int deviceScaledBatteryAsPercentage) {
        this.deviceScaledBatteryAsPercentage = deviceScaledBatteryAsPercentage;
    }

    public int getRawCO2() {
        return deviceRawCO2;
    }

    public void setRawCO2(int deviceRawCO2) {
        this.deviceRawCO2 = deviceRawCO2;
    }

    public float getScaledWaterDepth() {
        return deviceScaledWaterDepth;
    }

    public void setScaledWaterDepth(float deviceScaledWaterDepth) {
        this.deviceScaledWaterDepth = deviceScaledWaterDepth;
    }

    public float getScaledDiffPres() {
        return deviceScaledDiffPres;
    }

    public void setScaledDiffPres(float deviceScaledDiffPres) {
        this.deviceScaledDiffPres = deviceScaledDiffPres;
    }

    public double getScaledAbsPres() {
        return deviceScaledAbsPres;
    }

    public void setScaledAbsPres(double deviceScaledAbsPres) {
        this.deviceScaledAbsPres = deviceScaledAbsPres;
    }

    public double getScaledLight() {
        return deviceScaledLight;
    }

    public void setScaledLight(double deviceScaledLight) {
        this.deviceScaledLight = deviceScaledLight;
    }

    /**
     * The millivolt and pH accessors keep the device prefix in their names, unlike the other
     * getters and setters.
     */
    public void setDeviceScaledMV(double deviceScaledMV) {
        this.deviceScaledMV = deviceScaledMV;
    }

    public double getDeviceScaledMV(){
        return deviceScaledMV;
    }

    public void setDeviceScaledPH(double deviceScaledPH) {
        this.deviceScaledPH = deviceScaledPH;
    }

    public double getDeviceScaledPH(){
        return deviceScaledPH;
    }
}
