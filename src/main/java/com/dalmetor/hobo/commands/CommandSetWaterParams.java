/*
 * Builds a 20-byte request that sends a water depth sensor's reference water level, water density
 * and reference time to the logger, finding the sensor by serial number and the WATER_DEPTH type.
 * While building, it also writes those same three values back onto the sensor object, so
 * constructing the command changes sensor state as well as producing bytes. Each value goes out as
 * a 0x01 byte followed by four big-endian bytes, which with the five-byte header fills the array
 * exactly.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class CommandSetWaterParams implements OnsetCommand {
    private final CommandType commandType = CommandType.SETWATERPARAMS;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandSetWaterParams(DeviceSensorManager sensorManager, String serialNumber, LoggerLaunchProperties newProperties, boolean isUpdate) {
        commandRequestBytes = buildRequestCommand(sensorManager, serialNumber, newProperties, isUpdate);
    }
    
    public CommandType getCommandType() {
        return commandType;
    }
    
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }
    
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }
    
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }
    
    private byte[] buildRequestCommand(DeviceSensorManager sensorManager, String serialNumber, LoggerLaunchProperties newProperties, boolean isUpdate) {
        byte[] commandBytes = new byte[20];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x05; //Data Length 
        commandBytes[cmdPos++] = (byte) 0x21; //Response Type
        
        SensorWaterDepth sensorWater = (SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH);

        // get water depth reference
        int referenceSecondsSinceDelay = 0;
        // Only an update gets a nonzero time: seconds from the launch start date to now plus the
        // delay value, e.g. a start 100 seconds ago and a delay of 30 give 130; otherwise the time
        // stays 0.
        if (isUpdate) {
            // get elapsed seconds since the start date
            referenceSecondsSinceDelay = Seconds.secondsBetween(newProperties.getStartDate(), new DateTime()).getSeconds();
            // add delay
            referenceSecondsSinceDelay += newProperties.getDelayValue();  
        }
        
        // set logger properties
        sensorWater.setHeaderReferenceWaterLevel(sensorWater.getReferenceWaterLevelInMeters());
        // putFloat writes the IEEE 754 bits in ByteBuffer's default big-endian order, so element 0
        // of the array is the most significant byte.
        byte[] referenceLevelAsBytes = ByteBuffer.allocate(4).putFloat(sensorWater.getReferenceWaterLevelInMeters()).array();
        commandBytes[cmdPos++] = (byte) 0x01;
        commandBytes[cmdPos++] = referenceLevelAsBytes[0];
        commandBytes[cmdPos++] = referenceLevelAsBytes[1];
        commandBytes[cmdPos++] = referenceLevelAsBytes[2];
        commandBytes[cmdPos++] = referenceLevelAsBytes[3];

        // determine new density
        float newDensity = 0.0f;
        // A sensor with derived water density sends 0.0, and records 0.0 in its header, instead of
        // its stored density.
        if (!sensorWater.hasDerivedWaterDensity()) {
            newDensity = sensorWater.getWaterDensityInKGM3();
        }
        sensorWater.setHeaderWaterDensity(newDensity);
        byte[] densityAsBytes = ByteBuffer.allocate(4).putFloat(newDensity).array();
        commandBytes[cmdPos++] = (byte) 0x01;
        commandBytes[cmdPos++] = densityAsBytes[0];
        commandBytes[cmdPos++] = densityAsBytes[1];
        commandBytes[cmdPos++] = densityAsBytes[2];
        commandBytes[cmdPos++] = densityAsBytes[3];
        
        // set reference level time
        sensorWater.setReferenceWaterLevelTime(referenceSecondsSinceDelay);
        // Same layout as the two floats but as a big-endian int; 5 header bytes plus three 5-byte
        // fields end exactly at index 19.
        byte[] referenceTime = ByteBuffer.allocate(4).putInt(referenceSecondsSinceDelay).array();
        commandBytes[cmdPos++] = (byte) 0x01;
        commandBytes[cmdPos++] = referenceTime[0];
        commandBytes[cmdPos++] = referenceTime[1];
        commandBytes[cmdPos++] = referenceTime[2];
        commandBytes[cmdPos++] = referenceTime[3];
        
        return commandBytes;
    }
}
