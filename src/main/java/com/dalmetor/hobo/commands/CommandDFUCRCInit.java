/*
 * Builds the one-byte DFU request 0x02 once at construction and pairs it with the Nordic command
 * characteristic, the same target as the activate command. Only the opcode byte differs between
 * the two.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

//CRCINIT
public class CommandDFUCRCInit implements OnsetCommandWithCharacteristic {
	private final CommandType commandType = CommandType.DFU_CRCINIT;
	private final byte[] commandRequestBytes;
	private byte[] commandResponseBytes;

	public CommandDFUCRCInit() {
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
		// The request is a bare opcode with no framing header.
		byte[] commandBytes = new byte[1];
		commandBytes[0] = (byte)0x02;
		return commandBytes;
	}

	@Override
	public UUID getCharacteristic() {
		return GattManager.NORDIC_CMD_CHARACTERISTIC;
	}
}
