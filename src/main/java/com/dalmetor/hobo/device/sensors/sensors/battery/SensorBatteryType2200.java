/*
 * Battery sensor that converts raw counts to volts at 76.64 counts per volt. It reports charge in
 * four coarse steps, 0, 33, 66 or 100, rather than a continuous percentage. transfer returns
 * volts, and convertBetweenUnits returns 0 whatever its input. copySensor and the Parcelable
 * creator rebuild instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Battery class for the MX2200 loggers
 */
public class SensorBatteryType2200 extends BasicBattery {

    private final static Logger LOG = LoggerFactory.getLogger(SensorBatteryType2200.class);

    /**
     * Battery thresholds
     */
    private static final double MX2200_BATTERY_FULL_VOLTAGE = 2.9;
    /**
     * These thresholds must stay in descending order for the if-else chain in
     * getScaledBatteryLevelAsPercentage to pick the right step.
     */
    private static final double MX2200_BATTERY_TWO_THIRDS_VOLTAGE = 2.7;
    private static final double MX2200_BATTERY_ONE_THIRD_VOLTAGE = 2.53;

    /**
     * A private constructor
     *
     * @param in the parcel to read the sensor from
     */
    private SensorBatteryType2200(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType2200 constructor
     */
    public SensorBatteryType2200() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_2200);
    }

    @Override
    public Sensor copySensor() {
        SensorBatteryType2200 dest = new SensorBatteryType2200();

        // The new instance gets its sensor type from the no-arg constructor, then the common
        // fields are copied from this into it.
        super.copyCommonFields(dest, this);

        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        // The int is narrowed to short before scaling, and userUnits is not read.
        double returnVal = this.getScaledBattery((short) theValue);

        return returnVal;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
                                     ValueUnits desUnits) {
        // Returns 0 for every input, and srcUnits and desUnits are not read.
        float outValue = 0;
        return outValue;
    }

    @Override
    public double getScaledBattery(short rawBattery) {
        // Raw counts per volt
        double scaling = 76.6400;
        // For example, raw 210 gives 210/76.64, about 2.74 V.
        double voltage = rawBattery / scaling;
        return voltage;
    }

    @Override
    public int getScaledBatteryLevelAsPercentage(double b) {
        int batteryPct;

        // Thresholds are checked from the highest down, so the first match wins. 2.74 V fails 2.9
        // but passes 2.7 and returns 66, and exactly 2.9 V returns 100.
        if (b >= MX2200_BATTERY_FULL_VOLTAGE) {
            batteryPct = 100;
        } else if (b >= MX2200_BATTERY_TWO_THIRDS_VOLTAGE) {
            batteryPct = 66;
        } else if (b >= MX2200_BATTERY_ONE_THIRD_VOLTAGE) {
            batteryPct = 33;
        } else {
            batteryPct = 0;
        }

        return batteryPct;
    }


    /**
     * createFromParcel rebuilds through the private parcel constructor, which does not call
     * setSensorType itself.
     */
    public static final Parcelable.Creator<SensorBatteryType2200> CREATOR = new Parcelable.Creator<SensorBatteryType2200>() {
        @Override
        public SensorBatteryType2200 createFromParcel(Parcel source) {
            return new SensorBatteryType2200(source);
        }

        @Override
        public SensorBatteryType2200[] newArray(int size) {
            return new SensorBatteryType2200[size];
        }
    };
}
