/*
 * Builds an 11-byte SETRAWLIMIT request that carries a subcommand chosen by the caller, a channel
 * byte and a 32-bit integer limit. The bytes are fixed at construction, and the response stays
 * null until set.
 */
package com.dalmetor.hobo.commands;

import java.nio.ByteBuffer;

public class CommandSetRawLimit implements OnsetCommand {

    private CommandType commandType = CommandType.SETRAWLIMIT;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetRawLimit (byte subCommand, byte channelNumber, int limitValue){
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

    private byte[] buildRequestCommand(byte subCommand, byte channelNumber, int limitValue) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        // Byte 4 is not fixed here: the caller picks the subcommand, and this class passes it
        // through unchanged.
        commandBytes[4] = subCommand;

        commandBytes[5] = channelNumber;

        // ByteBuffer is big-endian by default, so a limit of 1000 becomes 00 00 03 E8 and -1
        // becomes FF FF FF FF. Byte 10 stays zero.
        byte[] intBytes = ByteBuffer.allocate(4).putInt(limitValue).array();
        commandBytes[6] = (byte) intBytes[0];
        commandBytes[7] = (byte) intBytes[1];
        commandBytes[8] = (byte) intBytes[2];
        commandBytes[9] = (byte) intBytes[3];

        return commandBytes;
    }
}
