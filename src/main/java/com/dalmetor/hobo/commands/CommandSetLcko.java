/*
 * Holds a constant 11-byte SETLCKO request. The constructor takes no input, so every instance
 * sends the same bytes. The response array stays null until setCommandResponseBytes fills it.
 */
package com.dalmetor.hobo.commands;

public class CommandSetLcko implements OnsetCommand {

    private final CommandType commandType = CommandType.SETLCKO;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetLcko () {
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
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 0x0b;
        // Bytes 5 to 8 are written as zero explicitly, while bytes 9 and 10 are zero only because
        // Java zero-fills new arrays.
        commandBytes[5] = (byte) 0;
        commandBytes[6] = (byte) 0;
        commandBytes[7] = (byte) 0;
        commandBytes[8] = (byte) 0;

        return commandBytes;
    }

}
