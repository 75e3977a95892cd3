/*
 * Applies a quadratic to the first two bytes read as a little-endian signed short; raw 1000 gives
 * -2.0468 + 36.7 - 1.5955, about 33.06.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class RHSht75TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final short rawData = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort();

        return -2.0468 + 0.0367 * rawData + -0.0000015955 * (Math.pow(rawData, 2));
    }
}
