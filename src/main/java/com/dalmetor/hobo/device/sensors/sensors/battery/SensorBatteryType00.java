/*
 * Battery sensor that scales a raw count linearly to volts and maps 1.9 to 3.0 V onto 0 to 100
 * percent. transfer runs raw values through the same scaling, and unit conversion returns its
 * input unchanged. copySensor and the Parcelable creator rebuild instances.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

public class SensorBatteryType00 extends BasicBattery {

    // Battery thresholds
    private static final double BATTERY_FULL_VOLTAGE = 3;
    /**
     * Lower clamp for the percentage, so readings below it report 0%.
     */
    private static final double MX100_BATTERY_DEAD = 1.9;

    /**
     * Voltage span between a dead and a full battery.
     */
    private static final double MX100_BATTERY_DELTA_VOLTAGE = BATTERY_FULL_VOLTAGE
            - MX100_BATTERY_DEAD;

    /**
     * A private constructor
     *
     * @param in the parcel to read the sensor from
     */
    private SensorBatteryType00(Parcel in) {
        super(in);
    }

    /**
     * SensorBatteryType00 constructor
     */
    public SensorBatteryType00() {
        super();
        super.setSensorType(SensorType.BATTERYTYPE_00);
    }

    @Override
    public double getScaledBattery(short rawBattery) {
        // Converts counts to volts at 1.2/45.9 V per count, so raw 100 gives about 2.614 V.
        double scaledAdc = 1.2 * rawBattery / 45.9;
        return scaledAdc;
    }

    @Override
    public int getScaledBatteryLevelAsPercentage(double b) {
        int batteryPct;
        // Clamping to the 1.9 to 3.0 V span keeps the result within 0 to 100. For example, 2.614 V
        // gives (0.714/1.1)*100 = 64.9, which the cast truncates to 64.
        if (b < MX100_BATTERY_DEAD) {
            b = MX100_BATTERY_DEAD;
        }
        if (b > BATTERY_FULL_VOLTAGE) {
            b = BATTERY_FULL_VOLTAGE;
        }

        double batteryDelta = (b - MX100_BATTERY_DEAD) / MX100_BATTERY_DELTA_VOLTAGE;
        batteryPct = (int) (batteryDelta * 100);

        return batteryPct;
    }

    @Override
    public Sensor copySensor() {
        // The no-arg constructor sets the sensor type, so only the common fields need copying. The
        // new instance is passed first and this second.
        SensorBatteryType00 dest = new SensorBatteryType00();

        super.copyCommonFields(dest, this);

        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {

        // theValue is narrowed to short before scaling, and userUnits is not read.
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
     * createFromParcel goes through the private parcel constructor, which does not call
     * setSensorType itself.
     */
    public static final Parcelable.Creator<SensorBatteryType00> CREATOR = new Parcelable.Creator<SensorBatteryType00>() {
        @Override
        public SensorBatteryType00 createFromParcel(Parcel source) {
            return new SensorBatteryType00(source);
        }

        @Override
        public SensorBatteryType00[] newArray(int size) {
            return new SensorBatteryType00[size];
        }
    };
}
