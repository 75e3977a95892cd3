/*
 * Battery sensor that converts raw counts to volts at 138.93 counts per volt. It maps 0.8 to 1.6 V
 * onto 0 to 100 percent by linear interpolation within four bands split at 1.05, 1.23 and 1.32 V.
 * transfer returns volts, and unit conversion passes values through unchanged. copySensor and the
 * Parcelable creator rebuild instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

/***********************************************************************************************************************
 * Battery class of type 2500
 *
 **********************************************************************************************************************/
public class SensorBatteryType2500 extends BasicBattery {

    /**
     * Each breakpoint is the lower edge of a 25% band. They must stay in descending order, because
     * the else-if chain in getScaledBatteryLevelAsPercentage relies on it.
     */
    private double BATTERY_100_VOLTAGE = 1.6;
    private double BATTERY_75_VOLTAGE = 1.32;
    private double BATTERY_50_VOLTAGE = 1.23;
    private double BATTERY_25_VOLTAGE = 1.05;
    private double BATTERY_0_VOLTAGE = 0.8;

    // Volts per percent within each segment
    private double BATTERY_SCALE_1 = 0.0112;
    /**
     * BATTERY_SCALE_1 is exactly (1.6 - 1.32)/25. The other three are close to their band's width
     * over 25, so each band yields about 25 points.
     */
    private double BATTERY_SCALE_2 = 0.00356;
    private double BATTERY_SCALE_3 = 0.00716;
    private double BATTERY_SCALE_4 = 0.00996;

    /**
     * Constructor from a parcel
     *
     * @param in the parcel to read the sensor from
     */
    public SensorBatteryType2500(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType2500 constructor
     */
    public SensorBatteryType2500() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_2500);
    }

    @Override
    public Sensor copySensor() {
        // The new instance takes its sensor type from the no-arg constructor, then the common
        // fields are copied from this into it.
        SensorBatteryType2500 dest = new SensorBatteryType2500();
        super.copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        // The int is narrowed to short before scaling, and userUnits is not read.
        double returnVal = this.getScaledBattery((short)theValue);
        return returnVal;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        float outValue;
        outValue = inValue;
        return outValue;
    }

    @Override
    public double getScaledBattery(short rawBattery) {
        // Raw counts per volt
        double scaling = 138.93;
        // For example, raw 180 gives 180/138.93, about 1.2956 V.
        double voltage = rawBattery / scaling;
        return voltage;
    }

    @Override
    public int getScaledBatteryLevelAsPercentage(double batteryVoltage) {
        int batteryPercentage;

        // Bands are tested from the top down. Each takes the offset above its lower breakpoint,
        // divides it by the band's volts per percent and adds the band's base. For example, 1.2956
        // V falls in the 1.23 band: 0.0656/0.00356 = 18.4, plus 50, which truncates to 68.
        // Readings of 1.6 V or more give 100, and readings below 0.8 V give 0.
        if (batteryVoltage >= BATTERY_100_VOLTAGE) {
            batteryPercentage = 100;
        } else if (batteryVoltage >= BATTERY_75_VOLTAGE) {
            batteryPercentage = (int) ((batteryVoltage - BATTERY_75_VOLTAGE) / BATTERY_SCALE_1 + 75.0);
        } else if (batteryVoltage >= BATTERY_50_VOLTAGE) {
            batteryPercentage = (int) ((batteryVoltage - BATTERY_50_VOLTAGE) / BATTERY_SCALE_2 + 50.0);
        } else if (batteryVoltage >= BATTERY_25_VOLTAGE) {
            batteryPercentage = (int) ((batteryVoltage - BATTERY_25_VOLTAGE) / BATTERY_SCALE_3 + 25.0);
        } else if (batteryVoltage >= BATTERY_0_VOLTAGE) {
            batteryPercentage = (int) ((batteryVoltage - BATTERY_0_VOLTAGE) / BATTERY_SCALE_4);
        } else {
            batteryPercentage = 0;
        }

        return batteryPercentage;
    }

    /**
     * createFromParcel rebuilds the sensor through the parcel constructor, which does not call
     * setSensorType itself.
     */
    public static final Parcelable.Creator<SensorBatteryType2500> CREATOR = new Parcelable.Creator<SensorBatteryType2500>() {
        @Override
        public SensorBatteryType2500 createFromParcel(Parcel source) {
            return new SensorBatteryType2500(source);
        }

        @Override
        public SensorBatteryType2500[] newArray(int size) {
            return new SensorBatteryType2500[size];
        }
    };
}
