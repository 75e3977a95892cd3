/*
 * Builds an eleven-byte request to turn the setting on or off: ten fixed bytes plus a final 1 or 0
 * from the constructor argument. It matches CommandEnableManualCal except at index 8, and
 * implements OnsetCommand rather than OnsetCommandWithCharacteristic, so it names no GATT
 * characteristic.
 */
package com.dalmetor.hobo.commands;

public class CommandEnableAutoCal implements OnsetCommand {
    private final CommandType commandType = CommandType.ENABLEAUTOCAL;
    private final byte[]  commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandEnableAutoCal(boolean isEnabled){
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
        // (byte) 200 wraps to -56 in Java's signed byte, but the bits sent are still 0xC8;
        // CommandEnableManualCal puts 204 here.
        commandBytes[8] = (byte) 200;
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
