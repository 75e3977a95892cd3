package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.dalmetor.hobo.ValueUnits;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SensorBasic stores and supports the storage and processing of a single sensor
 * for a logging session. 
 * It also serves as the base class for concrete sensor implementations which extend this
 * class and provide sensor specific details.
 *
 */
public abstract class SensorBasic implements Sensor {

		public static final Logger LOG = LoggerFactory.getLogger(SensorBasic.class);

		/** The sensor name used to provide foreign client the ability to identify a sensor. */
		protected String sensorName;

		/** The sensor short name is a short name, typically one or two words. */
		protected String sensorShortName;
		
		/** The sensor stats type. */
		protected int sensorStatsType;
		
		/** The flag that indicates the sensor is enabled for logging. */
		@Expose
		protected boolean sensorEnabled;
		
		/** The set of booleans used to set a sensor selected. */
		protected byte sensorSelected;

		/** The flag indicates a burst high limit is enabled. */
		@Expose
		protected boolean burstHighLimitEnabled;
		
		/** The flag indicates a burst low limit is enabled. */
		@Expose
		protected boolean burstLowLimitEnabled;
		
		/** The value that is used to trigger bursting of a high limit */
		@Expose
		protected float burstHighLimitRealValue;
		
		/** The value that is used to trigger bursting of a low limit */
		@Expose
		protected float burstLowLimitRealValue;
		
		/** The flags to indicate whether or not high and low alarms are enabled for this sensor */
		@Expose
		protected boolean highAlarmEnabled;
		@Expose
		protected boolean lowAlarmEnabled;
		
		/** The values that are used to trigger a high and low alarm. */
		@Expose
		protected float highAlarmRealValue;
		@Expose
		protected float lowAlarmRealValue;

		/** The number of allocated bits that is used by this sensor in a given run */
		protected int sensorBitSize;

		/** The sensor type is an enumeration specifying the sensor/manufacturer selection */
		@Expose
		protected SensorType sensorType;
		
		/** Specifies what action to take when the alarm trips. */
		@Expose
		protected TripAlarmAction tripAlarmAction;

		/** Specifies the number of seconds before the alarm trips*/
		protected int secondsBeforeAlarmTrips;

		/** Represents whether the user selectable range should be inverted or not.  If true,
		 *  range is inverted. 0-50 becomes 50-0
		 */
		protected boolean invertedRange;

		/**
		 * Specifies whether this sensor/manufacturer uses real values or raw values for 
		 * determining whether a burst limit or alarm limit has been crossed.
		 * 
		 * If true, use only the real value when triggering a burst or alarm. 
		 * If false, use the raw value to trigger burst or alarm.
		 */
		protected boolean usesRealForLimits;	
		
		/** The format used to display the value for the sensor.
		 */
		protected String format;

		/** The export format used to display the value for the sensor in exported files.
		 */
		protected String exportFormat;

		/** the list of characters that are used to display the unit for the sensor in the view.
		 * One entry for each supported unit for the sensor. One for US and one for SI units 
		 */
		protected List<String> unitNames;

		/** the list of characters that are used to match the unit for the sensor from an input*/
		protected List<String> valuePatterns;

		/** The current raw value of this sensor */
		protected int rawValue;
		
		/** The current real value of this sensor */
		protected double realValue;
		
		/** The sensor dependencies are sensors that this sensor needs before it can be
		 *  solved and transfered
		 */
		protected List<Sensor> sensorDependencies;
		
		/** The axis that this sensor is associated with, which is also displayed in the UIs 
		 *  and used as a key for the user selected units.
		 */
		protected String axisName;
		
		/** The set of current units for this sensor. The value is an index into the 
		 * unitNames list of available units for the sensor.
		 * */
		protected int currentUnitIndex;

		/** The range high and low limits of this sensor. */
		@Expose
		protected int rangeHighLimitSI;
		@Expose
		protected int rangeLowLimitSI;
		
		/** The real sensor number of this sensor */
		@Expose
		protected int sensorRealNumber;
		
