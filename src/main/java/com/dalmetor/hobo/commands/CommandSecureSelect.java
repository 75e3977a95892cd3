/*
 * Builds a two-byte select request for the secure control point. The second byte picks the object
 * type. It is computed once from the constructor argument, and the reply is stored as given.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandSecureSelect implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_SELECT;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSecureSelect(FirmwareUtil.SecureFileType secureFileType) {
        this.commandRequestBytes = buildRequestCommand(secureFileType);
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

    private byte[] buildRequestCommand(FirmwareUtil.SecureFileType secureFileType) {
        byte[] commandBytes = new byte[2];
        commandBytes[0] = 0x06;
        // The test uses reference equality on the enum. Anything other than DAT, null included,
        // gives 2.
        commandBytes[1] = (secureFileType == FirmwareUtil.SecureFileType.DAT) ? (byte)0x01 : (byte)0x02 ;   // 1 - Offical Secure DAT 2 = Official Firmware
        return commandBytes;
    }
    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_SECURE_CONTROL_POINT_UUID_STR;
    }
}
