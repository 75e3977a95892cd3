/*
 * Models a carbon dioxide sensor whose readings pass through unchanged: transfer returns the raw
 * count as a double, reverseTransfer truncates to int, and convertBetweenUnits returns its input,
 * all within a fixed 0–5000 range. On top of the base sensor state it keeps a calibration mode and
 * altitude compensation settings (units, enabled flag, value). These four fields travel together
 * through every copy path: the Parcel constructor and writeToParcel (which must keep the same
 * field order), copySensor and applySavedProperties. The @Expose marks let Gson include them when
 * it is configured to honour those annotations.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;

public class SensorCarbonDioxide extends SensorBasic {

	/**
	 * Stays null after the no-argument constructor until setCalibration runs.
	 */
	@Expose private CO2Calibration calibration;
	@Expose private ValueUnits altitudeUnits;
	@Expose private boolean altitudeCompensationEnabled;
	@Expose private float altitudeCompensation;

/********************************************************************************
	CO2 calibration modes
********************************************************************************/
	public enum CO2Calibration {
		/**
		 * The ordinal is what goes into a Parcel, so reordering these constants would make
		 * existing parcels decode to a different mode.
		 */
		NONE (R.string.alt_calibration_none),
		MANUAL (R.string.alt_calibration_manual),
		AUTO (R.string.alt_calibration_auto),
		BOTH  (R.string.alt_calibration_both);

		private final int lookupCode;

		/**
		* Remap between value stored and display string 
		*/
		CO2Calibration(int lookupCode) {
			this.lookupCode = lookupCode;
		}
		
		public int getLookupCode() {
			return this.lookupCode;
		}
	}

	public static final Parcelable.Creator<SensorBasic> CREATOR =
	new Parcelable.Creator<SensorBasic>() {

		public SensorCarbonDioxide createFromParcel(Parcel source) {
			return new SensorCarbonDioxide(source);
		}

		public SensorCarbonDioxide[] newArray(int size) {
			return new SensorCarbonDioxide[size];
		}
	};

	private SensorCarbonDioxide(Parcel in) {
		super(in);
		// Reads happen in exactly the order writeToParcel writes them. A negative ordinal, the -1
		// marker, restores null instead of indexing values().
		int calibrationOrdinal = in.readInt();
		calibration = (calibrationOrdinal < 0) ? null : CO2Calibration.values()[calibrationOrdinal];
		int altitudeUnitsOrdinal = in.readInt();
		altitudeUnits = (altitudeUnitsOrdinal < 0) ? null : ValueUnits.values()[altitudeUnitsOrdinal];
		// Turns the 1/0 int written by writeToParcel back into a boolean.
		altitudeCompensationEnabled = (in.readInt() == 1)? true:false;
		altitudeCompensation = in.readFloat();

		// Assigned after super(in), so the 0–5000 range overrides anything the base constructor
		// set.
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 5000;
	}
	
	/**
	 * Constructor for Sensor Carbon Dioxide
	 * 
	 */
	public SensorCarbonDioxide() {
		super();
		rangeLowLimitSI = 0;
		rangeHighLimitSI = 5000;
	}

	@Override
	public SensorCarbonDioxide copySensor() {
		// The public constructor sets the range, and copyCommonFields fills the base fields. The
		// enum values and primitives below are then copied field by field.
		SensorCarbonDioxide dest = new SensorCarbonDioxide();
		copyCommonFields(dest, this);

		dest.calibration = calibration;
		dest.altitudeUnits = altitudeUnits;
		dest.altitudeCompensationEnabled = altitudeCompensationEnabled;
		dest.altitudeCompensation = altitudeCompensation;

		return dest;
	}

	@Override
	public double transfer(int theValue, ValueUnits userUnits){
		// Identity transfer: a raw count of 800 yields 800.0 in any units.
		double returnValue = theValue;
		return returnValue;
	}

	public CO2Calibration getCalibration() {
		return calibration;
	}

	public void setCalibration(boolean autoEnabled, boolean manualEnabled) {
		// Maps the two switches onto one mode. For example, auto=true and manual=false gives AUTO,
		// and both false gives NONE.
		if(autoEnabled && manualEnabled) calibration = CO2Calibration.BOTH;
		else if(autoEnabled) calibration = CO2Calibration.AUTO;
		else if(manualEnabled) calibration = CO2Calibration.MANUAL;
		else calibration = CO2Calibration.NONE;
	}

	public ValueUnits getAltitudeCompensationUnits() {
		return altitudeUnits;
	}

	public void setAltitudeCompensationUnits(ValueUnits altitudeUnits) {
		this.altitudeUnits = altitudeUnits;
	}

	public boolean isAltitudeCompensationEnabled() {
		return altitudeCompensationEnabled;
	}

	public void setAltitudeCompensationEnabled(boolean altitudeCompensationEnabled) {
		this.altitudeCompensationEnabled = altitudeCompensationEnabled;
	}

	public float getAltitudeCompensation() {
		return altitudeCompensation;
	}

	public void setAltitudeCompensation(float altitudeCompensation) {
		this.altitudeCompensation = altitudeCompensation;
	}

	@Override
	public int reverseTransfer(float sensorValue, ValueUnits conversionUnits){
		double returnValue = sensorValue;
		// The cast truncates toward zero, so 412.9 becomes 412.
		return (int)returnValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// -1 is written if calibration or altitudeUnits is still null. That is the state after
		// the no-argument constructor until setCalibration and setAltitudeCompensationUnits have
		// run.
		dest.writeInt((calibration == null) ? -1 : calibration.ordinal());
		dest.writeInt((altitudeUnits == null) ? -1 : altitudeUnits.ordinal());
		dest.writeInt((altitudeCompensationEnabled == true) ? 1 : 0);
		dest.writeFloat(altitudeCompensation);
	}

	@Override
	public float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
		return inValue;
	}

	/**
	 * Copies the base properties first, then the four CO2-specific fields from the saved sensor.
	 */
	public void applySavedProperties(SensorCarbonDioxide savedSensor) {
		super.applySavedProperties(savedSensor);
		calibration = savedSensor.calibration;
		altitudeUnits = savedSensor.altitudeUnits;
		altitudeCompensationEnabled = savedSensor.altitudeCompensationEnabled;
		altitudeCompensation = savedSensor.altitudeCompensation;
	}
}
