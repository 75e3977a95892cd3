/*
 * Builds a 10-byte set-time-zone request from hour and minute offsets and reads the gateway's
 * response code from the reply.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendTimeZoneCommand implements OnsetGatewayCommand {
    private static final Logger LOG = LoggerFactory.getLogger(SendTimeZoneCommand.class);
    private final short hourOffset;
    private final short minuteOffset;
    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public SendTimeZoneCommand(short hourOffset, short minuteOffset) {
        this.hourOffset = hourOffset;
        this.minuteOffset = minuteOffset;
        commandType = CommandType.SETTIMEZONE;
        commandRequestBytes = this.buildRequestCommand();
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

    /**
     * Request command
     * 0x01
     * 0x01 = Type
     * length of payload
     * 0x80
     * <p>
     * 0x1D (Time Zone Command)
     * <p>
     * uint16 time zone hours
     * uint16 time zone minutes
     * 0x01
     */
    private byte[] buildRequestCommand() {
        // The length byte 0x07 counts the 7 bytes from index 3. The offsets are big-endian shorts
        // (ByteBuffer's default), so negative values appear in two's complement: -5 becomes 0xFF
        // 0xFB and -30 becomes 0xFF 0xE2.
        byte[] rqstBytes = new byte[10];

        rqstBytes[0] = 0x01;
        // type
        rqstBytes[1] = 0x01;
        // length of payload
        rqstBytes[2] = 0x07;
        rqstBytes[3] = (byte) 0x80;
        //Command Id
        rqstBytes[4] = 0x1D;
        byte[] hoursBytes = ByteBuffer.allocate(2).putShort(hourOffset).array();
        System.arraycopy(hoursBytes, 0, rqstBytes, 5, hoursBytes.length);

        byte[] minutesBytes = ByteBuffer.allocate(2).putShort(minuteOffset).array();
        System.arraycopy(minutesBytes, 0, rqstBytes, 7, minutesBytes.length);

        rqstBytes[9] = 0x01;

        return rqstBytes;
    }

    /**
     * Bytes 2-3 of the reply hold the response code, and unknown codes map to ERROR. In a 2- or
     * 3-byte reply, the bytes missing past the end read as zero.
     */
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        LOG.info("SendTimeZoneCommand response bytes: {}", OnsetUtil.bytesToHex(commandResponseBytes));
        byte[] responseCode = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);
    }
}
