/*
 * Encodes a sampling interval into an 11-byte SETSAMP request when the object is constructed. The
 * response array stays null until setCommandResponseBytes is called.
 */
package com.dalmetor.hobo.commands;

public class CommandSetSamp implements OnsetCommand {

    private CommandType commandType = CommandType.SETSAMP;
    private   byte[] commandRequestBytes;
    private byte[] commandResponseBytes;


    public CommandSetSamp (short samplingInterval){
        commandRequestBytes = buildRequestCommand(samplingInterval);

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

    private byte[] buildRequestCommand(short samplingInterval) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 0x07;


        // The high byte goes first, so an interval of 300 (0x012C) gives 0x01 then 0x2C. The mask
        // strips sign extension, so -1 gives FF FF. Bytes 7 to 10 stay zero.
        commandBytes[5] = (byte)((samplingInterval >> 8) & 0xff);
        commandBytes[6] = (byte)(samplingInterval & 0xff);

        return commandBytes;
    }
}
