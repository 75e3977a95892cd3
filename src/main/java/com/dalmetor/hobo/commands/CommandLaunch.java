package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

/*
     Request command format: ACK | SyncByte | CMDByte | SUBCMDByte | FeatureID | 00 | LoggingInterval (2 bytes) | StartOption (3 bytes)
     Start option: 1 to start now, 0 to start on button push, otherwise the given delay value.
*/

public class CommandLaunch implements OnsetCommand{
    private CommandType commandType = CommandType.LAUNCH;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    /**
     * @param delay This value is only used if startOption is neither START_NOW nor START_ON_BUTTON_PUSH.
     */
    public CommandLaunch(short loggingInterval, int delay, LoggerLaunchProperties.StartLoggingOptions startOption) {
        this.commandRequestBytes = buildRequestCommand(loggingInterval, delay, startOption);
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

    private byte[] buildRequestCommand(short loggingInterval, int delay, LoggerLaunchProperties.StartLoggingOptions startOption) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 6;
        commandBytes[4] = (byte) 0x10; // feature id

        // Byte #6 & 7 -> logging interval
        commandBytes[5] = (byte)0x00;
        commandBytes[6] = (byte)((loggingInterval >> 8) & 0xff);
        commandBytes[7] = (byte)(loggingInterval & 0xff);

        // Byte #8, 9, 10 -> start logging option
        int delayValue;
        if (startOption == LoggerLaunchProperties.StartLoggingOptions.START_NOW) {
            delayValue = 1;
        } else if (startOption == LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH) {
            delayValue = 0;
        } else {
            delayValue = delay;
        }

        commandBytes[8] = (byte)((delayValue >> 16) & 0xff);
        commandBytes[9] = (byte)((delayValue >> 8) & 0xff);
        commandBytes[10] = (byte)(delayValue & 0xff);

        return commandBytes;
    }
}
