/*
 * Models a thermistor whose raw count, measured against fullRawValue counts, is turned into a
 * resistance, then into a temperature by a polynomial in that resistance's log, and then into
 * Fahrenheit when US units are asked for. Both constructors set the count of 4096, copySensor
 * carries the current value across, and setFullRawValue changes it for later transfers.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorThermistor extends SensorBasic {
    //constructor
    public SensorThermistor() {
        super.setSensorType(SensorType.THERMISTOR);
        super.setUsesRealForLimits(false);
        super.setInvertedRange(true);
        fullRawValue = 4096;
    }

    private SensorThermistor(Parcel in) {
        super(in);
        // super(in) cannot set this private field, so it is set here. A value given through
        // setFullRawValue is not restored from the parcel.
        fullRawValue = 4096;
    }

    public void setFullRawValue(double fullRawValue) {
        this.fullRawValue = fullRawValue;
    }

    @Override
    public SensorThermistor copySensor() {
        SensorThermistor dest = new SensorThermistor();
        copyCommonFields(dest, this);
        // Needed because the new instance's constructor sets 4096, which would drop a value given
        // to setFullRawValue.
        dest.fullRawValue = this.fullRawValue;
        return dest;
    }

    public static final Parcelable.Creator<SensorThermistor> CREATOR = new Parcelable.Creator<SensorThermistor>() {
        @Override
        public SensorThermistor createFromParcel(Parcel source) {
            return new SensorThermistor(source);
        }

        @Override
        public SensorThermistor[] newArray(int size) {
            return new SensorThermistor[size];
        }
    };

    @Override
    public double transfer(int rawValueFromEvent, ValueUnits userUnits)  {
        double transferValue = getScaledTemperature(rawValueFromEvent);
        if(userUnits == ValueUnits.US) {
            transferValue = this.convertToFahrenheit(transferValue);
        }
        return transferValue;
    }

    @Override
    public double getScaledTemperature(int rawTemp) {

        // Half a count is added before the ratio. Raw values of fullRawValue or more, or negative
        // ones, make the resistance negative, and Math.log10 then yields NaN.
        double offsetRaw = (double) rawTemp + .5;

        // find resistance of thermistor from raw temp
        double fN = 10000. * offsetRaw / (this.fullRawValue - offsetRaw);

        // convert resistance to logarithmic function
        fN = Math.log10(fN);

        // convert log resistance into temperature
        double thermistor_temp =  560.112 - 267.344*fN + 51.576*fN*fN - 5.539*fN*fN*fN + 0.24814*fN*fN*fN*fN;
        return thermistor_temp;
    }

    @Override
    public float convertBetweenUnits( float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        // Uses the base temperature conversion with its offset, whereas SensorStdDev scales
        // spreads without one.
        inValue = convertTemperatureBetweenUnits( inValue, srcUnits, desUnits );
        return inValue;
    }

    private double fullRawValue;
}
