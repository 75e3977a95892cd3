/*
 * Converts an unsigned little-endian 16-bit code to Celsius as code × 175.72 / 2^bitSize - 46.85,
 * with bitSize fixed per instance.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class Si7051ThermistorTransferFunction implements Function<byte[], Number> {
    private final int bitSize;

    public Si7051ThermistorTransferFunction(final int bitSize) {
        this.bitSize = bitSize;
    }

    @Override
    public Number apply(final byte[] bytes) {
        final Number temperatureCode = (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF);
        // With bitSize 16, code 26000 gives about 22.86.
        return (temperatureCode.doubleValue() * 175.72 / Math.pow(2, bitSize)) - 46.85;
    }
}
