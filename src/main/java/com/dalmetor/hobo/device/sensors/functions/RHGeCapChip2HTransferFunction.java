package com.dalmetor.hobo.device.sensors.functions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java8.util.function.Function;

public final class RHGeCapChip2HTransferFunction implements Function<byte[], Number> {

    @Override
    public Number apply(final byte[] bytes) {
        final int rawRH = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort() & 0xFFFF;

        // The 14-bit reading is scaled over its full range, as SensorGEChipCap2RH.getScaledHumidity
        // does: 8191 gives about 50.0 % and 16383 gives 100 %. 16382 is forced to exactly 100.
        if (rawRH == 16382) {
            return 100.0;
        }
        return rawRH / 16383.0 * 100;
    }
}
