/*
 * Builds an 11-byte request with type byte 0x07 whose one payload byte comes from wrapWhenFull,
 * and keeps any response bytes unparsed.
 */
package com.dalmetor.hobo.commands;

public class CommandWrap implements OnsetCommand {
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.WRAP;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandWrap(boolean wrapWhenFull) {
        commandRequestBytes = buildRequestCommand(wrapWhenFull);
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
    
    private byte[] buildRequestCommand(boolean wrapWhenFull) {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x03; //Data Length
        commandBytes[cmdPos++] = (byte) 0x07; //Response Type
        // wrapWhenFull true gives 0x01 at index 5 and false gives 0x00; the five trailing bytes
        // stay zero, so a false request is all zero after the header.
        if (wrapWhenFull) {
            commandBytes[cmdPos++] = (byte) 0x01;
        } else {
            commandBytes[cmdPos++] = (byte) 0x00;
        }
        return commandBytes;
    }
    
}
