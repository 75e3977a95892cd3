/*
 * Declares the persisted record of known devices: scans and connections, per-device flags and text
 * values, passkeys and connect times, plus serial-keyed bottom sensor properties and header
 * backups. HoboConfig binds it to SQLiteDeviceStore, so injected users share that implementation's
 * storage. Most calls take a HoboDevice; the model, bottom sensor and header calls take a serial
 * string instead.
 */
package com.dalmetor.hobo;

import android.location.Location;

import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Keeps track of previously-seen devices, keyed by serial number. Closeable, so a store prepared
 * with open() is released through close(). getLabel and getGroupName give "" when none is stored;
 * getPasskey and getLocation may give null.
 */
public interface DeviceStore extends Closeable {

    public void open();

    public void recordScan(HoboDevice device);

    public int deleteDevice(HoboDevice device);

    /**
     * Records a connection together with the label, position and firmware known at that moment,
     * all in one call.
     */
    public void recordConnection(HoboDevice device, String label, double latitude, double longitude, String firmware);

    /**
     * Takes many devices at once, unlike the single-device update methods.
     */
    public void update(Collection<HoboDevice> devices);

    public void updateFavoriteFlag(HoboDevice device, boolean favorite);

    public void updateFirmware(HoboDevice device, String firmware);

    public void updateGroupName(HoboDevice device, String groupName);

    public void updateLabel(HoboDevice device, String label);

    public String getModelNumber(String serial);

    public boolean getFavoriteFlag(HoboDevice device);

    public String getGroupName(HoboDevice device);

    public String getLabel(HoboDevice device);

    public Location getLocation(HoboDevice device);

    public String getFirmware(HoboDevice device);

    public boolean getConnected(HoboDevice device);

    public List<HoboDevice> getAllFavorites();

    public List<HoboDevice> findDevicesSeenInLastDay();

    public void close() throws IOException;

    public void updatePasskey(HoboDevice device, String passkey);

    public void updateLastConnectTime(HoboDevice device);

    public String getPasskey(HoboDevice device);

    public String getLastConnectTime(HoboDevice device);

    public void removeGroup(String group);

    /**
     * Separate record, get and remove calls keep the current bottom sensor properties apart from
     * the launched ones recorded further down.
     */
    public void recordBottomSensorProperties(String serial, RemoteWaterSensorLoggerProperties bottomSensorProperties);

    public RemoteWaterSensorLoggerProperties getBottomSensorProperties(String serial);

    public void removeBottomSensorProperties(String serial);

    /**
     * Stores a header string for the serial, read back by getBackupHeader and dropped by
     * removeBackupHeader.
     */
    public void backupHeader(String serial, String header);

    public String getBackupHeader(String serial);

    public void removeBackupHeader(String serial);

    public void recordLaunchedBottomSensorProperties(String serial, RemoteWaterSensorLoggerProperties bottomSensorProperties);

    public RemoteWaterSensorLoggerProperties getLaunchedBottomSensorProperties(String serial);

    public void removeLaunchedBottomSensorProperties(String serial);
}
