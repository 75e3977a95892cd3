/*
 * Builds the eleven-byte request that turns this setting on or off from the constructor flag; the
 * layout matches CommandEnableAutoCal byte for byte apart from index 8. Like that class it
 * implements OnsetCommand only, so it carries no GATT characteristic.
 */
package com.dalmetor.hobo.commands;

public class CommandEnableManualCal implements OnsetCommand {
    private final CommandType commandType = CommandType.ENABLEMANUALCAL;
    private final byte[]  commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandEnableManualCal(boolean isEnabled){
        commandRequestBytes = buildRequestCommand(isEnabled);
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() { return commandRequestBytes; }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(boolean isEnabled) {
        byte[] commandBytes;

        //Build the command array
        commandBytes = new byte[11];
        commandBytes[0] = (byte) 1;
        commandBytes[1] = (byte) 1;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 12;
        commandBytes[4] = (byte) 0;
        commandBytes[5] = (byte) 0;
        commandBytes[6] = (byte) 80;
        commandBytes[7] = (byte) 0;
        // 204 does not fit a signed byte, so the cast stores -52, whose bits are 0xCC; this single
        // byte is what sets it apart from the auto variant.
        commandBytes[8] = (byte) 204;
        commandBytes[9] = (byte) 0;

        //commandBytes[10] is the byte value for isEnabled
        if (isEnabled) {
            commandBytes[10] = (byte) 1;
        } else {
            commandBytes[10] = (byte) 0;
        }

        return commandBytes;
    }
}
