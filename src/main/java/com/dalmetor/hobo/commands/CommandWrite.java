/*
 * Builds an 11-byte write request from a two-byte address and four data bytes, copied in order
 * after the five-byte header, and keeps any response bytes unparsed.
 */
package com.dalmetor.hobo.commands;

public class CommandWrite implements OnsetCommand {
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.WRITE;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandWrite(byte[] theAddress, byte[] theData) {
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
        // Only theAddress[0..1] and theData[0..3] are read: shorter arrays throw
        // ArrayIndexOutOfBoundsException and any further bytes are ignored. The type byte at index
        // 4 is 0x00.
        byte[] commandBytes = {(byte) 0x01,
            (byte) 0x01,
            (byte) 0x08,
            (byte) 0x05,
            (byte) 0x00,
            theAddress[0],
            theAddress[1],
            theData[0],
            theData[1],
            theData[2],
            theData[3]
        };
        return commandBytes;
    }
    
}