		/**
		 * Instantiates a new sensor basic from a parcel
		 *
		 * @param in the Parcel that holds the sensor data
		 */
		protected SensorBasic(Parcel in) {
			
			// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
			// reordering a field on one side without the other shifts every later read and
			// corrupts the sensor.
			sensorName = in.readString();
			sensorShortName = in.readString();
			sensorStatsType = in.readInt();
			
			sensorEnabled = (in.readByte() != 0);
			sensorSelected = in.readByte();
			
			burstHighLimitEnabled = (in.readByte() != 0);
			burstLowLimitEnabled = (in.readByte() != 0);
			
			burstHighLimitRealValue = in.readFloat();
			burstLowLimitRealValue = in.readFloat();
			
			highAlarmEnabled = (in.readByte() != 0);
			lowAlarmEnabled = (in.readByte() != 0);
			
			highAlarmRealValue = in.readFloat();
			lowAlarmRealValue = in.readFloat();

			sensorBitSize = in.readInt();
	        // The type travels as its enum ordinal, so reordering SensorType changes which type a
	        // parceled sensor comes back as.
	        sensorType = SensorType.values[in.readInt()];
	        
	        // -1 is the marker writeToParcel uses for a null trip action; any other value is taken
	        // as an ordinal of TripAlarmAction.
	        int ordinal = in.readInt();
	        if (ordinal != -1) {
	        	tripAlarmAction = Sensor.TripAlarmAction.values[ordinal];
	        } else {
	        	tripAlarmAction = null;
	        }
	        secondsBeforeAlarmTrips = in.readInt();
			usesRealForLimits = (in.readByte() != 0);
			invertedRange = (in.readByte() != 0);
			
			format = in.readString();
			exportFormat = in.readString();
			
			unitNames = new ArrayList<String>();
			in.readStringList(unitNames);
			
			valuePatterns = new ArrayList<String>();
			in.readStringList(valuePatterns);
			
			rawValue = in.readInt();
			realValue = in.readDouble();
			
			sensorDependencies = new ArrayList<Sensor>();
	        // Dependencies are read back in the same slot where writeList stored them, between
	        // realValue and axisName.
	        in.readList(sensorDependencies, SensorBasic.class.getClassLoader());
	        
	     
			axisName = in.readString();
			
			currentUnitIndex = in.readInt();
			
			rangeHighLimitSI = in.readInt();
			rangeLowLimitSI = in.readInt();

			sensorRealNumber = in.readInt();
		}

		/**
		 * Instantiates a new basic sensor.
		 */
		public SensorBasic(){
	
		}
		
		/**
		 * Copy common fields to the destination sensor from the src sensor.
		 *
		 * @param dst the destination sensor
		 * @param src the source sensor
		 */
		public void  copyCommonFields(SensorBasic dst, SensorBasic src) {
			
			// Bit size is set through the overridable setter, so a subclass override runs on the
			// destination.
			dst.setSensorBitSize(src.sensorBitSize);
			dst.sensorName = src.sensorName;
			dst.sensorShortName = src.sensorShortName;
			dst.sensorStatsType = src.sensorStatsType;
			dst.sensorEnabled = src.sensorEnabled;
			dst.sensorSelected = src.sensorSelected;
			dst.burstHighLimitEnabled = src.burstHighLimitEnabled;
			dst.burstLowLimitEnabled = src.burstLowLimitEnabled;		
			dst.burstHighLimitRealValue = src.burstHighLimitRealValue;
			dst.burstLowLimitRealValue = src.burstLowLimitRealValue;		
			dst.highAlarmEnabled = src.highAlarmEnabled;
			dst.lowAlarmEnabled = src.lowAlarmEnabled;		
			dst.highAlarmRealValue = src.highAlarmRealValue;
			dst.lowAlarmRealValue = src.lowAlarmRealValue;		

			dst.sensorType = src.sensorType;
			dst.tripAlarmAction = src.tripAlarmAction;
			dst.secondsBeforeAlarmTrips = src.secondsBeforeAlarmTrips;
			dst.usesRealForLimits = src.usesRealForLimits;
			
			dst.format = src.format;
			dst.exportFormat = src.exportFormat;
			// Unit names and value patterns are shared by reference, so changing the list through
			// one sensor changes it for the other too.
			dst.unitNames = src.unitNames;
			dst.valuePatterns = src.valuePatterns;

			dst.rawValue = src.rawValue;
			dst.realValue = src.realValue;
			
			// Dependencies get a new list holding the same Sensor objects. A null source stays
			// null rather than becoming empty.
			if (src.sensorDependencies != null) {
				dst.sensorDependencies = new ArrayList<Sensor>(src.sensorDependencies);
			} else {
				dst.sensorDependencies = null;
			}
			dst.axisName = src.axisName;
			dst.currentUnitIndex = src.currentUnitIndex;
			
			dst.invertedRange = src.invertedRange;			
			dst.rangeHighLimitSI = src.rangeHighLimitSI;
			dst.rangeLowLimitSI = src.rangeLowLimitSI;
			
			dst.sensorRealNumber = src.sensorRealNumber;
		}
		
