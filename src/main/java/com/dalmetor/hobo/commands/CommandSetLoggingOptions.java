/*
 * Encodes launch statistics settings into an 11-byte SETLOGGINGOPTIONS request at construction.
 * The request holds a target channel byte, four flag bytes for minimum, maximum, average and
 * standard deviation logging, and a last flag byte. Each flag is 1 when the matching property
 * holds and 0 otherwise. The request is fixed once built, and the response stays null until set.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSetLoggingOptions implements OnsetCommand {
	private static final Logger LOG = LoggerFactory.getLogger(CommandSetLoggingOptions.class);

	private final CommandType commandType = CommandType.SETLOGGINGOPTIONS;
	private final byte[] commandRequestBytes;
	private byte[] commandResponseBytes;

    public CommandSetLoggingOptions (LoggerLaunchProperties newProperties, boolean individualStatsNecessary, int channelNumber, boolean pHEnabled) {
        commandRequestBytes = buildRequestCommand(newProperties, individualStatsNecessary, channelNumber, pHEnabled);
    }

	@Override
	public CommandType getCommandType () {
		return commandType;
	}

	@Override
	public byte[] getCommandRequestBytes () {
		return commandRequestBytes;
	}

	@Override
	public byte[] getCommandResponseBytes () {
	    return commandResponseBytes;
	}

	@Override
	public void setCommandResponseBytes (byte[] bytes) {
        commandResponseBytes = bytes;
	}

    private byte[] buildRequestCommand(LoggerLaunchProperties newProperties, boolean individualStatsNecessary, int channelNumber, boolean phEnabled) {
    	LOG.trace("CommandSetLoggingOptions -- Building Request Command: individualStatsNecessary: {}, channelNumber: {}, phEnabled: {}", individualStatsNecessary, channelNumber, phEnabled);
    	byte[] commandBytes = new byte[11];

        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 8;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 22;

        // When stats are not per-channel, the channel argument is ignored and 0xff is sent.
        // Otherwise only its low 8 bits survive the cast, so channel 3 gives 0x03 and 259 also
        // gives 0x03.
        commandBytes[5] = individualStatsNecessary ? (byte)(channelNumber) : (byte) 0xff;
        commandBytes[6] = newProperties.isLogMinimumValue() ? (byte) 1 : (byte) 0;
        commandBytes[7] = newProperties.isLogMaximumValue() ? (byte) 1 : (byte) 0;
        commandBytes[8] = newProperties.isLogAverageValue() ? (byte) 1 : (byte) 0;
        commandBytes[9] = newProperties.isLogStdDevValue() ? (byte) 1 : (byte) 0;
        // This byte is 1 if the mode is LOG_STATS_ONLY or pH is enabled, so pH alone turns it on
        // whatever the logging mode.
        commandBytes[10] = (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY || phEnabled) ? (byte) 1 : (byte) 0;

        return commandBytes;
    }
}
