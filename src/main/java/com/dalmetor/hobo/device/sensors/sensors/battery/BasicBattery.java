/*
 * Shared base for the battery sensors. getBatteryRawValue reads one unsigned byte from a buffer.
 * Each subclass turns that count into volts with getScaledBattery, then into a percentage with
 * getScaledBatteryLevelAsPercentage. Two static helpers work on data that is already scaled: one
 * picks the battery percentage for a model, the other rounds a percentage to an icon level.
 */
package com.dalmetor.hobo.device.sensors.sensors.battery;

import android.os.Parcel;

import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.sensors.SensorBasic;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for the battery sensors
 */
public abstract class BasicBattery extends SensorBasic {

    /**
     * Constructor
     *
     * @param in the parcel to read the sensor from
     */
    protected BasicBattery(Parcel in) {
        super(in);
    }

    /**
     * Constructor
     */
    protected BasicBattery() {
    }

    public short getBatteryRawValue(byte[] data, int dataPosition) {
        // Arrays.copyOfRange throws if dataPosition is negative or past the end of data. Only the
        // first copied byte feeds the result, and the mask makes it unsigned, so byte -56 returns
        // 200.
        byte[] d = Arrays.copyOfRange(data, dataPosition, dataPosition + 2);
        short temp_val = d[0];
        short battery = (short) (temp_val & 0xff);
        return battery;
    }

    public static int getBatteryLevelIconFromPercentage(int batteryPercentage) {
        int batteryIconLevel;

        // Zero or below maps to 10 and anything above 90 maps to 100. Other values that are not
        // multiples of ten round up: 37 gives 37/10 = 3 by integer division, ceil(3.5) = 4, so 40,
        // while 40 stays 40.
        if (batteryPercentage <= 0) {
            batteryIconLevel = 10;
        } else if (batteryPercentage > 90) {
            batteryIconLevel = 100;
        } else {
            if (batteryPercentage % 10 != 0) {
                batteryIconLevel = (int) (10.0 * Math.ceil(batteryPercentage / 10 + 0.5));
            } else {
                batteryIconLevel = batteryPercentage;
            }
        }
        return batteryIconLevel;
    }

    public static int getBatteryPercentage(String modelNumber, List<Number> scaledSensorData) {
        int batteryPercentage = 0;

        // Model.valueOf throws IllegalArgumentException when modelNumber names no Model constant.
        // Each model group reads its own list index, and models not listed fall to default and
        // return 0.
        switch (Model.valueOf(modelNumber)) {
            case MX1101:
            case MX2202:
            case MX2301:
            case MX2303:
            case MX2301A:
            case MX2302:
            case MX2302A:
                batteryPercentage = scaledSensorData.get(2).intValue();
                break;
            case MX100:
            case MX2001:
            case MX2201:
            case MX2203:
            case MX2204:
            case MX2205:
            case MX2304:
            case MX2305:
                batteryPercentage = scaledSensorData.get(1).intValue();
                break;
            case MX1102:
            case MX2501:
                batteryPercentage = scaledSensorData.get(3).intValue();
                break;
            default:
                break;
        }
        return batteryPercentage;
    }

    public abstract double getScaledBattery(short rawBattery);

    public abstract int getScaledBatteryLevelAsPercentage(double b);
}