		/* see interface for details */
		@Override
		public String getSensorName() {
			return sensorName;
		}

		/* see interface for details */
		@Override
		public String getAxisName() {
			return axisName;
		}

		/* see interface for details */
		@Override
		public void setAxisName(String axisName) {
			this.axisName = axisName;
		}
		
		/* see interface for details */
		@Override
		public String getSensorShortName() {
			return sensorShortName;
		}		

		/* see interface for details */
		@Override
		public int getSensorStatsType() {
			return sensorStatsType;
		}
	
		/* see interface for details */
		@Override
		public boolean isSensorEnabled() {
			return sensorEnabled;
		}
		
		/* see interface for details */
		@Override
		public byte getSensorSelected() {
			return sensorSelected;
		}

		/* see interface for details */
		@Override
		public boolean isBurstHighLimitEnabled() {
			return burstHighLimitEnabled;
		}

		/* see interface for details */
		@Override
		public float getBurstHighLimitRealValue() {
			return burstHighLimitRealValue;
		}

		/* see interface for details */
		@Override
		public boolean isBurstLowLimitEnabled() {
			return burstLowLimitEnabled;
		}
		
		/* see interface for details */
		@Override
		public float getBurstLowLimitRealValue() {
			return burstLowLimitRealValue;
		}
		
		/* see interface for details */
		@Override
		public boolean isHighAlarmEnabled() {
			return highAlarmEnabled;
		}

		/* see interface for details */
		@Override
		public float getHighAlarmRealValue() {
			return highAlarmRealValue;
		}
		
		/* see interface for details */
		@Override
		public boolean isLowAlarmEnabled() {
			return lowAlarmEnabled;
		}

		/* see interface for details */
		@Override
		public float getLowAlarmRealValue() {
			return lowAlarmRealValue;
		}

		
		/* see interface for details */
		@Override
		public void setSensorName(String sensorName) {
			this.sensorName = sensorName;
		}

		/* see interface for details */
		@Override
		public void setSensorShortName(String sensorShortName) {
			this.sensorShortName = sensorShortName;
		}
		
		/* see interface for details */
		@Override
		public void setSensorStatsType(int sensorStatsType) {
			this.sensorStatsType = sensorStatsType;
		}
	
		/* see interface for details */
		@Override
		public void setSensorEnabled(boolean sensorEnabled) {
			this.sensorEnabled = sensorEnabled;
		}
		
		/* see interface for details */
		@Override
		public void setSensorSelected(byte sensorSelected) {
			this.sensorSelected = sensorSelected;
		}

		/* see interface for details */
		@Override
		public void  setBurstHighLimitEnabled(boolean b) {
			burstHighLimitEnabled = b;
		}

		/* see interface for details */
		@Override
		public void setBurstHighLimitRealValue(float theValue) {
			burstHighLimitRealValue = theValue;
		}

		/* see interface for details */
		@Override
		public void setBurstLowLimitEnabled(boolean b) {
			burstLowLimitEnabled = b;
		}
		
		/* see interface for details */
		@Override
		public void setBurstLowLimitRealValue(float theValue) {
			burstLowLimitRealValue = theValue;
		}
		
		/* see interface for details */
		@Override
		public  void setHighAlarmEnabled(boolean b) {
			highAlarmEnabled = b;
		}

		/* see interface for details */
		@Override
		public void setHighAlarmRealValue(float theValue) {
			highAlarmRealValue = theValue;
		}
		
		/* see interface for details */
		@Override
		public void setLowAlarmEnabled(boolean b) {
			lowAlarmEnabled = b;
		}

		/* see interface for details */
		@Override
		public void setLowAlarmRealValue(float theValue) {
			lowAlarmRealValue = theValue;
		}
		
		/* see interface for details */
		@Override
		public void setSensorType(SensorType sensorType) {
			this.sensorType = sensorType;
		}

		/* see interface for details */
		@Override
		public void setSensorBitSize(int i) {
			sensorBitSize = i;
		}

		/* see interface for details */
		@Override
		public int getSensorBitSize() {
			return sensorBitSize;
		}

