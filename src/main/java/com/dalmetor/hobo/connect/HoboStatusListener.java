/*
 * Callbacks for status read from a device: numeric status values, alarm state, remote water sensor
 * properties and signal strength.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.util.ArrayList;

public interface HoboStatusListener {

    void onStatusUpdate(HoboDevice logger, ArrayList<Number> status);

    void onAlarmStatusUpdate(HoboDevice hobo, Boolean hasAlarm);

    void onRemoteSensorStatusUpdate(HoboDevice remoteSensor, RemoteWaterSensorLoggerProperties props);

    void onRSSIUpdate(HoboDevice logger, int rssi);
}
