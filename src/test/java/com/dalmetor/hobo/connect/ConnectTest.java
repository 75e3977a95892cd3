/*
 * Robolectric tests that drive a simulated phone from the device list into logger and gateway
 * sessions, then check both the screen on top and the fake Bluetooth devices' link state. Each
 * test first stages devices for its own Phone, then launches, and waits with the Steps helpers,
 * which advance phone time in 100 ms steps. The first test connects to an open logger, to a
 * password-locked one and to a gateway in turn. The second drops a live link and checks that the
 * list explains why the session ended.
 */
package com.dalmetor.hobo.connect;

import static com.dalmetor.hobo.connect.Steps.until;
import static com.dalmetor.hobo.connect.Steps.untilShown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.connected.ConnectedActivity;
import com.dalmetor.hobo.connected.GatewayConnectedActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Connecting to loggers (password-locked too) and gateways, and why a session ended. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class ConnectTest {

    private final Phone phone = new Phone();

    @Test
    public void connectsToLoggersWithTheirPasswordAndToGateways() throws Exception {
        Stage.prepare(phone, "");
        phone.launch();
        // Waiting for the second serial ensures both rows are drawn before the first is tapped;
        // untilShown allows 20,000 ms of phone time, which is 200 rounds.
        untilShown(phone, "SN 20123457");
        phone.tap("SN 20123456");
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
        assertTrue(phone.texts().contains("Configured, Logging") && phone.texts().contains("MX2301"));
        // Back on the list the session is closed and the logger can be reached again.
        phone.back();
        // Leaving the connected screen must close the fake logger's link within 5,000 ms, which is
        // 50 rounds.
        until(phone, 5_000, () -> !Stage.ble().logger("20123456").isConnected());

        FakeHoboLogger locked = Stage.ble().logger("20123457");
        phone.tap("SN 20123457");
        untilShown(phone, "Enter the password for 20123457");
        phone.type("Password", "9999");
        phone.tap("OK");
        // The prompt showing again after 9999 is how a rejected password shows up; the next
        // assertion confirms no session was opened.
        untilShown(phone, "Enter the password for 20123457");
        assertFalse(phone.top() instanceof ConnectedActivity);
        phone.type("Password", "1234");
        phone.tap("OK");
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("MX1101"));
        assertTrue(locked.isConnected());
        phone.back();

        // useGateways signs in through the splash and switches the list to gateways, so gateway
        // rows appear only after it.
        Steps.useGateways(phone);
        untilShown(phone, "SN 20200001");
        phone.tap("SN 20200001");
        until(phone, 20_000, () -> phone.top() instanceof GatewayConnectedActivity && phone.texts().contains("MXGTW1"));
        assertTrue(Stage.ble().gateway("20200001").isConnected());
    }

    @Test
    public void aSessionLostOutOfRangeIsExplainedOnTheDeviceList() throws Exception {
        Stage.prepare(phone, "");
        phone.launch();
        untilShown(phone, "SN 20123456");
        phone.tap("SN 20123456");
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
        // Simulates the logger leaving range while its session is open, without going back first.
        Stage.ble().logger("20123456").dropConnection();
        untilShown(phone, "The connection to SN 20123456 was lost.");
        // The app must fall back to the device list on its own and show the loss dialog there.
        assertTrue(phone.top() instanceof ConnectActivity);
        assertTrue(phone.texts().contains("Disconnected"));
        phone.tap("OK");
        // Dismissing the dialog leaves the device list showing.
        assertTrue(phone.texts().contains("Devices in Range"));
    }
}
