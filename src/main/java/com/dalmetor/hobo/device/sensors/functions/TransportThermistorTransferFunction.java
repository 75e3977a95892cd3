/*
 * Reads the first two bytes as a little-endian signed short before scaling; raw 1600 gives 0.3906
 * × 175.72 - 46.85, about 21.79.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class TransportThermistorTransferFunction implements Function<byte[], Number> {
    // Scales the raw reading over 4096 counts to degrees Celsius.
    @Override
    public Number apply(final byte[] bytes) {
        return ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort() / 4096.0 * 175.72 - 46.85;
    }
}
