package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.config.WaterParametersActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Water level sensor derived from a differential pressure dependency and an optional water
 * temperature dependency. Internal depth math works in psi, lb/ft3, feet and degrees C. Results
 * are converted to meters or to the reference unit at the end.
 */
public class SensorWaterDepth extends SensorBasic {
	/*** Standard conversion between kilograms per cubic meter and pounds per cubic foot  */
	private final static double KGM3_TO_FTLB3 = 0.0624279606;
	/*** Standard conversion between pounds per cubic foot and kilograms per cubic meter  */
	private final static double LBFT3_TO_KGM3 = 16.018463374;
	/*** Standard conversion between feet and meters */
	private final static float FEET_TO_METERS = 0.3048f;
	/*** Standard conversion between meters and feet */
	private final static float METERS_TO_FEET = 3.28084f;
	/*** PSI to PSF Constant value */
	private final static float PSI_TO_PSF = 144.0f;
	/*** KPA padding */
	private final static float KPA_PADDING = 1.37895f;
	/*** PSI padding */
	private final static float PSI_PADDING = 0.2f;
	/*** Constant to compare if Sensor is removed */
	public final static double SENSOR_REMOVED = -888.88;
	/*** Constant to display if Sensor is removed */
	public final static double SENSOR_REMOVED_DISPLAY = -888.888;
	/*** The allowable difference required. This is equal to the smallest scale divider. */
	private final static float DELTA = 0.01f;

	/*** Water Depth sensor  calculated water depth attribute*/
	private float calculatedWaterLevel;
	/*** Water Depth sensor units based on site location attribute*/
	private boolean referenceWaterLevelUnitIsSI;
	/*** Water Depth sensor water density unit attribute*/
	private boolean waterDensityUnitIsSI;
	/*** Water Depth sensor water density attribute*/
	private float waterDensity;
	/*** Water Depth sensor actual time reference water level was entered  attribute*/
	private int referenceWaterLevelTime;
	/*** Water Depth sensor selected data point for reference water level  attribute*/
	private DataPoint selectedDataPoint;
	/*** Water Depth sensor reference differential pressure k value attribute*/
	private float k;
	/*** Water Depth sensor reference differential pressure attribute*/
	private float referenceDiffPres;
	/*** Water Depth sensor reference water temperature attribute*/
	private float referenceWaterTemp;
	/*** Water Depth sensor extra sensor values attribute*/
	private float[] extraValues;
	/*** Water Depth sensor log water density flag attribute*/
	private boolean derivedWaterDensity;
	/*** Water Depth sensor firmware reset parameters flag attribute*/
	private boolean resetFirmwareParameters;
	/*** Water Depth sensor calculate k value flag attribute*/
	private boolean calculateK;
	/*** Water Depth sensor is reference point logging flag attribute*/
	private boolean isReferencePointLogged;
	/*** Water Depth sensor header value reference water level attribute*/
	private float headerReferenceWaterLevel;
	/*** Water Depth sensor header value water density attribute*/
	private float headerWaterDensity;
	/*** Water Depth sensor reference water level attribute*/
	private float referenceWaterLevel;


	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass fields.
	 * Changing either side alone corrupts every field that follows. selectedDataPoint is not
	 * parcelled, so it is null after unparcelling.
	 */
	protected SensorWaterDepth(Parcel in) {
		super(in);
		referenceWaterLevel = in.readFloat();
		calculatedWaterLevel = in.readFloat();
		referenceWaterLevelUnitIsSI = in.readByte() != 0;
		waterDensityUnitIsSI = in.readByte() != 0;
		waterDensity = in.readFloat();
		referenceWaterLevelTime = in.readInt();
		k = in.readFloat();
		referenceDiffPres = in.readFloat();
		referenceWaterTemp = in.readFloat();
		extraValues = in.createFloatArray();
		derivedWaterDensity = in.readByte() != 0;
		resetFirmwareParameters = in.readByte() != 0;
		calculateK = in.readByte() != 0;
		isReferencePointLogged = in.readByte() != 0;
		headerReferenceWaterLevel = in.readFloat();
		headerWaterDensity = in.readFloat();
	}

