/*
 * Turns the user's saved unit preference into an 11-byte SETTEMPUNITS request. The preference is
 * read once in the constructor, so a later change to it does not alter an existing instance. The
 * response stays null until set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.settings.UserPreferences;

public class CommandSetTempUnits implements OnsetCommand {

    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    private final UserPreferences prefManager;

    public CommandSetTempUnits (UserPreferences prefManager) {
        this.prefManager = prefManager;
        commandType = CommandType.SETTEMPUNITS;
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
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 0x08;
        commandBytes[3] = (byte) 0x03;
        commandBytes[4] = (byte) 0x0e;

        // US units send 0, and any other value, including null, sends 1, since only an exact match
        // with ValueUnits.US gives 0.
        byte setTempUnits = (byte)(prefManager.getSavedUnits() == ValueUnits.US ? 0: 1);
        commandBytes[5] = setTempUnits;

        return commandBytes;
    }

}
