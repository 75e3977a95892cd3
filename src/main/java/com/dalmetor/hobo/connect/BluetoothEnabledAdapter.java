/*
 * Calls a device list adapter takes for Bluetooth state, scan progress, status aging and snapshots
 * of known devices.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.HoboDevice;

import java.util.Set;

public interface BluetoothEnabledAdapter {
    void dataChanged();
    void setBluetoothDisabled(boolean disable);
    void updateDeviceStatus();
    void setScanning(boolean scanning);
    Set<HoboDevice> getAllLoggers();
    Set<HoboDevice> getAllGateways();
}
