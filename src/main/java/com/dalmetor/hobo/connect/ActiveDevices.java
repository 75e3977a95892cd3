/*
 * Keeps a sorted list of scanned devices and ages their state from one sweep to the next. update
 * adds a new device, or copies the DFU flag onto the equal device already stored, then re-sorts
 * and records the device as seen in the current sweep. mark then makes seen devices active and
 * steps unseen ones down from active to unknown to inactive, and it empties the sweep set. The
 * advertisement type picks a logger or gateway sorter, and both sorters use the shared
 * advertisement manager.
 */
package com.dalmetor.hobo.connect;

import com.google.common.collect.ImmutableList;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.GatewaySorter;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public final class ActiveDevices implements ActiveDeviceList {

    private final List<HoboDevice> devices = new ArrayList<>();
    /**
     * Holds the devices passed to update since the last mark; mark clears it, so each sweep starts
     * empty.
     */
    private final Set<HoboDevice> lastSweep = new HashSet<>();
    private final DeviceAdvertisementManager adManager;
    private final Advertisement.AdvertisementType advertisementType;

    public ActiveDevices(
            @Nonnull final List<? extends HoboDevice> existingDevices,
            final DeviceAdvertisementManager adManager,
            Advertisement.AdvertisementType advertisementType){
        this.adManager = adManager;
        devices.addAll(existingDevices);
        this.advertisementType = advertisementType;
        // The existing devices are sorted once here, so the list is in order before the first
        // update.
        sort();
    }

    @Override
    public int getCount(){
        return devices.size();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public HoboDevice getItem(final int position) {
        // Check if the device is null. If it is, something went wrong.
        final HoboDevice device = devices.get(position);
        assert device != null : "Null devices should not be stored";
        return device;
    }

    public void update(final HoboDevice device) {
        if(!devices.contains(device)) {
            devices.add(device);
        } else {
            final int deviceIndex = devices.indexOf(device);
            // An equal device is already stored, so only its DFU flag is refreshed on the stored
            // instance and no second entry is added.
            devices.get(deviceIndex).setIsDFUDevice(device.isDFUDevice());
        }
        sort();
        // Recorded after sorting, so the next mark counts this device as seen in the current
        // sweep.
        lastSweep.add(device);
    }

    /**
     * A device missed in one sweep goes from ACTIVE to UNKNOWN, and a second miss makes it
     * INACTIVE: seen, missed, missed gives active, unknown, inactive. A missed device in any other
     * state stays as it is.
     */
    public void mark(){
        for(HoboDevice device : devices)
        {
            if(lastSweep.contains(device)) {
                device.markActive();
            } else if(device.getState() == HoboDevice.State.ACTIVE) {
                device.markUnknown();
            } else if(device.getState() == HoboDevice.State.UNKNOWN) {
                device.markInactive();
            }
        }
        lastSweep.clear();
    }

    @Override
    public List<HoboDevice> getCopy(){
        // Guava's immutable copy lets callers iterate the result while update or removeDevice
        // change the backing list.
        return ImmutableList.copyOf(devices);
    }

    @Override
    public void removeDevice(HoboDevice device){
        // Removing through the iterator drops every equal entry without a
        // ConcurrentModificationException. lastSweep is left alone, so a removed device stays in
        // it until the next mark.
        Iterator<HoboDevice> iterator = devices.iterator();

        while(iterator.hasNext()){
            HoboDevice listDevice = iterator.next();
            if(listDevice.equals(device)) {
                iterator.remove();
            }
        }
    }

    private void sort(){
        // Collections.sort is stable and runs again after every update. Any type other than LOGGER
        // uses the gateway sorter.
        Collections.sort(devices, advertisementType == Advertisement.AdvertisementType.LOGGER ? new LoggerSorter(adManager) : new GatewaySorter(adManager));
    }

}
