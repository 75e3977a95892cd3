/*
 * Battery sensor that scales raw counts to volts at 1.2/45.9 V per count. It maps 2.9 to 3.5 V
 * onto 0 to 100 percent through four linear segments of 25% each, and the narrowest segments sit
 * at the bottom. transfer returns volts, and unit conversion passes values through. copySensor and
 * the Parcelable creator rebuild instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

public class SensorBatteryType2300 extends BasicBattery {

    /**
     * A private constructor
     *
     * @param in the parcel to read the sensor from
     */
    private SensorBatteryType2300(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType2300 constructor
     */
    public SensorBatteryType2300() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_2300);
    }

    @Override
    public double getScaledBattery(short rawBattery) {
        // The float literal 1.20f makes the product a float before the double division. Raw 130
        // gives about 3.40 V.
        return (1.20f * rawBattery) / (45.90);
    }

    @Override
    public int getScaledBatteryLevelAsPercentage(double b) {
        int batteryPct;

        // Both ends are handled here, so calculatePercentage only sees voltages strictly between
        // 2.9 and 3.5.
        if (b >= 3.5) {
            batteryPct = 100;
        } else if (b <= 2.9) {
            batteryPct = 0;
        } else {
            batteryPct = calculatePercentage(b);
        }

        return batteryPct;
    }

    // Piecewise linear interpolation over four 25% segments
    private int calculatePercentage(double batteryVoltage) {
        int batteryPercentage;
        int baseBatteryPercentage;
        double baseVoltage;

        // This first chain picks each segment's base percent and lower voltage. The segments are
        // 2.9–2.95, 2.95–3.0, 3.0–3.2 and 3.2–3.5 V.
        if (batteryVoltage >= 3.2) {
            baseBatteryPercentage = 75;
            baseVoltage = 3.2;
        } else if (batteryVoltage >= 3.0) {
            baseBatteryPercentage = 50;
            baseVoltage = 3.0;
        } else if (batteryVoltage >= 2.95) {
            baseBatteryPercentage = 25;
            baseVoltage = 2.95;
        } else {
            baseBatteryPercentage = 0;
            baseVoltage = 2.9;
        }

        double batteryDelta = (batteryVoltage - baseVoltage);
        // This chain repeats the thresholds above to choose the segment width: 0.3, 0.2, or 0.05
        // for both lower segments. The two chains must change together. For example, 3.1 V gives
        // (int)(0.1/0.2*25) = 12, plus base 50, so 62.
        if (batteryVoltage >= 3.2) {
            batteryPercentage = (int) ((batteryDelta / 0.3) * 25);
        } else if (batteryVoltage >= 3.0) {
            batteryPercentage = (int) ((batteryDelta / 0.2) * 25);
        } else {
            batteryPercentage = (int) ((batteryDelta / 0.05) * 25);
        }

        batteryPercentage += baseBatteryPercentage;

        return batteryPercentage;
    }

    @Override
    public Sensor copySensor() {
        // The no-arg constructor supplies the sensor type, and the common fields are copied from
        // this into the new instance.
        SensorBatteryType2300 dest = new SensorBatteryType2300();
        super.copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {

        // theValue is narrowed to short, and userUnits is not read.
        double returnVal = this.getScaledBattery((short) theValue);

        return returnVal;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
                                     ValueUnits desUnits) {
        float outValue;
        outValue = inValue;
        return outValue;
    }

    /**
     * createFromParcel uses the private parcel constructor, which does not call setSensorType
     * itself.
     */
    public static final Parcelable.Creator<SensorBatteryType2300> CREATOR = new Parcelable.Creator<SensorBatteryType2300>() {
        @Override
        public SensorBatteryType2300 createFromParcel(Parcel source) {
            return new SensorBatteryType2300(source);
        }

        @Override
        public SensorBatteryType2300[] newArray(int size) {
            return new SensorBatteryType2300[size];
        }
    };
}
