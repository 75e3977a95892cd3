package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class ThermistorTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        // offset the raw 12-bit reading by half a bit
        final double offsetRaw = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort() + 0.5;

        // polynomial fit of temperature against the log of the resistance
        final double fN = Math.log10(10000 * offsetRaw / (4096 - offsetRaw));
        // The raw value is expected in 0..4095. Anything outside that takes the log of a negative
        // ratio and gives NaN. Raw 2047 puts fN near 4 and gives about 25.0 °C.
        return 560.112 - (267.344 * fN) + (51.576 * Math.pow(fN, 2))
                - (5.539 * Math.pow(fN, 3)) + (0.24814 * Math.pow(fN, 4));
    }
}
