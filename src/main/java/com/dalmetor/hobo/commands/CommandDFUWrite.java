/*
 * Wraps a data array and hands it out in pieces of at most 20 bytes, one piece per
 * getCommandRequestBytes call, on the data characteristic. dataPos and dataLeft are the shared
 * cursor: each call moves both by 20, and hasMoreDataChunks tells the sender whether to call
 * again.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.Arrays;
import java.util.UUID;

public class CommandDFUWrite implements OnsetCommandWithCharacteristic{
    private final CommandType commandType = CommandType.DFU_WRITE;
    private final byte[]  commandRequestBytes;
    private byte[] commandResponseBytes;
    private int dataPos;
    private int dataLeft;

    public CommandDFUWrite(byte[] theData){
        this.commandRequestBytes = theData;
        this.dataPos = 0;
        this.dataLeft = commandRequestBytes.length;
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        // This read advances the cursor, so call it only after hasMoreDataChunks returns true; for
        // 45 bytes the calls return 20, 20 and 5 bytes, leaving dataLeft at -15.
        byte[] dataChunk = Arrays.copyOfRange(commandRequestBytes, dataPos, dataPos + Math.min(dataLeft, 20));
        dataPos += 20;
        dataLeft-=20;
        return dataChunk;
    }

    public boolean hasMoreDataChunks(){
        return dataLeft > 0;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_DATA_CHARACTERISTIC;
    }
}
