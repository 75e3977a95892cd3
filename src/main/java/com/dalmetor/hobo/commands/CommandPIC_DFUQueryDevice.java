/*
 * Builds a fixed one-byte query request once in the constructor and returns that same array on
 * every call. The reply is stored exactly as given and stays null until setCommandResponseBytes is
 * called.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandPIC_DFUQueryDevice implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.PIC_DFUQUERYDEVICE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandPIC_DFUQueryDevice() {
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

        commandBytes[0] = 0x02;
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        // This one-byte request goes to the command characteristic, not to the data characteristic
        // that the chunked program data uses.
        return GattManager.ONSET_CMD_CHARACTERISTIC;
    }
}
