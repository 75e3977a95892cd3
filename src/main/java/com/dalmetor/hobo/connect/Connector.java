package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.HoboDevice;

/**
 * A simple interface for connecting to devices.
 */
public interface Connector {
    void connectTo(HoboDevice device);
    void disconnect();
    /**
     * Reports whether a connection attempt started by connectTo is still under way.
     */
    boolean isConnecting();
}
