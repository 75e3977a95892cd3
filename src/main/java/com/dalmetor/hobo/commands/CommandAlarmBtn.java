/*
 * Builds a fixed request packet that tells the logger how an alarm is cleared. The payload byte is
 * chosen from whether alarms are configured and which maintain option is given. The packet is
 * built once in the constructor and kept final. The response bytes are stored later by whoever
 * sends the command and are returned unchanged.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

public class CommandAlarmBtn implements OnsetCommand {
    private final CommandType commandType = CommandType.ALARMBTN;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandAlarmBtn(boolean hasAlarms, LoggerLaunchProperties.MaintainAlarmOptions maintainOption) {
        this.commandRequestBytes = buildRequestCommand(hasAlarms, maintainOption);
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
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

	private byte[] buildRequestCommand(boolean hasAlarms, LoggerLaunchProperties.MaintainAlarmOptions maintainOption) {
		// Only bytes 0 to 5 are written, so bytes 6 to 10 of this 11-byte packet stay 0.
		byte[] commandBytes = new byte[11];
		commandBytes[0] = (byte)0x01; //packet version
		commandBytes[1] = (byte)0x01; //packet number
		commandBytes[2] = (byte)0x08; //length
		commandBytes[3] = (byte)0x03; //checksum
        commandBytes[4] = (byte)0x0F; //command id
		
		// Without alarms the option is ignored and byte 5 is 0x02. That is the same value used for
		// any option other than the two clear modes, including a null option, because the ==
		// checks simply fail.
		if (hasAlarms) {
            if (maintainOption == LoggerLaunchProperties.MaintainAlarmOptions.CLEAR_WITHIN_LIMITS) {
                commandBytes[5] = (byte)0x00;
            } else if (maintainOption == LoggerLaunchProperties.MaintainAlarmOptions.CLEAR_BY_BUTTON_PUSH) {
                commandBytes[5] = (byte)0x01;
            } else {
                commandBytes[5] = (byte)0x02;
            }
		} else {
			commandBytes[5] = (byte)0x02;
		}
		
		return commandBytes;
	}
}
