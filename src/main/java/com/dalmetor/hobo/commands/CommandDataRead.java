/*
 * Builds a thirteen-byte read request: five fixed header bytes, then the starting address and the
 * data volume, each as a 32-bit big-endian integer. The bytes are made once in the constructor and
 * the reply is stored as given.
 */
package com.dalmetor.hobo.commands;

public class CommandDataRead implements OnsetCommand {
    private CommandType commandType = CommandType.DATAREAD;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    //Constructor
    public CommandDataRead(int startingAddress, int dataVolume){
        commandRequestBytes = buildRequestCommand(startingAddress, dataVolume);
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
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    /**
     * Public and touches no fields, so it can build bytes without keeping the object; shifting
     * right and masking with 0xFF splits each int, so an address of 0x00012345 becomes 0x00, 0x01,
     * 0x23, 0x45.
     */
    public byte[] buildRequestCommand(int startingAddress, int dataVolume) {
        byte[] commandBytes = new byte[] { (byte) 1,
                                           (byte) 1,
                                           (byte) 10,
                                           (byte) 10,
                                           (byte) 1,
                (byte)(startingAddress >> 24 & 0xFF), (byte) (startingAddress >> 16 & 0xFF), (byte) (startingAddress >> 8 & 0xFF), (byte) (startingAddress & 0xFF),
                (byte)(dataVolume >> 24 & 0xFF), (byte) (dataVolume >> 16 & 0xFF), (byte) (dataVolume >> 8 & 0xFF), (byte) (dataVolume & 0xFF)};
        return commandBytes;
    }

}
