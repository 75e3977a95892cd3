/*
 * Converts 14-bit humidity counts to percent RH over a 0–100 range, with unit conversion as a
 * pass-through. The public constructor also sets the sensor type, bit size and selected sensor id,
 * and copySensor relies on it for those settings.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorGEChipCap2RH extends SensorBasic{

	public static final Parcelable.Creator<SensorGEChipCap2RH> CREATOR =
	new Parcelable.Creator<SensorGEChipCap2RH>() {

		public SensorGEChipCap2RH createFromParcel(Parcel source) {
			return new SensorGEChipCap2RH(source);
		}

		public SensorGEChipCap2RH[] newArray(int size) {
			return new SensorGEChipCap2RH[size];
		}
	};
	
	private SensorGEChipCap2RH(Parcel in) {
		super(in);
		// The Parcel path sets only the range; type, bit size and selection come from the base
		// parcel data.
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	/**
	 * Constructor for GE_CHIPCAP_RH
	 */
	public SensorGEChipCap2RH() {
		super();
		super.setSensorType(SensorType.GE_CHIPCAP2_RH);
		super.setSensorBitSize(14);
		super.setSensorSelected(SensorSID.GE_CHIPCAP_2_RH.sid());
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 100;
	}

	@Override
	public SensorGEChipCap2RH copySensor() {
		SensorGEChipCap2RH dest = new SensorGEChipCap2RH();
		copyCommonFields(dest, this);
		return dest;
	}
	
	/**
	 * RH transfer
	 */
	@Override
	public double transfer(int theRawValue, ValueUnits userUnits) {
		return getScaledHumidity(theRawValue);
	}

	@Override
	public double getScaledHumidity(int rawRH){
		// Scales counts against the 14-bit full scale of 16383, so 8192 gives about 50.003 %.
		double value = ( (double)rawRH / 16383.0 ) * 100;
		// 16382 would compute to about 99.994 %, so it is pinned to 100.0; 16383 already yields
		// 100.
		if(rawRH == 16382){
			value = 100.0;
		}
		return value;
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits,
			ValueUnits desUnits) {
		return inValue;
	}
}
