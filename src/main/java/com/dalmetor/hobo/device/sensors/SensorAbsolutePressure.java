/*
 * Turns a raw absolute-pressure reading into a pressure value with a six-coefficient polynomial in
 * both the raw value and the temperature. The temperature comes from the first dependency, which
 * transfer reads as a SensorBasic and scales with getScaledTemperature. The coefficient array is
 * written to the Parcel after the base fields and read back in the same order, while the range
 * limits are set to 0 and 65535 in both constructors instead of being parceled.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

import java.util.ArrayList;
import java.util.Arrays;

public class SensorAbsolutePressure extends SensorBasic {
    /**
     * A raw value equal to SENSOR_REMOVED short-circuits to SENSOR_REMOVED_DISPLAY;
     * SensorBaroPressure recognises this result and passes the same value on.
     */
    private static final double SENSOR_REMOVED_DISPLAY = -888.8888;
    private static final int SENSOR_REMOVED = 65534;
    
    public static final Parcelable.Creator<SensorAbsolutePressure> CREATOR = 
            new Parcelable.Creator<SensorAbsolutePressure>() {
                public SensorAbsolutePressure createFromParcel(Parcel in) {
                    return new SensorAbsolutePressure(in);
                }
                
                public SensorAbsolutePressure[] newArray(int size) {
                    return new SensorAbsolutePressure[size];
                }
    };

    private float[] pressureCoefficients;

    /**
     * super(in) must read the base fields first, because writeToParcel writes the coefficient
     * array after them; changing the order on either side would misread the Parcel.
     */
    private SensorAbsolutePressure(Parcel in) {
        super(in);
        
        pressureCoefficients = in.createFloatArray();
        
        this.rangeLowLimitSI = 0;
        this.rangeHighLimitSI = 65535;
    }
    
    
    public SensorAbsolutePressure() {
        sensorDependencies = new ArrayList<Sensor>();
        this.rangeLowLimitSI = 0;
        this.rangeHighLimitSI = 65535;
    }
    
    /**
     * The coefficient array is duplicated, so changing one sensor's coefficients does not change
     * the copy.
     */
    public SensorAbsolutePressure copySensor() {
        SensorAbsolutePressure dest = new SensorAbsolutePressure();
        copyCommonFields(dest, this);
        dest.setPressureCoefficients(Arrays.copyOf(pressureCoefficients, pressureCoefficients.length));
        return dest;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(pressureCoefficients);
    }

    public float[] getPressureCoefficients() {
        return pressureCoefficients;
    }

    public void setPressureCoefficients(float[] pressureCoefficients) {
        this.pressureCoefficients = pressureCoefficients;
    }
    
    /**
     * Returns the new dependency count; the entry at index 0 is the one transfer reads as the
     * temperature source.
     */
    public int addDependency(Sensor theDependency) {
        sensorDependencies.add(theDependency);
        return sensorDependencies.size();
    }
    
    public double transfer(int theValue, ValueUnits userUnits) {
        if(theValue == SENSOR_REMOVED) {
            return SENSOR_REMOVED_DISPLAY;
        }
        
        double theRealTemp = 0;
        // With no dependency, or a null first entry, the temperature stays 0 and the formula
        // reduces to c0 + c2*P + c4*P*P; for example, coefficients [1,0,2,0,0,0] with raw 100 give
        // 1 + 200 = 201.
        if(sensorDependencies.size() > 0 && sensorDependencies.get(0) != null) {
            SensorBasic tempSensor = (SensorBasic)sensorDependencies.get(0);
            theRealTemp = tempSensor.getScaledTemperature(tempSensor.getSensorRawValue());
        }
        
        return getScaledAbsPressure(theValue, (float)theRealTemp, pressureCoefficients, userUnits);
    }    
    
    /**
     * Computes c0 + c1*T + c2*P + c3*T*T + c4*P*P + c5*T*P in float; for example, c = [10, 0.5,
     * 0.01, 0, 0, 0], T = 20 and P = 1000 give 10 + 10 + 10 = 30. The result is treated as US
     * units and is converted only when SI is requested.
     */
    public double getScaledAbsPressure(final float rawAbsPres, final float tempC, final float[] pressureCof, ValueUnits desUnits) {
        // An empty coefficient array is reported the same way as a removed sensor.
        if(pressureCof.length == 0 || rawAbsPres == SENSOR_REMOVED) {
            return SENSOR_REMOVED_DISPLAY;
        }

        final float pCo1 = pressureCof[0];
        final float pCo2 = pressureCof[1];
        final float pCo3 = pressureCof[2];
        final float pCo4 = pressureCof[3];
        final float pCo5 = pressureCof[4];
        final float pCo6 = pressureCof[5];
        float value = pCo1 + pCo2*tempC + pCo3*rawAbsPres + pCo4*tempC*tempC + pCo5*rawAbsPres*rawAbsPres + pCo6*tempC*rawAbsPres;
        float convertedValue = value;
        if(desUnits == ValueUnits.SI) // Convert display to SI if selected
        {
            convertedValue = convertPressureBetweenUnits(value, ValueUnits.US, ValueUnits.SI);
        }
        return convertedValue;
    }
    
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        return convertPressureBetweenUnits(inValue, srcUnits, desUnits);
    }
}
