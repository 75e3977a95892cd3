/*
 * Converts a raw standard-deviation reading into user units by measuring how far the matching
 * average sensor's transfer curve moves across that many raw counts. transfer chooses a helper by
 * sensorType. Most helpers treat the first entry of sensorDependencies as the average sensor, read
 * its current raw value, and return |transfer(avgRaw - raw) - transfer(avgRaw)|, or 0 when that
 * entry is null. convertBetweenUnits rescales a spread that has already been converted, using a
 * temperature rule with no offset.
 */
package com.dalmetor.hobo.device.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

public class SensorStdDev extends SensorBasic {
    public SensorStdDev() {}

    /**
     * Lets the base class read its fields back from the parcel; being private, it is reached only
     * through CREATOR.
     */
    private SensorStdDev(Parcel in) {
        super(in);
    }

    @Override
    public SensorStdDev copySensor() {
        // The new instance is filled by copyCommonFields with this sensor's shared fields, because
        // this class keeps no state of its own.
        SensorStdDev dest = new SensorStdDev();
        copyCommonFields(dest, this);
        return dest;
    }

    public void copyFromBase (SensorBasic theBaseSensor){
        // copyCommonFields takes the destination first, as in copySensor, so here this instance
        // receives the given sensor's common fields.
        copyCommonFields(this, theBaseSensor);
    }

    public static final Parcelable.Creator<SensorStdDev> CREATOR = new Parcelable.Creator<SensorStdDev>() {
        @Override
        public SensorStdDev createFromParcel(Parcel source) {
            return new SensorStdDev(source);
        }

        @Override
        public SensorStdDev[] newArray(int size) {
            return new SensorStdDev[size];
        }
    };

    @Override
    public double transfer(int theValue, ValueUnits userUnits) {
        // Types missing from the switch, such as BARO_PRES or the battery types, return 0, while
        // CARBON_DIOXIDE passes the raw count through unchanged as the spread.
        double theResult = 0;
        switch (sensorType) {
            case GE_CHIPCAP2_RH:
            case RH_SENSIRION_SHT75:
            case RH_SENSIRION_SHT31:
                theResult = getStdDevHumidity(theValue, userUnits);
                break;
            case CXTRANSPORT_THERMISTOR:
            case SI7051_THERMISTOR:
            case THERMISTOR:
                theResult = getStdDevTemperature(theValue,userUnits);
                 break;
            case CARBON_DIOXIDE:
                theResult = theValue;
                break;
            case WATER_THERMISTOR:
                theResult = getStdDevWaterTemp(theValue, userUnits);
                 break;
            case DIFFERENTIAL_PRESSURE:
                theResult = getStdDevDiffPres(theValue, userUnits);
                 break;
            case ABSOLUTE_PRESSURE:
                theResult  = getStdDevAbsPres(theValue, userUnits);
                 break;
            case LIGHT:
                theResult = getStdDevAmbientLight(theValue, userUnits);
                 break;
        }
        return theResult;
    }

    /**
     * For a linear transfer f(x)=a*x+b the result reduces to |a*theRawValue|: with a=0.1, b=5,
     * average raw 200 and a raw spread of 10, f(190)=24 and f(200)=25, giving 1.0. For a curved
     * transfer the result is the change over the counts just below the current average.
     */
    private double getStdDevTemperature(int theRawValue, ValueUnits userUnits) {
         double theResult = 0;
         // The cast requires the first dependency to be a SensorBasic or null.
         SensorBasic theTempAverageSensor = (SensorBasic) sensorDependencies.get(0);
        if (theTempAverageSensor != null){
            int tempRawValue = theTempAverageSensor.getSensorRawValue();
            double tempFirst = theTempAverageSensor.transfer(tempRawValue, userUnits);
            int tempDelta =  tempRawValue - theRawValue;
            double tempSecond = theTempAverageSensor.transfer(tempDelta,userUnits);
            theResult = Math.abs(tempSecond - tempFirst);
        }
        return theResult;
    }

    private double getStdDevHumidity(int theRawValue, ValueUnits userUnits) {
             double theResult = 0;
             // No cast is made here, since only getSensorRawValue and transfer on Sensor are
             // called.
             Sensor theRHAverageSensor = sensorDependencies.get(0);
            if (theRHAverageSensor != null){
                int rhRawValue = theRHAverageSensor.getSensorRawValue();
                double rhFirst = theRHAverageSensor.transfer(rhRawValue, userUnits);
                int rhDelta =  rhRawValue - theRawValue;
                double rhSecond = theRHAverageSensor.transfer(rhDelta, userUnits);
                theResult = Math.abs(rhSecond - rhFirst);
            }
            return theResult;
    }

