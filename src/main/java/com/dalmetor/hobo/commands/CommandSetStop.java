/*
 * Encodes a stop delay in seconds into an 11-byte SETSTOP request at construction. The response
 * array stays null until setCommandResponseBytes is called.
 */
package com.dalmetor.hobo.commands;

public class CommandSetStop implements OnsetCommand {

    private CommandType commandType = CommandType.SETSTOP;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetStop(int stopAfterSeconds) {
        commandRequestBytes = buildRequestCommand(stopAfterSeconds);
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

    private byte[] buildRequestCommand(int stopAfterSeconds) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 9;

        // big-endian seconds; left as zero when no stop time is set
        if(stopAfterSeconds>0){
            // For 3600 seconds (0x00000E10), bytes 5 to 8 become 00 00 0E 10.
            commandBytes[5] =(byte)((stopAfterSeconds >> 24) &0xff);
            commandBytes[6] = (byte)((stopAfterSeconds >> 16)& 0xff);
            commandBytes[7] = (byte)((stopAfterSeconds >> 8)& 0xff);
            commandBytes[8] = (byte)(stopAfterSeconds & 0xff);

        }

        return commandBytes;
    }
}
