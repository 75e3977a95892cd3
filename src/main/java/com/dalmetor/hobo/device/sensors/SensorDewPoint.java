package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

import java.util.ArrayList;

/**
 * Derived sensor: its value comes from a temperature sensor and an RH sensor held as dependencies,
 * not from its own raw value.
 */
public class SensorDewPoint extends SensorBasic {

	public static final Parcelable.Creator<SensorDewPoint> CREATOR =
	new Parcelable.Creator<SensorDewPoint>() {

		public SensorDewPoint createFromParcel(Parcel source) {
			return new SensorDewPoint(source);
		}

		public SensorDewPoint[] newArray(int size) {
			return new SensorDewPoint[size];
		}
	};

	private SensorDewPoint(Parcel in) {
			super(in);
		}
	
	/**
	 * Constructor for SensorDewPoint
	 * 
	 * Add the temperature sensor first and the RH sensor second with addDependency()
	 * 
	 */
	public SensorDewPoint() {
		super();
	}

	@Override
	public SensorDewPoint copySensor() {
		SensorDewPoint dest = new SensorDewPoint();
		copyCommonFields(dest, this);
		return dest;
	}

	/**
	 * Order matters: transfer reads index 0 as temperature and index 1 as RH. Returns the
	 * dependency count after adding.
	 */
	public int addDependency(Sensor theDependency){
		if(sensorDependencies == null){
			sensorDependencies = new ArrayList<Sensor>();
		}
		sensorDependencies.add(theDependency);
		return sensorDependencies.size();
	}

	@Override
	public double transfer(int theRawValue, ValueUnits userUnits) {
		// this will extract T & RH from dependencies

		SensorBasic tempSensor = (SensorBasic)sensorDependencies.get(0); //The first sensor is Temp
		double theRealTemp = tempSensor.getScaledTemperature(tempSensor.getSensorRawValue());

		SensorBasic rhSensor = ((SensorBasic)sensorDependencies.get(1)); //The second sensor is RH
		double theRealRH = rhSensor.getSensorRealValue();

		double theValue = getScaledDewPoint(theRealTemp, theRealRH);

		// The dew point is computed in Celsius; only US output is converted.
		if(userUnits == ValueUnits.US){
			theValue = convertToFahrenheit(theValue);
		}
		return theValue;
	}

	/**
	 * Dew point calculation from temperature and relative humidity
	 * 
	 * @param theRealTemp Temperature
	 * @param theRealRH Relative Humidity
	 * @return Dew Point
	 */
	private double getScaledDewPoint(double theRealTemp, double theRealRH){
	    if((theRealRH < 0.000001)){//in case the whole dependency data block wasn't returned, the RH and temp will be very small
	        theRealTemp = -273;     //this address that behavior

	    }else if(theRealRH >= 100) {
	    	// saturated: the dew point equals the temperature

	    }else{
			// Example: 20 °C and 50 % RH give es ≈ 23.38 hPa, e ≈ 11.69 and a dew point of about
			// 9.3 °C.
			double es = 6.1078 * Math.pow( 10, ((7.5 * theRealTemp) / (237.3 + theRealTemp)));
			double e = (theRealRH * es) / 100;
			theRealTemp = (-430.22 + (237.7 * Math.log(e))) / (-Math.log(e) + 19.08);
	    }

		return theRealTemp;
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
			ValueUnits desUnits) {
		return convertTemperatureBetweenUnits(inValue, srcUnits, desUnits);
	}

}