      private double getStdDevWaterTemp(int theRawValue, ValueUnits userUnits) {
       double theResult;
       SensorBasic waterTempAverageSensor = (SensorBasic) sensorDependencies.get(0);
       if (waterTempAverageSensor == null){
           theResult = 0;
       }
       else {
           double dblFirst = waterTempAverageSensor.transfer(waterTempAverageSensor.getSensorRawValue(), userUnits);
           int dblDetla = waterTempAverageSensor.getSensorRawValue() - theRawValue;
           double dblSecond = waterTempAverageSensor.transfer(dblDetla, userUnits);
           theResult =  Math.abs(dblSecond - dblFirst);
       }
        return theResult;
    }

    private double getStdDevDiffPres(int theRawValue, ValueUnits userUnits) {
       double theResult;
       // The cast ties this type to a SensorDifferentialPressure average, and any other non-null
       // class in that slot throws ClassCastException.
       SensorDifferentialPressure diffPresAverageSensor= (SensorDifferentialPressure) sensorDependencies.get(0);
        if (diffPresAverageSensor == null){
            theResult = 0;
        }
        else {
            double avgValue = diffPresAverageSensor.transfer(diffPresAverageSensor.getSensorRawValue(), userUnits);
            double stdDevValue = diffPresAverageSensor.transfer(diffPresAverageSensor.getSensorRawValue() - theRawValue, userUnits);
            // stdDevValue is transfer(average raw - theRawValue), so the result is the spread
            // around the average reading.
            theResult = Math.abs(stdDevValue - avgValue);
        }
        return theResult;
    }

    private double getStdDevAbsPres(int theRawValue, ValueUnits userUnits) {
        double theResult;
        // Like the differential case, the first dependency must be a SensorAbsolutePressure or
        // null.
        SensorAbsolutePressure absPresAverageSensor = (SensorAbsolutePressure) sensorDependencies.get(0);
        if (absPresAverageSensor == null){
            theResult = 0;
        }
        else {
            double dblFirst = absPresAverageSensor.transfer(absPresAverageSensor.getSensorRawValue(), userUnits);
            int dblDelta = absPresAverageSensor.getSensorRawValue() - theRawValue;
            double dblSecond = absPresAverageSensor.transfer(dblDelta, userUnits);
            theResult = Math.abs(dblSecond - dblFirst);
        }
        return theResult;
    }

     private double getStdDevAmbientLight(int theRawValue, ValueUnits userUnits) {
         // Class.cast passes null through, so a missing dependency yields 0. Unlike the other
         // helpers, the average's transfer of theRawValue is returned directly rather than a
         // difference, so any transfer offset stays in the result.
         SensorLight lightAverageSensor = SensorLight.class.cast(sensorDependencies.get(0));
        return lightAverageSensor == null ? 0 : lightAverageSensor.transfer(theRawValue, userUnits);
    }

    @Override
    public float convertBetweenUnits( float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
          switch ( sensorType ){
              case SI7051_THERMISTOR:
              case THERMISTOR:
              case WATER_THERMISTOR:
                  inValue = (float) convertStdDevTemp( inValue, srcUnits, desUnits );
                  break;
              case DIFFERENTIAL_PRESSURE:
              case ABSOLUTE_PRESSURE:
              case BARO_PRES:
                  inValue = (float) convertPressureBetweenUnits( inValue, srcUnits, desUnits );
                  break;
              case LIGHT:
                  inValue = convertLightBetweenUnits( inValue, srcUnits, desUnits );
                  break;
              case WATER_DEPTH:
                  inValue = (float) convertWaterDepthBetweenUnits(inValue, srcUnits, desUnits );
                  break;
          }
        return inValue;
    }

     /**
      * A temperature spread has no 32-degree offset, so only the 9/5 ratio applies: a 5 C spread
      * becomes 9 F, and 9 F turns back into 5 C. Any pairing other than SI to US or US to SI
      * returns the value as given.
      */
     private float convertStdDevTemp(float inValue, ValueUnits srcUnits, ValueUnits desUnits) {
        float theResult;
        switch ( srcUnits ){
            case SI:
                //    convert from C to F
                if ( desUnits == ValueUnits.US )
                    theResult = (9.0f * inValue) / 5.0f;
                else
                    theResult = inValue;
                break;
            case US:
                 if ( desUnits == ValueUnits.SI )
                theResult = ( 5.0f * inValue ) / 9.0f;
                 else
                theResult = inValue;
                break;
             default:
                theResult = inValue;
        }
        return theResult;
    }



}
