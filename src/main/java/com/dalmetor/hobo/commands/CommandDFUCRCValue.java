/*
 * Turns an image CRC into a two-byte payload for the Nordic data characteristic. The one-byte DFU
 * requests go to the command characteristic instead.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CommandDFUCRCValue implements OnsetCommandWithCharacteristic
{
	private final byte[] commandRequestBytes;
	private final CommandType commandType = CommandType.DFU_CRC_VALUE;
	private byte[] commandResponseBytes;

	public CommandDFUCRCValue(short imageCRC) {
		this.commandRequestBytes = buildRequestCommand(imageCRC);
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

	/**
	 * Builds the CRC packet payload (little-endian)
	 *
	 * @param imageCRC CRC of the image
	 * @return command
	 */
	private byte[] buildRequestCommand(short imageCRC)
	{
		byte[] commandBytes = new byte[2];

		// ByteBuffer writes big-endian by default, so the two bytes are swapped below to give
		// little-endian order.
		byte[] crc = ByteBuffer.allocate(2).putShort(imageCRC).array();

		// For example, CRC 0x1234 gives crc {0x12, 0x34} and the payload {0x34, 0x12}.
		commandBytes[0] = crc[1];
		commandBytes[1] = crc[0];

		return commandBytes;
	}

	@Override
	public UUID getCharacteristic() {
		return GattManager.NORDIC_CMD_DATA_CHARACTERISTIC;
	}
}
