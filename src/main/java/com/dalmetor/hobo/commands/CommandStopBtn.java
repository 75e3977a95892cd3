/*
 * Builds an 11-byte request with type byte 0x09 that carries a single flag taken from
 * stopWithButton, and keeps any response bytes unparsed; the request is fixed once constructed.
 */
package com.dalmetor.hobo.commands;

public class CommandStopBtn implements OnsetCommand{
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.STOPBTN;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandStopBtn(boolean stopWithButton) {
        commandRequestBytes = buildRequestCommand(stopWithButton);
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
    
    private byte[] buildRequestCommand(boolean stopWithButton) {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        // 0x03 here rather than the 0x01 of the payload-free requests, matching the one extra flag
        // byte.
        commandBytes[cmdPos++] = (byte) 0x03; //Data Length
        commandBytes[cmdPos++] = (byte) 0x09; //Response Type
        // The flag sits at index 5, 0x01 when stopWithButton is true and 0x00 otherwise; indexes 6
        // to 10 are left at Java's default zero.
        if (stopWithButton) {
            commandBytes[cmdPos++] = (byte) 0x01;
        } else {
            commandBytes[cmdPos++] = (byte) 0x00;
        }
        return commandBytes;
    }
    
}
