/*
 * Builds the request with type byte 0x0A, which carries no payload, and stores any response bytes
 * unparsed.
 */
package com.dalmetor.hobo.commands;

public class CommandStartStopBtn implements OnsetCommand{
    private final CommandType commandType = CommandType.STARTSTOPBTN;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandStartStopBtn() {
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
     * Only the five header bytes are set; the other six of the 11 stay zero. The second Data
     * Length byte is 0x01 here, as in the other payload-free requests, while requests that add one
     * flag byte use 0x03.
     */
    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x01; //Data Length 
        commandBytes[cmdPos++] = (byte) 0x0A; //Response Type
        return commandBytes;
    }
    
}
