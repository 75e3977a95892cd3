/*
 * Models a pH sensor whose value is either a 32-bit float carried in the raw reading or a pH
 * computed from two dependency sensors. transfer chooses the path from sensorStatsType. A non-zero
 * value reinterprets the raw int's bits as a float. Zero reads a temperature from
 * sensorDependencies index 0 and a calibrated millivolt value from index 1, then feeds them to
 * getPH. Units are never converted.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SensorPH extends SensorBasic {

    public static final Parcelable.Creator<SensorPH> CREATOR = new Parcelable.Creator<SensorPH>() {
        @Override
        public SensorPH createFromParcel(Parcel source) {
            return new SensorPH(source);
        }

        @Override
        public SensorPH[] newArray(int size) {
            return new SensorPH[size];
        }
    };

    private SensorPH(Parcel in) {
        super(in);
    }

    public SensorPH(){
        super.setSensorType(SensorType.PH);
        super.setSensorBitSize(32);
        super.setRangeHighLimit(12);
        super.setRangeLowLimit(2);
    }

    @Override
    public Sensor copySensor() {
        SensorPH dest = new SensorPH();
        copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        double transfer32RealValue;
        // The zero path needs sensorDependencies filled with a SensorBasic temperature sensor
        // first and a SensorMilliVolts second; otherwise the get or the casts fail.
        if (sensorStatsType != 0)
            transfer32RealValue = transfer32RealValue(theValue);
        else{
            SensorBasic tempSensor = (SensorBasic) sensorDependencies.get(0);
            double tempC = tempSensor.transfer(tempSensor.getSensorRawValue(), ValueUnits.SI);
            SensorMilliVolts mVSensor = (SensorMilliVolts)sensorDependencies.get(1);
            transfer32RealValue = getPH(tempC, mVSensor.calibratedValue());
        }

        return transfer32RealValue;
    }

    public float getRawPHValue(byte[] bytes, int sensorStart) {
        // If sensorStart + 4 runs past the array, copyOfRange pads with zero bytes; a start beyond
        // the array length throws.
        ByteBuffer valueBuffer = ByteBuffer.wrap(Arrays.copyOfRange(bytes, sensorStart, sensorStart + 4));
        valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return valueBuffer.getFloat();
    }

    public static double getPH(double tempC, double mV) {
        /**
         * Formula is -1*mV*faraday/log(10)/R/(Temp + kelvin)/VtoMV + centerPt
         */
        double proportionality  = -1.0;
        double faraday          = 96485.0;      // Coulombs per mol
        double a                = 2.303;        // log(10)
        double avagadros        = 8.314;        // N/m/K/mol
        double kelvin           = 273.16;
        double vtomv            = 1000.0;
        double centerPt         = 7.0;

        // Example at 25 °C: mV 0 gives exactly 7.0, while mV 59.16 flips to -59.16 and scales by
        // 96485/2.303/8.314/298.16/1000 to about -1.0, giving a pH of about 6.0.
        double flippedmV        = (mV*proportionality); //After flipping the graph

        return ((centerPt + (flippedmV*faraday/a/avagadros/(tempC + kelvin)/vtomv)));
    }

    private double transfer32RealValue(int rawValue) {
        // putInt writes big-endian and wrap reads big-endian, so the float has exactly the bit
        // pattern of rawValue.
        byte[] rawBytes = ByteBuffer.allocate(4).putInt(rawValue).array();
        return ByteBuffer.wrap(rawBytes).getFloat();
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        return inValue;
    }
}
