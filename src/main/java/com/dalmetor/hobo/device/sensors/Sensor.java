/*
 * Defines what every sensor type provides: identity and display names, value formats, raw and
 * converted readings, measurement ranges, unit choices, alarm and burst limits, and links to other
 * sensors. Because it extends Parcelable, a sensor can be written into a Parcel; the
 * implementations shown write their base fields first and their own extras after. transfer turns a
 * raw device value into a real value in the chosen ValueUnits, and reverseTransfer goes the other
 * way. Some sensors compute their value from other sensors reached through getSensorDependencies,
 * so the order of that list matters to those implementations.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcelable;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;

import java.util.List;

public interface Sensor extends Parcelable {
    
    /**
     * Each constant carries the string resource id of its display label, which getLookupCode
     * returns.
     */
    enum TripAlarmAction {
        TRIP_ALARM_CUMULATIVE(R.string.trip_type_cumulative),
        TRIP_ALARM_CONSECUTIVE(R.string.trip_type_consecutive);
        
        private final int lookupCode;
        /**
         * Java's values() builds a new array on every call, so this caches one shared array;
         * callers must not write into it.
         */
        public final static TripAlarmAction[] values = TripAlarmAction.values();
        
        TripAlarmAction(int lookupCode) {
            this.lookupCode = lookupCode;
        }
        
        public int getLookupCode() {
            return lookupCode;
        }
    }
    
    void setSensorType(SensorType sensorType);
    SensorType getSensorType();
    String getSensorName();
    void setSensorName(String sensorName);
    int getSensorBitSize();
    void setSensorBitSize(int sensorBitSize);
    int getSensorRealNumber();
    void setSensorRealNumber(int sensorRealNumber);
    String getSensorFormat();
    void setSensorFormat(String sensorFormat);
    String getSensorExportFormat();
    void setSensorExportFormat(String sensorExportFormat);
    boolean isSensorEnabled();
    void setSensorEnabled(boolean sensorEnabled);
    int getSensorRawValue();
    void setSensorRawValue(int sensorRawValue);
    double getSensorRealValue();
    void setSensorRealValue(double sensorRealValue);
    int getSensorStatsType();
    void setSensorStatsType(int sensorStatsType);
    byte getSensorSelected();
    void setSensorSelected(byte sensorSelected);
    String getSensorShortName();
    void setSensorShortName(String sensorShortName);
    boolean isInvertedRange();
    void setInvertedRange(boolean invertedRange);
    /**
     * The range limits take the user's unit system, so the returned numbers depend on which
     * ValueUnits is passed in.
     */
    int getRangeLowLimit(ValueUnits userSystem);
    void setRangeLowLimit(int lowLimit);
    int getRangeHighLimit(ValueUnits userSystem);
    void setRangeHighLimit(int highLimit);
    List<String> getValuePatterns();
    void setValuePatterns(List<String> valuePatterns);
    List<String> getUnitNames();
    void setUnitNames(List<String> unitNames);
    int getCurrentUnitIndex();
    void setCurrentUnitIndex(int currentUnitIndex);
    /**
     * In the implementations shown, the copy is a new instance that gets the common fields through
     * copyCommonFields plus its own extra fields.
     */
    Sensor copySensor();
    boolean isUsesRealForLimits();
    void setUsesRealForLimits(boolean usesRealForLimits);
    /**
     * DeviceSensorManager.doesLoggerHaveAlarms reports a logger as having alarms when any of its
     * sensors returns true here.
     */
    boolean hasAlarms();
    int getSecondsBeforeAlarmTrips();
    void setSecondsBeforeAlarmTrips(int secondsBeforeAlarmTrips);
    /**
     * In the pressure implementations shown, a removed sensor makes transfer return a fixed
     * display value instead of a computed reading.
     */
    double transfer(int rawValue, ValueUnits userUnits);
    int reverseTransfer(float floatValue, ValueUnits userUnits);
    TripAlarmAction getTripAlarmAction();
    void setTripAlarmAction(TripAlarmAction tripAlarmAction);
    float getHighAlarmRealValue();
    void setHighAlarmRealValue(float highAlarmRealValue);
    boolean isHighAlarmEnabled();
    void setHighAlarmEnabled(boolean highAlarmEnabled);
    float getLowAlarmRealValue();
    void setLowAlarmRealValue(float lowAlarmRealValue);    
    boolean isLowAlarmEnabled();
    void setLowAlarmEnabled(boolean lowAlarmEnabled);
    String getAlarmHighLimitDisplayValue(ValueUnits userUnits);
    String getAlarmLowLimitDisplayValue(ValueUnits userUnits);
    String getAxisName();
    void setAxisName(String axisName);
    /**
     * The pressure implementations shown pass this straight to the shared pressure conversion in
     * SensorBasic.
     */
    float convertBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits);
    /**
     * Implementations that compute their value from other sensors read this list by index, so
     * entries must be added in the order they expect.
     */
    List<Sensor> getSensorDependencies();
    void setSensorDependencies(List<Sensor> sensorDependencies);
    boolean hasBurstLimits();
    boolean isBurstHighLimitEnabled();
    void setBurstHighLimitEnabled(boolean burstHighLimitEnabled);
    float getBurstHighLimitRealValue();
    void setBurstHighLimitRealValue(float burstHighLimitRealValue);
    boolean isBurstLowLimitEnabled();
    void setBurstLowLimitEnabled(boolean burstLowLimitEnabled);
    float getBurstLowLimitRealValue();
    void setBurstLowLimitRealValue(float burstLowLimitRealValue);
    String getBurstHighLimitDisplayValue(ValueUnits userUnits);
    String getBurstLowLimitDisplayValue(ValueUnits userUnits);
}
