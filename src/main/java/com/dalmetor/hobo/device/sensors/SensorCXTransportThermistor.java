package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

/**
 * The SensorCXTransportThermistor class implements the CX transport thermistor sensor.
 *
 */
public class SensorCXTransportThermistor extends SensorBasic {

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<SensorCXTransportThermistor> CREATOR = new Parcelable.Creator<SensorCXTransportThermistor>() {
		public SensorCXTransportThermistor createFromParcel(Parcel in) {
			return new SensorCXTransportThermistor(in);
		}

		public SensorCXTransportThermistor[] newArray(int size) {
			return new SensorCXTransportThermistor[size];
		}
	};

	
	/**
	 * Instantiates a new thermistor sensor from a parcel.
	 *
	 * @param in the Parcel that holds the sensor data
	 */
	private SensorCXTransportThermistor(Parcel in) {
		super(in);
		// These fixed limits overwrite the ones just read from the parcel, so a custom range does
		// not survive parceling.
		rangeLowLimitSI = -30;
		rangeHighLimitSI = 70;
	}

	
	/**
	 * Instantiates a new thermistor sensor, setting the type to 
	 * CXTRANSPORT_THERMISTOR and the default values for the sensor.
	 * These can be changed later, if needed.
	 */
	public SensorCXTransportThermistor() {
		super();
		super.setSensorType(SensorType.CXTRANSPORT_THERMISTOR);
		super.setUsesRealForLimits(true);
		super.setInvertedRange(false);
		
		rangeLowLimitSI = -30;
		rangeHighLimitSI = 70;
	}
	
	/** 
	 * This method copies this sensor so that the copy created is a fully functioning
	 * sensor of this class. 
	 * 
	 * @return the copied sensor
	 */
	@Override
	public SensorCXTransportThermistor copySensor() {
		
		// The new copy gets default limits first, and copyCommonFields then replaces them with
		// this sensor's limits.
		SensorCXTransportThermistor theCopy = new SensorCXTransportThermistor();
		copyCommonFields(theCopy, this);
		return theCopy;
	}


	/**
	 * Transfer a raw value into the real value using the sensor's conversion factors.
	 * If the user units are US, converts transfered units to US units.  
	 * 
	 * Conversion is as follow:
	 * Temperature = ((unit value / 4096) * 175.72) - 46.85 
	 * 
	 * @param data the raw value
	 * @param units the units
	 * @return the transfered value in the user units
	 */
	@Override
	public double transfer(int data, ValueUnits units) {
		
		double rtnValue = 0.0;
		
		// convert value to SI units
		rtnValue = getScaledTemperature(data);
	
		if (units == ValueUnits.US) {
			rtnValue = convertToFahrenheit(rtnValue);
		}
		
		return rtnValue;
	}
	
	/* see SensorBasic for details */	  
	@Override
	public double getScaledTemperature(int data) {
		double CONST_1 = 175.72;
		double CONST_2 = 4096.0;
		double CONST_3 = 46.85;
		// Example: 0 gives -46.85, 2048 gives 41.01, and 4095 gives about 128.83.
		return (((((double) data /  CONST_2) * CONST_1) - CONST_3));
	}

	
	/* see interface for details */
	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
		
		return convertTemperatureBetweenUnits(inValue, srcUnits, desUnits);
	}

}
