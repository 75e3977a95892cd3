package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.assertShowing;
import static com.dalmetor.hobo.connected.Session.showing;
import static com.dalmetor.hobo.connected.Session.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class ConnectedLoggerTest {

    /** B1: the connected screen shows the logger and its live readings, which the keep-alive refreshes. */
    @Test
    public void liveStatusIsKeptUpToDate() {
        Phone phone = Session.connect("", "20123456");
        assertShowing(phone, "MX2301");
        assertShowing(phone, "Configured, Logging");
        assertTrue(phone.texts().stream().anyMatch(t -> t.matches("7\\d\\.\\d\\d °F")));
        Stage.ble().logger("20123456").setTemperature(30.0);
        until(phone, () -> phone.texts().stream().anyMatch(t -> t.matches("8\\d\\.\\d\\d °F")), 20_000);
        assertTrue(phone.top() instanceof ConnectedActivity);
    }
}
