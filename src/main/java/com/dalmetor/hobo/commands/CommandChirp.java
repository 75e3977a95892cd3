/*
 * Builds the five-byte chirp request once at construction. Whatever response the sender passes
 * back through setCommandResponseBytes is stored without being read.
 */
package com.dalmetor.hobo.commands;

/**
 * CommandChirp
 *
 * The chirp command instructs the logger to chirp.
 */

public class CommandChirp implements OnsetCommand {
    private CommandType commandType = CommandType.CHIRP;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandChirp() {
        this.commandRequestBytes = buildRequestCommand();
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

    /**
     * This method is public and has no side effects, so each call returns a new array with the
     * same five bytes. getCommandRequestBytes hands out the array built by the constructor.
     */
    public byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[5];
        commandBytes[0] = (byte)0x01; //packet version
		commandBytes[1] = (byte)0x01; //packet number
		commandBytes[2] = (byte)0x02; //length
		commandBytes[3] = (byte)0x01; //checksum
        commandBytes[4] = (byte)0x0B; //command id
        return commandBytes;
    }
}
