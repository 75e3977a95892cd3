/*
 * Builds a three-byte request for the secure control point that carries a packet count as a 16-bit
 * little-endian value. The value is set once when the object is constructed, and any reply is
 * stored unchanged.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandSecureSetPRN implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_SET_PRN;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSecureSetPRN(int packetFrequency) {
        this.commandRequestBytes = buildRequestCommand(packetFrequency);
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

    private byte[] buildRequestCommand(int packetFrequency) {
        byte[] commandBytes = new byte[3];
        commandBytes[0] = 0x02;
        // For example, 300 is sent as 0x2C then 0x01. Bits above 16 are dropped, so 65536 would be
        // sent as zero.
        commandBytes[1] = (byte)(packetFrequency & 0xFF);        // Low Byte
        commandBytes[2] = (byte)((packetFrequency >> 8) & 0xFF); // High Byte
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_SECURE_CONTROL_POINT_UUID_STR;
    }
}