	/**
	 *  Constructor.
	 */
	public SensorWaterDepth() {
		super();
		// transfer reads index 0 as the differential pressure sensor and index 1 as the
		// temperature sensor. Both slots must exist before transfer runs, even if they hold null.
		// Add dependencies in that order.
		sensorDependencies = new ArrayList<Sensor>();
	}

	@Override
	public SensorWaterDepth copySensor() {
		SensorWaterDepth sensor = new SensorWaterDepth();
		copyCommonFields(sensor, this);
		sensor.referenceWaterLevel = referenceWaterLevel;
		sensor.calculatedWaterLevel = calculatedWaterLevel;
		sensor.referenceWaterLevelUnitIsSI = referenceWaterLevelUnitIsSI;
		sensor.waterDensityUnitIsSI = waterDensityUnitIsSI;
		sensor.waterDensity = waterDensity;
		sensor.referenceWaterLevelTime = referenceWaterLevelTime;
		sensor.k = k;
		sensor.referenceDiffPres = referenceDiffPres;
		sensor.referenceWaterTemp = referenceWaterTemp;
		// extraValues must be set first. A sensor from the no-argument constructor has it null,
		// and Arrays.copyOf would throw.
		sensor.extraValues = Arrays.copyOf(extraValues, extraValues.length);
		sensor.derivedWaterDensity = derivedWaterDensity;
		sensor.resetFirmwareParameters = resetFirmwareParameters;
		sensor.calculateK = calculateK;
		sensor.isReferencePointLogged = isReferencePointLogged;
		sensor.headerReferenceWaterLevel = headerReferenceWaterLevel;
		sensor.headerWaterDensity = headerWaterDensity;

		return sensor;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeFloat(referenceWaterLevel);
		dest.writeFloat(calculatedWaterLevel);
		dest.writeByte((byte)(referenceWaterLevelUnitIsSI ? 1 : 0));
		dest.writeByte((byte)(waterDensityUnitIsSI ? 1 : 0));
		dest.writeFloat(waterDensity);
		dest.writeInt(referenceWaterLevelTime);
		dest.writeFloat(k);
		dest.writeFloat(referenceDiffPres);
		dest.writeFloat(referenceWaterTemp);
		dest.writeFloatArray(extraValues);
		dest.writeByte((byte)(derivedWaterDensity ? 1 : 0));
		dest.writeByte((byte)(resetFirmwareParameters ? 1 : 0));
		dest.writeByte((byte)(calculateK ? 1 : 0));
		dest.writeByte((byte)(isReferencePointLogged ? 1 : 0));
		dest.writeFloat(headerReferenceWaterLevel);
		dest.writeFloat(headerWaterDensity);
	}

	public static final Parcelable.Creator<SensorWaterDepth> CREATOR = new Parcelable.Creator<SensorWaterDepth>() {
		@Override
		public SensorWaterDepth createFromParcel(Parcel source) { return new SensorWaterDepth(source); }

		@Override
		public SensorWaterDepth[] newArray(int size) {	return new SensorWaterDepth[size]; }
	};

	public float getReferenceWaterLevel() {
		return referenceWaterLevel;
	}

	public void setReferenceWaterLevel(float referenceWaterLevel) {
		this.referenceWaterLevel = referenceWaterLevel;
	}

	public float getHeaderReferenceWaterLevel() {
		return headerReferenceWaterLevel;
	}

	public void setHeaderReferenceWaterLevel(float headerReferenceWaterLevel) {
		this.headerReferenceWaterLevel = headerReferenceWaterLevel;
	}

	public float getCalculatedWaterLevel() {
		return calculatedWaterLevel;
	}

	public void setCalculatedWaterLevel(float calculatedWaterLevel) {
		this.calculatedWaterLevel = calculatedWaterLevel;
	}

	public boolean isReferenceWaterLevelUnitSI() {
		return referenceWaterLevelUnitIsSI;
	}

