/*
 * Requests the stored pH calibration with a fixed eleven-byte command, then decodes the reply into
 * a PhCalibration written into the LoggerStatus given at construction. From index 2 the reply
 * holds slope (2 bytes), offset (2), calibration time (4) and three 12-byte readings, each split
 * into three big-endian floats. The same status object is changed in place and returned, so
 * setCommandResponseBytes must run first.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.device.config.PhCalibration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandGetPhCalibration implements OnsetCommand {
    private static final Logger LOG = LoggerFactory.getLogger(CommandGetPhCalibration.class);

    private final CommandType commandType = CommandType.GETPHCALIBRATION;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private final LoggerStatus status;

    public CommandGetPhCalibration(LoggerStatus status) {
        this.status = status;
        commandRequestBytes = buildRequestCommand();
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes;

        //Build the command array
        commandBytes = new byte[11];
        commandBytes[0] = (byte) 1;
        commandBytes[1] = (byte) 1;
        commandBytes[2] = (byte) 2;
        commandBytes[3] = (byte) 4;
        commandBytes[4] = (byte) 8;

        return commandBytes;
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

    //Move to processing steps
    public LoggerStatus processGetPhCalibrationResponse() {
        // Parsing starts at index 2 and reads through index 45, so the reply needs at least 46
        // bytes for every field to come from reply data.
        int offset = 2;
        // Slope and offset are decoded by PhCalibration, so their scaling lives there.
        byte[] slopeBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+2);
        double slope = PhCalibration.parseSlope(slopeBytes);
        offset+=2;

        byte[] offsetBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+2);
        double calibrationoffset = PhCalibration.parseOffset(offsetBytes);
        offset+=2;

        byte[] dateBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+4);
        // Read as a signed big-endian int of seconds; 0x00000E10 (3600) gives one hour after
        // OnsetUtil.REFERENCE_DATE.
        int referenceDateplusSeconds = ByteBuffer.wrap(dateBytes).order(ByteOrder.BIG_ENDIAN).getInt();
        DateTime calibrationDate = OnsetUtil.REFERENCE_DATE.plusSeconds(referenceDateplusSeconds);
        offset+=4;

        // The three 12-byte blocks sit at indexes 10, 22 and 34 and are added in that order, so
        // the builder keeps the ph4, ph7, ph10 order.
        byte[] ph4Bytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+12);
        PhCalibration.CalibrationReading ph4Reading = getCalibrationReadings(ph4Bytes);
        offset+=12;

        byte[] ph7Bytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+12);
        PhCalibration.CalibrationReading ph7Reading = getCalibrationReadings(ph7Bytes);
        offset+=12;

        byte[] ph10Bytes = Arrays.copyOfRange(commandResponseBytes, offset, offset+12);
        PhCalibration.CalibrationReading ph10Reading = getCalibrationReadings(ph10Bytes);
        offset+=12;

        status.setPhCalibration(PhCalibration.builder()
                .slope(slope)
                .offset(calibrationoffset)
                .calibrationDate(calibrationDate)
                .addCalibrationReading(ph4Reading)
                .addCalibrationReading(ph7Reading)
                .addCalibrationReading(ph10Reading).build());

        return status;
    }

    /**
     * Splits a 12-byte block into millivolts, temperature and pH, in that order, each a big-endian
     * IEEE 754 float; bytes 40 E0 00 00 in the third slot give a pH of 7.0.
     */
    private PhCalibration.CalibrationReading getCalibrationReadings(byte[] calibrationReadingBytes) {

        int offset = 0;
        float mVreading;
        byte[] mVbytes = Arrays.copyOfRange(calibrationReadingBytes, offset, offset+4);
        mVreading = ByteBuffer.wrap(mVbytes).order(ByteOrder.BIG_ENDIAN).getFloat();
        offset+=4;

        byte[] temperatureBytes = Arrays.copyOfRange(calibrationReadingBytes, offset, offset+4);
        float temperature = ByteBuffer.wrap(temperatureBytes).order(ByteOrder.BIG_ENDIAN).getFloat();
        offset+=4;

        byte[] pHBytes = Arrays.copyOfRange(calibrationReadingBytes, offset, offset+4);
        float pHReading =  ByteBuffer.wrap(pHBytes).order(ByteOrder.BIG_ENDIAN).getFloat();

        return new PhCalibration.CalibrationReading(mVreading, temperature, pHReading);
    }
}
