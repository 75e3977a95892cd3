package com.dalmetor.hobo.connected;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class FirmwareTest {

    /** B13 then B12: newer radio firmware on the web is fetched on connect, then the logger is read out and updated. */
    @Test
    public void newerRadioFirmwareIsFetchedAndInstalled() throws IOException {
        Phone phone = Session.launch("logger:MX2201:20123456");
        File offered = new File(Stage.web().firmwareFolder(), "MX2201_RADIO_41.zip");
        shelve(offered, 4500);
        try {
            Session.connect(phone, "20123456");
            until(phone, () -> showing(phone, "Firmware Update Available"), 20_000);
        } finally {
            offered.delete();
        }
        File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware");
        assertEquals(4500, new File(firmware, "FWV41_MX2201_RADIO.bin").length());

        phone.tap("Yes");
        until(phone, () -> showing(phone, "The firmware update is complete."), 60_000);
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        assertEquals(41, logger.radioVersion());
        assertFalse(logger.isInDfuMode());
        // The logger was read out before its update.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "datafiles").list().length);
    }

    /** A zipped secure-DFU package: init packet, image (more than one 4096-byte object, as real images are), manifest last. */
    private static void shelve(File file, int imageBytes) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(new byte[140]);
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(new byte[imageBytes]);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{}".getBytes("UTF-8"));
        }
    }
}
