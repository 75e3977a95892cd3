/*
 * Holds one timestamped reading for a named channel, with value equality over all three fields and
 * a hash code kept consistent with that equality.
 */
package com.dalmetor.hobo.commands;

import org.joda.time.DateTime;

public class DataPoint {

    private double dataResult;
    private DateTime dataTimeStamp;
    private String dataChannelName;

    public DataPoint(double dataResult, DateTime dataTimeStamp, String dataChannelName) {
        this.dataResult = dataResult;
        this.dataTimeStamp = dataTimeStamp;
        this.dataChannelName = dataChannelName;
    }

    public double getResult() {
        return dataResult;
    }

    public DateTime getTime() {
        return dataTimeStamp;
    }

    public String getChannelName() {
        return dataChannelName;
    }

    /**
     * Renaming changes what equals and hashCode return, so a point should not be renamed while it
     * sits in a hash-based collection.
     */
    public void setName(String sensorName) {
        dataChannelName = sensorName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean DPequal = false;
        if (obj == null || !(obj instanceof DataPoint))   //A DataPoint does not equal a null or a different type of object.
        {
            return false;
        } else {
            // Results are compared with !=, so 0.0 equals -0.0 and a NaN result never equals
            // another point, not even a copy; timestamps match when both are null or both are
            // equal.
            DataPoint DP = (DataPoint) obj;

            if (obj == this) {  //Same instance, no need to compare the fields
                DPequal = true;
            } else if ((this.dataResult != DP.dataResult)
                    || (this.dataTimeStamp == null ? DP.dataTimeStamp != null
                    : (DP.dataTimeStamp == null
                            || !this.dataTimeStamp.equals(DP.dataTimeStamp)))
                    || !this.dataChannelName.equals(DP.dataChannelName)) {
                DPequal = false;
            } else {
                DPequal = true;
            }
        }
        return DPequal;
    }

    @Override
    public int hashCode() {
        // Mapping -0.0 to 0.0 here keeps points that compare equal with 0.0 and -0.0 results on
        // one hash; each null field adds 0.
        long bits = Double.doubleToLongBits(dataResult == 0.0 ? 0.0 : dataResult);
        int hash = (int) (bits ^ (bits >>> 32));
        hash = 31 * hash + (dataTimeStamp == null ? 0 : dataTimeStamp.hashCode());
        hash = 31 * hash + (dataChannelName == null ? 0 : dataChannelName.hashCode());
        return hash;
    }
}
