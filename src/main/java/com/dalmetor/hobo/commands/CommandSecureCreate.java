/*
 * Builds a six-byte create request for the secure control point. The request names the object type
 * and gives its length as four little-endian bytes. Both values are fixed when the object is
 * constructed. The reply is kept unchanged.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandSecureCreate implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_CREATE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSecureCreate(FirmwareUtil.SecureFileType createDAT, int fileLength) {
        this.commandRequestBytes = buildRequestCommand(createDAT, fileLength);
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

    private byte[] buildRequestCommand(FirmwareUtil.SecureFileType createDAT, int fileLength) {
        byte[] commandBytes = new byte[6];
        commandBytes[0] = 0x01;
        // Only DAT maps to 1. Any other value, including null, maps to 2.
        commandBytes[1] = (createDAT == FirmwareUtil.SecureFileType.DAT) ? (byte)0x01 : (byte)0x02 ;   // 1 - Offical Secure DAT 2 - Official Firmware
        // The length is written low byte first. For example, 0x00012345 becomes 0x45, 0x23, 0x01,
        // 0x00. All 32 bits are kept.
        commandBytes[2] = (byte)(fileLength & 0xFF);
        commandBytes[3] = (byte)((fileLength >> 8) & 0xFF);
        commandBytes[4] = (byte)((fileLength >> 16) & 0xFF);
        commandBytes[5] = (byte)((fileLength >> 24) & 0xFF);
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_SECURE_CONTROL_POINT_UUID_STR;
    }
}
