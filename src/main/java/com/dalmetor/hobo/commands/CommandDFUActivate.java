/*
 * Builds the one-byte DFU request 0x05 and routes it to the Nordic command characteristic. Unlike
 * the Onset-framed packets, it carries no version, number, length or checksum header.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandDFUActivate implements OnsetCommandWithCharacteristic {
	private final CommandType commandType = CommandType.DFU_ACTIVE8;
	private final byte[] commandRequestBytes;
	private byte[] commandResponseBytes;

	public CommandDFUActivate() {
		this.commandRequestBytes = buildRequestCommand();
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
	public void setCommandResponseBytes(byte[] bytes) {
		this.commandResponseBytes = bytes;
	}

	@Override
	public byte[] getCommandResponseBytes() {
		return this.commandResponseBytes;
	}

	private byte[] buildRequestCommand() {
		// The whole request is this single opcode byte.
		byte[] commandBytes = new byte[1];
		commandBytes[0] = 0x05;
		return commandBytes;
	}

	@Override
	public UUID getCharacteristic() {
		return GattManager.NORDIC_CMD_CHARACTERISTIC;
	}
}
