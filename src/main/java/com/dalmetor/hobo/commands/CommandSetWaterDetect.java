/*
 * Builds the fixed 11-byte request that turns the logger's water detection on or off from one
 * boolean, and holds whatever response bytes are later handed to it, unparsed. The request is
 * built once in the constructor and never changes after that.
 */
package com.dalmetor.hobo.commands;

public class CommandSetWaterDetect implements OnsetCommand {
    private final CommandType commandType = CommandType.WATER_DETECT;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandSetWaterDetect(boolean waterDetectOn) {
        commandRequestBytes = buildRequestCommand(waterDetectOn);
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
    
    private byte[] buildRequestCommand(boolean waterDetectOn) {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x03; //Data Length 
        commandBytes[cmdPos++] = (byte) 0x18; //Response Type
        // The flag is the sixth byte, 0x01 for on and 0x00 for off; the last five bytes stay zero
        // because Java zero-fills a new array.
        if (waterDetectOn) {
            commandBytes[cmdPos++] = (byte) 0x01;
        } else {
            commandBytes[cmdPos++] = (byte) 0x00;
        }
        return commandBytes;
    }
}
