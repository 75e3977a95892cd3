/*
 * Divides the first byte, read unsigned, by 138.93 and returns 100 at 1.6 or more, 0 below 0.8,
 * and otherwise a fractional percentage interpolated within four voltage bands of about 25 points
 * each.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery2500TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final int batteryLevel = (short) (bytes[0] & 0xFF);
        final double voltage = batteryLevel / 138.93;

        final double voltageRange = voltage >= 1.32
                ? 0.0112
                : voltage >= 1.23
                ? 0.00356
                : voltage >= 1.05
                ? 0.00716
                : 0.00996;

        final double rangeStart = voltage >= 1.32
                ? 1.32
                : voltage >= 1.23
                ? 1.23
                : voltage >= 1.05
                ? 1.05
                : 0.8;

        final double percentageStart = voltage >= 1.32  ? 75 : voltage >= 1.23  ? 50 : voltage >= 1.05  ? 25 : 0;

        // Byte 181 gives about 1.303, which falls in the band starting at 1.23, so 0.073 / 0.00356
        // + 50 is about 70.45.
        return voltage >= 1.6
                ? 100
                : voltage < 0.8
                    ? 0
                    : ((voltage - rangeStart) / voltageRange) + percentageStart;
    }
}
