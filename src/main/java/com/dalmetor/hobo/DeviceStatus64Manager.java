package com.dalmetor.hobo;

import com.google.inject.Singleton;

import java.util.HashMap;

/**
 * A single shared instance per injector holding the latest STATUS64 answer read from each device.
 * Devices are equal by address.
 */
@Singleton
public final class DeviceStatus64Manager {
    private final HashMap<HoboDevice, LoggerStatus> statuses = new HashMap<HoboDevice, LoggerStatus>();

    /**
     * Replaces the status stored for the device.
     */
    public void addStatus(HoboDevice device, LoggerStatus status) {
        statuses.put(device, status);
    }

    /**
     * Null when no status was read from the device yet.
     */
    public LoggerStatus getStatus(HoboDevice device) {
        return statuses.get(device);
    }
}
