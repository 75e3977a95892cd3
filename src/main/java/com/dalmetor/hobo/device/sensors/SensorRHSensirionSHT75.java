/*
 * Models the SHT75 relative-humidity sensor as a 12-bit reading with a 0–100 SI range, converting
 * counts to humidity with a quadratic and leaving units unchanged.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorRHSensirionSHT75 extends SensorBasic {

	public static final Parcelable.Creator<SensorRHSensirionSHT75> CREATOR = new Parcelable.Creator<SensorRHSensirionSHT75>() {
		@Override
		public SensorRHSensirionSHT75 createFromParcel(Parcel source) {
			return new SensorRHSensirionSHT75(source);
		}

		@Override
		public SensorRHSensirionSHT75[] newArray(int size) {
			return new SensorRHSensirionSHT75[size];
		}
	};

	private SensorRHSensirionSHT75(Parcel in) {
		super(in);
		// Set after super(in) so the restored sensor keeps the 0–100 range.
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	public SensorRHSensirionSHT75(){
		super.setSensorType(SensorType.RH_SENSIRION_SHT75);
		super.setSensorBitSize(12);
		super.setSensorSelected(SensorSID.SENSIRON_SHT75_RH.sid());
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	@Override
	public SensorRHSensirionSHT75 copySensor() {
		SensorRHSensirionSHT75 dest = new SensorRHSensirionSHT75();
		copyCommonFields(dest, this);
		return dest;
	}

	@Override
	public double transfer(int theValue, ValueUnits userUnits) {
		// userUnits is ignored because humidity has no unit variant here.
		return this.getScaledHumidity(theValue);
	}

	@Override
	public double getScaledHumidity(int rawRH) {
		double c1 = -2.0468;
		double c2 = 0.0367;
		double c3 = -0.0000015955;
		// Example: raw 1000 gives -2.0468 + 36.7 - 1.5955 ≈ 33.06. rawRH*rawRH is int arithmetic,
		// which stays exact for any 12-bit count.
		return c1 + (rawRH*c2) + (rawRH*rawRH*c3);
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
		return inValue;
	}
}
