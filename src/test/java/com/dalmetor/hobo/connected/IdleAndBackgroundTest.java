package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.assertShowing;
import static com.dalmetor.hobo.connected.Session.showing;
import static com.dalmetor.hobo.connected.Session.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class IdleAndBackgroundTest {

    /** The home button while connected drops the session; back in the app, the device list is shown. */
    @Test
    public void backgroundDropsTheSession() {
        Phone phone = Session.connect("", "20123456");
        phone.home();
        until(phone, () -> !Stage.ble().logger("20123456").isConnected(), 10_000);
        phone.resume();
        assertTrue(phone.top() instanceof ConnectActivity);
        assertShowing(phone, "The connection to SN 20123456 was closed.");
    }

    /**
     * 120 s without a touch opens the countdown; 60 s later the session closes and the device list
     * says why. Both timers run on the wall clock, so this takes three real minutes.
     */
    @Test
    public void idleSessionTimesOut() {
        Phone phone = Session.connect("", "20123456");
        until(phone, () -> showing(phone, "Still There?"), 130_000);
        until(phone, () -> showing(phone, "close in 5") && Stage.ble().logger("20123456").isConnected(), 10_000);
        until(phone, () -> phone.top() instanceof ConnectActivity && showing(phone, "disconnected because of inactivity"), 70_000);
        assertFalse(Stage.ble().logger("20123456").isConnected());
    }
}