	public void setReferenceWaterLevelUnitIsSI(boolean referenceWaterLevelUnitIsSI) {
		this.referenceWaterLevelUnitIsSI = referenceWaterLevelUnitIsSI;
	}

	public boolean isWaterDensityUnitSI() {
		return waterDensityUnitIsSI;
	}

	public void setWaterDensityUnitIsSI(boolean waterDensityUnitIsSI) {
		this.waterDensityUnitIsSI = waterDensityUnitIsSI;
	}

	public float getWaterDensity() {
		return waterDensity;
	}

	public void setWaterDensity(float waterDensity) {
		this.waterDensity = waterDensity;
	}

	public float getHeaderWaterDensity() {
		return headerWaterDensity;
	}

	public void setHeaderWaterDensity(float headerWaterDensity) {
		this.headerWaterDensity = headerWaterDensity;
	}

	public int getReferenceWaterLevelTime() {
		return referenceWaterLevelTime;
	}

	public void setReferenceWaterLevelTime(int referenceWaterLevelTime) {
		this.referenceWaterLevelTime = referenceWaterLevelTime;
	}

	public DataPoint getReferenceDataPoint() {
		return selectedDataPoint;
	}

	public void setReferenceDataPoint(DataPoint selectedDataPoint) {
		this.selectedDataPoint = selectedDataPoint;
	}

	public float getK() {
		return k;
	}

	public void setK(float k) {
		this.k = k;
	}

	public float getReferenceDiffPres() {
		return referenceDiffPres;
	}

	public void setReferenceDiffPres(float referenceDiffPres) {
		this.referenceDiffPres = referenceDiffPres;
	}

	public float getReferenceWaterTemp() {
		return referenceWaterTemp;
	}

	public void setReferenceWaterTemp(float referenceWaterTemp) {
		this.referenceWaterTemp = referenceWaterTemp;
	}

	public float[] getExtraValues() {
		return extraValues;
	}

	public void setExtraValues(float[] extraValues) {
		// Stores a copy, so later changes to the caller's array are not seen. A null argument
		// throws. getExtraValues returns this internal array itself.
		this.extraValues = Arrays.copyOf(extraValues, extraValues.length);
	}

	public boolean hasDerivedWaterDensity() {
		return derivedWaterDensity;
	}

	public void setDerivedWaterDensity(boolean derivedWaterDensity) {
		this.derivedWaterDensity = derivedWaterDensity;
	}

	public boolean hasResetFirmwareParameters() {
		return resetFirmwareParameters;
	}

	public void setResetFirmwareParameters(boolean resetFirmwareParameters) {
		this.resetFirmwareParameters = resetFirmwareParameters;
	}

	public boolean hasCalculateK() {
		return calculateK;
	}

	public void setCalculateK(boolean calculateK) {
		this.calculateK = calculateK;
	}

	public boolean hasReferencePointLogged() {
		return isReferencePointLogged;
	}

	public void setReferencePointLogged(boolean referencePointLogged) {
		isReferencePointLogged = referencePointLogged;
	}

	/**
	 * extraValues[0] is a differential pressure and extraValues[1] a water temperature, both in
	 * currUnits. The result is in the reference water level unit. The padding is turned from
	 * pressure into depth the same way as the reading, so the range widens by about 0.2 psi of
	 * water.
	 */
	public double getRealWorkingRangeValue(boolean lowEnd, RemoteWaterSensorLoggerProperties logger,ValueUnits currUnits) {
		double refenceDepth = referenceWaterLevel;
		double range = logger.getSensorRangeValue(referenceWaterLevelUnitIsSI ? ValueUnits.SI : ValueUnits.US);
		double lowValueAtRange = getCurrentDepthWithDiffPressure(extraValues[0], extraValues[1], currUnits);
		double paddingLowOrHigh = getCurrentDepthWithDiffPressure(diffPressurePadding(lowEnd, currUnits), extraValues[1], currUnits);

		if(referenceWaterLevelUnitIsSI) {
			lowValueAtRange *= FEET_TO_METERS;
			paddingLowOrHigh *= FEET_TO_METERS;
        }

		double value;
		if(lowEnd) {
			value = refenceDepth - lowValueAtRange;
        }
		else {
			value = (refenceDepth + range) - lowValueAtRange;
        }

		return value + paddingLowOrHigh;
	}

