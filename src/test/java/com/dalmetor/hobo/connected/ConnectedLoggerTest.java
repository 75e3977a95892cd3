/*
 * Drives the connected screen end to end: each test launches the app through Session with a device
 * spec, taps the logger by serial and waits until ConnectedActivity shows its status, then taps
 * texts or view ids through Phone and checks both the screen's texts and the matching
 * FakeHoboLogger from Stage.ble(). Waits go through Session.until, which polls its condition
 * against a wall-clock limit while letting the phone's paused looper run, so slow background work
 * fails as a timeout that lists the screen's texts rather than hanging.
 */
package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.assertShowing;
import static com.dalmetor.hobo.connected.Session.showing;
import static com.dalmetor.hobo.connected.Session.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * With the paused looper, main-thread work only runs when the test lets phone time pass, which is
 * why every wait goes through until or a Phone call; the qualifier fixes the screen size for every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class ConnectedLoggerTest {

    /** The connected screen shows the logger and its live readings, which the keep-alive refreshes. */
    @Test
    public void liveStatusIsKeptUpToDate() {
        Phone phone = Session.connect("", "20123456");
        assertShowing(phone, "MX2301");
        assertShowing(phone, "Configured, Logging");
        // Matches a reading from 70.00 to 79.99 °F, with two decimals and the unit after a space.
        assertTrue(phone.texts().stream().anyMatch(t -> t.matches("7\\d\\.\\d\\d °F")));
        Stage.ble().logger("20123456").setTemperature(30.0);
        // Nothing is tapped here, so the reading can only move into the 80.00 to 89.99 °F range
        // when the app polls the logger again on its own; 20 s of wall time bounds that wait.
        until(phone, () -> phone.texts().stream().anyMatch(t -> t.matches("8\\d\\.\\d\\d °F")), 20_000);
        // The refresh must update the screen in place rather than open another one.
        assertTrue(phone.top() instanceof ConnectedActivity);
    }

    /** "Full Status Details" lists the logger's last status. */
    @Test
    public void fullStatusDetails() {
        Phone phone = Session.connect("", "20123456");
        phone.tap("Full Status Details");
        assertTrue(phone.top() instanceof DetailedStatusActivity);
        // Each detail value is the text right after its label in phone.texts(), so these lookups
        // depend on the screen listing label and value in that order.
        assertEquals("Configured, Logging", phone.texts().get(phone.texts().indexOf("Status") + 1));
        assertEquals("60 s", phone.texts().get(phone.texts().indexOf("Logging interval") + 1));
        assertEquals("No", phone.texts().get(phone.texts().indexOf("Read out") + 1));
        // Only a non-zero size is required, not a particular one.
        assertNotEquals("0", phone.texts().get(phone.texts().indexOf("Memory size") + 1));
        phone.back();
        assertTrue(phone.top() instanceof ConnectedActivity);
    }

    /**
     * Launched with a high alarm, the beeper and button stop/restart: the alarm beeps and is
     * cleared, the logger is paged while the row is held, paused, restarted, then stopped.
     */
    @Test
    public void alarmPagePauseRestartStop() {
        // This spec puts an MX1101 with serial 20123456 in range, which the configure flow below
        // is run against.
        Phone phone = Session.connect("logger:MX1101:20123456", "20123456");
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        phone.tap("Configure");
        phone.tap("Yes");
        phone.tap("Temperature");
        // Views without a label are reached by resource id name; flip acts on the high alarm
        // picker, and the later switch taps each toggle one setting.
        phone.flip("temp_high_alarm_picker");
        phone.tap("Done");
        phone.tap("audible_alarm_switch");
        phone.tap("When memory fills");
        phone.tap("stop_button_switch");
        phone.tap("restart_button_switch");
        phone.tap("Done");
        phone.tap("Start logging");
        // Launching writes the configuration to the logger, so the confirmation is awaited for up
        // to 20 s before OK dismisses it.
        until(phone, () -> showing(phone, "was configured"), 20_000);
        phone.tap("OK");

        // Trips the logger's first alarm; the app learns of it only by polling, hence the wait for
        // the silence prompt.
        logger.setAlarm(0, true);
        until(phone, () -> showing(phone, "Tap to silence the alarm beeping"), 20_000);
        phone.tap("Clear Audible Alarm");
        assertShowing(phone, "The audible alarm was cleared.");
        // The clear is checked on the logger: the setting addressed by 0x03, 0x12 must now hold
        // exactly the single byte 3.
        assertArrayEquals(new byte[]{3}, logger.setting(0x03, 0x12));
        phone.tap("OK");

        // Holding the row for 3000 ms must page the logger at least twice, so paging repeats while
        // the press lasts instead of firing once.
        phone.hold("page_label", 3000);
        assertTrue(logger.pages() >= 2);

        // Stop opens a choice of actions; Pause is one of them, and the second Stop tap near the
        // end picks the stopping action the same way.
        phone.tap("Stop");
        phone.tap("Pause");
        assertShowing(phone, "Logging paused.");
        phone.tap("OK");
        assertFalse(logger.isLogging());
        // The restart button was enabled before launch, so a paused logger waits for a button
        // restart.
        assertShowing(phone, "Awaiting Button Restart");
        phone.tap("Restart");
        assertShowing(phone, "Logging started.");
        phone.tap("OK");
        assertTrue(logger.isLogging());
        phone.tap("Stop");
        phone.tap("Stop");
        assertShowing(phone, "Logging stopped.");
        assertFalse(logger.isLogging());
    }

    /** A high alarm's cumulative trip type, as the picker shows it, is launched even when the screen turns before Done. */
    @Test
    public void alarmTripTypeSurvivesRotation() {
        Phone phone = Session.connect("logger:MX1101:20123456", "20123456");
        phone.tap("Configure");
        phone.tap("Yes");
        phone.tap("Temperature");
        phone.flip("temp_high_alarm_picker");
        // recreate rebuilds the activity as a screen turn would, after the picker was changed;
        // settle lets the rebuilt screen finish before Done reads its state.
        phone.top().recreate();
        phone.settle();
        phone.tap("Done");
        phone.tap("Start logging");
        until(phone, () -> showing(phone, "was configured"), 20_000);
        // The trigger setting is read back from the logger, so the check covers what was written,
        // not what the screen shows.
        byte[] trigger = Stage.ble().logger("20123456").setting(0x05, 0x19);
        assertEquals("trip action (1 consecutive, 2 cumulative)", 2, trigger[4]);
    }

    /** A password is set, changed and removed; the logger keeps each and the row follows. */
    @Test
    public void setChangeAndClearPassword() {
        Phone phone = Session.connect("", "20123456");
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        phone.tap("Set Logger Password");
        phone.type("New password", "abc123");
        phone.tap("Done");
        assertTrue(phone.top() instanceof ConnectedActivity);
        // The logger's passkey is compared directly, so each change is checked on the logger side
        // as well as on the row.
        assertEquals("abc123", logger.passkey());
        assertEquals("Configured", phone.texts().get(phone.texts().indexOf("Set Logger Password") + 1));

        phone.tap("Set Logger Password");
        phone.type("New password", "xyz9");
        phone.tap("Done");
        assertEquals("xyz9", logger.passkey());

        phone.tap("Set Logger Password");
        // The reset button removes the password without typing anything.
        phone.tap("password_reset_button");
        assertEquals("", logger.passkey());
        assertEquals("Not configured", phone.texts().get(phone.texts().indexOf("Set Logger Password") + 1));
    }
}
