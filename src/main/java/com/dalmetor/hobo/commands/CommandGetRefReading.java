/*
 * Builds the fixed request for a reference reading and decodes one float from the logger's reply.
 * The request array is made once in the constructor. The caller sends it and stores the reply with
 * setCommandResponseBytes; only after that can getCalculatedWaterLevel read the stored reply.
 */
package com.dalmetor.hobo.commands;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 |ACK |SyncByte |CommandByte |SubCommandByte| Checksum | << Request command format
 | 01 |   01    |    08      |     02       |   0E     |
 */

public class CommandGetRefReading implements OnsetCommand{
    private final CommandType commandType = CommandType.GETREFREADING;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandGetRefReading() {
        commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        // The array is eleven bytes: the five header bytes from the diagram above, with the rest
        // left zero.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 2;
        commandBytes[4] = 14;

        return commandBytes;
    }

    public float getCalculatedWaterLevel() {

        // The first two reply bytes are skipped, so the float is bytes 2 to 5, read big-endian as
        // ByteBuffer does by default. A null reply throws here, so setCommandResponseBytes must
        // run first.
        int offset = 2;

        //calculated water level
        byte[] calculatedWaterLevelBytes = Arrays.copyOfRange(commandResponseBytes, offset, 6);
        ByteBuffer bb = ByteBuffer.wrap(calculatedWaterLevelBytes);
        float calculatedWaterLevel = bb.getFloat();

        return calculatedWaterLevel;
    }
}