		/* see interface for details */
		@Override
		public SensorType getSensorType() {
			return sensorType ;
		}
		
		/* see interface for details */
		@Override
		public TripAlarmAction getTripAlarmAction() {
			return tripAlarmAction;
		}

		/* see interface for details */
		@Override
		public void setTripAlarmAction(TripAlarmAction tripAlarmAction) {
			this.tripAlarmAction = tripAlarmAction;
		}

		/* see interface for details */
		@Override
		public int getSecondsBeforeAlarmTrips() {
			return secondsBeforeAlarmTrips;
		}

		/* see interface for details */
		@Override
		public void setSecondsBeforeAlarmTrips(int secondsBeforeAlarmTrips) {
			this.secondsBeforeAlarmTrips = secondsBeforeAlarmTrips;
		}
		
		/* see interface for details */
		@Override
		public boolean hasAlarms() {
			return highAlarmEnabled || lowAlarmEnabled;
		}

		/* see interface for details */
		@Override
		public boolean hasBurstLimits() {
			return burstHighLimitEnabled || burstLowLimitEnabled ;
		}
		
		/* see interface for details */
		@Override
		public boolean isUsesRealForLimits() {
			return usesRealForLimits;
		}
		
		/* see interface for details */
		@Override
		public void setUsesRealForLimits(boolean usesRealForLimits) {
			this.usesRealForLimits = usesRealForLimits;
		}

		/* see interface for details */
		@Override
		public boolean isInvertedRange() {
			return invertedRange;
		}

		/* see interface for details */
		@Override
		public void setInvertedRange(boolean invertedRange) {
			this.invertedRange = invertedRange;
		}


		/* see interface for details */
		@Override
		public void setSensorFormat(String sensorFormat) {
			this.format = sensorFormat;		
		}
		
		/* see interface for details */
		@Override
		public void setSensorExportFormat(String sensorFormat) {
			this.exportFormat = sensorFormat;	
		}

		/* see interface for details */
		@Override
		public void setUnitNames(List<String> theUnitNames) {
			this.unitNames = theUnitNames;
		}
		
		/* see interface for details */
		@Override
		public void setValuePatterns(List<String> theValuePatterns) {
			this.valuePatterns = theValuePatterns;
		}
		
		/* see interface for details */
		@Override
		public String getSensorFormat() {
			return format;		
		}

		/* see interface for details */
		@Override
		public String getSensorExportFormat() {
			return exportFormat;		
		}

		/* see interface for details */
		@Override
		public List<String>  getUnitNames() {
			return unitNames;
		}
		
		/* see interface for details */
		@Override
		public List<String>  getValuePatterns() {
			return valuePatterns;
		}
		
		/* see interface for details */
		@Override
		public void setSensorRawValue(int rawValue) {
			this.rawValue = rawValue;
		}
		
		/* see interface for details */
		@Override
		public void setSensorRealValue(double realValue) {
			this.realValue = realValue;
		}	

		/* see interface for details */
		@Override
		public int getSensorRawValue() {
			return rawValue;
		}
		
		/* see interface for details */
		@Override
		public double getSensorRealValue() {
			return realValue;
		}

		/* see interface for details */
		@Override
		public void setSensorDependencies(List<Sensor> sensorDependencies) {
			this.sensorDependencies = sensorDependencies;
		}

		/* see interface for details */
		@Override
		public List<Sensor> getSensorDependencies() {
			return sensorDependencies;
		}

		/* Converts a temperature between Celsius (SI) and Fahrenheit (US). */
		@SuppressWarnings("static-access")
		float convertTemperatureBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
			
			float theResult = inValue;
			
