/*
 * Implements every HoboConnectionListener callback as an empty method. A subclass can override
 * only the events it needs, or an instance can be passed where a listener is required but no
 * reaction is wanted.
 */
package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothGatt;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

public class NoopHoboConnectionListener implements HoboConnectionListener {

    @Override
    public void onHeaderDownloaded(HoboDevice device, LoggerLaunchProperties deprecated_properties) { }

    @Override
    public void onConnect(HoboDevice logger, BluetoothGatt btGatt, LoggerStatus newStatus) { }

    @Override
    public void onDisconnect(HoboDevice device) { }

    @Override
    public void onAccessDenied(HoboDevice device) { }

    @Override
    public void onFailure(HoboDevice device) { }

    @Override
    public void onGattFailure() { }
}