	private float diffPressurePadding(boolean lowEnd, ValueUnits currUnits) {
		float value;
		if (currUnits == ValueUnits.SI)
			value = KPA_PADDING;
		else
			value = PSI_PADDING;

		// Negative on the low end, so adding the padding lowers the low limit and raises the high
		// limit. KPA_PADDING and PSI_PADDING both equal 0.2 psi (0.2 x 6.894757 = 1.37895 kPa).
		return value * (lowEnd ? -1 : 1);
	}

    public float getReferenceWaterLevelInMeters() {
		float waterDepth = referenceWaterLevel;
		if(!referenceWaterLevelUnitIsSI) {
			  waterDepth *= FEET_TO_METERS;
        }
		return waterDepth;
	}

	private float getReferenceWaterLevelInFeet() {
		float waterDepth = referenceWaterLevel;
		if(referenceWaterLevelUnitIsSI) {
			waterDepth *= METERS_TO_FEET;
        }
		return waterDepth;
	}

	/**
	 * A density that matches a preset type returns that preset's SI value, whatever unit it was
	 * stored in. Only a manual density is converted.
	 */
	public float getWaterDensityInKGM3() {
		float density = waterDensity;
		WaterParametersActivity.WaterDensityType type = findEnum(density, waterDensityUnitIsSI);
		if(type == WaterParametersActivity.WaterDensityType.MANUAL_DENSITY) {
			if(!waterDensityUnitIsSI)
				density *= LBFT3_TO_KGM3;
		} else {
			density = type.getValue(ValueUnits.SI);
		}
		return density;
	}

	private float getWaterDensityInLBFT3() {
		float density = waterDensity;
		WaterParametersActivity.WaterDensityType type = findEnum(density, waterDensityUnitIsSI);
		if(type == WaterParametersActivity.WaterDensityType.MANUAL_DENSITY && waterDensityUnitIsSI) {
			density *= KGM3_TO_FTLB3;
        }
		else {
			density = type.getValue(ValueUnits.US);
		}
		return density;
	}

	/**
	 * Uses exact float equality against each preset, so a preset value only matches if it is
	 * stored unchanged. An unmatched positive density becomes MANUAL_DENSITY. An unmatched zero or
	 * negative one stays FRESH_BY_TEMP.
	 */
	private WaterParametersActivity.WaterDensityType findEnum(float density, boolean isSI) {
		WaterParametersActivity.WaterDensityType value = WaterParametersActivity.WaterDensityType.FRESH_BY_TEMP;
		for(WaterParametersActivity.WaterDensityType d: WaterParametersActivity.WaterDensityType.values()){
            if ((isSI ? d.getValue(ValueUnits.SI) : d.getValue(ValueUnits.US)) == density) {
                value = d;
                break;
            }
        }
		if (value == WaterParametersActivity.WaterDensityType.FRESH_BY_TEMP && density > 0)
			value = WaterParametersActivity.WaterDensityType.MANUAL_DENSITY;
		return value;
	}

	/**
	 * Returns depth in feet. The density formula needs degrees C and the depth formula needs psi,
	 * so SI pressure is converted to psi and US temperature to degrees C. A temperature equal to
	 * Double.MAX_VALUE means no temperature and is not converted.
	 */
	public float getCurrentDepthWithDiffPressure(float diffPre, float waterTemp, ValueUnits currUnits) {
		float localDiffPre = diffPre;
		float localWaterTemp = waterTemp;

		// Perform conversions if necessary.
		if (currUnits == ValueUnits.SI) {
			localDiffPre = convertPressureBetweenUnits(localDiffPre, currUnits, ValueUnits.US);
		} else if (localWaterTemp != Double.MAX_VALUE) {
			localWaterTemp = SensorWaterThermistor.convertWaterTemperatureBetweenUnits(localWaterTemp, currUnits, ValueUnits.SI);
		}
		float density = calculateWaterDensity(localWaterTemp);
		float waterDepth = (PSI_TO_PSF * localDiffPre) / density;
		return waterDepth;

	}

