/*
 * Builds a fixed one-byte reset request once, when the object is created, and returns that same
 * array each time it is asked for. The response holder is plain storage: it is null until a reply
 * is set, and it is kept as given.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandPIC_DFUResetDevice implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.PIC_DFURESETDEVICE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandPIC_DFUResetDevice() {
        this.commandRequestBytes = buildRequestCommand();
    }

    @Override
    public OnsetCommand.CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[1];

        commandBytes[0] = 0x08;
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        // The reset is sent on the same command characteristic as the query and verify requests.
        return GattManager.ONSET_CMD_CHARACTERISTIC;
    }
}
