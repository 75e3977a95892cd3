// Stand-in for the BLE logger/gateway device: the radio link between the app's BluetoothGatt and one simulated device.
package com.dalmetor.hobo.stub.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sits between Robolectric's BluetoothGatt and the app's callback. Robolectric runs every GATT callback
 * synchronously on the thread that made the call (main, the keep-alive executor, Rx io); a radio
 * does not, so every callback is re-posted to the main looper in order. After the app has seen the
 * write of a characteristic, the device's answer goes out as notifications on the main looper, each
 * one only while the link is up and the app has enabled notifications on that characteristic.
 */
final class GattLink extends BluetoothGattCallback {

    /** Android's status when a connection attempt to an absent device gives up. */
    static final int GATT_ERROR = 133;

    private final FakeBlePeripheral device;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile boolean ended;
    private volatile int disconnectStatus = BluetoothGatt.GATT_SUCCESS;

    GattLink(FakeBlePeripheral device, BluetoothGatt gatt, BluetoothGattCallback app) {
        this.device = device;
        this.gatt = gatt;
        this.app = app;
    }

    BluetoothGatt gatt() {
        return gatt;
    }

    boolean isLive() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        return !ended && shadow.isConnected() && !shadow.isClosed();
    }

    boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
    }

    /** Reports the connection once connectGatt has returned, as the radio would. */
    void connectSoon(String address) {
        main.post(() -> {
            if (!ended && !shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(address);
            }
        });
    }

    /** An attempt to reach a device that is out of range fails after the given time. */
    void failLater(long millis) {
        main.postDelayed(() -> {
            if (!ended && !shadowOf(gatt).isClosed()) {
                ended = true;
                app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, millis);
    }

    /** The device ends the connection (out of range, reboot) with the status Android would report. */
    void end(String address, int status) {
        if (ended) {
            return;
        }
        disconnectStatus = status;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isConnected()) {
            shadow.notifyDisconnection(address);
        } else if (!shadow.isClosed()) {
            // Still connecting: the attempt fails.
            main.post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
        ended = true;
    }

    /** Sends one notification from the device on the main looper, after what is already queued. */
    void notifyLater(UUID characteristic, byte[] value) {
        byte[] copy = value.clone();
        main.post(() -> notifyNow(characteristic, copy));
    }

    private void notifyNow(UUID characteristicId, byte[] value) {
        if (!isLive() || !notifying.contains(characteristicId)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = find(characteristicId);
        if (characteristic != null) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private BluetoothGattCharacteristic find(UUID characteristicId) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- callbacks from Robolectric

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        int reported = newState == BluetoothProfile.STATE_DISCONNECTED && disconnectStatus != BluetoothGatt.GATT_SUCCESS
                ? disconnectStatus : status;
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ended = true;
        }
        main.post(() -> {
            app.onConnectionStateChange(g, reported, newState);
            device.onLinkStateChanged(this, newState);
        });
    }

    /** Hands a callback to the app on the main looper, unless the app has closed the gatt by then (Android
     * then unregisters its callback). */
    private void deliver(Runnable callback) {
        main.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        deliver(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        byte[] value = descriptor.getValue();
        boolean enable = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        deliver(() -> {
            if (enable) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(g, descriptor, status);
        });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        deliver(() -> app.onDescriptorRead(g, descriptor, status, value));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // The bytes are taken now: the app may set the next value on this characteristic at once.
        byte[] written = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        UUID id = characteristic.getUuid();
        deliver(() -> {
            app.onCharacteristicWrite(g, characteristic, status);
            if (isLive()) {
                List<FakeBlePeripheral.Notification> answer = device.onWrite(id, written);
                for (FakeBlePeripheral.Notification notification : answer) {
                    notifyLater(notification.characteristic, notification.value);
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        deliver(() -> app.onCharacteristicRead(g, characteristic, value, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        deliver(() -> app.onCharacteristicRead(g, characteristic, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        deliver(() -> app.onReadRemoteRssi(g, rssi, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        deliver(() -> app.onMtuChanged(g, mtu, status));
    }
}
