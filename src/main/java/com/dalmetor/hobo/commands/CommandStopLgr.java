/*
 * Builds the payload-free request whose type byte is 0x00, and keeps any response bytes unparsed.
 */
package com.dalmetor.hobo.commands;

public class CommandStopLgr implements OnsetCommand {
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.STOPLGR;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandStopLgr() {
        commandRequestBytes = buildRequestCommand();
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    /**
     * Five header bytes are written and the other six bytes of the 11-byte array remain zero, so
     * this request differs from the start/stop button request only in the type byte at index 4.
     */
    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x01; //Data Length
        commandBytes[cmdPos++] = (byte) 0x00; //Response Type
        return commandBytes;
    }

}
