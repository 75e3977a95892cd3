/*
 * Receives scan detections, either one device with its advertisement at a time or as a map of
 * devices to advertisements.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.HoboDevice;

import java.util.Map;

public interface HoboDetectionListener {

    void onHoboDetected(HoboDevice detectedDevice, Advertisement advertisement);

    void onHoboBatchDetected(Map<HoboDevice, Advertisement> devicesAndAds);
}
