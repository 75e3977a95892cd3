package com.dalmetor.hobo;

import com.google.inject.Singleton;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.gateway.GatewayConfigurationProperties;

import java.util.HashMap;

/**
 * A single shared instance per injector holding, per serial number, the launch properties read
 * from a logger's header and being edited for its next launch, its remote water sensor properties,
 * its pH calibration and a gateway's configuration properties. The objects themselves are stored,
 * so callers that change what they get change the shared copy. A get returns null when nothing
 * was added for the serial number; an add replaces any earlier entry.
 */
@Singleton
public final class DeviceLaunchPropertyManager {
    private final HashMap<String, LoggerLaunchProperties> launchProperties =
            new HashMap<String, LoggerLaunchProperties>();
    private final HashMap<String, RemoteWaterSensorLoggerProperties> remoteSensorProperties =
            new HashMap<String, RemoteWaterSensorLoggerProperties>();
    private final HashMap<String, PhCalibration> pHCalibrations = new HashMap<String, PhCalibration>();
    private final HashMap<String, GatewayConfigurationProperties> configurationProperties =
            new HashMap<String, GatewayConfigurationProperties>();

    public void addProperties(String serialNumber, LoggerLaunchProperties properties) {
        launchProperties.put(serialNumber, properties);
    }

    public LoggerLaunchProperties getLaunchProperties(String serialNumber) {
        return launchProperties.get(serialNumber);
    }

    public void addRemoteSensorProperties(String serialNumber, RemoteWaterSensorLoggerProperties properties) {
        remoteSensorProperties.put(serialNumber, properties);
    }

    public RemoteWaterSensorLoggerProperties getRemoteSensorProperties(String serialNumber) {
        return remoteSensorProperties.get(serialNumber);
    }

    public void addpHCalibration(String serialNumber, PhCalibration calibration) {
        pHCalibrations.put(serialNumber, calibration);
    }

    public PhCalibration getpHCalibration(String serialNumber) {
        return pHCalibrations.get(serialNumber);
    }

    public void addConfigurationProperties(String serialNumber, GatewayConfigurationProperties properties) {
        configurationProperties.put(serialNumber, properties);
    }

    public GatewayConfigurationProperties getConfigurationProperties(String serialNumber) {
        return configurationProperties.get(serialNumber);
    }
}
