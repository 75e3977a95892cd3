/*
 * Drives the app through a simulated Phone against a fake BLE gateway from Stage. Each test first
 * runs connectToGateway, which signs in, lists devices, taps the gateway and waits for the
 * connected screen. The tests then check the status screen, configuration, Wi-Fi and Ethernet
 * settings, and input validation. Results are read back from the fake gateway. With the looper
 * paused, until advances phone time and wall time together, polling until a condition holds or its
 * bound expires.
 */
package com.dalmetor.hobo.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.connected.GatewayConnectedActivity;
import com.dalmetor.hobo.gateway.config.GatewayNetworkTypeActivity;
import com.dalmetor.hobo.settings.CredentialsActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/** A gateway's status, configuration, Wi-Fi and Ethernet, from the launcher through the screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class GatewayJobsTest {

    private final Phone phone = new Phone();
    /**
     * Set by connectToGateway, so each test must call that before using it.
     */
    private FakeHoboGateway gateway;

    /** Lets phone time and wall time pass (BLE answers, keep-alive and polls run on real threads) until done. */
    private void until(BooleanSupplier done, long boundMs) throws InterruptedException {
        // The bound is in wall time. On failure, the message names the top screen and its visible
        // texts to show where the flow stopped.
        long end = System.currentTimeMillis() + boundMs;
        while (!done.getAsBoolean()) {
            assertTrue("waited in vain on " + phone.top() + " " + phone.texts(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            phone.waitFor(100);
        }
    }

    private boolean shows(String text) {
        // Tests for a whole visible text. Partial matches elsewhere go through the string form of
        // the texts.
        return phone.texts().contains(text);
    }

    /** Launcher → Gateways → "Use Gateways" (sign in to HOBOlink) → device list → tap the gateway → connected. */
    private void connectToGateway() throws InterruptedException {
        Stage.prepare(phone, "");
        gateway = Stage.ble().gateway("20200001");
        assertTrue(phone.launch() instanceof ConnectActivity);
        phone.tap("right_button");
        phone.tap("Use Gateways");
        phone.type("username_value", "demo");
        phone.type("password_value", "demo");
        phone.tap("menu_action");
        // Leaving the credentials screen shows that sign-in has finished.
        until(() -> !(phone.top() instanceof CredentialsActivity), 10000);
        phone.tap("device_list_view_button");
        until(() -> shows("20200001"), 15000);
        phone.tap("20200001");
        // Waits for "Ethernet" as well, since the connected screen fills in the gateway status
        // only after connecting.
        until(() -> phone.top() instanceof GatewayConnectedActivity && shows("Ethernet"), 20000);
    }

    @Test
    public void statusShowsTheGatewayAndKeepsItFresh() throws Exception {
        connectToGateway();
        // "Loggers in range: 2" is the fake gateway's starting count. It is changed to 5 below to
        // test refreshing.
        assertTrue(phone.texts().containsAll(java.util.Arrays.asList(
                "Gateway 20200001", "20200001", "MXGTW1", "Not configured", "Loggers in range: 2", "Ethernet")));
        ImageView lock = (ImageView) phone.find("device_lock_status");
        assertEquals(R.drawable.unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());
        // The keep-alive brings the gateway's status in again.
        gateway.setLoggersInRange(() -> 5);
        // No action is taken, so the new count can only arrive through the keep-alive status
        // refresh.
        until(() -> shows("Loggers in range: 5"), 20000);
    }

    @Test
    public void configureSendsNameCredentialsLocationAndTimeZoneThenStarts() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.5);
        here.setLongitude(-70.6);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix lets configuration send a location. It is checked later as latitude
        // 41.5.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        connectToGateway();
        phone.tap("configure_gateway");
        phone.type("configure_name", "Barn");
        phone.tap("start_config");
        until(() -> shows("Configuration Complete"), 20000);
        phone.tap("OK");
        assertTrue(phone.top() instanceof GatewayConnectedActivity);
        assertTrue(shows("Barn"));
        assertEquals("Barn", gateway.name());
        assertTrue(gateway.isRunning());
        assertEquals("demo", gateway.userName());
        // Compared with a 0.001 tolerance because the gateway holds the latitude as a float.
        assertEquals(41.5f, gateway.latitude(), 0.001f);
        // The zone itself is not fixed by the test, so only its presence is checked.
        assertFalse(gateway.timeZoneId().isEmpty());
        // Back in the device list, the gateway's row shows the state it now advertises.
        phone.back();
        // After going back, the list row must change to "Running" to reflect what the gateway now
        // advertises.
        until(() -> phone.top() instanceof ConnectActivity && shows("Running"), 20000);
    }

    @Test
    public void wifiTakesThePhonesNetworkAppliesAndTestsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports SSIDs in quotes. The gateway must receive Farm without them, as checked
        // below.
        shadowOf(wifi).setSSID("\"Farm\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        connectToGateway();
        phone.tap("network_settings");
        phone.tap("right_button");
        phone.tap("network_layout");
        until(() -> shows("Wi-Fi Settings") && !shows("Getting Wi-Fi settings…"), 10000);
        // Tapping the phone's current network fills in its SSID, so only the password needs to be
        // typed.
        phone.tap("current_network_layout");
        phone.type("network_password", "secret123");
        phone.tap("menu_action");
        until(() -> shows("Success"), 20000);
        phone.tap("OK");
        assertTrue(phone.top() instanceof GatewayNetworkTypeActivity);
        assertEquals("Farm", gateway.wifiSsid());
        assertEquals(com.dalmetor.hobo.GatewayStatus.NetworkType.WIFI, gateway.networkType());
        // The device-list tab from the Wi-Fi screen closes the whole gateway session (result 26 handed up).
        phone.tap("network_layout");
        until(() -> shows("Farm"), 10000);
        phone.tap("device_list_view_button");
        // Checked immediately without waiting, so closing the gateway screens must happen on the
        // tap itself.
        assertTrue(phone.top() instanceof ConnectActivity);
    }

    @Test
    public void ethernetTakesAStaticAddressAndTestsIt() throws Exception {
        connectToGateway();
        phone.tap("network_settings");
        phone.tap("network_layout");
        until(() -> shows("Ethernet Settings") && !shows("Getting Ethernet settings…"), 10000);
        // Tapping the switch turns DHCP off, so isDhcp is expected to be false afterwards.
        phone.tap("ethernet_dhcp_switch");
        phone.type("ethernet_ip_address", "192.168.1.50");
        phone.type("ethernet_subnet_mask", "255.255.255.0");
        phone.type("ethernet_router_address", "192.168.1.1");
        phone.type("ethernet_dns_primary", "192.168.1.1");
        phone.tap("menu_action");
        until(() -> shows("Success"), 20000);
        phone.tap("OK");
        assertTrue(phone.top() instanceof GatewayNetworkTypeActivity);
        assertFalse(gateway.isDhcp());
        assertEquals("192.168.1.50", gateway.ipAddress());
        // Only the primary DNS field was typed, so the list holds a single address.
        assertEquals(java.util.Collections.singletonList("192.168.1.1"), gateway.dnsAddresses());
    }

    @Test
    public void networkScreensRefuseSettingsThatCannotWorkAndSendNothing() throws Exception {
        connectToGateway();
        phone.tap("network_settings");
        phone.tap("right_button");
        phone.tap("network_layout");
        until(() -> shows("Wi-Fi Settings") && !shows("Getting Wi-Fi settings…"), 10000);
        phone.type("network_label", "Farm");
        // "seven77" has seven characters, one short of the eight required.
        phone.type("network_password", "seven77");
        phone.tap("menu_action");
        // Checked without waiting, so the password rule is enforced on the phone before anything
        // goes to the gateway.
        assertTrue(shows("The Wi-Fi password must have at least 8 characters."));
        phone.tap("OK");
        phone.back();
        assertTrue(phone.top() instanceof GatewayConnectedActivity);
        phone.tap("network_settings");
        phone.tap("network_layout");
        until(() -> shows("Ethernet Settings") && !shows("Getting Ethernet settings…"), 10000);
        phone.tap("ethernet_dhcp_switch");
        // 300 exceeds the largest octet value of 255, which makes the address invalid.
        phone.type("ethernet_ip_address", "192.168.1.300");
        phone.type("ethernet_subnet_mask", "255.255.255.0");
        phone.tap("menu_action");
        assertTrue(phone.texts().toString(), shows("Invalid Settings"));
        assertTrue(phone.texts().toString().contains("192.168.1.300 is not a valid IP address."));
        // An empty SSID and DHCP still on show that neither rejected setting reached the gateway.
        assertEquals("", gateway.wifiSsid());
        assertTrue(gateway.isDhcp());
    }
}
