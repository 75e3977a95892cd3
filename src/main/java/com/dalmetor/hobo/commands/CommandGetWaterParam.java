/*
 * Requests the logger's water parameters and decodes two big-endian floats from the reply: a
 * reference water level at bytes 2-5 and a water density at bytes 6-9. The request is built once
 * in the constructor. Both getters read the reply stored by setCommandResponseBytes, so they must
 * be called after it. They can run in any order, since each uses its own fixed offset.
 */
package com.dalmetor.hobo.commands;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 |ACK |SyncByte |CommandByte |SubCommandByte| Checksum | << Request command format
 | 01 |   01    |    08      |     04       |   08     |
 */

public class CommandGetWaterParam implements OnsetCommand{
    private final CommandType commandType = CommandType.GETWATERPARAMS;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandGetWaterParam() {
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
        // The header bytes from the diagram above, followed by six zero bytes, make an 11-byte
        // request.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 4;
        commandBytes[4] = 8;
        return commandBytes;
    }

    public float getWaterLevelFromResponse() {

        int offset = 2;

        //reference water level
        byte[] referenceWaterLevelBytes = Arrays.copyOfRange(commandResponseBytes, offset, 6);
        ByteBuffer bb = ByteBuffer.wrap(referenceWaterLevelBytes);
        float referenceWaterLevel = bb.getFloat();

        return referenceWaterLevel;
    }

    public float getWaterDensityFromResponse() {

        // Starts right after the four-byte level field, which ends at byte 5.
        int offset = 6;

        //water density
        byte[] waterDensityBytes = Arrays.copyOfRange(commandResponseBytes, offset, 10);
        ByteBuffer bb = ByteBuffer.wrap(waterDensityBytes);
        float waterDensity = bb.getFloat();

        return waterDensity;
    }
}
