// Stand-in for the BLE logger/gateway device: what every simulated device shares (radio presence, advertising, GATT link, key exchange).
package com.dalmetor.hobo.stub.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.Model;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A device in radio range of the phone. {@link #install()} makes the phone's BluetoothAdapter hand
 * out this device for its address and hooks its GATT connections; the device then advertises on the
 * main looper (every second by default) to every scan the app has running, and stops advertising
 * while it is connected. All device logic runs on the main looper.
 */
public abstract class FakeBlePeripheral {

    static final UUID CMD_SERVICE = UUID.fromString("65e16e4f-ed4e-4641-ac49-83ccbce6cbcf");
    static final UUID CMD_CHARACTERISTIC = UUID.fromString("65e16f4f-ed4e-4641-ac49-83ccbce6cbcf");
    static final UUID CMD_DATA_CHARACTERISTIC = UUID.fromString("65e16f52-ed4e-4641-ac49-83ccbce6cbcf");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FW_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID SW_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    static final UUID SECURE_DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID SECURE_CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID SECURE_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID LEGACY_DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID LEGACY_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID LEGACY_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    /** Status Android reports when the peer stops answering (out of range). */
    public static final int STATUS_CONNECTION_TIMEOUT = 8;
    /** Status Android reports when the peer ends the connection (for example to reboot). */
    public static final int STATUS_REMOTE_TERMINATED = 19;

    /** A notification the device sends on one of its characteristics. */
    static final class Notification {
        final UUID characteristic;
        final byte[] value;

        Notification(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    protected final Model model;
    protected final int serial;
    private final String address;
    private Handler main;
    private final Runnable advertiser = this::advertiseTick;
    private final SecureRandom random = new SecureRandom();
    private BluetoothDevice device;
    private GattLink link;
    private boolean installed;
    private boolean inRange = true;
    private int rssi = -60;
    private long advertIntervalMs = 1000;
    private int advertisementsSent;
    private int connections;
    // Diffie-Hellman parameters of the firmware; the app's HoboConfig binds the same numbers.
    private BigInteger dhModulus = BigInteger.valueOf(Integer.MAX_VALUE);
    private BigInteger dhBase = BigInteger.valueOf(7);
    private Integer sessionKey;

    protected FakeBlePeripheral(Model model, int serial) {
        this.model = model;
        this.serial = serial;
        // A stable, valid MAC address per serial number.
        this.address = String.format("C0:%02X:%02X:%02X:%02X:%02X", model.pid() & 0xFF,
                (serial >>> 24) & 0xFF, (serial >>> 16) & 0xFF, (serial >>> 8) & 0xFF, serial & 0xFF);
    }

    // ---------------------------------------------------------------- what a device defines

    /** The raw scan record the device sends now. */
    protected abstract byte[] advertisement();

    /** Fresh GATT services for a new connection. */
    protected abstract List<BluetoothGattService> services();

    /** The notifications answering a write on a characteristic (called on the main looper). */
    protected abstract List<Notification> onWrite(UUID characteristic, byte[] value);

    /** Called on every advertising tick, before the record is built: the device's own clock. */
    protected void tick() {
    }

    /** A new connection is being set up: forget per-connection state. */
    protected void onConnecting() {
    }

    // ---------------------------------------------------------------- presence

    /** Puts the device in range of the phone: Bluetooth must already be on (Stage does that). */
    public void install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(String.valueOf(serial));
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        installed = true;
        mainHandler().removeCallbacks(advertiser);
        mainHandler().post(advertiser);
    }

    /** Takes the device away for good. */
    public void uninstall() {
        installed = false;
        mainHandler().removeCallbacks(advertiser);
        endConnection(STATUS_CONNECTION_TIMEOUT);
        if (device != null) {
            shadowOf(device).setGattConnectionInterceptor(null);
        }
    }

    /** The device goes out of range: an open connection drops and it is no longer seen. */
    public void dropConnection() {
        inRange = false;
        endConnection(STATUS_CONNECTION_TIMEOUT);
    }

    /** The device comes back into range. */
    public void comeBack() {
        inRange = true;
    }

    public boolean isInRange() {
        return inRange;
    }

    public boolean isConnected() {
        return link != null && link.isLive();
    }

    public String address() {
        return address;
    }

    public String serial() {
        return Integer.toString(serial);
    }

    public String model() {
        return model.name();
    }

    public int advertisementsSent() {
        return advertisementsSent;
    }

    /** How many times the app has opened a connection to this device. */
    public int connections() {
        return connections;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (link != null) {
            shadowOf(link.gatt()).setRssi(rssi);
        }
    }

    public void setAdvertisingInterval(long millis) {
        advertIntervalMs = Math.max(millis, 20);
    }

    /** The firmware's Diffie-Hellman modulus and base (defaults 2^31-1 and 7). */
    public void setDiffieHellman(int modulus, int base) {
        dhModulus = BigInteger.valueOf(modulus);
        dhBase = BigInteger.valueOf(base);
    }

    protected long now() {
        return SystemClock.elapsedRealtime();
    }

    private Handler mainHandler() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    /** Runs an action of the device's own after a delay (on the main looper). */
    protected void later(Runnable action, long millis) {
        mainHandler().postDelayed(action, millis);
    }

    /** The device ends the connection itself, reported with the given status. */
    protected void endConnection(int status) {
        if (link != null) {
            link.end(address, status);
        }
    }

    /** Sends notifications outside the answer to a write (for example a reboot notice). */
    protected void send(List<Notification> notifications) {
        if (link != null && link.isLive()) {
            for (Notification notification : notifications) {
                link.notifyLater(notification.characteristic, notification.value);
            }
        }
    }

    void onLinkStateChanged(GattLink from, int state) {
        if (from == link && state == BluetoothProfile.STATE_DISCONNECTED) {
            sessionKey = null;
        }
    }

    // ---------------------------------------------------------------- advertising

    private void advertiseTick() {
        if (!installed) {
            return;
        }
        tick();
        if (inRange && !isConnected()) {
            advertiseNow();
        }
        mainHandler().postDelayed(advertiser, advertIntervalMs);
    }

    /** Delivers one advertisement to every scan running now. */
    public void advertiseNow() {
        if (device == null) {
            return;
        }
        byte[] record = advertisement();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : scanCallbacks(scanner)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                advertisementsSent++;
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
            advertisementsSent++;
        }
    }

    private static List<ScanCallback> scanCallbacks(BluetoothLeScanner scanner) {
        // The app's scan poller thread starts scans while this runs on the main thread.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                Set<ScanCallback> callbacks = shadowOf(scanner).getScanCallbacks();
                return new ArrayList<>(callbacks);
            } catch (ConcurrentModificationException busy) {
                Thread.yield();
            }
        }
        return new ArrayList<>();
    }

    // ---------------------------------------------------------------- connections

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (link != null && link.isLive()) {
            link.end(address, STATUS_CONNECTION_TIMEOUT);
        }
        link = new GattLink(this, gatt, app);
        shadow.setGattCallback(link);
        if (!inRange || !installed) {
            link.failLater(30_000);
            return;
        }
        connections++;
        onConnecting();
        for (BluetoothGattService service : services()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
            shadow.addDiscoverableService(service);
        }
        shadow.setRssi(rssi);
        link.connectSoon(address);
    }

    /** The app has notifications on for this characteristic on the current connection. */
    protected boolean isNotifying(UUID characteristic) {
        return link != null && link.isNotifying(characteristic);
    }

    // ---------------------------------------------------------------- GATT building blocks

    static BluetoothGattService service(UUID id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A characteristic; one that notifies gets its configuration descriptor (2902). */
    static BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** A readable characteristic holding a decimal number as UTF-8 text. */
    static BluetoothGattCharacteristic decimal(UUID id, int value) {
        BluetoothGattCharacteristic characteristic = characteristic(id, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic.setValue(Integer.toString(value).getBytes(StandardCharsets.UTF_8));
        return characteristic;
    }

    /** The command service every logger and gateway has. */
    static BluetoothGattService commandService() {
        int commandProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return service(CMD_SERVICE,
                characteristic(CMD_CHARACTERISTIC, commandProperties),
                characteristic(CMD_DATA_CHARACTERISTIC, commandProperties | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
    }

    // ---------------------------------------------------------------- key exchange and session cipher

    /** KEYCOMMAND: takes A (little-endian at request[5..9)), keeps K = A^b mod p, answers B little-endian. */
    protected byte[] keyExchange(byte[] request) {
        BigInteger theirs = BigInteger.valueOf(OnsetFrames.le32(request, 5) & 0xFFFFFFFFL);
        BigInteger secret = BigInteger.valueOf(1 + random.nextInt(Short.MAX_VALUE - 1));
        sessionKey = theirs.modPow(secret, dhModulus).intValue();
        return OnsetFrames.le32Bytes(dhBase.modPow(secret, dhModulus).intValue());
    }

    protected boolean hasSessionKey() {
        return sessionKey != null;
    }

    /** K as the four big-endian bytes OnsetUtil.encryptPasskey takes. */
    protected byte[] sessionKeyBytes() {
        return OnsetFrames.be32Bytes(sessionKey == null ? 0 : sessionKey);
    }

    /**
     * The session cipher of OnsetUtil, keyed with this device's own K. OnsetUtil XORs data with a
     * keystream drawn from the key (so it encrypts and decrypts alike); encryptData reads the key from
     * a static the app sets, while encryptPasskey takes it as an argument. Encrypting NUL characters
     * with encryptPasskey gives the keystream itself, so the device never borrows the app's key.
     */
    protected byte[] sessionCipher(byte[] data) {
        byte[] keystream = OnsetUtil.encryptPasskey(new String(new char[data.length]), sessionKeyBytes());
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ keystream[i]);
        }
        return out;
    }
}
