/*
 * Reads an unsigned little-endian 16-bit count, removes the 32768 offset and scales by 2.048 / 4 /
 * 32767 to volts. The result is returned in millivolts as a Double.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class MvTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        final Double vRef = 2.048;
        final Double resolution = 4.0;
        final Double maxInputBitsResolution = Math.pow(2, 15) - 1;

        final Number millivoltValue = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;

        // Counts below 32768 give negative values; 49152 gives about 256.0 mV.
        final Double normalizedMillivoltValue = millivoltValue.doubleValue() - Math.pow(2, 15);
        final Double voltageValue = normalizedMillivoltValue * vRef / resolution / maxInputBitsResolution;

        return voltageValue * 1000;
    }
}
