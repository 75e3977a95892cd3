/*
 * Battery sensor for a higher-voltage pack. A raw byte count scales against a 10 V reference over
 * 255 steps, and 3.6 to 6.0 V maps linearly onto 0 to 100 percent. transfer returns volts, and
 * unit conversion hands its input back unchanged. copySensor and the Parcelable creator rebuild
 * instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

/**
 * Battery class for CO2 loggers
 */
public class SensorBatteryType13 extends BasicBattery {

    // Battery thresholds
    private static final double CO2_BATTERY_FULL_VOLTAGE = 6;
    private static final double CO2_BATTERY_DEAD_VOLTAGE = 3.6;
    /**
     * This 2.4 V span is the divisor that turns the offset above the dead voltage into a fraction.
     */
    private static final double CO2_BATTERY_DELTA_VOLTAGE = CO2_BATTERY_FULL_VOLTAGE
            - CO2_BATTERY_DEAD_VOLTAGE;

    /**
     * A private constructor
     *
     * @param in the parcel to read the sensor from
     */
    private SensorBatteryType13(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType13 constructor
     */
    public SensorBatteryType13() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_13);
    }

    // x = (0-255) / (255) * vRef
    @Override
    public double getScaledBattery(short rawBattery) {
        double vRefValue = 10.0;
        // Each count is 10/255 V, about 39 mV. Raw 153 gives exactly 6.0 V, and the byte maximum
        // 255 gives 10 V.
        return (vRefValue / 255.0) * rawBattery;
    }

    // 3.6V -> 6.0V is the range of the CO2 logger batteries
    @Override
    public int getScaledBatteryLevelAsPercentage(double b) {
        // Clamping at both ends limits the output to 0 to 100.
        if (b < CO2_BATTERY_DEAD_VOLTAGE) {
            // Floor at 0%
            b = CO2_BATTERY_DEAD_VOLTAGE;
        }
        if (b > CO2_BATTERY_FULL_VOLTAGE) {
            // Cap at 100%
            b = CO2_BATTERY_FULL_VOLTAGE;
        }
        // For example, 4.8 V gives 1.2/2.4 = 0.5, so 50. The cast truncates, so 4.799 V reports
        // 49.
        double batteryPct = (b - CO2_BATTERY_DEAD_VOLTAGE) / CO2_BATTERY_DELTA_VOLTAGE;

        return (int) (batteryPct * 100);
    }

    @Override
    public Sensor copySensor() {
        SensorBatteryType13 dest = new SensorBatteryType13();
        // The no-arg constructor sets the sensor type. Only the common fields are copied, with the
        // new instance first and this second.
        super.copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        double returnVal;
        // The int is narrowed to short, and userUnits is not read.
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
     * createFromParcel rebuilds through the private parcel constructor, which does not call
     * setSensorType itself.
     */
    public static final Parcelable.Creator<SensorBatteryType13> CREATOR = new Parcelable.Creator<SensorBatteryType13>() {
        @Override
        public SensorBatteryType13 createFromParcel(Parcel source) {
            return new SensorBatteryType13(source);
        }

        @Override
        public SensorBatteryType13[] newArray(int size) {
            return new SensorBatteryType13[size];
        }
    };
}