	/**
	 * Result is in the reference unit: meters when it is SI, else feet.
	 */
	public double getReferenceDepthWithDiffPressure(double diffPres, double waterTemp, ValueUnits currUnits) {
		double depth = getCurrentDepthWithDiffPressure((float)diffPres, (float)waterTemp, currUnits);
		double waterLevel;
		if (referenceWaterLevelUnitIsSI) {
			waterLevel = (depth * FEET_TO_METERS) + getReferenceWaterLevelInMeters();
		} else {
			waterLevel = depth + getReferenceWaterLevelInFeet();
		}
		return waterLevel;
	}

	/**
	 * Calculate the differential pressure (US units) for a water depth at the given water temperature.
	 * @param diffPres water depth in the current units
	 * @param waterTemp water temperature in the current units
	 * @param currUnits current units
	 * @return differential pressure = (density * depth) / PSI_TO_PSF
	 */
	private double getDiffPressureWithCurrentDepth(double diffPres, double waterTemp, ValueUnits currUnits) {
		// Update to US if currently SI
		double localDepth = diffPres;
		double localWaterTemp = waterTemp;

		// Perform conversions if necessary.
		if (currUnits == ValueUnits.SI) {
			localDepth *= METERS_TO_FEET;
		} else if (localWaterTemp != Double.MAX_VALUE) {
			localWaterTemp = SensorWaterThermistor.convertWaterTemperatureBetweenUnits((float)localWaterTemp, currUnits, ValueUnits.SI);
		}

		double density = calculateWaterDensity((float)localWaterTemp);
		double diffPressure = (density * localDepth) / PSI_TO_PSF;
		return diffPressure;
	}

	public double getDiffPressureWithReferenceDepth(double waterLevel, double pres, double waterTemp, ValueUnits currUnits) {
		double diffPressure = pres;
		double depth =0;
		if(referenceWaterLevelUnitIsSI) {
			depth = waterLevel - getReferenceWaterLevelInMeters();
		} else	 {
			depth = waterLevel - getReferenceWaterLevelInFeet();
		}
		// getDiffPressureWithCurrentDepth expects depth in currUnits, so the reference-unit
		// difference is converted first.
		depth = convertWaterDepthBetweenUnits((float)depth, referenceWaterLevelUnitIsSI ? ValueUnits.SI : ValueUnits.US, currUnits);
		double depthDiffPres = getDiffPressureWithCurrentDepth(depth, waterTemp, currUnits);
		diffPressure += currUnits == ValueUnits.SI ? convertPressureBetweenUnits((float)depthDiffPres, ValueUnits.US, ValueUnits.SI) : depthDiffPres;
		return diffPressure;
	}

	private float calculateWaterDensity(float waterTemp) {
		float derivedDensity;
		if(derivedWaterDensity) {
			// Float.MAX_VALUE and infinity both mean no temperature is available. A
			// Double.MAX_VALUE cast to float becomes infinity, which this check also catches.
			if (Float.isInfinite(waterTemp) || waterTemp == Float.MAX_VALUE) { //If the waterTemp is set to infinite current temp is not enabled.
				derivedDensity = 62.428f; //value for Tap Water
			} else {
				// Density in kg/m3 from temperature in degrees C, then converted to lb/ft3. At 0 C
				// it gives 999.84 kg/m3, about 62.42 lb/ft3.
				derivedDensity = ((999.83954f + (16.945175f * waterTemp) - (0.00798704f * (float)Math.pow(waterTemp,2))
						- (4.6170462e-05f * (float)Math.pow(waterTemp,3)) + (1.0556302e-07f * (float)Math.pow(waterTemp,4))
						- (2.8054253e-10f * (float)Math.pow(waterTemp,5)))/(1 + 0.01689785f * waterTemp))  * (float) KGM3_TO_FTLB3;
			}
		} else {
			if(!waterDensityUnitIsSI) {
				derivedDensity = waterDensity;
			} else {
				derivedDensity = getWaterDensityInLBFT3();
			}
		}
		return derivedDensity;
	}

