/*
 * Orders devices by looking up each device's current advertisement in the shared manager. Logger
 * advertisements sort by pick-me, then DFU, then alarming, with true before false.
 */
package com.dalmetor.hobo;

import java.util.Comparator;

public class LoggerSorter implements Comparator<HoboDevice> {

    private DeviceAdvertisementManager advertisementManager;

    public LoggerSorter(DeviceAdvertisementManager advertisementManager) {
        this.advertisementManager = advertisementManager;
    }

    @Override
    public int compare(HoboDevice lhs, HoboDevice rhs) {
        LoggerAdvertisement lhsAd = null;
        LoggerAdvertisement rhsAd = null;
        int result = 0;

        Advertisement lhsAdvert = advertisementManager.getAdvertisement(lhs);
        Advertisement rhsAdvert = advertisementManager.getAdvertisement(rhs);

        if (lhsAdvert instanceof LoggerAdvertisement && rhsAdvert instanceof LoggerAdvertisement) {
            lhsAd = (LoggerAdvertisement) lhsAdvert;
            rhsAd = (LoggerAdvertisement) rhsAdvert;
            // Arguments are reversed to put true first: lhs pick-me true and rhs false give
            // compare(false, true) = -1, so lhs sorts first.
            result = Boolean.compare(rhsAd.isPickMe(), lhsAd.isPickMe());
            if (result == 0) {
                result = Boolean.compare(rhsAd.getIsDFUDevice(), lhsAd.getIsDFUDevice());
                if (result == 0) {
                    result = Boolean.compare(rhsAd.isDeviceAlarming(), lhsAd.isDeviceAlarming());
                }
            }
        }
        // Zero whenever either side lacks a logger advertisement, so such devices tie with every
        // other device.
        return result;
    }
}
