package com.dalmetor.hobo.connected;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

/** A user at the launcher who taps a logger in the device list and waits for its connected screen. */
final class Session {

    private Session() {
    }

    /** A phone with the devices in range, at the launcher screen. */
    static Phone launch(String devices) {
        Phone phone = new Phone();
        Stage.prepare(phone, devices);
        phone.launch();
        return phone;
    }

    static Phone connect(String devices, String serial) {
        return connect(launch(devices), serial);
    }

    /** From the device list: taps the logger and waits for its connected screen. */
    static Phone connect(Phone phone, String serial) {
        until(phone, () -> phone.find(serial) != null, 10_000);
        phone.tap(serial);
        // Connected once the status is in (or an offer of new firmware covers it).
        until(phone, () -> phone.top() instanceof ConnectedActivity
                && (showing(phone, "memory used") || showing(phone, "Firmware Update Available")), 20_000);
        return phone;
    }

    /** What a HOBOlink sign-in with uploads switched on leaves in the settings (the stand-in's demo account). */
    static void signIn() {
        UserPreferences prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserPreferences.class);
        prefs.setHoboLinkUser("demo");
        prefs.setHoboLinkPassword("demo");
        prefs.setHoboLinkUserId(1L);
        prefs.setHoboLinkUploadEnabled(true);
    }

    /** Lets phone time and the app's real threads (keep-alive, timers) run until the condition holds. */
    static void until(Phone phone, BooleanSupplier condition, long wallMillis) {
        long end = System.currentTimeMillis() + wallMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; screen: " + phone.texts());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            phone.waitFor(100);
        }
    }

    /** True when some text on screen contains {@code part}. */
    static boolean showing(Phone phone, String part) {
        for (String text : phone.texts()) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static void assertShowing(Phone phone, String part) {
        assertTrue("'" + part + "' not in " + phone.texts(), showing(phone, part));
    }
}
