/*
 * Packs one pH calibration point into an 18-byte SETPHBUFFER request: a buffer index byte followed
 * by three 4-byte floats for the mV, temperature and pH readings. The constructor builds the bytes
 * once from the given reading. The response bytes stay null until setCommandResponseBytes stores
 * them.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.PhCalibration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSetPhBuffer implements OnsetCommand {
    private static final Logger LOG = LoggerFactory.getLogger(CommandSetPhBuffer.class);

    private final CommandType commandType = CommandType.SETPHBUFFER;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetPhBuffer(int buffer, PhCalibration.CalibrationReading calibrationReading){
        commandRequestBytes = buildRequestCommand(buffer, calibrationReading);
    }

    private byte[] buildRequestCommand(int buffer, PhCalibration.CalibrationReading calibrationReading){
        byte[] commandBytes = new byte[18];

        commandBytes[0] = (byte) 0x01;
        commandBytes[1] = (byte) 0x01;
        commandBytes[2] = (byte) 15;
        commandBytes[3] = (byte) 0x05;
        commandBytes[4] = (byte) 38;

        // Only the low 8 bits of buffer are kept, so 2 becomes 0x02.
        commandBytes[5] = (byte) buffer;

        float mV = calibrationReading.getmVReading();

        // A new ByteBuffer is big-endian by default, so each float's IEEE 754 bits come out most
        // significant byte first: 1.0f gives 3F 80 00 00.
        byte[] mVBytes = ByteBuffer.allocate(4).putFloat(mV).order(ByteOrder.BIG_ENDIAN).array();

        commandBytes[6] = mVBytes[0];
        commandBytes[7] = mVBytes[1];
        commandBytes[8] = mVBytes[2];
        commandBytes[9] = mVBytes[3];

        float temp = calibrationReading.getTempReading();

        byte[] tempBytes = ByteBuffer.allocate(4).putFloat(temp).order(ByteOrder.BIG_ENDIAN).array();

        commandBytes[10] = tempBytes[0];
        commandBytes[11] = tempBytes[1];
        commandBytes[12] = tempBytes[2];
        commandBytes[13] = tempBytes[3];
        // When the mV and temperature readings are both exactly 0, pH is sent as 0 whatever the
        // reading says, which encodes as four zero bytes.
        float pH = mV == 0 && temp == 0 ? 0 : calibrationReading.getpHReading();

        byte[] pHBytes = ByteBuffer.allocate(4).putFloat(pH).order(ByteOrder.BIG_ENDIAN).array();
        commandBytes[14] = pHBytes[0];
        commandBytes[15] = pHBytes[1];
        commandBytes[16] = pHBytes[2];
        commandBytes[17] = pHBytes[3];

        return commandBytes;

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


}
