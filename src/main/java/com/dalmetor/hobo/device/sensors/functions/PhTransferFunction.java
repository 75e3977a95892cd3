/*
 * Returns the first four bytes as a little-endian IEEE float without scaling; the array needs at
 * least four bytes.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class PhTransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final Float phValue = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getFloat();

        return phValue;
    }
}
