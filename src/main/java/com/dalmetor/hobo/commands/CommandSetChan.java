/*
 * Builds an 11-byte SETCHAN request whose bytes 5 and 6 hold a bitmap of the connected device's
 * sensors to turn on. The constructor reads the device's sensor list from the sensor manager once
 * and fixes the request, so a new instance is needed after sensors change. The response bytes stay
 * null until setCommandResponseBytes stores them.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import java.util.List;

public class CommandSetChan implements OnsetCommand {

    private DeviceSensorManager sensorManager;
    private HoboDevice connectedDevice;
    private CommandType commandType = CommandType.SETCHAN;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private boolean statsEnabled = false;

    public CommandSetChan(DeviceSensorManager sensorManager, HoboDevice device, boolean statsEnabled) {
        this.sensorManager = sensorManager;
        this.connectedDevice = device;
        this.statsEnabled = statsEnabled;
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
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01;
        commandBytes[2] = 0x08;
        commandBytes[3] = 0x03;
        commandBytes[4] = 0x01;

        List<Sensor> theList = sensorManager.getSensorList(connectedDevice.getSerialNumber());

        short sensorBitMap = 0;

        // Bit i stands for list position i: sensors at positions 0 and 2 selected give 0b101 = 5.
        for(int i = 0; i < theList.size(); i++){

            Sensor theSensor = theList.get(i);
            // This reads as enabled || (pH && statsEnabled), so a pH sensor is flagged when stats
            // are on even if it is disabled itself.
            if((theSensor.isSensorEnabled() || theSensor.getSensorType() == SensorType.PH && statsEnabled))
                sensorBitMap += (1 << i);
            }
        // The high byte goes first, so a bitmap of 5 is written as 0x00 then 0x05, and bytes 7 to
        // 10 stay zero.
        commandBytes[5] = (byte)((sensorBitMap >> 8) & 0xff);
        commandBytes[6] = (byte)(sensorBitMap & 0xff);
        return commandBytes;
    }

}
