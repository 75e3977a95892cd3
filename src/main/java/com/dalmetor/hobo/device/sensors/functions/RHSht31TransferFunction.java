/*
 * Reads the first four bytes, zero-padded if shorter, as a little-endian int and scales 65535 to
 * 100; raw 32768 gives about 50.0.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import java8.util.function.Function;

public class RHSht31TransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(byte[] bytes) {
        final int rawRH = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 4))
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();

        return 100.0 * rawRH / 65535.0;
    }
}
