package com.dalmetor.hobo;

import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance per injector holding the latest advertisement seen for each device.
 * Devices are equal by address, so a PersistentHoboDevice and a ParcelableHoboDevice for the same
 * logger share one entry. Scan results are added from the scanner's thread while screens read, so
 * the map is concurrent.
 */
@Singleton
public final class DeviceAdvertisementManager {
    private final ConcurrentHashMap<HoboDevice, Advertisement> advertisements =
            new ConcurrentHashMap<HoboDevice, Advertisement>();

    /**
     * Replaces the advertisement stored for the device. A null advertisement removes the entry,
     * since the concurrent map holds no null values.
     */
    public void addAdvertisement(HoboDevice device, Advertisement advertisement) {
        if (advertisement == null) {
            advertisements.remove(device);
        } else {
            advertisements.put(device, advertisement);
        }
    }

    /**
     * Null when no advertisement was added for the device.
     */
    public Advertisement getAdvertisement(HoboDevice device) {
        return advertisements.get(device);
    }
}
