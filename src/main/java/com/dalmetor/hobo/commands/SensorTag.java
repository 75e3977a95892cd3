/*
 * Holds the settings for one sensor channel: whether it is enabled, which sensor is selected, high
 * and low alarm thresholds with lockouts and hysteresis mode, optional display values, burst
 * limits, CO2 calibration and altitude-compensation options, and pressure coefficients. Every
 * member is a plain field with a getter and a setter that store and return values unchanged, with
 * no validation and no link between fields. Until set, booleans read false, floats read 0, and
 * alarmHysteresisMode and pressureCoefficients read null.
 */
package com.dalmetor.hobo.commands;

public class SensorTag {
    private boolean sensorEnabled;
    /**
     * Stored as a raw byte with no range check.
     */
    private byte sensorSelected;
    /**
     * Each alarm threshold is paired with its own enable flag; disabling an alarm leaves the
     * stored value and lockout untouched.
     */
    private boolean highAlarmEnabled;
    private float alarmHighRealValue;
    /**
     * A signed short, so values range from -32768 to 32767.
     */
    private short alarmLockoutHigh;
    private boolean lowAlarmEnabled;
    private float alarmLowRealValue;
    private short alarmLockoutLow;
    /**
     * Boxed Integer, so it stays null until set; unboxing it to int before then throws
     * NullPointerException.
     */
    private Integer alarmHysteresisMode;

    /**
     * A separate flag is needed because alarmHighDisplayValue defaults to 0, which cannot be told
     * apart from a set value of 0.
     */
    private boolean isAlarmHighDisplayValuePresent;
    private float alarmHighDisplayValue;

    /**
     * Same presence pattern as the high display value, for the low side.
     */
    private boolean isAlarmLowDisplayValuePresent;
    private float alarmLowDisplayValue;

    /**
     * Burst limits follow the same pattern: an enable flag plus a real value that is kept when the
     * flag is false.
     */
    private boolean burstHighLimitEnabled;
    private float burstHighLimitRealValue;

    /**
     * The low burst limit has its own enable flag, independent of the high one.
     */
    private boolean burstLowLimitEnabled;
    private float burstLowLimitRealValue;

    /**
     * The two calibration flags are independent; nothing here prevents both being true at once.
     */
    private boolean useCO2AutoCalibration;
    private boolean useCO2ManualCalibration;

    private boolean useCO2AltCompensation;
    /**
     * Stored separately from co2AltCompensationValue; changing this flag does not convert the
     * stored value.
     */
    private boolean useCO2AltCompensationUSUnits;
    private float co2AltCompensationValue;
    /**
     * Null until set; the array is stored and returned by reference, so changes made to it after
     * setting show through the getter.
     */
    private float[] pressureCoefficients;

    /**
     * @return true if the sensor is enabled. False if disabled.
     */
    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public void setSensorEnabled(final boolean sensorEnabled) {
        this.sensorEnabled = sensorEnabled;
    }

    public byte getSensorSelected() {
        return sensorSelected;
    }

    public void setSensorSelected(final byte sensorSelected) {
        this.sensorSelected = sensorSelected;
    }

    /**
     * @return the highAlarmEnabled
     */
    public boolean isHighAlarmEnabled() {
        return highAlarmEnabled;
    }

    /**
     * @param highAlarmEnabled the highAlarmEnabled to set
     */
    public void setHighAlarmEnabled(boolean highAlarmEnabled) {
        this.highAlarmEnabled = highAlarmEnabled;
    }

    /**
     * @return the alarmHighRealValue
     */
    public float getAlarmHighRealValue() {
        return alarmHighRealValue;
    }

    /**
     * @param alarmHighRealValue the alarmHighRealValue to set
     */
    public void setAlarmHighRealValue(float alarmHighRealValue) {
        this.alarmHighRealValue = alarmHighRealValue;
    }

    /**
     * @return the alarmLockoutHigh
     */
    public short getAlarmLockoutHigh() {
        return alarmLockoutHigh;
    }

    /**
     * @param alarmLockoutHigh the alarmLockoutHigh to set
     */
    public void setAlarmLockoutHigh(short alarmLockoutHigh) {
        this.alarmLockoutHigh = alarmLockoutHigh;
    }

    /**
     * @return the lowAlarmEnabled
     */
    public boolean isLowAlarmEnabled() {
        return lowAlarmEnabled;
    }

    /**
     * @param lowAlarmEnabled the lowAlarmEnabled to set
     */
    public void setLowAlarmEnabled(boolean lowAlarmEnabled) {
        this.lowAlarmEnabled = lowAlarmEnabled;
    }

    /**
     * @return the alarmLowRealValue
     */
    public float getAlarmLowRealValue() {
        return alarmLowRealValue;
    }

    /**
     * @param alarmLowRealValue the alarmLowRealValue to set
     */
    public void setAlarmLowRealValue(float alarmLowRealValue) {
        this.alarmLowRealValue = alarmLowRealValue;
    }

    public boolean isAlarmHighDisplayValuePresent() {
        return isAlarmHighDisplayValuePresent;
    }

    public void setAlarmHighDisplayValuePresent(boolean isAlarmHighDisplayValuePresent) {
        this.isAlarmHighDisplayValuePresent = isAlarmHighDisplayValuePresent;
    }

