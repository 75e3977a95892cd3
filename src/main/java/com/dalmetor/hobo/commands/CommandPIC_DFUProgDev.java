/*
 * Holds a block of data for the data characteristic and hands it out in pieces of up to 20 bytes,
 * one per call to getCommandRequestBytes. The read position and the remaining count are shared by
 * that method and hasMoreDataChunks, so the two calls are meant to alternate over one pass of the
 * data.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.Arrays;
import java.util.UUID;

public class CommandPIC_DFUProgDev implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.PIC_DFUPROGDEV;
    private final byte[] commandRequestBytes;
    private int dataPos;
    private int dataLeft;
    private byte[] commandResponseBytes;

    public CommandPIC_DFUProgDev(byte[] theData) {
        this.commandRequestBytes = theData;
        this.dataPos = 0;
        this.dataLeft = this.commandRequestBytes.length;
    }
    @Override
    public OnsetCommand.CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        // Hand out the data in chunks of at most 20 bytes
        byte[] dataChunk = Arrays.copyOfRange(this.commandRequestBytes, this.dataPos, this.dataPos + Math.min(this.dataLeft, 20));

        // Both counters move by a full 20 even on the last, shorter chunk. For example, 45 bytes
        // give chunks of 20, 20 and 5, and dataLeft goes 45, 25, 5, -15. Ask for a chunk only
        // while hasMoreDataChunks is true, because a negative count makes the copy range invalid.
        this.dataPos += 20;
        this.dataLeft -= 20;
        return dataChunk;
    }

    public boolean hasMoreDataChunks() {
        // Using greater-than rather than equality also covers the negative count left after a
        // short final chunk. Empty data reports false from the start.
        return (this.dataLeft > 0);
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.ONSET_CMD_DATA_CHARACTERISTIC;
    }
}
