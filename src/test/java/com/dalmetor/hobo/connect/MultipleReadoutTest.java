package com.dalmetor.hobo.connect;

import static com.dalmetor.hobo.connect.Steps.until;
import static com.dalmetor.hobo.connect.Steps.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connected.ConnectedActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import roboguice.RoboGuice;

/** Reading out a group's loggers in turn from its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class MultipleReadoutTest {

    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void groupIsReadOutAndRelaunchedWithTheLockedLoggersPassword() throws Exception {
        readOutAll("Read Out and Restart");
        untilShown(phone, "Enter the password for 20123457");
        phone.type("Password", "1234");
        phone.tap("OK");
        until(phone, 30_000, () -> phone.texts().contains("Done"));
        assertTrue(phone.texts().contains("Read Out and Restart"));
        assertEquals(2, Collections.frequency(phone.texts(), "Read out and relaunched"));

        ReadoutStore readouts = RoboGuice.getInjector(app).getInstance(ReadoutStore.class);
        List<String> saved = Arrays.asList(new File(app.getFilesDir(), "datafiles").list());
        assertEquals(2, saved.size());
        for (String serial : Arrays.asList("20123456", "20123457")) {
            String file = readouts.getMostRecentReadoutForSerial(serial);
            assertTrue(file, saved.contains(file) && file.startsWith(serial + " ") && !file.contains("corrupted"));
            // The values were parsed and drawn: the mini graph's range is stored.
            assertFalse(readouts.getMiniGraphReadoutStartRange(file.replace(".hobo", ".png")).isEmpty());
            assertEquals(2, Stage.ble().logger(serial).deployments());
        }
        // Relaunched to start on the next logging interval (a minute).
        until(phone, 70_000, () -> Stage.ble().logger("20123456").isLogging() && Stage.ble().logger("20123457").isLogging());
        // Each link was closed after its relaunch: the first logger of the queue connects again from its row.
        assertFalse(Stage.ble().logger("20123456").isConnected());
        phone.back();
        phone.tap("SN 20123456");
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
    }

    @Test
    public void loggerLostMidQueueFailsAndIsReadOutOnRetryOnceBack() throws Exception {
        readOutAll("Read Out and Stop");
        untilShown(phone, "Enter the password for 20123457");
        FakeHoboLogger locked = Stage.ble().logger("20123457");
        locked.dropConnection();
        phone.type("Password", "1234");
        phone.tap("OK");
        until(phone, 180_000, () -> phone.texts().contains("Retry?"));
        phone.tap("No");
        assertTrue(phone.texts().containsAll(Arrays.asList("Read Out and Stop", "Read out, logging stopped", "Could not connect")));
        assertTrue(locked.isLogging());

        locked.comeBack();
        phone.tap("Retry");
        phone.tap("Yes");
        until(phone, 30_000, () -> Collections.frequency(phone.texts(), "Read out, logging stopped") == 2);
        assertFalse(locked.isLogging());
        assertEquals(2, new File(app.getFilesDir(), "datafiles").list().length);
    }

    @Test
    public void loggerWhoseLinkDropsDuringTheQueueIsReadOutOnceAfterReconnecting() throws Exception {
        openAll("logger:MX2301:20123456,logger:MX2301:20123457");
        // The first logger's link drops (a clean disconnect) as its header downloads; it stays in range.
        Stage.ble().logger("20123456").dropLinkAfterReads(0, BluetoothGatt.GATT_SUCCESS);
        phone.menu("Readout");
        phone.tap("Read Out and Stop");
        until(phone, 30_000, () -> phone.texts().contains("Done"));
        assertEquals(2, Stage.ble().logger("20123456").connections());
        assertEquals(2, Collections.frequency(phone.texts(), "Read out, logging stopped"));

        // Each logger read out once: one data file each, and its logging stopped.
        List<String> saved = Arrays.asList(new File(app.getFilesDir(), "datafiles").list());
        for (String serial : Arrays.asList("20123456", "20123457")) {
            assertEquals(serial + " in " + saved, 1, saved.stream().filter(file -> file.startsWith(serial + " ")).count());
            assertFalse(serial, Stage.ble().logger(serial).isLogging());
        }
    }

    /** From the device list: the All group's screen, its Readout menu item, and one of the three actions. */
    private void readOutAll(String action) throws InterruptedException {
        openAll("");
        phone.menu("Readout");
        phone.tap(action);
    }

    /** From the device list, with these devices in range (a Stage spec naming 20123457): the All group's screen. */
    private void openAll(String devices) throws InterruptedException {
        Stage.prepare(phone, devices);
        phone.launch();
        untilShown(phone, "SN 20123457");
        phone.tap("All");
    }
}
