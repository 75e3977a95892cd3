/*
 * Sends a fixed eleven-byte alarm-state request and, once the reply is stored, reports whether any
 * non-battery sensor of the connected device is flagged. processGetAlarmStateResponse walks the
 * DeviceSensorManager's sensor list for the device's serial number and reads one reply byte per
 * non-battery sensor from index 8 on, so setCommandResponseBytes must run before it.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import java.util.Arrays;

public class CommandGetAlarmState implements OnsetCommand {

    private final CommandType commandType = CommandType.GETALARMSTATE;
    private final HoboDevice connectedDevice;
    private final DeviceSensorManager sensorManager;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;


    public CommandGetAlarmState(HoboDevice connectedDevice, DeviceSensorManager sensorManager) {
        this.connectedDevice = connectedDevice;
        this.sensorManager = sensorManager;

        commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    private byte[] buildRequestCommand() {
        /*The byte arrays below are the packets from phone to hobo and they have the concrete values
        that should not change
         */
        byte[] commandBytes = new byte[] { (byte) 1,
                (byte) 1,
                (byte) 2,//commandID
                (byte) 2,
                (byte) 12,
                (byte) 0,
                (byte) 0,
                (byte) 0,
                (byte) 0,
                (byte) 0,
                (byte) 0 };

        return commandBytes;
    }

    //Move to processing steps
    public Boolean processGetAlarmStateResponse() {
        // The count is taken once while the list is fetched again each step, so the list must not
        // change size while this runs.
        int sensorCount = sensorManager.getSensorList(connectedDevice.getSerialNumber()).size();
        byte[] alarmStateBytes;
        // Sensor bytes start at index 8 and advance only for sensors that are read; with sensors
        // [A, battery, B], A uses byte 8, the battery is skipped and B uses byte 9.
        int offset = 8;
        Sensor theSensor;
        byte stateByte;

        for (int i = 0; i < sensorCount; i++) {
            theSensor =  sensorManager.getSensorList(connectedDevice.getSerialNumber()).get(i);
            // Sensors of the four battery types have no slot in the reply, so they are neither
            // read nor move the offset.
            if (theSensor.getSensorType() != SensorType.BATTERYTYPE_00 && theSensor.getSensorType() != SensorType.BATTERYTYPE_11
                    && theSensor.getSensorType() != SensorType.BATTERYTYPE_13 && theSensor.getSensorType() != SensorType.BATTERYTYPE_2300) {
                alarmStateBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+1);
                stateByte = alarmStateBytes[0];

                // Only 0x01 counts as set; the first match returns true at once, and any other
                // value, 0x00 included, keeps the loop going.
                if (stateByte == (byte) 0x01) {
                    return true;
                }

                offset++;
            }
        }

        // Also reached when the device has no sensors or only battery sensors.
        return false;
    }
}
