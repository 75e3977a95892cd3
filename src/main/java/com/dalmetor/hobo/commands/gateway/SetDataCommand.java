/*
 * Wraps one chunk of data and its packet index into a set-data request and maps the gateway's
 * reply to a response code.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDataCommand implements OnsetGatewayCommand {
    private static final Logger LOG = LoggerFactory.getLogger(SetDataCommand.class);
    private final byte[] data;
    private final short packetIndex;

    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public SetDataCommand(byte[] data, short packetIndex) {
        this.data = data;
        this.packetIndex = packetIndex;
        commandType = CommandType.SETDATA;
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
     * Bytes 5-6 hold the packet index and bytes 7-8 the data size, both big-endian because that is
     * ByteBuffer's default; order is set only after the put. The data follows from byte 9. For
     * example, 4 data bytes at index 0 give a 13-byte request: 01 01 0A 80 10 00 00 00 04, then
     * the data.
     */
    private byte[] buildRequestCommand() {
        byte[] dataSize = ByteBuffer.allocate(2).putShort((short) data.length).order(ByteOrder.BIG_ENDIAN).array();
        byte[] packetIndexShort = ByteBuffer.allocate(2).putShort(packetIndex).order(ByteOrder.BIG_ENDIAN).array();

        byte[] commandBytes = new byte[9];
        // Counts the 6 header bytes from index 3 plus the data. The byte cast keeps only the low
        // eight bits, so data longer than 249 bytes wraps.
        byte lengthOfPayload = (byte) (data.length + 6);
        commandBytes[0] = 0x01;
        // type
        commandBytes[1] = 0x01;
        // length of payload
        commandBytes[2] = lengthOfPayload;
        commandBytes[3] = (byte) 0x80;
        //Set Data Command
        commandBytes[4] = 0x10;
        // Tell about the packet index
        commandBytes[5] = packetIndexShort[0];
        commandBytes[6] = packetIndexShort[1];
        commandBytes[7] = dataSize[0];
        commandBytes[8] = dataSize[1];

        byte[] requestCommand = new byte[commandBytes.length + data.length];
        System.arraycopy(commandBytes, 0, requestCommand, 0, commandBytes.length);
        System.arraycopy(data, 0, requestCommand, commandBytes.length, data.length);

        return requestCommand;
    }

    /**
     * Bytes 2-3 of the reply are the response code, and unrecognised codes become ERROR.
     */
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        LOG.info("SetDataCommand response bytes: {}", commandResponseBytes);
        byte[] responseCode = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);
    }
}
