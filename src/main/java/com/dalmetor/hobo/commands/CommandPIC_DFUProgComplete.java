/*
 * Builds a fixed one-byte request holding 6 and names, through getCharacteristic, the GattManager
 * command characteristic it is meant for. The request is made once in the constructor. Any reply
 * is stored through setCommandResponseBytes and not parsed here.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandPIC_DFUProgComplete implements OnsetCommandWithCharacteristic{
    private final CommandType commandType = CommandType.PIC_DFUPROGCOMPLETE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandPIC_DFUProgComplete() {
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
        // Unlike the framed commands, this request has no header bytes.
        byte[] commandBytes = new byte[1];
        commandBytes[0] = 6;
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.ONSET_CMD_CHARACTERISTIC;
    }
}
