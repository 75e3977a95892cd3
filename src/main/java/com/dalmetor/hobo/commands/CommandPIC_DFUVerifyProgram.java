/*
 * Turns a 16-bit image CRC into a three-byte verify request: an opcode followed by the CRC with
 * its low byte first. The request is built once in the constructor. It goes to the command
 * characteristic, and any reply is stored unchanged.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CommandPIC_DFUVerifyProgram implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.PIC_DFUVERIFYPROGRAM;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandPIC_DFUVerifyProgram(short imageCRC) {
        this.commandRequestBytes = buildRequestCommand(imageCRC);
    }

    @Override
    public OnsetCommand.CommandType getCommandType() {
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

    private byte[] buildRequestCommand(short imageCRC) {
        byte[] commandBytes = new byte[3];

        commandBytes[0] = 0x07;

        // Convert the short Big-endian to little/BLE endian
        byte[] crc = ByteBuffer.allocate(2).putShort(imageCRC).array();
        // ByteBuffer writes big-endian by default, so the two bytes are swapped here. For example,
        // a CRC of 0x1234 is sent as 0x34 then 0x12.
        commandBytes[1] = crc[1];
        commandBytes[2] = crc[0];

        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.ONSET_CMD_CHARACTERISTIC;
    }
    
}
