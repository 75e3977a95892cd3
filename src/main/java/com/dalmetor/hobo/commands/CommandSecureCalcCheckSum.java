/*
 * Builds a single-byte checksum request for the secure control point and reuses the same array
 * each time it is fetched. The reply is not parsed. It is stored as given for other code to read,
 * and it is null until setCommandResponseBytes runs.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandSecureCalcCheckSum implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_CALC_CHECK_SUM;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSecureCalcCheckSum() {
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
        commandBytes[0] = 0x03;
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        // The request goes to the secure control point, the same target as the create, select,
        // execute and PRN requests.
        return GattManager.NORDIC_SECURE_CONTROL_POINT_UUID_STR;
    }
}
