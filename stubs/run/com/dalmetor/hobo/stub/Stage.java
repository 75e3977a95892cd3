// Sets the scene for a run: the phone's Bluetooth and permissions, and the stand-in devices in range.
package com.dalmetor.hobo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.dalmetor.hobo.stub.ble.BleScene;

import org.robolectric.RuntimeEnvironment;

public final class Stage {

    private static BleScene ble;

    private Stage() {
    }

    /**
     * Turns Bluetooth on and grants the location and Bluetooth permissions a user would grant, then puts
     * the stand-in devices in range. {@code devices} is a BleScene spec: comma-separated
     * {@code kind:MODEL:SERIAL[:option...]} with kind logger, locked (password as first option), dfu,
     * securedfu or gateway, for example
     * "logger:MX2301:20123456,locked:MX1101:20123457:1234,gateway:MXGTW1:20200001,dfu:MX2201:20123458";
     * empty gives one logger, one locked logger and one gateway.
     */
    public static void prepare(Phone phone, String devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ble = BleScene.parse(devices);
        ble.install();
    }

    /** The stand-in devices of the last prepare, for checks (logging started, password set, gateway name...). */
    public static BleScene ble() {
        return ble;
    }
}
