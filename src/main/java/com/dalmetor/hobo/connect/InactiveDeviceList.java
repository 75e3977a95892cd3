/*
 * A contract for an indexed collection of devices, with add, remove and a copy of all entries.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.HoboDevice;

import java.util.List;

import javax.annotation.Nonnull;

public interface InactiveDeviceList {
    int getCount();
    @Nonnull HoboDevice getItem(int index);
    void add(@Nonnull HoboDevice device);
    void remove(@Nonnull HoboDevice device);
    List<HoboDevice> copy();

}
