/*
 * Builds the fixed two-byte request {0x02, 0x00} and sends it on the Nordic command
 * characteristic. CommandDFUINITPKTArguments sends its bytes on the data characteristic instead.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

//header (extended init package - arguments)
public class CommandDFUINITPKT implements OnsetCommandWithCharacteristic {
	private final CommandType commandType = CommandType.DFU_INITPKT;
	private final byte[] commandRequestBytes;
	private byte[] commandResponseBytes;

	public CommandDFUINITPKT() {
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
		//0x0200:
		//header: 0x02 (generic header)
		//args: 0x00
		byte[] commandBytes = new byte[2];
		// This first byte matches the one-byte CRC-init request. The two requests differ by the
		// added 0x00 byte.
		commandBytes[0] = (byte)0x02;
		commandBytes[1] = 0x00;
		return commandBytes;
	}

	@Override
	public UUID getCharacteristic() {
		return GattManager.NORDIC_CMD_CHARACTERISTIC;
	}

}
