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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class FirmwareTest {

    /** Newer radio firmware on the web is fetched on connect, then the logger is read out and updated. */
    @Test
    public void newerRadioFirmwareIsFetchedAndInstalled() throws IOException {
        Phone phone = Session.launch("logger:MX2201:20123456");
        File offered = new File(Stage.web().firmwareFolder(), "MX2201_RADIO_44.zip");
        shelve(offered, 44, 4500);
        try {
            Session.connect(phone, "20123456");
            until(phone, () -> showing(phone, "Firmware Update Available"), 20_000);
        } finally {
            offered.delete();
        }
        File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware");
        assertEquals(4500, new File(firmware, "FWV44_MX2201_RADIO.bin").length());

        phone.tap("Yes");
        until(phone, () -> showing(phone, "The firmware update is complete."), 60_000);
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        assertEquals(44, logger.radioVersion());
        assertFalse(logger.isInDfuMode());
        // The logger was read out before its update.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "datafiles").list().length);
    }

    /** An MX2301 takes its sensor (PIC) firmware, then its radio firmware through the legacy DFU, and is offered no more. */
    @Test
    public void picAndRadioFirmwareAreInstalledToTheVersionsOfTheirFiles() throws IOException {
        Phone phone = Session.launch("logger:MX2301:20123456");
        File pic = image(new File(Stage.web().firmwareFolder(), "MX2300_PIC_24.hex"), 24, 3013);
        File radio = image(new File(Stage.web().firmwareFolder(), "MX2300_RADIO_45.bin"), 45, 5017);
        try {
            Session.connect(phone, "20123456");
            until(phone, () -> showing(phone, "Firmware Update Available"), 20_000);
            // The offer comes with the first file fetched; the firmware row names both versions once both are in.
            phone.tap("No");
            until(phone, () -> showing(phone, "Update from 22.40 to 24.45"), 30_000);
        } finally {
            pic.delete();
            radio.delete();
        }
        phone.tap("firmware_update_row");
        until(phone, () -> showing(phone, "The firmware update is complete."), 90_000);
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        assertEquals(24, logger.picVersion());
        assertEquals(45, logger.radioVersion());

        phone.tap("OK");
        Session.connect(phone, "20123456");
        phone.waitFor(2000);
        assertFalse(showing(phone, "Firmware Update Available"));
        phone.tap("Full Status Details");
        Session.assertShowing(phone, "24.45");
    }

    /** A firmware image of the given size that names its version, as the stand-in logger reads it. */
    private static File image(File file, int version, int bytes) throws IOException {
        byte[] image = new byte[bytes];
        byte[] name = ("VERSION=" + version).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, image, 0, name.length);
        Files.write(file.toPath(), image);
        return file;
    }

    /**
     * A zipped secure-DFU package: the init packet (a Packet protocol buffer whose init command carries
     * fw_version), the image (more than one 4096-byte object, as real images are), manifest last.
     */
    private static void shelve(File file, int version, int imageBytes) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(new byte[]{0x0A, 0x06, 0x08, 0x01, 0x12, 0x02, 0x08, (byte) version});
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(new byte[imageBytes]);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{}".getBytes("UTF-8"));
        }
    }
}
