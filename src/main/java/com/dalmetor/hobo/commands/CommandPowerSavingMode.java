/*
 * Builds an 11-byte write request that turns power saving on or off through a single flag byte.
 * The array is made once in the constructor and handed back on every call. The reply is held as
 * given.
 */
package com.dalmetor.hobo.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandPowerSavingMode implements OnsetCommand {
    private final CommandType commandType = CommandType.POWERSAVING;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private static final Logger LOG = LoggerFactory.getLogger(CommandPowerSavingMode.class);

    public CommandPowerSavingMode(boolean isPowerSaving) {
        this.commandRequestBytes = buildRequestCommand(isPowerSaving);
    }

    @Override
    public CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(boolean isPowerSaving) {
        // Only bytes 0 to 5 are set below. Bytes 6 to 10 stay zero because Java fills new arrays
        // with zeros.
        byte[] commandBytes = new byte[11];

        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01;
        commandBytes[2] = 0x08; // size
        commandBytes[3] = 0x03; // priority write only
        commandBytes[4] = 0x16; // ID 0x16= 22 decimal
        // Byte 5 is 1 to enable power saving and 0 to disable it. No other value is produced.
        if (isPowerSaving) //then enable power saving mode
            commandBytes[5] = 0X01;
        else
            commandBytes[5] = 0X00;

        return commandBytes;
    }
}
