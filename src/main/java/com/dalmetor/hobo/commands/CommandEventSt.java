/*
 * Holds a fixed eleven-byte request, 1, 1, 8, 2, 3 then six zero bytes, and keeps the reply as
 * set.
 */
package com.dalmetor.hobo.commands;

public class CommandEventSt implements OnsetCommand {
    /**
     * Both arrays share one declaration; the reply stays null until setCommandResponseBytes is
     * called.
     */
    private byte[] commandRequestBytes, commandResponseBytes;
    private CommandType commandType = CommandType.EVENTST;

    public CommandEventSt() { commandRequestBytes = buildRequestCommand(); }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() { return commandResponseBytes; }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes;

        // Indexes 5 to 10 are never assigned and so stay zero from Java's array fill.
        commandBytes = new byte[11];
        commandBytes[0] = (byte) 1;
        commandBytes[1] = (byte) 1;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 2;
        commandBytes[4] = (byte) 3;

        return commandBytes;
    }
}
