/*
 * A contract for starting and stopping a device scan, subscribing detection listeners and querying
 * isEnabled.
 */
package com.dalmetor.hobo.connect;

public interface Scanner {

    void subscribe(HoboDetectionListener listener);

    void startScan();

    void stopScan();

    boolean isEnabled();
}
