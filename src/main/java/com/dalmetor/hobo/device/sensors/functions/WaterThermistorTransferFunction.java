/*
 * Decodes a little-endian signed short from a water thermistor. The removed-sensor count 1022
 * returns -888.88; any other count goes to Celsius through the same log-based formula as
 * SensorWaterThermistor.getScaledTemperature.
 */
package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class WaterThermistorTransferFunction implements Function<byte[], Number> {

    private static final int WATER_THERMISTOR_REMOVED = 1022;
    private static final double WATER_THERMISTOR_REMOVED_DISPLAY = -888.88;
    private static final double WATER_THERMISTOR_K_TO_C = 273.16;

    @Override
    public Number apply(final byte[] bytes) {
        final short rawTemp = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort();

        // Check for the removed sensor flag
        return rawTemp == WATER_THERMISTOR_REMOVED
                ? WATER_THERMISTOR_REMOVED_DISPLAY
                : lookupAndInterpolateTransfer(rawTemp);
    }

    private Number lookupAndInterpolateTransfer(final short rawTemp) {

        //  Steinhart-Hart thermistor equation
        final double offsetRaw = rawTemp + 0.5;
        // Count 511 gives a ratio of 1, so this is the log of 10000, about 9.21.
        final double x = Math.log(offsetRaw / (1023 - offsetRaw) * 10000);
        final double kelvinTemperature =
                1 / (0.00102618067755298 + (0.000239666246466716 * x) + (1.54558443560888e-07 * Math.pow(x, 3)));
        // The Kelvin value is rounded to float before 273.16 is subtracted; for count 511 that is
        // about 281.35 K, or 8.19 °C.
        final float tempDegreesC = (float) ((float) kelvinTemperature - WATER_THERMISTOR_K_TO_C);

        return tempDegreesC;
    }
}
