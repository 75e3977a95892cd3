/*
 * Models the SHT31 relative-humidity sensor as a 16-bit reading fixed to a 0–100 SI range. Raw
 * counts are converted by delegating to the shared SHT31 transfer function, and unit conversion
 * passes values through unchanged.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.functions.RHSht31TransferFunction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorRHSensirionSHT31 extends SensorBasic {

	public static final Parcelable.Creator<SensorRHSensirionSHT31> CREATOR = new Parcelable.Creator<SensorRHSensirionSHT31>() {
		@Override
		public SensorRHSensirionSHT31 createFromParcel(Parcel source) {
			return new SensorRHSensirionSHT31(source);
		}

		@Override
		public SensorRHSensirionSHT31[] newArray(int size) {
			return new SensorRHSensirionSHT31[size];
		}
	};

	private SensorRHSensirionSHT31(Parcel in) {
		super(in);
		// The range is set after super(in), so an unparcelled sensor always ends up with 0–100
		// whatever the parcel held.
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	public SensorRHSensirionSHT31(){
		super.setSensorType(SensorType.RH_SENSIRION_SHT31);
		super.setSensorBitSize(16);
		super.setSensorSelected(SensorSID.SENSIRON_SHT31_RH.sid());
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	@Override
	public SensorRHSensirionSHT31 copySensor() {
		SensorRHSensirionSHT31 dest = new SensorRHSensirionSHT31();
		copyCommonFields(dest, this);
		return dest;
	}

	@Override
	public double transfer(int theValue, ValueUnits userUnits) {
		return this.getScaledHumidity(theValue);
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
		return inValue;
	}

	@Override
	public double getScaledHumidity(int rawRH) {
		// The raw int is packed little-endian into four bytes, so its low-order byte comes first
		// in the array the function receives; a new function object is built on each call.
		return new RHSht31TransferFunction().apply(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(rawRH).array()).doubleValue();
	}
}