			// Only a US-to-SI or SI-to-US pair converts; matching units and any other ValueUnits
			// value return the input unchanged. Example: 100 SI gives 212 US, and 50 US gives 10
			// SI.
			switch(srcUnits) {
				case US:
					if (desUnits==desUnits.SI) {
						theResult = (inValue - 32.0F) * 5.0F / 9.0F;
					}
					break;
				case SI:
					if (desUnits==desUnits.US) {
						theResult = inValue * 9.0F / 5.0F + 32.0F;
					}
					break;
				default:
					theResult = inValue;
					break;
			}
			return theResult;
		}
		
		/* Converts a pressure between SI and US units. */
		@SuppressWarnings("static-access")
		public float convertPressureBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
			float theResult;
			
			// For scratch values, don't change conversion values
			if (inValue == -888.88F) {
				theResult = -888.8888F;
			} else {
				theResult = inValue;
				
				switch(srcUnits) {
					case SI: 
						if(desUnits==desUnits.US) {
							theResult = inValue * (float)0.14503774;
						}
						break;
					case US:
						if(desUnits==desUnits.SI) {
							theResult = inValue * (float)6.8947573; 
						}
						break;
					default:
						theResult = inValue;
						break;
				}
			}		
			return(theResult);
		}
		
		/* Converts a water depth between meters (SI) and feet (US). */
		@SuppressWarnings("static-access")
		public double convertWaterDepthBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
			
			double theResult;
			
			// For scratch values, don't change conversion values
			if (Math.abs(Math.abs(inValue) - Math.abs(-888.88)) <= 0.01) {
				theResult = -888.888;
			} else {
				theResult = inValue;
				
				switch(srcUnits) {
					case SI: 
						if(desUnits==desUnits.US) {
							theResult = inValue * (double)3.28084;
						}
						break;
					case US:
						if(desUnits==desUnits.SI) {
							theResult = inValue * (double)0.3048; 
						}
						break;
					default:
						theResult = inValue;
						break;
				}
			}		
			return(theResult);
			
		}
		
		/* Converts a light value between SI and US units. */
		@SuppressWarnings("static-access")
		public float convertLightBetweenUnits(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
			
			double theResult;
			theResult = inValue;
			
			// The division is done in double and narrowed to float only on return. Example:
			// 10.76396 SI gives 1.0 US.
			switch(srcUnits) {
				case SI: 
					if(desUnits==desUnits.US) {
						theResult = inValue / 10.76396;
					}
					break;
				case US:
					if(desUnits==desUnits.SI) {
						theResult = inValue * 10.76396;
					}
					break;
				default:
					theResult = inValue;
					break;
				}
					
			return((float)(theResult));
		}

		
		/* see interface for details */
		@Override
		public void setCurrentUnitIndex(int index) {
			currentUnitIndex = index;
		}

		/* see interface for details */
		@Override
		public int getCurrentUnitIndex() {
			return currentUnitIndex;
		}
		
		/* see interface for details */
		@Override
		public int reverseTransfer(float sensorValue, ValueUnits conversionUnits) {
			
			// This is a binary search over the raw codes 0 to 2^sensorBitSize - 1. It assumes
			// transfer() rises with the code, or falls when invertedRange is true. Example: with
			// 12 bits the search spans 0 to 4095 and starts at 2047.
			int rawValue;
			int lLimit = 0;
			int uLimit = (int) (Math.pow(2, sensorBitSize) - 1);
			int curVal = uLimit / 2;
			
			// This starting value only has to differ from the first midpoint so that the loop runs
			// at least once.
			int lastValue = 2000000;
			
			// This caps the loop at one probe per code. With a bit size of 0 the cap is 0, so the
			// loop never runs and -1 is returned.
			int maxCount = (int)(Math.pow(2, sensorBitSize) - 1);
			int timeout = 0;
			
			// Both the target and each probe are rounded half-up to 3 decimals before the equality
			// test. A 1.00049 target therefore matches any probe that transfers to between 0.9995
			// and 1.0005.
			BigDecimal big = new BigDecimal(sensorValue);
			big = big.setScale(3, RoundingMode.HALF_UP);
			double value = big.doubleValue();
			
			while( (curVal != lastValue) && (timeout < maxCount) ) {
				
				lastValue = curVal;
	
				double calculatedValue = transfer(curVal, conversionUnits);
				
				big = new BigDecimal(calculatedValue);
				big = big.setScale(3, RoundingMode.HALF_UP);
				double testValue = big.doubleValue();
				
				if( testValue == value ){
					return curVal;
				} else {		
					
					// The direction decision uses the unrounded values, not the rounded ones used
					// for the match.
					if (invertedRange) {
						if (calculatedValue > sensorValue) {
							lLimit = curVal;
							curVal = ((uLimit - lLimit) / 2) + lLimit;
						} else {
							uLimit = curVal;
							curVal = ((uLimit - lLimit) / 2) + lLimit;
						}
					} else {
						if(calculatedValue < sensorValue){
							lLimit = curVal;
							curVal = ((uLimit - lLimit) / 2) + lLimit;
						} else {
							uLimit = curVal;
							curVal = ((uLimit - lLimit) / 2) + lLimit;
						}
					}
				
					// When the midpoint repeats, the interval cannot shrink any further. The last
					// probe is returned even though it did not match, so the result can be one
					// code step away from the target.
					timeout += 1;
					// the search can no longer narrow, use the closest value found
					if (curVal == lastValue) {
						return curVal;
					}
				}
			}
				
			// -1 is reached only after maxCount probes without either a match or a repeated
			// midpoint.
			rawValue = -1;
			
			return rawValue;
		}

		/* see interface for details */
		@SuppressWarnings("static-access")
		@Override
		public int getRangeHighLimit(ValueUnits units) {
			// The limit is stored in SI, converted through the subclass's convertBetweenUnits, and
			// truncated toward zero by the int cast. Example: 70 SI becomes 158 on a temperature
			// sensor in US units.
			return (int) convertBetweenUnits(rangeHighLimitSI, ValueUnits.SI, units);
		}

		/* see interface for details */
		@Override
		public void setRangeHighLimit(int rangeHighLimitSI) {
			this.rangeHighLimitSI = rangeHighLimitSI;
		}

		
		/* see interface for details */
		@SuppressWarnings("static-access")
		@Override
		public int getRangeLowLimit(ValueUnits units) {
			// The same conversion and truncation apply here. Example: -30 SI becomes -22 on a
			// temperature sensor in US units.
			return (int) convertBetweenUnits(rangeLowLimitSI, ValueUnits.SI, units);
		}

		/* see interface for details */
		@Override
		public void setRangeLowLimit(int rangeLowLimitSI) {
			this.rangeLowLimitSI = rangeLowLimitSI;
		}

		/* see interface for details */
		@Override
		public int describeContents() {
			return 0;
		}

		/* see interface for details */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			// The write order must match the parcel constructor field for field.
			dest.writeString(sensorName);
			dest.writeString(sensorShortName);
			dest.writeInt(sensorStatsType);
			
			dest.writeByte((byte) (sensorEnabled ? 1 : 0));
			dest.writeByte(sensorSelected);
			
			dest.writeByte((byte) (burstHighLimitEnabled ? 1 : 0));
			dest.writeByte((byte) (burstLowLimitEnabled ? 1 : 0));
			
			dest.writeFloat(burstHighLimitRealValue);
			dest.writeFloat(burstLowLimitRealValue);

			dest.writeByte((byte) (highAlarmEnabled ? 1 : 0));
			dest.writeByte((byte) (lowAlarmEnabled ? 1 : 0));
			
			dest.writeFloat(highAlarmRealValue);
			dest.writeFloat(lowAlarmRealValue);
			
			dest.writeInt(sensorBitSize);
			// The type is written as its ordinal, so sensorType must be set before the sensor is
			// parceled.
			dest.writeInt(sensorType.ordinal());
			// A null trip action is written as -1, which the parcel constructor turns back into
			// null.
			dest.writeInt(tripAlarmAction != null ? tripAlarmAction.ordinal() : -1);
			dest.writeInt(secondsBeforeAlarmTrips);	
			dest.writeByte((byte) (usesRealForLimits ? 1 : 0));	
			dest.writeByte((byte) (invertedRange ? 1 : 0));
			
			dest.writeString(format);
			dest.writeString(exportFormat);
			
			dest.writeStringList(unitNames);
			dest.writeStringList(valuePatterns);

			dest.writeInt(rawValue);
			dest.writeDouble(realValue);
			dest.writeList(sensorDependencies);
			
			dest.writeString(axisName);
			
			dest.writeInt(currentUnitIndex);
			
			dest.writeInt(rangeHighLimitSI);
			dest.writeInt(rangeLowLimitSI);
			
			dest.writeInt(sensorRealNumber);
		}
		

		/** 
		 * Apply new properties from a previous save.  This is used to keep the user 
		 * defined settings for a sensor.
		 * 
		 * @param svdSensor the sensor that holds saved properties
		 */
		public void applySavedProperties(SensorBasic svdSensor) {
			
			// Only the enabled flag and the alarm and burst settings are taken from the saved
			// sensor. Names, units, bit size, range limits and current values keep this sensor's
			// own values.
			sensorEnabled = svdSensor.sensorEnabled;
			
			burstHighLimitEnabled = svdSensor.burstHighLimitEnabled;
			burstLowLimitEnabled = svdSensor.burstLowLimitEnabled;

			burstHighLimitRealValue = svdSensor.burstHighLimitRealValue;
			burstLowLimitRealValue = svdSensor.burstLowLimitRealValue;
			
			highAlarmEnabled = svdSensor.highAlarmEnabled;
			lowAlarmEnabled = svdSensor.lowAlarmEnabled;
			
			highAlarmRealValue = svdSensor.highAlarmRealValue;
			lowAlarmRealValue = svdSensor.lowAlarmRealValue;
	
			tripAlarmAction = svdSensor.tripAlarmAction;
			secondsBeforeAlarmTrips = svdSensor.secondsBeforeAlarmTrips;
			
		}

		/**  
		 * Gets the little endian short value in a byte array starting at a given offset.
		 *
		 * @param data the byte array holding the short value
		 * @param offset the offset into the byte array.
		 * @return short the short value
		 */
		public short getRawValue(byte[] data, int offset) {
			
			// Two bytes at offset are read as a signed little-endian short. Example: {0x34, 0x12}
			// gives 4660, and {0xFF, 0xFF} gives -1. If only one byte remains in the array,
			// copyOfRange pads with a zero byte.
			ByteBuffer lDataBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset+2));
			lDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return lDataBuffer.getShort();
		}
		
		 /** 
		  * Gets the scaled temperature. Returns 0.0 unless a subclass overrides it.
		  * 
		  * @param value the raw value
		  * @return the scaled temperature
		  */
		public double getScaledTemperature(int value) {
			return 0.0;
		}
		
		/** 
		 * Gets the scaled relative humidity. Returns 0.0 unless a subclass overrides it.
		 * 
		 * @param value the raw value
		 * @return the scaled relative humidity
		 */
		public double getScaledHumidity(int value) {
			return 0.0;
		}

		/** 
		 * Converts a Celsius value to Fahrenheit.
		 *
		 * @param value the value to convert
		 * @return the converted value
		 */
		double convertToFahrenheit(double value) {
			// Example: 25 gives 77.
			return (double)((9 * value)/5.0 + 32.0);
		}
		
		/** 
		 * Converts a pressure value from US to SI units.
		 *
		 * @param value the value to convert
		 * @return the converted value from US to SI units
		 */
		double convertToSI(double value) {
			// Example: 1 gives 6.89475729, and 1.5 gives 10.342135935.
			return  (double)((value) * 6.89475729);
		}

	
		/**
		 * A convenience method to get the formatted limit args for a limit (alarm or burst).
		 * 
		 * @param enabled the flag that indicates of the limit is enabled.
		 * @param value the value of the limit
		 * @param units the enum that represents the user selected units for this sensor.
		 * @return the String arg that represent the limit argument.
		 */
		protected String getLimitDisplayValue(boolean enabled, float value, ValueUnits units) {
			
			  String arg;

			  if (enabled) {
				  // unitNames is indexed by the ValueUnits ordinal, so its entries must follow the
				  // enum's declaration order. The result starts with a space and has two decimals,
				  // for example " 25.00" followed by the unit name.
				  arg = String.format(" %.2f%s", value, unitNames.get(units.ordinal()));
			  } else {
				  arg = " None";
			  }
			  return arg;
		}
		
		/* see interface for details */
		@Override
		public String getBurstHighLimitDisplayValue(ValueUnits units) {
			return getLimitDisplayValue(this.burstHighLimitEnabled, this.burstHighLimitRealValue, units);
		}
		
		/* see interface for details */
		@Override
		public String getBurstLowLimitDisplayValue(ValueUnits units) {
			return getLimitDisplayValue(this.burstLowLimitEnabled, this.burstLowLimitRealValue, units);
		}
		
		/* see interface for details */
		@Override
		public String getAlarmHighLimitDisplayValue(ValueUnits units) {
			return getLimitDisplayValue(this.highAlarmEnabled, this.highAlarmRealValue, units);
		}
		
		/* see interface for details */
		@Override
		public String getAlarmLowLimitDisplayValue(ValueUnits units) {
			return getLimitDisplayValue(this.lowAlarmEnabled, this.lowAlarmRealValue, units);
		}

		/* see interface for details */
		@Override
		public int getSensorRealNumber() {
			return sensorRealNumber;
		}

		/* see interface for details */
		@Override
		public void setSensorRealNumber(int sensorRealNumber) {
			this.sensorRealNumber = sensorRealNumber;
		}
}
