/*
 * Converts raw water thermistor counts to temperature: getScaledTemperature gives Celsius,
 * transfer adds a Fahrenheit step for US units, and convertWaterTemperatureBetweenUnits moves
 * stored values between units. The removed-sensor count 1022 is never scaled; it is carried
 * through every path as the display value -888.88.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorWaterThermistor extends SensorBasic {

    private static final int SENSOR_REMOVED = 1022;
    public static final double SENSOR_REMOVED_DISPLAY = -888.88;

    public static final Parcelable.Creator<SensorWaterThermistor> CREATOR = new Parcelable.Creator<SensorWaterThermistor>() {
        @Override
        public SensorWaterThermistor createFromParcel(Parcel in) {
            return new SensorWaterThermistor(in);
        }

        @Override
        public SensorWaterThermistor[] newArray(int size) {
            return new SensorWaterThermistor[size];
        }
    };

    /**
     * Restores shared state from the parcel, then overwrites the range with the same -20 to 50
     * limits the public constructor uses.
     */
    private SensorWaterThermistor(Parcel in) {
        super(in);
        rangeLowLimitSI = -20;
        rangeHighLimitSI = 50;
    }

    public SensorWaterThermistor() {
        super.setSensorType(SensorType.WATER_THERMISTOR);
        super.setUsesRealForLimits(false);
        super.setInvertedRange(true);
        rangeLowLimitSI = -20;
        rangeHighLimitSI = 50;
    }

    @Override
    public SensorWaterThermistor copySensor() {
        // The public constructor sets type, flags and range before copyCommonFields fills in the
        // shared fields.
        SensorWaterThermistor dest = new SensorWaterThermistor();
        copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        double transferValue = getScaledTemperature(theValue);
        // Skipping conversion for the removed flag keeps -888.88 unchanged for US users.
        if (userUnits == ValueUnits.US && theValue != SENSOR_REMOVED) {
            transferValue = convertToFahrenheit(transferValue);
        }
        return transferValue;
    }

    @Override
    public double getScaledTemperature(int rawTemp) {
        double tempDegreesC;
        double tempScaledValue;

        // Check for the removed sensor flag
        if (rawTemp == SENSOR_REMOVED) {
            tempDegreesC = SENSOR_REMOVED_DISPLAY;
        } else {
            // transform to 0-1023 bits
            tempScaledValue = rawTemp + 0.5;
            // log of the thermistor resistance
            double logValue = Math.log((tempScaledValue / (1023 - tempScaledValue)) * 10000);
            // Kelvin
            double tempDegreesK = (float) (1 / (0.00102618067755298 + (0.000239666246466716 * logValue)
                    + (1.54558443560888e-07 * Math.pow(logValue, 3))));

            // For raw 511 the ratio is 1 and the log of 10000 is about 9.21, giving about 281.35 K
            // and 8.19 °C.
            tempDegreesC = (float) (tempDegreesK - 273.16);
        }
        return tempDegreesC;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        return convertWaterTemperatureBetweenUnits(inValue, srcUnits, desUnits);
    }

    static float convertWaterTemperatureBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        float outValue;
        // Matching the display value too keeps an already converted removed reading at -888.88;
        // the constant is cast because a float input cannot equal the double -888.88.
        if ((inValue == SENSOR_REMOVED) || (inValue == (float) SENSOR_REMOVED_DISPLAY)) {
            // do not scale the removed sensor value
            outValue = (float) SENSOR_REMOVED_DISPLAY;
        } else {
            switch (srcUnits) {
                case SI: // source is in Celsius
                    // Celsius to Fahrenheit, e.g. 25 becomes 77; other targets keep the value.
                    outValue = (desUnits == ValueUnits.US) ? (inValue * 9.0f / 5.0f + 32) : inValue;
                    break;
                case US: // source is in Fahrenheit
                    // Fahrenheit to Celsius, e.g. 77 becomes 25.
                    outValue = (desUnits == ValueUnits.SI) ? ((inValue - 32) * 5.0f / 9.0f) : inValue;
                    break;
                default:
                    outValue = inValue;
                    break;
            }
        }
        return outValue;
    }
}
