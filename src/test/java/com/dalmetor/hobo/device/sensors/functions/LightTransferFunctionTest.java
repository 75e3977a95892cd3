package com.dalmetor.hobo.device.sensors.functions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LightTransferFunctionTest {

    @Test
    public void advertisedLightBytesGiveLux() {
        LightTransferFunction light = new LightTransferFunction();
        // little-endian 0x3123: exponent 3, mantissa 291 -> 0.01 * 8 * 291
        assertEquals(23.28, light.apply(new byte[]{0x23, 0x31}).doubleValue(), 1e-9);
        // 0xF001: the top exponent bit must not make the reading negative
        assertEquals(327.68, light.apply(new byte[]{0x01, (byte) 0xF0}).doubleValue(), 1e-9);
    }
}
