/*
 * Holds a one-byte request, 0x03, built once when the object is made, and keeps whatever reply the
 * caller stores; both go through GattManager.NORDIC_CMD_CHARACTERISTIC.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandDFUImgRcv implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_IMGRCV;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUImgRcv(){
        commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Returns the same array on every call, so a caller that edits it changes what later sends
     * see.
     */
    @Override
    public byte[] getCommandRequestBytes() { return commandRequestBytes; }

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
        // A fresh one-element array per instance, so editing one object's request leaves others
        // untouched.
        commandBytes = new byte[]{(byte) 0x03};
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
