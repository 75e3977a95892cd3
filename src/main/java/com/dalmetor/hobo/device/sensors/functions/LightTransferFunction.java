package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class LightTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        // unsigned 16-bit reading: bits 15..12 are the exponent, bits 11..0 the mantissa
        final int raw = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort() & 0xFFFF;

        final double exponent = (raw & 0xF000) >> 12;
        final double mantissa = raw & 0xFFF;
        // lux = 0.01 × 2^E × M, the same as SensorLight.getLuxWithRawValue. Raw 0x3123 gives
        // 0.01 × 8 × 291 = 23.28 lux.
        return 0.01d * Math.pow(2, exponent) * mantissa;
    }
}
