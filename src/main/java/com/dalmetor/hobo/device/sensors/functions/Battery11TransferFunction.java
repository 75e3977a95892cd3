/*
 * Reads the first byte unsigned, maps it linearly, clamps the result to 0 to 1.2 and scales it to
 * a whole percentage; byte 150 gives 94.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery11TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final double batteryLevel = (short) (bytes[0] & 0xFF);
        final double reading = batteryLevel * 0.01953125 - 1.8;
        return (int) (Math.min(Math.max(reading, 0), 1.2) / 1.2 * 100);
    }
}
