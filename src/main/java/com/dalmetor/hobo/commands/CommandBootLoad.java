/*
 * Builds a fixed request packet that puts the logger into bootloading, with one flag choosing
 * between the default target and the radio.
 */
package com.dalmetor.hobo.commands;

public class CommandBootLoad implements OnsetCommand {
    private final CommandType commandType = CommandType.BOOTLOAD;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    /**
     * The packet is built once here and never rebuilt, so the flag cannot change after
     * construction.
     */
    public CommandBootLoad(boolean radioSafe) {
        this.commandRequestBytes = buildRequestCommand(radioSafe);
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
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    private byte[] buildRequestCommand(boolean radio) {
        // Eleven bytes are allocated but only bytes 0 to 5 are ever set, so the rest stay 0.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte)0x01; //packet version
		commandBytes[1] = (byte)0x01; //packet number
		commandBytes[2] = (byte)0x08; //length
		commandBytes[3] = (byte)0x01; //checksum
        commandBytes[4] = (byte)0x08; //command id - mx2xxx

        // 0x55 selects bootloading of the radio
        if (radio) {
            // When radio is false, byte 5 keeps its default 0 instead of 0x55.
            commandBytes[5] = (byte)0x55;
        }
        
        return commandBytes;
    }
}
