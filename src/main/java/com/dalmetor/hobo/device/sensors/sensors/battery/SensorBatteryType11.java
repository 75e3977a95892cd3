/*
 * Battery sensor that converts a raw count to volts against a 2.5 V reference over 128 steps. It
 * maps 1.8 to 3.0 V linearly onto 0 to 100 percent. transfer returns volts, unit conversion is a
 * pass-through, and copySensor and the Parcelable creator rebuild instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

public class SensorBatteryType11 extends BasicBattery {

    // Battery thresholds
    private static final double BATTERY_FULL_VOLTAGE = 3;
    private static final double BATTERY_DEAD_VOLTAGE = 1.8;
    /**
     * This 1.2 V span is the divisor for the offset above the dead voltage.
     */
    private static final double BATTERY_DELTA_VOLTAGE = BATTERY_FULL_VOLTAGE
            - BATTERY_DEAD_VOLTAGE;

    /**
     * A private constructor
     *
     * @param in the parcel to read the sensor from
     */
    private SensorBatteryType11(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType11 constructor
     */
    public SensorBatteryType11() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_11);
    }

    // x = (0-128) / (128) * vRef
    @Override
    public double getScaledBattery(short rawBattery) {
        double vRefValue = 2.5;
        // Each count is 2.5/128 V, about 19.5 mV, so raw 128 gives 2.5 V.
        double batteryVoltage = (vRefValue / 128.0) * rawBattery;
        return batteryVoltage;
    }

    @Override
    public int getScaledBatteryLevelAsPercentage(double b) {
        // Clamping both ends keeps the result in 0 to 100 however far the reading strays.
        if (b < BATTERY_DEAD_VOLTAGE) {
            // Floor at 0%
            b = BATTERY_DEAD_VOLTAGE;
        }
        if (b > BATTERY_FULL_VOLTAGE) {
            // Cap at 100%
            b = BATTERY_FULL_VOLTAGE;
        }
        // For example, 2.5 V gives 0.7/1.2 = 0.583, which becomes 58 because the int cast
        // truncates rather than rounds.
        double batteryPct = (b - BATTERY_DEAD_VOLTAGE) / BATTERY_DELTA_VOLTAGE;

        return (int) (batteryPct * 100);
    }

    @Override
    public Sensor copySensor() {
        SensorBatteryType11 dest = new SensorBatteryType11();
        // The new instance already has its sensor type from the no-arg constructor. It is passed
        // first and this second.
        super.copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        double returnVal;
        // The int is narrowed to short before scaling, and userUnits is not read.
        returnVal = this.getScaledBattery((short) theValue);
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
    public static final Parcelable.Creator<SensorBatteryType11> CREATOR = new Parcelable.Creator<SensorBatteryType11>() {
        @Override
        public SensorBatteryType11 createFromParcel(Parcel source) {
            return new SensorBatteryType11(source);
        }

        @Override
        public SensorBatteryType11[] newArray(int size) {
            return new SensorBatteryType11[size];
        }
    };
}
