/*
 * Callbacks for the stages of a device connection: header download, connecting with its GATT
 * handle and status, disconnecting, access denial, and failure either of a device or of GATT
 * itself.
 */
package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothGatt;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

public interface HoboConnectionListener {

    void onHeaderDownloaded(HoboDevice device, LoggerLaunchProperties headerValues);

    void onConnect(HoboDevice device, BluetoothGatt btGatt, LoggerStatus newStatus);

    void onDisconnect(HoboDevice device);

    void onAccessDenied(HoboDevice device);

    void onFailure(HoboDevice device);

    void onGattFailure();
}
