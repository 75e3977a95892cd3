/*
 * Builds a fixed 14-byte argument block that ends in the image CRC and routes it to the Nordic
 * data characteristic. The first twelve bytes never change; only the last two depend on the CRC
 * passed to the constructor.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

//"arguments"
public class CommandDFUINITPKTArguments implements OnsetCommandWithCharacteristic {
	private final CommandType commandType = CommandType.DFU_INITPKT_ARGUMENTS;
	private final byte[] commandRequestBytes;
	private byte[] commandResponseBytes;

	public CommandDFUINITPKTArguments(short imgCRC) {
		this.commandRequestBytes = buildRequestCommand(imgCRC);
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

	private byte[] buildRequestCommand(short imgCRC)
	{
		// ByteBuffer is big-endian, so crc[0] holds the high byte and crc[1] the low byte.
		byte[] crc = ByteBuffer.allocate(2).putShort(imgCRC).array();
		byte[] commandBytes = new byte[14];
		commandBytes[0] = (byte)0xFF;
		commandBytes[1] = (byte)0xFF;
		commandBytes[2] = (byte)0xFF;
		commandBytes[3] = (byte)0xFF;
		commandBytes[4] = (byte)0xFF;
		commandBytes[5] = (byte)0xFF;
		commandBytes[6] = (byte)0xFF;
		commandBytes[7] = (byte)0xFF;
		commandBytes[8] = (byte)0x01;
		commandBytes[9] = (byte)0x00;
		commandBytes[10] = (byte)0xFE;
		commandBytes[11] = (byte)0xFF;
		// The CRC goes in low byte first, the same order as CommandDFUCRCValue. For CRC 0xABCD,
		// bytes 12 and 13 are 0xCD and 0xAB.
		commandBytes[12] = crc[1];
		commandBytes[13] = crc[0];
		return commandBytes;
	}

	@Override
	public UUID getCharacteristic() {
		return GattManager.NORDIC_CMD_DATA_CHARACTERISTIC;
	}

}
