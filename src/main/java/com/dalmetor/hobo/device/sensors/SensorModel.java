/*
 * Associates each sensor model with an A/D packet length in bytes and a function that turns those
 * raw bytes into a Number. Each constant builds its function once, when the enum is initialised,
 * and every call to transfer on that constant reuses the same instance. Callers use adPacketLength
 * to learn how many bytes to slice for a model, then pass those bytes to transfer to convert them.
 */
package com.dalmetor.hobo.device.sensors;

import com.dalmetor.hobo.device.sensors.functions.Battery00TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Battery11TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Battery13TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Battery2200TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Battery2300TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Battery2500TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.CarbonDioxideTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.LightTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.MvTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.PhTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.RHGeCapChip2HTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.RHSht31TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.RHSht75TransferFunction;
import com.dalmetor.hobo.device.sensors.functions.Si7051ThermistorTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.ThermistorTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.TransportThermistorTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.WaterDepthTransferFunction;
import com.dalmetor.hobo.device.sensors.functions.WaterThermistorTransferFunction;

import java8.util.function.Function;

public enum SensorModel {
    TRANSPORT_THERMISTOR(2, new TransportThermistorTransferFunction()),
    THERMISTOR(2, new ThermistorTransferFunction()),
    /**
     * The three SI7051 constants share one function class and differ only in the bit width passed
     * to it: 12, 14 or 16.
     */
    SI7051_THERMISTOR_12_BIT(2, new Si7051ThermistorTransferFunction(12)),
    SI7051_THERMISTOR_14_BIT(2, new Si7051ThermistorTransferFunction(14)),
    SI7051_THERMISTOR_16_BIT(2, new Si7051ThermistorTransferFunction(16)),
    WATER_THERMISTOR(2, new WaterThermistorTransferFunction()),
    RH_SHT_75(2, new RHSht75TransferFunction()),
    RH_SHT_31(2, new RHSht31TransferFunction()),
    RH_GE_CAP_CHIP_2H(2, new RHGeCapChip2HTransferFunction()),
    CARBON_DIOXIDE(2, new CarbonDioxideTransferFunction()),
    /**
     * Water depth and pH take four-byte packets, while the thermistor, RH, CO2, light and mV
     * models take two.
     */
    WATER_DEPTH(4, new WaterDepthTransferFunction()),
    LIGHT(2, new LightTransferFunction()),
    MV(2, new MvTransferFunction()),
    PH(4, new PhTransferFunction()),
    /**
     * Every battery model uses a single-byte packet.
     */
    BATTERY_00(1, new Battery00TransferFunction()),
    BATTERY_11(1, new Battery11TransferFunction()),
    BATTERY_13(1, new Battery13TransferFunction()),
    BATTERY_2200(1, new Battery2200TransferFunction()),
    BATTERY_2300(1, new Battery2300TransferFunction()),
    BATTERY_2500(1, new Battery2500TransferFunction());

    private final Function<byte[], Number> transferFunction;
    private final int adPacketLength;

    SensorModel(int adPacketLength, Function<byte[], Number> transferFunction) {
        this.transferFunction = transferFunction;
        this.adPacketLength = adPacketLength;
    }

    public int adPacketLength() {
        return adPacketLength;
    }

    /**
     * Delegates straight to the model's function without checking data against adPacketLength, so
     * slicing the right number of bytes is the caller's job.
     */
    public Number transfer(byte[] data) {
        return this.transferFunction.apply(data);
    }
}
