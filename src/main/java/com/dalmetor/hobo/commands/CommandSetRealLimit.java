/*
 * Builds an 11-byte SETREALLIMIT request laid out like the raw-limit command, except that the
 * 4-byte limit is a float's IEEE 754 bit pattern rather than an integer. The request is built once
 * at construction, and the response stays null until set.
 */
package com.dalmetor.hobo.commands;

import java.nio.ByteBuffer;

public class CommandSetRealLimit implements OnsetCommand {

    private final CommandType commandType = CommandType.SETREALLIMIT;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetRealLimit (byte subCommand, byte channelNumber, float limitValue){
        commandRequestBytes = buildRequestCommand(subCommand,channelNumber,limitValue);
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

    private byte[] buildRequestCommand(byte subCommand, byte channelNumber, float limitValue) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        // The caller supplies the subcommand for byte 4 and the channel for byte 5, and both are
        // copied unchanged.
        commandBytes[4] = subCommand;

        commandBytes[5] = channelNumber;

        // ByteBuffer is big-endian by default, so a limit of 25.0f is written as 41 C8 00 00, and
        // byte 10 stays zero.
        byte[] floatBytes = ByteBuffer.allocate(4).putFloat(limitValue).array();
        commandBytes[6] = (byte) floatBytes[0];
        commandBytes[7] = (byte) floatBytes[1];
        commandBytes[8] = (byte) floatBytes[2];
        commandBytes[9] = (byte) floatBytes[3];

        return commandBytes;
    }
}
