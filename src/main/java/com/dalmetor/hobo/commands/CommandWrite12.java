/*
 * Builds a write request whose data part has no fixed length: a seven-byte prefix of header, type
 * byte 0x1D and two address bytes is passed with theData to OnsetUtil.appendBytes, and its result
 * is the request.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;

public class CommandWrite12 implements OnsetCommand {
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.WRITE12;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandWrite12(byte[] theAddress, byte[] theData) {
        commandRequestBytes = buildRequestCommand(theAddress, theData);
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
    
    private byte[] buildRequestCommand(byte[] theAddress, byte[] theData) {
        
        // theAddress needs at least two bytes or this throws ArrayIndexOutOfBoundsException; the
        // third header byte is 0x10 here, not the 0x08 of the fixed 11-byte requests.
        byte[] commandBytes = {(byte) 0x01,
            (byte) 0x01,
            (byte) 0x10,
            (byte) 0x05,
            (byte) 0x1D,
            theAddress[0],
            theAddress[1]};
        byte[] fullCommandBytes = OnsetUtil.appendBytes(commandBytes, theData);
        return fullCommandBytes;
    }
    
}
