/*
 * Models an SI7051 temperature sensor whose resolution is set by its bit size. It converts raw
 * counts to Celsius as raw * 175.72 / 2^bits - 46.85, and reverseTransfer converts back. The two
 * directions are inverses up to truncation, and both route Fahrenheit through convertToFahrenheit
 * or convertTemperatureBetweenUnits.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorSi7051Thermistor extends SensorBasic {

    public static final Parcelable.Creator<SensorSi7051Thermistor> CREATOR = new Parcelable.Creator<SensorSi7051Thermistor>() {
        @Override
        public SensorSi7051Thermistor createFromParcel(Parcel source) {
            return new SensorSi7051Thermistor(source);
        }

        @Override
        public SensorSi7051Thermistor[] newArray(int size) {
            return new SensorSi7051Thermistor[size];
        }
    };

    private final double CONST_A = 175.72;
    /**
     * Both constructors replace this with 2^sensorBitSize, so 4096 holds only until construction
     * finishes.
     */
    private double CONST_B = 4096.0;
    private final double CONST_C = 46.85;

    public SensorSi7051Thermistor(int bitSize) {
        super.setSensorType(SensorType.SI7051_THERMISTOR);
        super.setUsesRealForLimits(true);
        super.setInvertedRange(false);
        rangeLowLimitSI = -40;
        rangeHighLimitSI = 70;
        this.sensorBitSize = bitSize;
        CONST_B = Math.pow(2, this.sensorBitSize);
    }

    private SensorSi7051Thermistor(Parcel in) {
        super(in);
        // Must run after super(in) so it uses the restored bit size.
        CONST_B = Math.pow(2, this.sensorBitSize);
    }

    @Override
    public SensorSi7051Thermistor copySensor() {
        // Passing the bit size keeps CONST_B matched to the source before the common fields are
        // copied.
        SensorSi7051Thermistor dest = new SensorSi7051Thermistor(getSensorBitSize());
        copyCommonFields(dest, this);
        return dest;
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        double transferValue = getScaledTemperature(theValue);

        if (userUnits == ValueUnits.US)
            transferValue = convertToFahrenheit(transferValue);

        return transferValue;
    }

    @Override
    public int reverseTransfer(float sensorValue, ValueUnits conversionUnits) {
        if (conversionUnits == ValueUnits.US) {
            sensorValue = convertBetweenUnits(sensorValue, ValueUnits.US, ValueUnits.SI);
        }
        // Example at 14 bits: 41.01 °C gives (41.01 + 46.85) * 16384 / 175.72 = 8192; the int cast
        // truncates toward zero.
        return (int) ((sensorValue + CONST_C) * CONST_B / CONST_A);
    }

    @Override
    public double getScaledTemperature(int rawTemp) {
        return ((rawTemp * CONST_A) / CONST_B) - CONST_C;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        return convertTemperatureBetweenUnits(inValue, srcUnits, desUnits);
    }
}
