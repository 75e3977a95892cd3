/*
 * Builds a one-byte reset request once and returns it for every send. Unlike the
 * command-characteristic resets, it is addressed to the Nordic command characteristic. The reply
 * is kept unchanged and is null until it is set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandRadioResetDevice implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.RESETDEVICE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandRadioResetDevice() {
        this.commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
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

        commandBytes[0] = 0x06;
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        // This characteristic choice is what separates it from the one-byte reset sent on the
        // command characteristic.
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
