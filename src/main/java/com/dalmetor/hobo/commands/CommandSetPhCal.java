/*
 * Converts a pH calibration's slope, offset and date into a 13-byte SETPHCALIBRATION request of
 * fixed-point big-endian fields. The constructor does the conversion once, and the stored request
 * is returned unchanged. The response stays null until set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.device.config.PhCalibration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSetPhCal implements OnsetCommand {
    private static final Logger LOG = LoggerFactory.getLogger(CommandSetPhCal.class);

    private final CommandType commandType = CommandType.SETPHCALIBRATION;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetPhCal (PhCalibration calibration) {
        commandRequestBytes = buildRequestCommand(calibration);
    }

    private byte[] buildRequestCommand(PhCalibration calibration){
        byte[] commandBytes = new byte[13];

        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 10;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 36;

        // Slope is scaled by 100 and truncated toward zero to an int, and then only its low 16
        // bits are kept. A slope of 98.5 gives 9850, sent as bytes 0x26 0x7A.
        short slope = (short) (int) (calibration.getSlope() * 100.0);
        byte[] slopeBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(slope).array();
        System.arraycopy(slopeBytes, 0, commandBytes, 5, 2);

        // Offset is negated and scaled by 1000, so an offset of 0.25 gives -250, sent in two's
        // complement as 0xFF 0x06.
        short offset = (short) (int) (calibration.getOffset() * -1.0 * 1000.0);
        byte[] offsetBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(offset).array();
        System.arraycopy(offsetBytes, 0, commandBytes, 7, 2);

        // Whole seconds from OnsetUtil.REFERENCE_DATE to the calibration date, negative if the
        // date is earlier, are written as a big-endian int into bytes 9 to 12.
        int seconds = Seconds.secondsBetween(OnsetUtil.REFERENCE_DATE, calibration.getCalibrationDate()).getSeconds();
        byte[] secondsBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(seconds).array();
        System.arraycopy(secondsBytes, 0, commandBytes, 9, 4);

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


}
