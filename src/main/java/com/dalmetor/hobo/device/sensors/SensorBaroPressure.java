/*
 * Produces a barometric pressure that is computed rather than measured: the absolute-pressure
 * reading minus the differential-pressure reading. Each reading comes from a dependency sensor,
 * the differential one at index 0 and the absolute one at index 1, converted from that sensor's
 * stored raw value into the same user units. If either result matches the removed-sensor value,
 * SENSOR_REMOVED_DISPLAY is returned instead of a difference.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

import java.util.ArrayList;

public class SensorBaroPressure extends SensorBasic {
    private static final double SENSOR_REMOVED_DISPLAY = -888.8888;
    /**
     * The check compares magnitudes within DELTA, so a dependency that returns -888.8888 is
     * caught: |888.8888 - 888.88| = 0.0088, which is no more than 0.01. A result of +888.88 would
     * match as well.
     */
    private static final double SENSOR_REMOVED = -888.88;
    private static final double DELTA = 0.01;
    
    public static final Parcelable.Creator<SensorBaroPressure> CREATOR = 
            new Parcelable.Creator<SensorBaroPressure>() {
                public SensorBaroPressure createFromParcel(Parcel in) {
                    return new SensorBaroPressure(in);
                }
                
                public SensorBaroPressure[] newArray(int size) {
                    return new SensorBaroPressure[size];
                }
            };

    private SensorBaroPressure(Parcel in) {
        super(in);
    }
    
    /**
     * The list is created on first use because the no-arg constructor leaves it unset.
     */
    public int addDependency(Sensor theDependency) {
        if(sensorDependencies == null) {
            sensorDependencies = new ArrayList<Sensor>();
        }        
        sensorDependencies.add(theDependency);
        return sensorDependencies.size();
    }
    
    @Override
    public SensorBaroPressure copySensor() {
        SensorBaroPressure dest = new SensorBaroPressure();
        copyCommonFields(dest, this);
        return dest;
    }
    
    public SensorBaroPressure() {
        
    }

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        // The differential sensor is checked first; if it reports removal, the absolute sensor is
        // never converted.
        SensorDifferentialPressure diffPresSensor = (SensorDifferentialPressure)sensorDependencies.get(0);
        double theRealDiffPres = diffPresSensor.transfer(diffPresSensor.getSensorRawValue(), userUnits);
        
        if ( Math.abs(Math.abs(theRealDiffPres) - Math.abs(SENSOR_REMOVED)) <= DELTA)
        {
            return SENSOR_REMOVED_DISPLAY;
        }
        
        SensorAbsolutePressure absPresSensor = (SensorAbsolutePressure)sensorDependencies.get(1);
        double theRealAbsPres = absPresSensor.transfer(absPresSensor.getSensorRawValue(), userUnits);
        if ( Math.abs(Math.abs(theRealAbsPres) - Math.abs(SENSOR_REMOVED)) <= DELTA)
        {
            return SENSOR_REMOVED_DISPLAY;
        }
        
        // For example, an absolute reading of 101.3 and a differential reading of 1.3 give 100.0,
        // in whatever units both transfers used.
        return theRealAbsPres - theRealDiffPres;
    }

    @Override
    public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
            ValueUnits desUnits) {
        return convertPressureBetweenUnits(inValue, srcUnits, desUnits);
    }
    
}
