/*
 * Checks how a raw advertisement packet is parsed into a logger advertisement, and how the SQLite
 * device store records scans and connections. The first test feeds a fixed byte record with signal
 * strength -60 and reads serial, model, state and the first sensor value. The second opens the
 * store on the Robolectric application, records a scan and then a connection, and reads each field
 * back before closing.
 */
package com.dalmetor.hobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How an advertisement becomes a device, and how the device store remembers it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRecordsTest {

    /** An MX2201, serial 20123456, version 5, logging and not read out, 20.0 C, full battery. */
    private static final byte[] RECORD = {
            0x02, 0x01, 0x06, 0x02, 0x0A, 0x00, 0x17, (byte) 0xFF,
            (byte) 0xC5, 0x00, 0x05, 0x40, 0x0F, 0x33, 0x01, 0x01, 0x22, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x12, 0x16, 0x06, (byte) 0xE6, 0x00, 0x00, 0x00, 0x00 };

    @Test
    public void advertisementGivesSerialModelAndStatus() {
        // The factory returns a general type, so the cast expects this record to parse as a logger
        // advertisement; any other kind fails with ClassCastException.
        LoggerAdvertisement ad = (LoggerAdvertisement) AdPacketHandler.createAdvertisementFromAdPacket(RECORD, -60);
        assertEquals("20123456", ad.getDeviceSerial());
        assertEquals("MX2201", ad.getDeviceModel());
        assertFalse(ad.isDeviceLocked());
        assertFalse(ad.isReadOut());
        // The 0.05 tolerance absorbs rounding in the decoded temperature.
        assertEquals(20.0, ad.getSensorValues().get(0).doubleValue(), 0.05);

        // The clone leaves the shared RECORD untouched. Changing byte 8 alone must make the
        // factory reject the packet and return null rather than a parsed advertisement.
        byte[] otherCompany = RECORD.clone();
        otherCompany[8] = 0x4C;
        assertNull(AdPacketHandler.createAdvertisementFromAdPacket(otherCompany, -60));
    }

    @Test
    public void storeRemembersScansAndConnections() throws Exception {
        PersistentHoboDevice device = PersistentHoboDevice.create("00:11:22:33:44:55", "20123456",
                HoboDevice.State.ACTIVE, "20123456", "MX2201", (byte) 0x12, false, 100, false);
        SQLiteDeviceStore store = new SQLiteDeviceStore(RuntimeEnvironment.getApplication());
        store.open();
        store.recordScan(device);
        assertEquals("MX2201", store.getModelNumber("20123456"));
        // After only a scan, the device counts as seen in the last day but not as connected.
        assertTrue(store.findDevicesSeenInLastDay().contains(device));
        assertFalse(store.getConnected(device));

        // One call stores the label, coordinates and firmware string together; each is then read
        // back through its own getter.
        store.recordConnection(device, "Pond east", 41.5, -71.3, "36");
        assertTrue(store.getConnected(device));
        assertEquals("Pond east", store.getLabel(device));
        assertEquals(41.5, store.getLocation(device).getLatitude(), 1e-9);
        assertEquals("36", store.getFirmware(device));
        store.close();
    }
}
