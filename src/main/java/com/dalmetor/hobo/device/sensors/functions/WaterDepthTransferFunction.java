/*
 * Returns the first four bytes as a little-endian float, or 0 for an empty array; a non-empty
 * array needs at least four bytes.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class WaterDepthTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        final float depth = bytes.length == 0
                ? 0
                : ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return depth;
    }
}
