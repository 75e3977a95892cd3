/*
 * Scales the first byte, read unsigned, to a voltage and returns a whole percentage: 100 at 3.5 or
 * more, 0 at 2.9 or less, and between those a piecewise-linear value from calculatePercentage.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java8.util.function.Function;

public final class Battery2300TransferFunction implements Function<byte[], Number> {
    @Override
    public Number apply(final byte[] bytes) {
        final float vRef = 1.200f;
        final int batteryLevel = (short) (bytes[0] & 0xFF);
        final double voltage = vRef * batteryLevel / 45.9;

        return voltage >= 3.5
                ? 100
                : voltage <= 2.9
                    ? 0
                    : calculatePercentage(voltage);
    }

    private Number calculatePercentage(final double voltage) {
        final int percentage = voltage >= 3.2
                ? 75
                : voltage >= 3.0
                    ? 50
                    : voltage >= 2.95
                        ? 25
                        : 0;

        final double minimumVoltage = voltage >= 3.2
                ? 3.2
                : voltage >= 3.0
                    ? 3.0
                    : voltage >= 2.95
                        ? 2.95 :
                        2.90;

        final double voltageDiff = voltage >= 3.2
                ? 0.3
                : voltage >= 3.0 ? 0.2 : 0.05;

        // Each band spans 25 points above its base, and the interpolated part is truncated before
        // the base is added. Byte 118 gives about 3.085, so 10 plus 50, which is 60.
        return (int) ((voltage - minimumVoltage) / voltageDiff * 25) + percentage;
    }
}