	public int addDependency(Sensor theDependency) {
		sensorDependencies.add(theDependency);
		return sensorDependencies.size();
	}
	
	/**
	 * Calculate the water level from the differential pressure and water temperature dependencies.
	 * @param theValue raw sensor reading
	 * @param userUnits units of the returned water level
	 * @return the water level in the user units
     */
	@Override
	public double transfer(int theValue, ValueUnits userUnits) {
        // Differential Pressure sensor required
		double theRealDiffPres = 0D;
		if (sensorDependencies.get(0) != null) {
			SensorDifferentialPressure diffPresSensor = (SensorDifferentialPressure) sensorDependencies.get(0);
            theRealDiffPres = diffPresSensor.getScaledDiffPressure(diffPresSensor.getSensorRawValue());
		}
        // All Differential pressure sensor removed value
        if (Math.abs(Math.abs(theRealDiffPres) - Math.abs(SENSOR_REMOVED)) <= DELTA)
            return SENSOR_REMOVED_DISPLAY;

        // Water temperature only required if dynamic calculation of density is enabled (optional)
		double theRealTemp = Double.MAX_VALUE;
		if (sensorDependencies.get(1) != null) {
			SensorBasic tempSensor = (SensorBasic) sensorDependencies.get(1);
			if (tempSensor.isSensorEnabled())
				theRealTemp = tempSensor.getScaledTemperature(tempSensor.getSensorRawValue());
		}
		double refWaterLevel = getReferenceWaterLevelInMeters();
		double density = calculateWaterDensity((float) theRealTemp);
		// psi x 144 gives lb/ft2, divided by lb/ft3 gives feet, times 0.3048 gives meters. For
		// example, 1 psi at 62.428 lb/ft3 gives 2.3067 ft, which is 0.7031 m.
		double waterDepth = FEET_TO_METERS * (PSI_TO_PSF * theRealDiffPres) / density;
		double kValue;
		// k is the meter offset between the reference level and the measured depth. It is computed
		// once, when calculateK is set, and reused by every later call. A calculatedWaterLevel of
		// Float.MAX_VALUE means none was computed, so the current reading's depth is used instead.
		if(calculateK) {
			if (calculatedWaterLevel != Float.MAX_VALUE)
				kValue = refWaterLevel - calculatedWaterLevel;
			else
				kValue = refWaterLevel - waterDepth;
			k = (float) kValue;
			calculateK = false;
		} else {
			kValue = k;
		}
		double waterLevel = waterDepth + kValue;
        // Send result
		if (userUnits == ValueUnits.US)
			waterLevel = convertWaterDepthBetweenUnits((float)waterLevel, ValueUnits.SI, ValueUnits.US);

		return waterLevel;
	}

    /**
	 * Sensor specific method used to calculate the water level from the reference differential pressure and water temperature
	 * @param userUnits
     */
	public void processCalculatedDepth(ValueUnits userUnits) {
		// Only calculate when a calculated water level or a selected data point is present
		if(calculatedWaterLevel != Float.MAX_VALUE || selectedDataPoint != null) {
			selectedDataPoint = null;
			double waterTemperature = referenceWaterTemp;
			double diffPressure = referenceDiffPres;
			if (userUnits == ValueUnits.SI) {
				diffPressure = convertPressureBetweenUnits((float)diffPressure, ValueUnits.SI, ValueUnits.US);
			} else if (waterTemperature != Float.MAX_VALUE) {
				waterTemperature = SensorWaterThermistor.convertWaterTemperatureBetweenUnits((float)waterTemperature, ValueUnits.US, ValueUnits.SI);
			}
			double density = calculateWaterDensity((float)waterTemperature);
			double waterDepth = FEET_TO_METERS * (PSI_TO_PSF * diffPressure) / density;
			calculatedWaterLevel = (float) waterDepth;
		}
	}

