/*
 * Builds an 11-byte write request that chooses whether a start can come from a button press, with
 * the choice carried in one flag byte. The request is fixed at construction and returned as is.
 * The reply is stored without parsing.
 */
package com.dalmetor.hobo.commands;

public class CommandRestartBtn implements OnsetCommand {
    private CommandType commandType = CommandType.RESTARTBTN;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandRestartBtn(boolean restartWithButton) {
        this.commandRequestBytes = buildRequestCommand(restartWithButton);
    }

    @Override
    public CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(boolean restartWithButton) {
        // Bytes 6 to 10 are never set here, so they stay zero.
        byte[] commandBytes = new byte[11];

        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01;
        commandBytes[2] = 0x08; // size
        commandBytes[3] = 0x03; // priority write only
        commandBytes[4] = 0x0A; // ID 0x0A= 10 decimal
        // Byte 5 is 1 when the button start is enabled and 0 otherwise.
        if (restartWithButton) //then enable START using a button press
            commandBytes[5] = 0X01;
        else
            commandBytes[5] = 0X00;

        return commandBytes;
    }
}
