/*
 * Keeps three shared in-memory maps: logger data and reference data points keyed by data file
 * name, and remote water sensor properties keyed by serial number. Because the class is a Guice
 * singleton, every injected user reads and writes the same maps. Each add replaces any earlier
 * entry for the key, and a get for an unknown key returns null. It also groups a channel's data
 * points into calendar days, using the time zone the user picked in preferences.
 */
package com.dalmetor.hobo.datafiles;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class LoggerDataManager
{
    private final HashMap<String, LoggerData> loggerData = new HashMap<String, LoggerData>();
    private final HashMap<String, DataPoint> referenceTimes = new HashMap<String, DataPoint>();
    private final HashMap<String, RemoteWaterSensorLoggerProperties> readoutSensorProperties = new HashMap<String, RemoteWaterSensorLoggerProperties>();
    /**
     * Supplies the user's time zone choice, read again on each data point in
     * splitChannelDataByDay.
     */
    private final UserPreferences prefManager;

    @Inject
    public LoggerDataManager(UserPreferences prefManager)
    {
        this.prefManager = prefManager;
    }

    public void addLoggerData(String fileName, LoggerData data)
    {
        this.loggerData.put(fileName, data);
    }

    public LoggerData getLoggerData(String fileName)
    {
        return this.loggerData.get(fileName);
    }

    public void removeLoggerData(String fileName)
    {
        this.loggerData.remove(fileName);
    }

    public void addReferenceTime(String fileName, DataPoint referenceTime)
    {
        this.referenceTimes.put(fileName, referenceTime);
    }

    public DataPoint getReferenceTime(String fileName)
    {
        return this.referenceTimes.get(fileName);
    }

    public void removeReferenceTime(String fileName)
    {
        this.referenceTimes.remove(fileName);
    }

    public void addSensorProperties(String serialNumber, RemoteWaterSensorLoggerProperties sensorProperties)
    {
        this.readoutSensorProperties.put(serialNumber, sensorProperties);
    }

    public RemoteWaterSensorLoggerProperties getSensorProperties(String serialNumber)
    {
        return this.readoutSensorProperties.get(serialNumber);
    }

    public void removeSensorProperties(String serialNumber)
    {
        this.readoutSensorProperties.remove(serialNumber);
    }

    /**
     * Builds a new map on each call. A day's key is a midnight DateTime, and its list keeps the
     * points in the order the channel returns them. An empty channel gives an empty map.
     */
    public HashMap<DateTime, List<DataPoint>> splitChannelDataByDay(ChannelData data)
    {
        final HashMap<DateTime, List<DataPoint>> splitData = new HashMap<DateTime, List<DataPoint>>();
        for(DataPoint dataPoint : data.getDataPoints())
        {
            // Converts the point's instant into the selected zone before taking the date. For
            // example, a point at 02:00 UTC in a zone five hours behind UTC becomes 21:00 on the
            // previous day, so it is grouped under that earlier date.
            DateTime currentTZTime = new DateTime(dataPoint.getTime().getMillis(), DateTimeZone.forTimeZone(TimeZone.getTimeZone(this.prefManager.getTimeZoneSelection())));
            // The key takes the year, month and day from the converted time but is built at
            // midnight in the JVM default zone. Points that share a date in the selected zone
            // therefore produce equal keys.
            DateTime day = new DateTime(currentTZTime.getYear(), currentTZTime.getMonthOfYear(), currentTZTime.getDayOfMonth(), 0, 0);
            
            // The list for a day is created the first time a point falls on that date.
            if(!splitData.containsKey(day))
            {
                splitData.put(day, new ArrayList<DataPoint>());
            }
            
            splitData.get(day).add(dataPoint);
        }
        return splitData;
    }
}
