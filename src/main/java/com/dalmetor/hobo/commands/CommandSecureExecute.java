/*
 * Builds a one-byte execute request for the secure control point, fixed at construction and
 * returned on every call. The reply is only stored, never interpreted here.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandSecureExecute implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_EXECUTE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSecureExecute() {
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
        commandBytes[0] = 0x04;
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        // It shares the control point with the create, select and calculate-checksum requests,
        // while the data itself goes over the packet characteristic.
        return GattManager.NORDIC_SECURE_CONTROL_POINT_UUID_STR;
    }
}
