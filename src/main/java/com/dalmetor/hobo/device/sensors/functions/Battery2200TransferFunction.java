/*
 * Divides the first byte, read unsigned, by 76.64 and buckets the result into 100, 66, 33 or 0
 * percent; byte 210 gives about 2.74, so 66.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery2200TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final int batteryLevel = (short) (bytes[0] & 0xFF);
        final double voltage = batteryLevel / 76.64;

        return voltage >= 2.9
                ? 100
                : voltage >= 2.7
                    ? 66
                    : voltage >= 2.53
                        ? 33
                        : 0;
    }
}
