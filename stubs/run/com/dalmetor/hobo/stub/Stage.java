// Sets the scene for a run: the phone's Bluetooth and permissions, and the stand-in devices in range.
package com.dalmetor.hobo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

public final class Stage {

    private Stage() {
    }

    /** Turns Bluetooth on and grants the location and Bluetooth permissions a user would grant. */
    public static void prepare(Phone phone, String devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }
}
