/*
 * Turns Bluetooth LE scan results, from both the ScanCallback API and the older onLeScan path,
 * into PersistentHoboDevice objects marked ACTIVE. Each parsed advertisement is stored in
 * detectedDevices and sent at once to every subscribed listener. notifyDetected later delivers a
 * copy of everything collected as one batch and empties the store. Listeners are held weakly, so a
 * listener with no other references can drop out without unsubscribing. Batch results and scan
 * failures are only logged.
 */
package com.dalmetor.hobo.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.dalmetor.hobo.AdPacketHandler;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerAdvertisement;
import com.dalmetor.hobo.PersistentHoboDevice;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.M)
public final class HoboScanCallback extends ScanCallback implements HoboFinder {
    private static final Logger LOG = LoggerFactory.getLogger(HoboScanCallback.class);

    /**
     * A WeakHashMap used as a weak set; its Void values are always null.
     */
    private final Map<HoboDetectionListener, Void> listeners = new WeakHashMap<>();
    /**
     * Keyed by device, so detecting a device equal to a stored key again replaces its
     * advertisement and keeps one entry.
     */
    private final Map<HoboDevice, Advertisement> detectedDevices;

    public HoboScanCallback() {
        this.detectedDevices = new HashMap<>();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.handleScanResults(device, rssi, scanRecord);
    }

    @Override
    public void subscribe(HoboDetectionListener listener) {
        this.listeners.put(listener, null);
    }

    @Override
    public void notifyDetected() {
        // Listeners receive a copy, so the clear below does not empty the map they were handed.
        Map<HoboDevice, Advertisement> devices = new HashMap<>();
        devices.putAll(this.detectedDevices);

        for(HoboDetectionListener listener: listeners.keySet()) {
            listener.onHoboBatchDetected(devices);
        }
        detectedDevices.clear();
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are not turned into devices; only their count is logged.
        LOG.debug("onBatchScanResults-- Count:{}", results.size());
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        this.handleScanResults(
                result.getDevice(),
                result.getRssi(),
                result.getScanRecord().getBytes()
        );
    }

    @Override
    public void onScanFailed(int errorCode) {
        LOG.debug("onScanFailed -- Error:{}", errorCode);
    }

    private void handleScanResults(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Advertisement ad = AdPacketHandler.createAdvertisementFromAdPacket(scanRecord, rssi);
        // A packet the handler returns null for is dropped, and no listener hears about it.
        if (ad != null) {
            int batteryPercentage;

            String address = device.getAddress();

            // Only logger advertisements carry sensor values; DFU devices and gateways get 0.
            batteryPercentage = (ad.getIsDFUDevice() || ad.isGateway()) ? 0 : BasicBattery.getBatteryPercentage(ad.getDeviceModel(), ((LoggerAdvertisement) ad).getSensorValues());

            // The device is created ACTIVE because it was just heard. Its battery icon comes from
            // the percentage above, which is 0 for DFU devices and gateways.
            PersistentHoboDevice hobo = PersistentHoboDevice.create(address, ad.getDeviceName(), HoboDevice.State.ACTIVE,
                    ad.getDeviceSerial(), ad.getDeviceModel(),
                    ad.getStatusByte(),
                    !ad.getIsDFUDevice() && ad.isDeviceLocked(), // These advertisement fields are undefined for DFU devices
                    BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage),
                    ad.getIsDFUDevice());

            this.detectedDevices.put(hobo, ad);

            for (HoboDetectionListener l : this.listeners.keySet()) {
                l.onHoboDetected(hobo, ad);
            }
        }
    }
}
