/*
 * Streams a block of data to the secure packet characteristic in pieces of up to 20 bytes.
 * getCommandRequestBytes moves the shared position forward, and hasMoreDataChunks reports whether
 * any data remains. The hasNoResponse flag is fixed at construction and only passed back to
 * callers through its getter.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.Arrays;
import java.util.UUID;

public class CommandSecureWrite implements OnsetCommandWithCharacteristic {
    private final OnsetCommand.CommandType commandType = OnsetCommand.CommandType.SECURE_WRITE;
    private final byte[] commandRequestBytes;
    private final boolean hasNoResponse;

    private int dataPos;
    private int dataLeft;

    private byte[] commandResponseBytes;

    public CommandSecureWrite(byte[] theData, boolean hasNoResponse) {
        this.commandRequestBytes = theData;
        this.hasNoResponse = hasNoResponse;

        this.dataPos = 0;
        this.dataLeft = this.commandRequestBytes.length;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        // Hand out the data in chunks of at most 20 bytes
        byte[] dataChunk = Arrays.copyOfRange(this.commandRequestBytes, this.dataPos, this.dataPos + Math.min(this.dataLeft, 20));

        // Both counters jump by 20 even when the chunk is shorter. For example, 30 bytes give
        // chunks of 20 and 10, and dataLeft becomes -10. Fetch a chunk only while
        // hasMoreDataChunks is true, because after that the copy range is invalid.
        this.dataPos += 20;
        this.dataLeft -= 20;
        return dataChunk;
    }

    public boolean hasMoreDataChunks() {
        // The test must be greater-than, since the count can go negative after the final chunk.
        return (this.dataLeft > 0);
    }
    public boolean hasNoResponse() {
        return this.hasNoResponse;
    }

    @Override
    public OnsetCommand.CommandType getCommandType() {
        return this.commandType;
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
        return GattManager.NORDIC_SECURE_PACKET_UUID_STR;
    }
}
