/*
 * Keeps an ordered list of devices with no duplicates: add skips a device already present by
 * equals, remove drops the first equal entry, and copy returns an immutable snapshot.
 */
package com.dalmetor.hobo.connect;

import com.google.common.collect.ImmutableList;
import com.dalmetor.hobo.HoboDevice;

import java.util.ArrayList;
import java.util.List;

public final class InactiveDevices implements InactiveDeviceList {

    private final List<HoboDevice> devices = new ArrayList<>();

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public HoboDevice getItem(int index) {
        HoboDevice device = this.devices.get(index);

        // This check runs only when assertions are enabled; add itself does not reject null.
        assert device != null : "Null devices should not be added";

        return device;
    }

    @Override
    public void add(HoboDevice device) {
        if (!this.devices.contains(device)) {
            this.devices.add(device);
        }
    }

    @Override
    public void remove(HoboDevice removable) {
        this.devices.remove(removable);
    }


    @Override
    public List<HoboDevice> copy() {
        // Guava's copy throws NullPointerException on a null element, and later adds or removes do
        // not change a copy already returned.
        return ImmutableList.copyOf(this.devices);
    }
}
