/*
 * Decodes differential pressure readings whose raw int carries the bit pattern of a float, and
 * returns a fixed display marker when the raw value equals the sensor-removed sentinel. transfer
 * runs that decode and converts the result to SI only when SI is requested. The four alarm and
 * burst display methods show a water level, built from a stored display value plus the reference
 * level of a linked water depth sensor, with the pressure in brackets. This happens only when the
 * matching flag is set and a dependency is linked; otherwise they fall back to
 * getLimitDisplayValue. The display values and flags are parceled and copied, but
 * waterDepthDependency is not, so it must be set again on any restored or copied sensor.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;

import java.nio.ByteBuffer;

public class SensorDifferentialPressure extends SensorBasic{
	static final double SENSOR_REMOVED_DISPLAY = -888.8888d;
	static final float REAL_SENSOR_REMOVED = -888.88f;
	/**
	 * Compared by exact equality against the raw value widened to double.
	 */
	private static final double RAW_SENSOR_REMOVED = -1000458158.0;
	private float alarmLowLimitDisplayValue; // water level shown for the low alarm limit, relative to the reference water level
	private boolean isAlarmLowLimitDisplayValuePresent; // if true, the low limits are shown as water level with the pressure in brackets

	private float alarmHighLimitDisplayValue; // water level shown for the high alarm limit, relative to the reference water level
	private boolean isAlarmHighLimitDisplayValuePresent; // if true, the high limits are shown as water level with the pressure in brackets
														
	/**
	 * Not written to the Parcel and not copied by copySensor.
	 */
	private SensorWaterDepth waterDepthDependency;  //if a water depth sensor is associated with the sensor, then save the water depth sensor here
	
	
	public static final Parcelable.Creator<SensorDifferentialPressure> CREATOR =
	new Parcelable.Creator<SensorDifferentialPressure>() {

		public SensorDifferentialPressure createFromParcel(Parcel source) {
			return new SensorDifferentialPressure(source);
		}

		public SensorDifferentialPressure[] newArray(int size) {
			return new SensorDifferentialPressure[size];
		}
	};

	protected SensorDifferentialPressure(Parcel in) {
		super(in);
		// Reads happen in the same order as writeToParcel, and each flag is stored as a single
		// byte.
		alarmLowLimitDisplayValue = in.readFloat();
		isAlarmLowLimitDisplayValuePresent = in.readByte() != 0;
		alarmHighLimitDisplayValue = in.readFloat();
		isAlarmHighLimitDisplayValuePresent = in.readByte() != 0;
	}
	
	public SensorDifferentialPressure() {
		super();
	}

	@Override
	public SensorDifferentialPressure copySensor() {
		SensorDifferentialPressure dest = new SensorDifferentialPressure();
		copyCommonFields(dest, this);

		dest.alarmLowLimitDisplayValue = alarmLowLimitDisplayValue;
		dest.isAlarmLowLimitDisplayValuePresent = isAlarmLowLimitDisplayValuePresent;
		dest.alarmHighLimitDisplayValue = alarmHighLimitDisplayValue;
		dest.isAlarmHighLimitDisplayValuePresent = isAlarmHighLimitDisplayValuePresent;

		return dest;
	}

	@Override
	public double transfer(int theValue, ValueUnits userUnits) {
		double transferValue = getScaledDiffPressure(theValue);

		// Only SI triggers convertToSI; any other units return the decoded value unchanged.
		if(userUnits == ValueUnits.SI){
			transferValue = convertToSI(transferValue);
		}

		return transferValue;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeFloat(alarmLowLimitDisplayValue);
		dest.writeByte((byte)(isAlarmLowLimitDisplayValuePresent ? 1 : 0));
		dest.writeFloat(alarmHighLimitDisplayValue);
		dest.writeByte((byte)(isAlarmHighLimitDisplayValuePresent ? 1 : 0));
	}

	public float getAlarmLowLimitDisplayValue() {
		return alarmLowLimitDisplayValue;
	}

	public void setAlarmLowLimitDisplayValue(float alarmLowLimitDisplayValue) {
		this.alarmLowLimitDisplayValue = alarmLowLimitDisplayValue;
	}

	public boolean isAlarmLowLimitDisplayValuePresent() {
		return isAlarmLowLimitDisplayValuePresent;
	}

	public void setAlarmLowLimitDisplayValuePresent(
			boolean isAlarmLowLimitDisplayValuePresent) {
		this.isAlarmLowLimitDisplayValuePresent = isAlarmLowLimitDisplayValuePresent;
	}

	public float getAlarmHighLimitDisplayValue() {
		return alarmHighLimitDisplayValue;
	}

	public void setAlarmHighLimitDisplayValue(float alarmHighLimitDisplayValue) {
		this.alarmHighLimitDisplayValue = alarmHighLimitDisplayValue;
	}

	public boolean isAlarmHighLimitDisplayValuePresent() {
		return isAlarmHighLimitDisplayValuePresent;
	}

	public void setAlarmHighLimitDisplayValuePresent(
			boolean isAlarmHighLimitDisplayValuePresent) {
		this.isAlarmHighLimitDisplayValuePresent = isAlarmHighLimitDisplayValuePresent;
	}

	/**
	 * No Transfer.  The raw sensor value holds the bits of a float
	 * @param rawDiffPres raw sensor value
	 * @return the pressure, or SENSOR_REMOVED_DISPLAY if the sensor was removed
	 */
	double getScaledDiffPressure(double rawDiffPres){
		double value;
		// A raw value equal to the sentinel skips float decoding entirely.
		if(rawDiffPres == RAW_SENSOR_REMOVED) {
			value =  SENSOR_REMOVED_DISPLAY;
		}else{
			//Turn the raw integer back into a float....
			byte[] bytes = OnsetUtil.hexStringToFloatByteArray(Integer.toHexString((int)rawDiffPres));
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			value = bb.getFloat();
		}
		return value;
}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
		return convertPressureBetweenUnits(inValue, srcUnits, desUnits);
	}

	public void setWaterDepthDependency(SensorWaterDepth sensorWaterDepth) {
		waterDepthDependency = sensorWaterDepth;
	}

	@Override
	protected String getLimitDisplayValue(boolean enabled, float value, ValueUnits units) {
		if(enabled){
			// Formats the value to three decimals followed by the unit name at the units ordinal,
			// for example " 2.500" plus that name. Disabled limits show " None".
			String text = String.format(" %.3f%s", value,unitNames.get(units.ordinal()));
			return text;
		}else{
			return " None";
		}
	}

	@Override
	public String getBurstHighLimitDisplayValue(ValueUnits units) {
		// Water-level form only when the flag is set and a depth sensor is linked. For example, a
		// display value of 0.2 with a reference level of 1.0 prints " 1.200" plus the depth unit
		// name, then the burst limit to four decimals in brackets with the pressure unit name.
		if(isAlarmHighLimitDisplayValuePresent && waterDepthDependency != null){
			if(burstHighLimitEnabled){
				
				String text = String.format(" %.3f%s(%.4f%s)", alarmHighLimitDisplayValue + waterDepthDependency.getReferenceWaterLevel(),waterDepthDependency.getUnitNames().get(units.ordinal()), burstHighLimitRealValue, unitNames.get(units.ordinal()));
				return text;
			}else{
				return " None";
			}
		}else{
			return getLimitDisplayValue(burstHighLimitEnabled, burstHighLimitRealValue, units);
		}
	}

	@Override
	public String getBurstLowLimitDisplayValue(ValueUnits units) {
		// Same pattern as the burst high limit, using the low display value and burst low limit.
		if(isAlarmLowLimitDisplayValuePresent && waterDepthDependency != null){
			if(burstLowLimitEnabled){
				String text = String.format(" %.3f%s(%.4f%s)", alarmLowLimitDisplayValue + waterDepthDependency.getReferenceWaterLevel(), waterDepthDependency.getUnitNames().get(units.ordinal()),burstLowLimitRealValue, unitNames.get(units.ordinal()));
				return text;
			}else{
				return " None";
			}
		}else{
			return getLimitDisplayValue(burstLowLimitEnabled, burstLowLimitRealValue, units);
		}
	}

	@Override
	public String getAlarmHighLimitDisplayValue(ValueUnits units) {
		// Same pattern, using the high display value and the high alarm real value.
		if(isAlarmHighLimitDisplayValuePresent && waterDepthDependency != null){
			if(highAlarmEnabled){
				String text = String.format(" %.3f%s(%.4f%s)", alarmHighLimitDisplayValue+ waterDepthDependency.getReferenceWaterLevel(), waterDepthDependency.getUnitNames().get(units.ordinal()),highAlarmRealValue, unitNames.get(units.ordinal()));
				return text;
			}else{
				return " None";
			}
		}else{
			return getLimitDisplayValue(highAlarmEnabled , highAlarmRealValue, units);
		}
	}

	@Override
	public String getAlarmLowLimitDisplayValue(ValueUnits units) {
		// Same pattern, using the low display value and the low alarm real value.
		if(isAlarmLowLimitDisplayValuePresent && waterDepthDependency != null){
			if(lowAlarmEnabled){
				String text = String.format(" %.3f%s(%.4f%s)", alarmLowLimitDisplayValue+ waterDepthDependency.getReferenceWaterLevel(), waterDepthDependency.getUnitNames().get(units.ordinal()),lowAlarmRealValue, unitNames.get(units.ordinal()));
				return text;
			}else{
				return " None";
			}
		}else{
			return getLimitDisplayValue(lowAlarmEnabled, lowAlarmRealValue, units);
		}
	}	
	
}