    /**
	 * Reversal of the transfer function to allow for display of constants as if it were the raw input.
	 * The values of reference differential pressure and water temperature are determined
	 * @param userUnits
     */
	public void extractValuesFromConstants(ValueUnits userUnits) {
		// Skipped when the reference point was logged, because the logged pressure and temperature
		// are kept. Otherwise the pressure is rebuilt without temperature. Dividing density x
		// meters / 144 by 0.3048 gives psi. The temperature is then marked unavailable with
		// Float.MAX_VALUE.
		if (!isReferencePointLogged) {
			double density = calculateWaterDensity(Float.MAX_VALUE);
			double waterDepth;
			if(calculatedWaterLevel != Float.MAX_VALUE){
				waterDepth = calculatedWaterLevel;
			} else {
				waterDepth = (getReferenceWaterLevelInMeters() - k);
			}
			double diffPressure = (density * (waterDepth)) / PSI_TO_PSF;
			diffPressure /= FEET_TO_METERS;
			// Convert to the user units
			if (userUnits == ValueUnits.SI) {
				diffPressure = convertPressureBetweenUnits((float)diffPressure, ValueUnits.US, ValueUnits.SI);
			}
			referenceDiffPres = (float) diffPressure;
			referenceWaterTemp = Float.MAX_VALUE;
        }
	}

	/**
	 * Scale the Sensor value based on the dependent value needed.
	 * @param dependentValue dependent value needed to calculate the Sensor value
	 */
	public double getSensorValueForDependentValue(double dependentValue, float[] extraValues, ValueUnits currUnits) {
		// Convert depth to meters, pressure to US and temperature to SI
		double depth = dependentValue;
		if(!referenceWaterLevelUnitIsSI) {
			depth *= FEET_TO_METERS;
		}
		double diffPres = extraValues[0];
		double waterTemp = extraValues[1];
		if (currUnits == ValueUnits.SI) {
			diffPres = convertPressureBetweenUnits((float)diffPres, currUnits, ValueUnits.US);
		} else {
			waterTemp = convertTemperatureBetweenUnits((float)waterTemp, currUnits, ValueUnits.SI);
		}
		double waterLevel = getReferenceWaterLevelInMeters();
		double density = calculateWaterDensity((float)waterTemp);
		double calcDiffPres = (density * (depth - waterLevel)) / PSI_TO_PSF;
		calcDiffPres /= FEET_TO_METERS;
		diffPres += calcDiffPres;

		// Convert back to the current units
		if (currUnits == ValueUnits.SI) {
			diffPres = convertPressureBetweenUnits((float)diffPres, ValueUnits.US, ValueUnits.SI);
		}
		return diffPres;
	}

	/**
	 * Reads a little-endian float from the 4 bytes at startIdx. An empty array gives 0. Bytes past
	 * the end of the array are read as zeros, and a startIdx beyond the length throws.
	 */
	public float getScaledWaterDepth(byte[] teBytes, int startIdx) {
		float theDepth = 0.0f;
		if (teBytes.length != 0) {
			byte[] teMod = Arrays.copyOfRange(teBytes, startIdx, startIdx + 4);
			ByteBuffer bb = ByteBuffer.wrap(teMod);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			theDepth = bb.getFloat();
		}
		return theDepth;
	}

	@Override
	public float convertBetweenUnits(float depth, ValueUnits unitsFrom, ValueUnits unitsTo) {
		return (float) convertWaterDepthBetweenUnits(depth, unitsFrom, unitsTo);
	}

	/**
	 * Calculate the waterdepth with recorded launch properties
	 * @param lp
	 * @param currentUnits
     */
	public void calculateWaterDepthWithLaunchProperties(LoggerLaunchProperties lp, ValueUnits currentUnits) {
		// Float.MAX_VALUE marks no calculated level. One is computed, in meters, only when logging
		// does not wrap when full and does not start immediately.
		calculatedWaterLevel = Float.MAX_VALUE;
		if (!lp.isWrapWhenFull() && lp.getStartOptions() != LoggerLaunchProperties.StartLoggingOptions.START_NOW)
			calculatedWaterLevel = (float) (getCurrentDepthWithDiffPressure(extraValues[0], extraValues[1], currentUnits) * FEET_TO_METERS);
	}
}
