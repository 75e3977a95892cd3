/*
 * Reads the first byte unsigned, maps it linearly, clamps the result to 0 to 2.4 and scales it to
 * a whole percentage; byte 150 gives 95.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery13TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final double batteryLevel = (short) (bytes[0] & 0xFF);
        final double reading = batteryLevel * 0.0392156862745098 - 3.6;
        return (int) (Math.min(Math.max(reading, 0), 2.4) / 2.4 * 100);
    }
}
