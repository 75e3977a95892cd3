package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.sensors.SensorType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles a ChannelData state object
 */
public class ChannelData {
    private String channelName;
    private String unitsName;
    private boolean alarmOccurred;
    private String internalFormatString;
    private String externalFormatString;
    private double minimumValue;
    private double maximumValue;
    private double averageValue;
    private double standardDeviationValue;
    private String valuePattern;
    private SensorType channelType;
    /**
     * The list is final, and the getter returns it directly. Callers fill it in place, and
     * generateStatistics reads that same list.
     */
    private final List<DataPoint> dataPoints = new ArrayList<>();
    /**
     * This value is only stored and returned. It does not size the data point list.
     */
    private int estimatedSampleCount;
    private int sensorRealNumber;

    // Constructor
    public ChannelData(int estimatedSampleCount) {
        this.estimatedSampleCount = estimatedSampleCount;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public SensorType getChannelType() {
        return this.channelType;
    }

    public String getUnitsName() {
        return this.unitsName;
    }

    public String getValuePattern() {
        return this.valuePattern;
    }

    public boolean alarmOccurred() {
        return this.alarmOccurred;
    }

    public String getInternalFormatString() {
        return this.internalFormatString;
    }

    public String getExternalFormatString() {
        return this.externalFormatString;
    }

    public int getEstimatedSampleCount() {
        return this.estimatedSampleCount;
    }


    public void setChannelName(String sensorShortName) {
        this.channelName = sensorShortName;
    }

    public void setChannelType(SensorType sensorType) {
        this.channelType = sensorType;
    }

    public void setUnitsName(String units) {
        this.unitsName = units;
    }

    public void setValuePattern(String valuePattern) {
        this.valuePattern = valuePattern;
    }

    public List<DataPoint> getDataPoints() {
        return this.dataPoints;
    }

    public void setAlarmOccurred(boolean b) {

        this.alarmOccurred = b;
    }

    public void setInternalFormatString(String sensorFormat) {
        this.internalFormatString = sensorFormat;
    }

    public void setExternalFormatString(String sensorExportFormat) {
        this.externalFormatString = sensorExportFormat;
    }

    public double getMaximumValue() {
        return maximumValue;
    }

    public double getMinimumValue() {
        return minimumValue;
    }

    public double getAverageValue() {
        return averageValue;
    }

    public double getStandardDeviationValue() {
        return standardDeviationValue;
    }

    /**
     * Once data has been gathered, generates the min, max, average, and std deviation values.
     */
    public void generateStatistics() {
        // Default values set to absurd values, so they are guaranteed to be written over, always
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        // This holds the running sum until it is divided by the point count. With no data points
        // that is 0/0, so the average and standard deviation become NaN and max and min keep their
        // starting extremes.
        double avgValue = 0;
        double stdDevValue = 0;
        double sumOfSquaredDifferences = 0;

        // Find the maximum and minimum values
        for (DataPoint theDataPoint : this.dataPoints) {
            // Comparisons with NaN are false, so a NaN result never becomes max or min. It still
            // turns the sum, and therefore the average, into NaN.
            if (theDataPoint.getResult() > maxValue) {
                maxValue = theDataPoint.getResult();
            }
            if (theDataPoint.getResult() < minValue) {
                minValue = theDataPoint.getResult();
            }
            // also add this value to the sum of all values;
            avgValue += theDataPoint.getResult();
        }

        // calculate the average
        avgValue = avgValue / this.dataPoints.size();

        // the sum of the difference of each result in the list and the average value.
        for (DataPoint theDataPoint : this.dataPoints) {
            // This second pass needs the finished mean from the first pass. The result is the
            // population deviation, dividing by n rather than n-1. For example, results 2 and 4
            // give mean 3, squares 1+1=2, 2/2=1, so the deviation is 1.
            final double difference = theDataPoint.getResult() - avgValue;
            // square the difference
            sumOfSquaredDifferences += difference * difference;
        }

        // Calculate the std dev.
        stdDevValue = Math.sqrt(sumOfSquaredDifferences / this.dataPoints.size());

        // Finally we are done. Set the values.
        this.maximumValue = maxValue;
        // Fields are written only here, so until this runs the getters return 0.0.
        this.minimumValue = minValue;
        this.averageValue = avgValue;
        this.standardDeviationValue = stdDevValue;
    }


    public String getChannelNameForExport(Model origin){
        String base = getChannelNameForDetails();
        //append the real sensor number as well for multi-sensor plugin models
        if(origin == Model.MX2303){
            base = base + " - " + sensorRealNumber;
        }
        return base;
    }

    public String getChannelNameForDetails(){
        // The external format string gets two arguments: the channel name with every ", " removed,
        // and the units. For example, "%s (%s)" with "Temp, Air" and "°C" gives "TempAir (°C)". A
        // null format or name throws.
        return String.format(externalFormatString, channelName.replaceAll(", ", ""), unitsName);
    }

    public void setSensorRealNumber(int sensorRealNumber){
        this.sensorRealNumber = sensorRealNumber;
    }

    public int getSensorRealNumber() {
        return sensorRealNumber;
    }
}
