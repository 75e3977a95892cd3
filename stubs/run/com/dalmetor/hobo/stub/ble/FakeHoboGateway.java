// Stand-in for the BLE logger/gateway device: a gateway with its name, cloud account, network settings and command answers.
package com.dalmetor.hobo.stub.ble;

import android.bluetooth.BluetoothGattService;

import com.dalmetor.hobo.GatewayAdvertisement;
import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.gateway.GatewayResponseCode;
import com.dalmetor.hobo.gateway.ConnectionTestResult;
import com.dalmetor.hobo.gateway.WiFiConnectionState;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * A gateway (MXGTW1). Requests are {@code 01 01 len 80 sub ...}; every answer goes through the
 * app's packet processor as {@code [80][sub][response code (2)][data]}. Values a command needs
 * (user name, password, label, Wi-Fi settings, time zone id) arrive first in SETDATA packets.
 */
public class FakeHoboGateway extends FakeBlePeripheral {

    private static final int GATEWAY = 0x80;
    private static final int AD_VERSION = 5;
    /** A Wi-Fi network accepts a WPA2 passphrase of 8 characters or more. */
    private static final int WPA_MINIMUM = 8;
    private static final long NETWORK_TEST_MS = 3000;

    private final Map<Integer, byte[]> pendingData = new TreeMap<>();
    private final List<String> dnsAddresses = new ArrayList<>();
    private Integer accountPassKey;
    private boolean authenticated;
    private String name;
    private String firmwareVersion = "2.3.0";
    private boolean configured;
    private boolean running;
    private boolean credentialsAccepted;
    private GatewayAdvertisement.NetworkState networkState = GatewayAdvertisement.NetworkState.NO_INTERNET;
    private GatewayStatus.NetworkType networkType = GatewayStatus.NetworkType.ETHERNET;
    private String userName = "";
    private String password = "";
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    private int zoneHours;
    private int zoneMinutes;
    private String zoneId = "";
    private String wifiSsid = "";
    private String wifiPassword = "";
    private WiFiConnectionState wifiState = WiFiConnectionState.UNKNOWN;
    private boolean dhcp = true;
    private String ipAddress = "";
    private String subnetMask = "";
    private String routerAddress = "";
    private long networkTestStartedAt = -1;
    /** Wall-clock start of the test too: the phone's looper clock stands still while the app sleeps on its main thread. */
    private long networkTestStartedAtWall;
    private int lastOffloadSeconds;
    private int lastContactSeconds;
    private IntSupplier loggersInRange = () -> 0;

    public FakeHoboGateway(int serial) {
        super(Model.MXGTW1, serial);
        name = "Gateway " + serial;
    }

    // ---------------------------------------------------------------- set-up and checks for tests

    /** Locks the gateway to a cloud account: the app must then present the account's gateway passkey. */
    public void lockToAccount(Integer accountPassKey) {
        this.accountPassKey = accountPassKey;
    }

    public boolean isLocked() {
        return accountPassKey != null;
    }