    public float getAlarmHighDisplayValue() {
        return alarmHighDisplayValue;
    }

    public void setAlarmHighDisplayValue(float alarmHighDisplayValue) {
        this.alarmHighDisplayValue = alarmHighDisplayValue;
    }

    public boolean isAlarmLowDisplayValuePresent() {
        return isAlarmLowDisplayValuePresent;
    }

    public void setAlarmLowDisplayValuePresent(boolean isLowAlarmDisplayValuePresent) {
        this.isAlarmLowDisplayValuePresent = isLowAlarmDisplayValuePresent;
    }

    public float getAlarmLowDisplayValue() {
        return alarmLowDisplayValue;
    }

    public void setAlarmLowDisplayValue(float alarmLowDisplayValue) {
        this.alarmLowDisplayValue = alarmLowDisplayValue;
    }

    /**
     * @return the alarmLockoutLow
     */
    public short getAlarmLockoutLow() {
        return alarmLockoutLow;
    }

    /**
     * @param alarmLockoutLow the alarmLockoutLow to set
     */
    public void setAlarmLockoutLow(short alarmLockoutLow) {
        this.alarmLockoutLow = alarmLockoutLow;
    }

    /**
     * @return the alarmHysteresisMode
     */
    public Integer getAlarmHysteresisMode() {
        return alarmHysteresisMode;
    }

    /**
     * @param alarmHysteresisMode the alarmHysteresisMode to set
     */
    public void setAlarmHysteresisMode(Integer alarmHysteresisMode) {
        this.alarmHysteresisMode = alarmHysteresisMode;
    }

    /**
     * @return the burstHighLimitEnabled
     */
    public boolean isBurstHighLimitEnabled() {
        return burstHighLimitEnabled;
    }

    /**
     * @param burstHighLimitEnabled the burstHighLimitEnabled to set
     */
    public void setBurstHighLimitEnabled(boolean burstHighLimitEnabled) {
        this.burstHighLimitEnabled = burstHighLimitEnabled;
    }

    /**
     * @return the burstHighLimitRealValue
     */
    public float getBurstHighLimitRealValue() {
        return burstHighLimitRealValue;
    }

    /**
     * @param burstHighLimitRealValue the burstHighLimitRealValue to set
     */
    public void setBurstHighLimitRealValue(float burstHighLimitRealValue) {
        this.burstHighLimitRealValue = burstHighLimitRealValue;
    }

    /**
     * @return the burstLowLimitEnabled
     */
    public boolean isBurstLowLimitEnabled() {
        return burstLowLimitEnabled;
    }

    /**
     * @param burstLowLimitEnabled the burstLowLimitEnabled to set
     */
    public void setBurstLowLimitEnabled(boolean burstLowLimitEnabled) {
        this.burstLowLimitEnabled = burstLowLimitEnabled;
    }

    /**
     * @return the burstLowLimitRealValue
     */
    public float getBurstLowLimitRealValue() {
        return burstLowLimitRealValue;
    }

    /**
     * @param burstLowLimitRealValue the burstLowLimitRealValue to set
     */
    public void setBurstLowLimitRealValue(float burstLowLimitRealValue) {
        this.burstLowLimitRealValue = burstLowLimitRealValue;
    }

	/**
	 * Reads the useCO2AutoCalibration field; these CO2 accessors are named ...Enabled rather than
	 * after their fields.
	 */
	public boolean isCO2AutoCalibrationEnabled() {
		return useCO2AutoCalibration;
	}

	public void setCO2AutoCalibrationEnabled(
			boolean useCO2AutoCalibration) {
		this.useCO2AutoCalibration = useCO2AutoCalibration;
	}

	public boolean isCO2ManualCalibrationEnabled() {
		return useCO2ManualCalibration;
	}

	public void setCO2ManualCalibrationEnabled(
			boolean useCO2ManualCalibration) {
		this.useCO2ManualCalibration = useCO2ManualCalibration;
	}

	/**
	 * Independent of both calibration flags; any combination can be set.
	 */
	public boolean isCO2AltCompensationEnabled() {
		return useCO2AltCompensation;
	}

	public void setCO2AltCompensationEnabled(
			boolean useCO2AltCompensation) {
		this.useCO2AltCompensation = useCO2AltCompensation;
	}

	public boolean isCO2AltCompensationUSUnits() {
		return useCO2AltCompensationUSUnits;
	}

	public void setCO2AltCompensationUSUnits(
			boolean useCO2AltCompensationUSUnits) {
		this.useCO2AltCompensationUSUnits = useCO2AltCompensationUSUnits;
	}

	public float getCO2AltCompensationValue() {
		return co2AltCompensationValue;
	}

	/**
	 * Stored whether or not altitude compensation is enabled.
	 */
	public void setCO2AltCompensationValue(float co2AltCompensationValue) {
		this.co2AltCompensationValue = co2AltCompensationValue;
	}

	/**
	 * Returns the same array held in the field, or null if it was never set.
	 */
	public float[] getPressureCoefficients() {
		return pressureCoefficients;
	}

	/**
	 * Keeps the caller's array itself rather than a copy.
	 */
	public void setPressureCoefficients(float[] pressureCoefficients) {
		this.pressureCoefficients = pressureCoefficients;
	}
}
