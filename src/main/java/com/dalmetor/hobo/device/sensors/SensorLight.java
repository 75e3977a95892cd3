package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;

import java.nio.ByteBuffer;

public class SensorLight extends SensorBasic {
/********************************************************************************************************
 * 	Raw Sensor Value
 *   15..............................................0
 *   Exponent        Mantissa
 *   E3 E2 E1 E0     M11 M10 M9 M8 M7 M6 M5 M4 M3 M2 M1 M0  <<< Light Value in lux
 ********************************************************************************************************/

	public static final Parcelable.Creator<SensorLight> CREATOR =
	new Parcelable.Creator<SensorLight>() {

		public SensorLight createFromParcel(Parcel source) {
			return new SensorLight(source);
		}

		public SensorLight[] newArray(int size) {
			return new SensorLight[size];
		}
	};
	
	private SensorLight(Parcel in) {
		super(in);
	}

	/**
	 * Constructor for SensorLight
	 */
	public SensorLight() {
		super();
		super.setSensorType(SensorType.LIGHT);
		super.setRangeHighLimit(130000);
		super.setRangeLowLimit(0);
	}

	@Override
	public SensorLight copySensor() {
		SensorLight dest = new SensorLight();
		copyCommonFields(dest, this);
		return dest;
	}

	/**
	 * Lux compute
	 */
	public double transfer(int theValue, ValueUnits userUnits) {
		
		double returnVal;
		
		// 0 selects the 16-bit exponent/mantissa format; any other value treats the raw int as
		// float bits.
		if(sensorStatsType == 0){
			returnVal = getLuxWithRawValue(theValue);
		}
		// otherwise the raw value holds the bits of a 32-bit float
		else{
			returnVal = transfer32BitFloatingRaw(theValue);
		}
		
		// Both paths yield lux, so only US output is converted.
		if(userUnits == ValueUnits.US){
			returnVal =  convertBetweenUnits((float)returnVal, ValueUnits.SI, userUnits);
		}
		return returnVal;
	}
	
	/**
	 * Take a value and make it into a float.
	 */
	public float transfer32BitFloatingRaw(int theValue){
		byte[] bytes = OnsetUtil.hexStringToFloatByteArray(Integer.toHexString(theValue));
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		float result = bb.getFloat();
		return result;
	}

	@Override
	public int reverseTransfer(float sensorValue, ValueUnits conversionUnits){
		// Converts from SI into conversionUnits and then truncates toward zero.
		int returnValue = (int)convertBetweenUnits(sensorValue, ValueUnits.SI, conversionUnits);
		return returnValue;
	}

	/**
	 * @return double of the lux value (raw sensor value)
	 */
	public double getLuxWithRawValue(int rawValue){
		// lux = 0.01 × 2^E × M. Example: raw 0x3123 gives E = 3 and M = 291, so 0.01 × 8 × 291 =
		// 23.28 lux.
		double exponent = (rawValue & 0xF000) >> 12;
		double mantissa = rawValue & 0xFFF; 
		double realValue = 0.01d * Math.pow(2, exponent) * mantissa;
		return realValue;
	}
	/**
	 * @return double light value in foot-candles
	 * There are 10.76396 lux in 1 foot-candle
	 */

	public double getScaledLum(int rawValue){
		// Example: 23.28 lux / 10.76396 ≈ 2.16 foot-candles.
		return getLuxWithRawValue(rawValue)/10.76396;
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
			ValueUnits desUnits) {
		return convertLightBetweenUnits(inValue, srcUnits, desUnits);
	}
}
