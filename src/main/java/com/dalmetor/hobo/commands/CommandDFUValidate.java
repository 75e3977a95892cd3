/*
 * Holds the fixed one-byte request 0x04 and stores the reply as set, targeting the command
 * characteristic under CommandType.DFU_VALID8.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandDFUValidate implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_VALID8;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUValidate(){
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
        byte[] commandBytes;
        // A new array per instance, so changing one object's request does not affect another.
        commandBytes = new byte[]{(byte) 0x04};
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
