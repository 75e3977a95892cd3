/*
 * Builds an 11-byte SETSTLH request whose only variable byte reflects whether the LCD is off. The
 * request is built once in the constructor, and the response stays null until stored.
 */
package com.dalmetor.hobo.commands;

public class CommandSetStlh implements OnsetCommand {

    private CommandType commandType = CommandType.SETSTLH;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;


    public CommandSetStlh(boolean lcdIsOff) {

        commandRequestBytes = buildRequestCommand(lcdIsOff);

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

    private byte[] buildRequestCommand(boolean lcdIsOff) {
        byte[] commandBytes = new byte[11];
            commandBytes[0] = (byte) 0x01;
            commandBytes[1] = (byte) 0x01;
            commandBytes[2] = (byte) 8;
            commandBytes[3] = (byte) 0x03;

            commandBytes[4] = (byte) 8;
        // Byte 5 is 1 when lcdIsOff is true and 0 otherwise, and bytes 6 to 10 keep Java's default
        // zero.
        if(lcdIsOff){
            commandBytes[5] = (byte) 0x01;
        }
        else{
            commandBytes[5] = (byte) 0;
        }

        return commandBytes;
    }
}
