/*
 * Builds a three-byte request once in the constructor: command byte 0x08 followed by the interval
 * 25 as a 16-bit value, low byte first. It goes to the command characteristic, and the reply is
 * kept as set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CommandDFUReceipt implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_RECEIPT;
    private final byte[]  commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUReceipt(){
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
        // The cast to short keeps only the low 16 bits, so the interval must stay within 0 to
        // 65535 to be sent as written.
        int interval = 25;
        byte commandByte = (byte) 0x08;

        byte[] commandBytes = new byte[3];
        // ByteBuffer writes big-endian, so 25 gives {0x00, 0x19}; the swap below makes the request
        // {0x08, 0x19, 0x00}.
        byte[] intervalBytes = ByteBuffer.allocate(2).putShort((short) interval).array();

        commandBytes[0] = commandByte; //Parameter is interval of how many pkt bytes rcv before the Hobo logger send a receipt response
        commandBytes[1] = intervalBytes[1];
        commandBytes[2] = intervalBytes[0];

        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
