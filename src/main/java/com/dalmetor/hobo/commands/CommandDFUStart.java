/*
 * Builds a start request whose length follows the flag passed at construction: one byte, 0x01,
 * when the flag is false, or two bytes, 0x01 then 0x04, when it is true. The bytes are fixed once
 * the constructor returns, and the command goes to GattManager.NORDIC_CMD_CHARACTERISTIC.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandDFUStart implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_START;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private boolean usesNewFWProcess;

    public CommandDFUStart(boolean useNewFWProcess, int imgSize){
        this.usesNewFWProcess = useNewFWProcess;
        this.commandRequestBytes = buildRequestCommand(useNewFWProcess, imgSize);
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

    private byte[] buildRequestCommand(boolean useNewFWProcess, int imgSize) {
        byte[] commandBytes;
        byte commandByte = (byte) 0x01;
        byte extraParam = (byte) 0x04;
        // The false branch yields {0x01} and the true branch appends extraParam for {0x01, 0x04},
        // so code reading getCommandRequestBytes must not assume a fixed length.
        if (!useNewFWProcess) {
            commandBytes = new byte[1];
            commandBytes[0] = commandByte;
        } else {
            commandBytes = new byte[2];
            commandBytes[0] = commandByte;
            commandBytes[1] = extraParam;
        }

        return commandBytes;

    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