    /** How many loggers the gateway hears (the scene counts its loggers in range). */
    public void setLoggersInRange(IntSupplier loggersInRange) {
        this.loggersInRange = loggersInRange;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public String name() {
        return name;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isRunning() {
        return running;
    }

    public String userName() {
        return userName;
    }

    public String password() {
        return password;
    }

    public String timeZoneId() {
        return zoneId;
    }

    /** The zone's standard offset as last sent: hours and minutes. */
    public int[] timeZoneOffset() {
        return new int[]{zoneHours, zoneMinutes};
    }

    public float latitude() {
        return latitude;
    }

    public float longitude() {
        return longitude;
    }

    public String wifiSsid() {
        return wifiSsid;
    }

    public GatewayStatus.NetworkType networkType() {
        return networkType;
    }

    public GatewayAdvertisement.NetworkState networkState() {
        return networkState;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public String ipAddress() {
        return ipAddress;
    }

    public List<String> dnsAddresses() {
        return new ArrayList<>(dnsAddresses);
    }

    // ---------------------------------------------------------------- the clock

    @Override
    protected void tick() {
        if (running && networkState == GatewayAdvertisement.NetworkState.STABLE) {
            lastContactSeconds = wallSeconds();
            if (loggersInRange.getAsInt() > 0) {
                lastOffloadSeconds = lastContactSeconds;
            }
        }
    }

    private static int wallSeconds() {
        return (int) (DateTime.now().getMillis() / 1000);
    }

    private int statusFlags() {
        return (configured ? 0x01 : 0) | (running ? 0x02 : 0) | (networkState.ordinal() << 2);
    }

    // ---------------------------------------------------------------- radio

    @Override
    protected byte[] advertisement() {
        return OnsetAdvert.normal(AD_VERSION, serial, model.pid(), isLocked() ? 0x01 : 0x00, statusFlags(), 0, new byte[0]);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(commandService());
    }

    @Override
    protected void onConnecting() {
        authenticated = false;
        pendingData.clear();
    }

    @Override
    protected List<Notification> onWrite(UUID characteristic, byte[] request) {
        if (!CMD_CHARACTERISTIC.equals(characteristic) || request.length < 5 || request[0] != 1 || request[1] != 1) {
            return Collections.emptyList();
        }
        int cmd = OnsetFrames.u8(request, 3);
        int sub = OnsetFrames.u8(request, 4);
        if (cmd == 0x04 && sub == 0x09) {
            return packets(0x04, 0x09, 0, keyExchange(request));
        }
        if (cmd == 0x05 && sub == 0x1C) {
            return authenticate(request);
        }
        if (cmd != GATEWAY) {
            return packets(cmd, sub, 0x01, new byte[0]);
        }
        if (isLocked() && !authenticated) {
            return reply(sub, GatewayResponseCode.ERROR, new byte[0]);
        }
        try {
            return command(sub, request);
        } catch (JSONException e) {
            return reply(sub, GatewayResponseCode.ERROR, new byte[0]);
        }
    }

    private List<Notification> authenticate(byte[] request) {
        byte[] key = OnsetFrames.range(request, 6, 6 + OnsetFrames.u8(request, 2) - 4);
        boolean ok = !isLocked() || (hasSessionKey() && Arrays.equals(key,
                OnsetUtil.encryptPasskey(OnsetUtil.generateHOBOlinkPassKey(Integer.toString(serial), accountPassKey), sessionKeyBytes())));
        authenticated = ok;
        return packets(0x05, 0x1C, ok ? 0 : 0x01, new byte[0]);
    }

    private List<Notification> command(int sub, byte[] request) throws JSONException {
        switch (sub) {
            case 0x19:
                return reply(sub, GatewayResponseCode.OK, status());
            case 0x0E: {
                byte[] text = name.getBytes(StandardCharsets.UTF_8);
                return reply(sub, GatewayResponseCode.OK, OnsetFrames.concat(OnsetFrames.be16Bytes(text.length), text));
            }
            case 0x1C:
                return reply(sub, GatewayResponseCode.OK, new byte[]{(byte) networkType.ordinal()});
            case 0x10: {
                int index = OnsetFrames.be16(request, 5);
                int size = OnsetFrames.be16(request, 7);
                if (index == 0) {
                    pendingData.clear();
                }
                pendingData.put(index, OnsetFrames.range(request, 9, 9 + size));
                return ok(sub);
            }
            case 0x12:
                userName = takePending();
                credentialsAccepted = false;
                return ok(sub);
            case 0x13:
                password = takePending();
                credentialsAccepted = false;
                return ok(sub);
            case 0x15: {
                String label = takePending();
                if (label.isEmpty()) {
                    return reply(sub, GatewayResponseCode.ERROR, new byte[0]);
                }
                name = label;
                return ok(sub);
            }
            case 0x14:
                credentialsAccepted = !userName.isEmpty() && !password.isEmpty();
                return reply(sub, credentialsAccepted ? GatewayResponseCode.OK : GatewayResponseCode.ERROR, new byte[0]);
            case 0x1B: {
                ByteBuffer floats = ByteBuffer.wrap(OnsetFrames.range(request, 5, 13)).order(ByteOrder.LITTLE_ENDIAN);
                latitude = floats.getFloat();
                longitude = floats.getFloat();
                return ok(sub);
            }
            case 0x1D:
                zoneHours = (short) OnsetFrames.be16(request, 5);
                zoneMinutes = (short) OnsetFrames.be16(request, 7);
                zoneId = takePending();
                return ok(sub);
            case 0x17:
                configured = true;
                return ok(sub);
            case 0x18:
                if (!configured) {
                    return reply(sub, GatewayResponseCode.ERROR, new byte[0]);
                }
                running = true;
                networkState = !credentialsAccepted ? GatewayAdvertisement.NetworkState.INVALID_AUTH
                        : networkUsable() ? GatewayAdvertisement.NetworkState.STABLE : GatewayAdvertisement.NetworkState.NO_INTERNET;
                tick();
                return ok(sub);
            case 0x09:
                wifiSsid = takePending();
                return ok(sub);
            case 0x0A:
                wifiPassword = takePending();
                return ok(sub);
            case 0x0B:
                networkType = GatewayStatus.NetworkType.WIFI;
                // Wi-Fi state here comes from the settings alone: any SSID with a passphrase of at
                // least WPA_MINIMUM characters counts as connected, with no upper limit and no
                // network actually joined, whereas WPA2 accepts only passphrases of 8 to 63
                // characters.
                wifiState = wifiSsid.isEmpty() ? WiFiConnectionState.UNKNOWN
                        : wifiPassword.length() < WPA_MINIMUM ? WiFiConnectionState.INVALID_PASSWORD : WiFiConnectionState.CONNECTED;
                return ok(sub);
            case 0x06:
                networkType = GatewayStatus.NetworkType.ETHERNET;
                return ok(sub);
            case 0x0D: {
                JSONObject wifi = new JSONObject().put("ssid", wifiSsid).put("password", wifiPassword);
                // The whole answer is sent under the session cipher; the app decrypts it before reading the JSON.
                byte[] plain = payload(sub, GatewayResponseCode.OK, withLength(wifi.toString()));
                return packets(GATEWAY, sub, 0, sessionCipher(plain));
            }
            case 0x08: {
                JSONArray dns = new JSONArray();
                for (String address : dnsAddresses) {
                    dns.put(address);
                }
                JSONObject ethernet = new JSONObject().put("macAddress", address()).put("dhcpEnabled", dhcp)
                        .put("ipAddress", ipAddress).put("subnetMask", subnetMask).put("routerAddress", routerAddress)
                        .put("dnsAddresses", dns);
                return reply(sub, GatewayResponseCode.OK, withLength(ethernet.toString()));
            }
            case 0x01:
                dhcp = OnsetFrames.u8(request, 5) == 1;
                return ok(sub);
            case 0x02:
                ipAddress = text(request);
                return ok(sub);
            case 0x03:
                subnetMask = text(request);
                return ok(sub);
            case 0x04:
                routerAddress = text(request);
                return ok(sub);
            case 0x05:
                dnsAddresses.add(text(request));
                return ok(sub);
            case 0x22:
                ipAddress = dotted(request);
                return ok(sub);
            case 0x23:
                subnetMask = dotted(request);
                return ok(sub);
            case 0x24:
                routerAddress = dotted(request);
                return ok(sub);
            case 0x25:
                dnsAddresses.add(dotted(request));
                return ok(sub);
            case 0x07:
                networkTestStartedAt = now();
                networkTestStartedAtWall = System.currentTimeMillis();
                return ok(sub);
            case 0x20: {
                ConnectionTestResult result = networkTestStartedAt < 0 ? ConnectionTestResult.FAILURE
                        : Math.max(now() - networkTestStartedAt, System.currentTimeMillis() - networkTestStartedAtWall)
                                < NETWORK_TEST_MS ? ConnectionTestResult.PENDING
                        : networkUsable() ? ConnectionTestResult.SUCCESS : ConnectionTestResult.FAILURE;
                return reply(sub, GatewayResponseCode.OK, new byte[]{result.responseValue()});
            }
            case 0x1F:
                return reply(sub, GatewayResponseCode.OK, new byte[]{wifiState.responseValue()});
            case 0x1E:
                return reply(sub, GatewayResponseCode.OK, new byte[]{(byte) (wifiState == WiFiConnectionState.CONNECTED ? 1 : 0)});
            default:
                return reply(sub, GatewayResponseCode.ERROR, new byte[0]);
        }
    }

    /** [flags][last offload (4)][last contact (4)][loggers in range (2)][status (2)][firmware length (2)][firmware]. */
    private byte[] status() {
        byte[] firmware = firmwareVersion.getBytes(StandardCharsets.UTF_8);
        return OnsetFrames.concat(new byte[]{(byte) statusFlags()},
                OnsetFrames.be32Bytes(lastOffloadSeconds),
                OnsetFrames.be32Bytes(lastContactSeconds),
                OnsetFrames.be16Bytes(loggersInRange.getAsInt()),
                OnsetFrames.be16Bytes(GatewayStatus.GatewayStatusIdentifier.GATEWAY_OK.ordinal()),
                OnsetFrames.be16Bytes(firmware.length),
                firmware);
    }

    private boolean networkUsable() {
        return networkType == GatewayStatus.NetworkType.WIFI ? wifiState == WiFiConnectionState.CONNECTED
                : dhcp || !ipAddress.isEmpty();
    }

    /** The value the SETDATA packets since the last consuming command spell, in packet order. */
    private String takePending() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : pendingData.values()) {
            value.write(part, 0, part.length);
        }
        pendingData.clear();
        return new String(value.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A text argument: length (2, big-endian) then UTF-8. */
    private static String text(byte[] request) {
        int length = OnsetFrames.be16(request, 5);
        return new String(OnsetFrames.range(request, 7, 7 + length), StandardCharsets.UTF_8);
    }

    private static String dotted(byte[] request) {
        return OnsetFrames.u8(request, 5) + "." + OnsetFrames.u8(request, 6) + "." + OnsetFrames.u8(request, 7) + "." + OnsetFrames.u8(request, 8);
    }

    private static byte[] withLength(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        return OnsetFrames.concat(OnsetFrames.be16Bytes(text.length), text);
    }

    private List<Notification> ok(int sub) {
        return reply(sub, GatewayResponseCode.OK, new byte[0]);
    }

    private static byte[] payload(int sub, GatewayResponseCode code, byte[] data) {
        return OnsetFrames.concat(new byte[]{(byte) GATEWAY, (byte) sub}, codeBytes(code), data);
    }

    private static List<Notification> reply(int sub, GatewayResponseCode code, byte[] data) {
        return packets(GATEWAY, sub, 0, payload(sub, code, data));
    }

    private static List<Notification> packets(int cmd, int sub, int status, byte[] payload) {
        List<Notification> out = new ArrayList<>();
        for (byte[] packet : OnsetFrames.frame(cmd, sub, status, payload)) {
            out.add(new Notification(CMD_CHARACTERISTIC, packet));
        }
        return out;
    }

    /** The two bytes the app's GatewayResponseCode reads as {@code code}. */
    static byte[] codeBytes(GatewayResponseCode code) {
        for (int first = 0; first < 256; first++) {
            byte[] candidate = {(byte) first, 0};
            if (GatewayResponseCode.fromCode(candidate).orElse(null) == code) {
                return candidate;
            }
        }
        throw new IllegalStateException("no two-byte code for " + code);
    }

    @Override
    public String toString() {
        return "gateway " + serial + " '" + name + "'" + (isLocked() ? " (locked)" : "");
    }
}
