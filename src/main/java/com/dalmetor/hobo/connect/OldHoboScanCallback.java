/*
 * Turns results from the older onLeScan callback into PersistentHoboDevice objects marked ACTIVE.
 * Each one is stored with its advertisement and sent at once to every weakly held listener.
 * notifyDetected then gives listeners a copy of the collected map as one batch and empties it.
 */
package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothDevice;

import com.dalmetor.hobo.AdPacketHandler;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerAdvertisement;
import com.dalmetor.hobo.PersistentHoboDevice;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldHoboScanCallback implements HoboFinder {
    private static final Logger LOG = LoggerFactory.getLogger(OldHoboScanCallback.class);
    /**
     * A WeakHashMap used as a weak set, so a listener with no other references drops out; its
     * values are always null.
     */
    private final Map<HoboDetectionListener, Void> listeners;

    /**
     * Keyed by device, so a repeat detection of an equal device replaces its advertisement instead
     * of adding an entry.
     */
    private final Map<HoboDevice, Advertisement> detectedDevices;

    public OldHoboScanCallback() {
        this.listeners = new WeakHashMap<>();
        this.detectedDevices = new HashMap<>();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Advertisement ad = AdPacketHandler.createAdvertisementFromAdPacket(scanRecord, rssi);

        int batteryPercentage;
        String address = device.getAddress();

        // Only logger advertisements carry sensor values; DFU devices and gateways get 0.
        batteryPercentage = (ad.getIsDFUDevice() || ad.isGateway()) ? 0 : BasicBattery.getBatteryPercentage(ad.getDeviceModel(), ((LoggerAdvertisement) ad).getSensorValues());

        // The device is created ACTIVE because it was just heard; its battery icon is derived from
        // the percentage above, which is 0 for DFU devices and gateways.
        PersistentHoboDevice hobo = PersistentHoboDevice.create(address, ad.getDeviceName(), HoboDevice.State.ACTIVE,
                ad.getDeviceSerial(), ad.getDeviceModel(),
                ad.getStatusByte(),
                !ad.getIsDFUDevice() && ad.isDeviceLocked(), // These advertisement fields are undefined for DFU devices
                BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage),
                ad.getIsDFUDevice());

        this.detectedDevices.put(hobo, ad);

        for(HoboDetectionListener l: this.listeners.keySet()) {
            l.onHoboDetected(hobo, ad);
        }
    }

    @Override
    public void subscribe(HoboDetectionListener listener) {
        this.listeners.put(listener, null);
    }

    @Override
    public void notifyDetected() {
        Map<HoboDevice, Advertisement> devices = new HashMap<>();
        // The batch is copied first, so clearing detectedDevices afterwards leaves the map
        // listeners received intact.
        devices.putAll(this.detectedDevices);

        for(HoboDetectionListener listener: listeners.keySet()) {
            listener.onHoboBatchDetected(devices);
        }
        detectedDevices.clear();
    }
}
