/*
 * Builds a twelve-byte argument block for the start step: eight zero bytes followed by the image
 * size as a 32-bit little-endian integer. Unlike the single-byte commands, it is written to
 * GattManager.NORDIC_CMD_DATA_CHARACTERISTIC.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CommandDFUStartArguments implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_START_ARGUMENTS;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUStartArguments(int imageSize){
        commandRequestBytes = buildRequestCommand(imageSize);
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

    private byte[] buildRequestCommand(int imageSize) {
        byte[] size = ByteBuffer.allocate(4).putInt(imageSize).array();
        // putInt stores big-endian, so indexing size from 3 down to 0 reverses it; an image size
        // of 0x00012345 ends the block with 0x45, 0x23, 0x01, 0x00.
        byte[] commandBytes = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                size[3], size[2], size[1], size[0]};
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_DATA_CHARACTERISTIC;
    }
}
