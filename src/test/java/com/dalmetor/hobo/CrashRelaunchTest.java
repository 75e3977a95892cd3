/*
 * Checks that the app's default uncaught-exception handler ends the process with status 1 and
 * empties the activity stack, and that the app then launches normally. A SecurityManager subclass
 * intercepts System.exit so the JVM keeps running. It is installed only around the handler call
 * and removed in a finally block, so later tests run without it.
 */
package com.dalmetor.hobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.settings.SettingsActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class CrashRelaunchTest {

    /** Lets everything but ending the JVM, so the handler's System.exit can be seen. */
    private static final class NoExit extends SecurityManager {
        /**
         * Exit status caught by checkExit; it stays null if the handler never calls System.exit.
         */
        Integer status;

        /**
         * An empty body grants every other permission check, so installing this manager leaves
         * unrelated calls working.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int code) {
            status = code;
            // Throwing is what stops the exit: the handler's exit call unwinds back to the test as
            // this exception, which the catch below swallows.
            throw new SecurityException("exit " + code);
        }
    }

    @Test
    public void aCrashClearsTheScreensAndClosesTheApp() {
        Phone phone = new Phone();
        Stage.prepare(phone, "");
        phone.launch();
        phone.tap("settings_button");
        assertTrue(phone.top() instanceof SettingsActivity);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof OnsetUncaughtExceptionHandler);
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // Status 1 shows the handler reached System.exit with an error code. settle then runs the
        // queued main-thread work, so the emptied stack shows as no top activity.
        assertEquals(Integer.valueOf(1), noExit.status);
        phone.settle();
        assertNull(phone.top());

        assertTrue(phone.launch() instanceof ConnectActivity);
    }
}
