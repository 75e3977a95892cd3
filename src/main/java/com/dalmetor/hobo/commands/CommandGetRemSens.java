/*
 * Requests the remote water sensor's stored properties and decodes the reply into a
 * RemoteWaterSensorLoggerProperties object. The request bytes are fixed at construction. The
 * caller stores the logger's reply with setCommandResponseBytes before calling
 * processGetRemSensResponse, which walks the reply with a running offset. The constructor also
 * keeps a header array and a database flag that this class only hands back through its getters.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
     |ACK |SyncByte |CommandByte |SubCommandByte| Checksum | << Request command format
     | 01 |   01    |    08      |     04       |   07     |
 */

public class CommandGetRemSens implements OnsetCommand{
    private final CommandType commandType = CommandType.GETREMSENS;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    /**
     * Kept as passed in, without copying; no other method in this class reads it.
     */
    private final byte[] updatedLoggerHeader;
    private final boolean updateDatabase;

    public CommandGetRemSens(byte[] updatedLoggerHeader, boolean updateDatabase) {
        commandRequestBytes = buildRequestCommand();
        this.updatedLoggerHeader = updatedLoggerHeader;
        this.updateDatabase = updateDatabase;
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

    public byte[] getUpdatedLoggerHeader() {
        return updatedLoggerHeader;
    }

    public boolean doUpdateDatabase() {
        return updateDatabase;
    }

    private byte[] buildRequestCommand() {
        // An eleven-byte buffer carrying the header from the diagram above; bytes 5 to 10 stay
        // zero.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 4;
        commandBytes[4] = 7;
        return commandBytes;
    }

    /**
     * Reply layout, all big-endian: bytes 0-1 header, 2-3 model, 4-5 firmware revision, 6-9 serial
     * number, 10-33 six float coefficients and 34-37 calibration time, so a full reply is 38
     * bytes. Arrays.copyOfRange fills positions past the reply's end with zeros, so a short reply
     * yields zero fields rather than an error, as long as each start offset lies within the reply.
     */
    public RemoteWaterSensorLoggerProperties processGetRemSensResponse() {
        RemoteWaterSensorLoggerProperties sensorProperties = new RemoteWaterSensorLoggerProperties();
        int offset = 2;

        //model
        byte[] modelNumberBytes = Arrays.copyOfRange(commandResponseBytes, offset, 4);
        ByteBuffer bb = ByteBuffer.wrap(modelNumberBytes);
        short modelNumber = bb.getShort();
        sensorProperties.setModelNumber(modelNumber);

        //firmware revision
        offset += 2;
        byte[] firmwareRevisionBytes = Arrays.copyOfRange(commandResponseBytes, offset, 6);
        short firmwareRevision = ByteBuffer.wrap(firmwareRevisionBytes).getShort();
        sensorProperties.setFirmwareRevision(firmwareRevision);

        //serial number
        offset += 2;
        byte[] serialNumberBytes = Arrays.copyOfRange(commandResponseBytes, offset, 10);
        int serialNumber = ByteBuffer.wrap(serialNumberBytes).getInt();
        sensorProperties.setSerialNumber(serialNumber);

        //pressure coefficients
        offset += 4;
        float[] pressureCoefficients = new float[6];
        byte[] pressureCofBytes;
        float pressureCof;
        // Each pass reads four bytes at the current offset and then advances by four. Coefficient
        // 0 is bytes 10-13 and coefficient 5 is bytes 30-33, which leaves the offset at 34 for the
        // calibration time.
        for (int i = 0; i<6; i++) {
            pressureCofBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset + 4);
            pressureCof = ByteBuffer.wrap(pressureCofBytes).getFloat();
            pressureCoefficients[i] = pressureCof;
            offset += 4;
        }
        sensorProperties.setPressureCoefficients(pressureCoefficients);


        //calibration time
        byte[] calibrationTimeBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset + 4);
        int calibrationTime = ByteBuffer.wrap(calibrationTimeBytes).getInt();
        sensorProperties.setCalibrationTime(calibrationTime);offset += 4;

        return sensorProperties;
    }
}
