/*
 * Returns the first two bytes as a little-endian signed short; for example, bytes 0x20, 0x03 give
 * 800.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class CarbonDioxideTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }
}
