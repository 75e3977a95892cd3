/*
 * Reads the first byte unsigned, maps it linearly, clamps the result to 0 to 1.1 and scales it to
 * a whole percentage; byte 110 gives 88.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery00TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final double batteryLevel = (short) (bytes[0] & 0xFF);
        final double reading = 1.2 * batteryLevel / 45.9 - 1.9;
        return (int) (Math.min(Math.max(reading, 0), 1.1) / 1.1 * 100);
    }
}
