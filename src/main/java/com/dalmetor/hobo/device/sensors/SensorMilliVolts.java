/*
 * Converts 16-bit offset-binary counts to millivolts and back, using a 2.048 V reference and a
 * gain of 4, within a −350 to 350 mV range. getRawMVValue extracts those counts from a byte array.
 * The pH helpers apply a PhCalibration to the current real value and compute ideal electrode
 * offset and slope from temperature. The calibration object is neither parceled nor copied, so
 * setpHCalibration must run before calibratedValue on any new, restored or copied instance.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.config.PhCalibration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SensorMilliVolts extends SensorBasic{
	
	private static final double VTOM_V = 1000;
	private static final double KELVIN = 273.15;
	private static final double K = 0.000198459;
	
	private PhCalibration pHCalibration;
	
	public static final Parcelable.Creator<SensorMilliVolts> CREATOR =
	new Parcelable.Creator<SensorMilliVolts>() {

		public SensorMilliVolts createFromParcel(Parcel source) {
			return new SensorMilliVolts(source);
		}

		public SensorMilliVolts[] newArray(int size) {
			return new SensorMilliVolts[size];
		}
	};
	
	private SensorMilliVolts(Parcel in) {
		super(in);
	}

	public SensorMilliVolts(){
		super();
		super.setSensorType(SensorType.MILLIVOLTS);
		super.setSensorBitSize(16);
		super.setRangeHighLimit(350);
		super.setRangeLowLimit(-350);
	}
	
	@Override
	public Sensor copySensor() {
		SensorMilliVolts dest = new SensorMilliVolts();
		copyCommonFields(dest, this);
		return dest;
	}
	
	public double transfer(int theValue){
		return transfer(theValue, ValueUnits.SI);
	}

	@Override
	public double transfer(int theValue, ValueUnits userUnits) {
		double vref = 2.048; //Vref in Volts
		double gain = 4;
		double bitdepth = 16;
		double vtomv = 1000;
		double rawOffset = 32768;
		// Count 32768 maps to 0 mV; count 65535 gives 32767 × 2.048 / 4 / 32767 × 1000 = 512 mV.
		return (theValue - rawOffset) * vref / gain / (Math.pow(2, bitdepth - 1) - 1) * vtomv;  //milliVolts
	}
	
	public int getRawMVValue(byte[] bytes, int sensorStart){
		//two bytes at sensorStart, little-endian, read as unsigned 16-bit value
		ByteBuffer valueBuffer = ByteBuffer.wrap(Arrays.copyOfRange(bytes, sensorStart, sensorStart+2));
		valueBuffer.order(ByteOrder.LITTLE_ENDIAN);

		short value = valueBuffer.getShort();
		// If sensorStart+2 runs past the array, copyOfRange pads with zeros. A negative short is
		// shifted into 0–65535, so bytes FF FF read as −1 become 65535.
		return (int)(value >= 0 ? value : 0x10000 + value);

	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
			ValueUnits desUnits) {
		return inValue;
	}
	
	@Override
	public int reverseTransfer(float sensorValue, ValueUnits conversionUnits) {
		double vref = 2.048; //Vref in Volts
		double gain = 4;
		double bitdepth = 16;
		double vtomv = 1000;
		double rawOffset = 32768;
		// Inverse of transfer with the int cast truncating; 512 mV returns 65535 and 0 mV returns
		// 32768.
		return (int)((sensorValue / vtomv) * (Math.pow(2, bitdepth - 1) - 1) * gain / vref + rawOffset);
	}
	
	/********************************************************************************
	 * 
	 * pH management
	 * 
	 ********************************************************************************/

	public void setpHCalibration(PhCalibration pHCalibration) {
		this.pHCalibration = pHCalibration;
	}
	
	public double calibratedValue() {
		// Throws NullPointerException if setpHCalibration has not been called.
		return pHCalibration.calibrateMilliVolts(realValue);
	}
	
	public static double idealOffset(double tempC, double pH) {
		// At 25 °C and pH 4, 1000 × 0.000198459 × 298.15 × (−3) gives about −177.5 mV.
		return 1000 * (K * (KELVIN + tempC) * (pH - 7.0));
	}

	public static double idealSlope(double firstTemp, double secondTemp) {
		double avgTemp = (firstTemp + secondTemp) / 2;
		// Uses the mean of the two temperatures; at 25 °C the slope is about 59.17 mV per pH unit.
		return 1000 * (K * (KELVIN + avgTemp));
	}
}
