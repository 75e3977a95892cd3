/*
 * Callbacks for a firmware update with PIC and radio stages: progress as a double, completion with
 * a success flag, connection, and the details of a DFU disconnect.
 */
package com.dalmetor.hobo.connected;

import com.dalmetor.hobo.HoboDevice;

public interface FirmwareProcessListener {
    void didIssueWriteForPIC();
    void onPICUpdateProgress(double pct);
    void onPICUpdateComplete(boolean success);
    void onRadioUpdateProgress(double pct);
    void onRadioUpdateComplete(boolean success);
    void onConnect(HoboDevice device);
    void onDFUDisconnect(boolean success, boolean isPicUpdate,
                         HoboDevice device, int status, boolean isDfuActive);
}
