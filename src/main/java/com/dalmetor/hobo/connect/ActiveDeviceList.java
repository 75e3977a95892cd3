/*
 * Contract for a sorted list of scanned devices that callers update, age through mark, snapshot
 * and prune.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.HoboDevice;

import java.util.List;

import javax.annotation.Nonnull;

public interface ActiveDeviceList {
    int getCount();
    @Nonnull
    HoboDevice getItem(int position);
    void update(@Nonnull HoboDevice device);
    void mark();
    List<HoboDevice> getCopy();
    void removeDevice(HoboDevice device);
}
