package com.dalmetor.hobo.connect;

/**
 * Interface to listen for asynchronous state changes to the Bluetooth adapter.
 */
public interface BluetoothListener {
    /**
     * Called asynchronously; enabled carries the adapter's new on/off state.
     */
    void onStateChange(boolean enabled);
}
