/*
 * Builds a fixed eleven-byte request once and stores whatever reply is set; it implements
 * OnsetCommand only, so it names no GATT characteristic.
 */
package com.dalmetor.hobo.commands;

public class CommandEraseHeader implements OnsetCommand {
    private final CommandType commandType = CommandType.ERASEHEADER;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandEraseHeader(){commandRequestBytes = buildRequestCommand();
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
    public byte[] getCommandResponseBytes(){
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes;

        // Only the first five bytes are assigned; Java zero-fills new arrays, so indexes 5 to 10
        // go out as 0x00.
        commandBytes = new byte[11];
        commandBytes[0] = (byte) 1;
        commandBytes[1] = (byte) 1;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 1;
        commandBytes[4] = (byte) 12;

        return commandBytes;
    }
}
