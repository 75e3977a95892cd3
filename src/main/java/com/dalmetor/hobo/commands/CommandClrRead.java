/*
 * Pairs the fixed clear-read request with its routing target, so a sender can pick the
 * characteristic by calling getCharacteristic. The request is built once in the constructor, and
 * the response array is only stored and returned.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

/**
 * CommandClrRead sends the clear-read command to the logger over the Onset command characteristic.
 */
public class CommandClrRead implements OnsetCommandWithCharacteristic {
	private CommandType commandType = CommandType.CLRREAD;
	private byte[] commandRequestBytes;
	private byte[] commandResponseBytes;
	
	public CommandClrRead() {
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

	public byte[] buildRequestCommand() {
		// Each call returns a new five-byte array. It differs from the chirp request only in the
		// command id byte.
		byte[] commandBytes = new byte[5];
		commandBytes[0] = (byte)0x01; //packet version
		commandBytes[1] = (byte)0x01; //packet number
		commandBytes[2] = (byte)0x02; //length
		commandBytes[3] = (byte)0x01; //checksum
		commandBytes[4] = (byte)0x01; //command id
		return commandBytes;
	}

	@Override
    public UUID getCharacteristic() {
        // Returns the Onset command characteristic, unlike the DFU commands, which return Nordic
        // characteristics.
        return GattManager.ONSET_CMD_CHARACTERISTIC;
    }

}
