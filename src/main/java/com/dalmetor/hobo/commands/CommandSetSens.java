/*
 * Builds an 11-byte SETSENS request from the connected device's sensor list, writing one byte per
 * qualifying sensor after a 4-byte header. The list is read once through the sensor manager at
 * construction, so the request reflects the sensors at that moment. The response stays null until
 * set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;

import java.util.List;

public class CommandSetSens implements OnsetCommand {

    private DeviceSensorManager sensorManager;
    private HoboDevice connectedDevice;
    private CommandType commandType = CommandType.SETSENS;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetSens(DeviceSensorManager sensorManager, HoboDevice device) {
        this.sensorManager = sensorManager;
        this.connectedDevice = device;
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
    public byte[]getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 0x08;
        commandBytes[3] = (byte) 0x07;

        List<Sensor> theList = sensorManager.getSensorList(connectedDevice.getSerialNumber());
        // List position i maps to byte i + 4, so the array has slots for positions 0 to 6 only.
        for (int i = 0; i < theList.size(); i++) {
            Sensor theSensor = theList.get(i);
            // Only enabled sensors whose selection value is above 0x80 are written, and all others
            // leave their byte at zero. For example, position 1 enabled with 0x85 puts 0x85 in
            // byte 5.
            if ((theSensor.isSensorEnabled()) && (theSensor.getSensorSelected() > 0x80)) {
                byte theValue = (byte) theSensor.getSensorSelected();
                commandBytes[i +4] = theValue;

            }
        }

        return commandBytes;
    }
}
