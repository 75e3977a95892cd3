/*
 * Builds an 11-byte read-and-write request whose bytes 5 onward carry the bit width of each
 * sensor. The sensor list is looked up through the manager by the device's serial number. It is
 * read only once, in the constructor, so sensor changes made later are not reflected. The reply is
 * stored as given.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;

import java.util.List;

public class CommandSetBits implements OnsetCommand {
    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private final DeviceSensorManager sensorManager;
    private final HoboDevice connectedDevice;

    public CommandSetBits(DeviceSensorManager sensorManager, HoboDevice device) {
        this.sensorManager = sensorManager;
        this.connectedDevice = device;
        this.commandType = CommandType.SETBITS;
        // The request must be built last, because buildRequestCommand reads the sensor manager and
        // device fields that are assigned just above.
        this.commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];

        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01;
        commandBytes[2] = 0x08; // size
        commandBytes[3] = 0x05; // priority read and write
        commandBytes[4] = 0x0A; // ID 0x0A= 10 decimal

        // Populate the bit structure
        List<Sensor> theList = this.sensorManager.getSensorList(this.connectedDevice.getSerialNumber());

        // Each sensor at list position i fills byte i+5. The array ends at index 10, so the list
        // can hold at most six entries, and a seventh would fall outside it.
        for(int i = 0; i < theList.size(); i++) {
            Sensor theSensor = theList.get(i);

            // A null entry leaves its byte at zero, which keeps the later sensors in their own
            // positions.
            if (theSensor != null) {
                int length = theSensor.getSensorBitSize();
                // The cast keeps only the low 8 bits of the size. For example, 260 would be sent
                // as 4.
                byte bitWidth = (byte)length;
                commandBytes[i+5] = bitWidth;
            }
        }

        return commandBytes;
    }
}
