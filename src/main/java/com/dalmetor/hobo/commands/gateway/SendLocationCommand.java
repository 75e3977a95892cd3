/*
 * Encodes a latitude and longitude as a 13-byte set-location request and reads the gateway's
 * response code from the reply.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLocationCommand implements OnsetGatewayCommand {
    private static final Logger LOG = LoggerFactory.getLogger(SendLocationCommand.class);
    private final float latitude;
    private final float longitude;
    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public SendLocationCommand(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        commandType = CommandType.SETLOCATION;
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
     * Five header bytes are followed by the latitude at bytes 5-8 and the longitude at bytes 9-12,
     * each a little-endian IEEE float. The length byte 0x0A counts the 10 bytes from index 3. For
     * example, the 1001.0 placeholder has float bits 0x447A4000 and is written low byte first as
     * 00 40 7A 44.
     */
    private byte[] buildRequestCommand() {
        byte[] rqstBytes = new byte[13];

        rqstBytes[0] = 0x01;
        // type
        rqstBytes[1] = 0x01;
        // length of payload
        rqstBytes[2] = 0x0A;
        rqstBytes[3] = (byte) 0x80;
        //Command Id
        rqstBytes[4] = 0x1B;
        byte[] latBytes = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(latitude).array();
        System.arraycopy(latBytes, 0, rqstBytes, 5, latBytes.length);

        byte[] lonBytes = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(longitude).array();
        System.arraycopy(lonBytes, 0, rqstBytes, 9, lonBytes.length);

        return rqstBytes;
    }

    /**
     * Bytes 2-3 of the reply are the response code, and any code fromCode does not recognise
     * becomes ERROR. The reply needs at least 2 bytes, and bytes missing past its end read as
     * zero.
     */
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        LOG.info("SendLocationCommand response bytes: {}", OnsetUtil.bytesToHex(commandResponseBytes));
        byte[] responseCode = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);
    }
}
