/*
 * Sends only the image size, as four little-endian bytes, on the data characteristic; it is the
 * same encoding CommandDFUStartArguments places after its eight zero bytes.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CommandDFUStartValue implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_START_VALUE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUStartValue(int imageSize){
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
        // Reversing the big-endian ByteBuffer output turns a size of 5000 (0x00001388) into {0x88,
        // 0x13, 0x00, 0x00}; a negative size keeps its two's-complement bits.
        byte[] commandBytes = new byte[] {size[3], size[2], size[1], size[0]};
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_DATA_CHARACTERISTIC;
    }
}
