/*
 * Holds, for each device keyed by its MAC address string, a list of Sensor objects and the most
 * recent SensorReadings, shared app-wide as a Guice singleton. A list must first be stored with
 * setInitialSensorCollection or replaceSensors, because addSensor, the type lookups, the alarm
 * check and the CO2 check all read the stored list and use it directly. The stored list objects
 * are the callers' own, so edits made here and by holders of those lists affect each other.
 */
package com.dalmetor.hobo.device.sensors;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;

@Singleton
public final class DeviceSensorManager {
    private final HashMap<String, List<Sensor>> deviceSensors;
    private final HashMap<String, SensorReadings> deviceReadings = new HashMap<String, SensorReadings>();
    
    public DeviceSensorManager() {
        deviceSensors = new HashMap<String, List<Sensor>>();
    }
    
   
    /**
     * Uses the Sensor implementation's equals: an equal sensor is overwritten at its current
     * position, otherwise the new one is appended to the end.
     */
    public void addSensor(String macAddress, Sensor theSensor) {
        List<Sensor> theList = deviceSensors.get(macAddress);
        
        if(theList.contains(theSensor)) {
            int index = theList.indexOf(theSensor);
            theList.set(index, theSensor);
        }
        else {
            theList.add(theSensor);
        }        
        // Puts back the same list object already mapped to this address, so the map entry itself
        // does not change.
        deviceSensors.put(macAddress, theList);
    }
    
    public List<Sensor> getSensorList(String macAddress) {
        return deviceSensors.get(macAddress);
    }
    
    /**
     * Stores the caller's list as is; later addSensor or replaceSensorByType calls modify that
     * same list.
     */
    public void replaceSensors(String macAddress, List<Sensor> theSensors) {
        deviceSensors.put(macAddress, theSensors);
    }
    
    /**
     * Returns the first sensor in list order whose type matches, or null when none does.
     */
    public Sensor getSensorByType(String macAddress, SensorType theType) {
        
        List<Sensor> theList = deviceSensors.get(macAddress);
        
        for(Sensor theSensor : theList) {
            if(theSensor.getSensorType() == theType) {
                return theSensor;
            }
        }
    
        return null;
    }
    
    /**
     * Only the first sensor of the given type is replaced, in place; when none matches, the list
     * is left unchanged without any signal to the caller.
     */
    public void replaceSensorByType(String macAddress, Sensor replacement, SensorType theType) 
    {
        List<Sensor> theList = deviceSensors.get(macAddress);
        int index = -1;
        for(int i = 0; i < theList.size(); i++)
        {
            if(theList.get(i).getSensorType() == theType)
            {
                index = i;
                break;
            }
        }
        if(index >= 0)
            theList.set(index, replacement);
    }
    
    public void setInitialSensorCollection(String macAddress, List<Sensor> theSensorList) {
        deviceSensors.put(macAddress, theSensorList);
    }
    
    /**
     * True when at least one sensor reports alarms; the loop keeps going after a match, but the
     * result stays true.
     */
    public boolean doesLoggerHaveAlarms(String macAddress) {
        List<Sensor> theList = deviceSensors.get(macAddress);
        boolean status = false;
        for(Sensor theSensor : theList) {
            if(theSensor.hasAlarms()) {
                status = true;
            }
        }
        
        return status;
    }
    
    /**
     * One readings object is kept per address; a later call replaces the earlier one.
     */
    public void addSensorReadings(String macAddress, SensorReadings sensorReadings) {
        deviceReadings.put(macAddress, sensorReadings);
    }
    
    public SensorReadings getSensorReadings(String macAddress) {
        return deviceReadings.get(macAddress);
    }
    
    /**
     * Answers from the first CARBON_DIOXIDE sensor's enabled flag and is false when the list has
     * no such sensor.
     */
    public boolean isCO2SensorEnabled(String macAddress) {
        List<Sensor> theList = deviceSensors.get(macAddress);
        for(Sensor theSensor : theList) {
            if(theSensor.getSensorType() == SensorType.CARBON_DIOXIDE) {
                return theSensor.isSensorEnabled();
            }
        }
        return false;
    }
}
