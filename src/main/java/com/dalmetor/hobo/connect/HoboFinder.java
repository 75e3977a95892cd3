/*
 * An LE scan callback that also registers detection listeners and pushes collected detections to
 * them.
 */
package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothAdapter;

public interface HoboFinder extends BluetoothAdapter.LeScanCallback {

    void subscribe(HoboDetectionListener listener);

    void notifyDetected();
}
