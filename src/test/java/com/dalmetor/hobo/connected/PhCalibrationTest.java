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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class PhCalibrationTest {

    /** An uncalibrated MX2501 is calibrated in pH 7 and 4 buffers, with the screen going off and on midway; the logger keeps the result and the row shows it. */
    @Test
    public void twoBufferCalibrationReachesTheLogger() {
        Phone phone = Session.launch("logger:MX2501:20123456");
        until(phone, () -> phone.find("20123456") != null, 10_000);
        phone.tap("20123456");
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        // Calibration is offered when the last one is more than 7 days old (here: never calibrated).
        until(phone, () -> showing(phone, "pH Sensor Not Calibrated"), 20_000);
        phone.tap("Yes");
        until(phone, () -> phone.find("ph_7_4_button") != null, 10_000);
        phone.tap("ph_7_4_button");
        phone.tap("start_calibration_button");
        // The screen goes off and on again while the electrode settles in the pH 7 buffer.
        phone.home();
        phone.resume();
        until(phone, () -> showing(phone, "Confirm buffer"), 30_000);
        phone.tap("Confirm buffer");
        until(phone, () -> showing(phone, "Next buffer"), 10_000);
        logger.setBufferPh(4.0);
        phone.tap("Next buffer");
        until(phone, () -> showing(phone, "Confirm buffer"), 30_000);
        phone.tap("Confirm buffer");
        until(phone, () -> showing(phone, "Save calibration"), 10_000);
        phone.tap("Save calibration");
        until(phone, () -> phone.top() instanceof ConnectedActivity && showing(phone, "Calibrated"), 30_000);
        // The electrode: 4 mV in the pH 7 buffer (7.01 at 21.5 C, so ~3.4 mV off the ideal), 98 % of the Nernst slope.
        assertEquals(98.0, logger.phSlope(), 1.0);
        assertEquals(3.4, logger.phOffset(), 0.5);
        assertTrue(logger.phCalibrationSeconds() > 0);
        Session.assertShowing(phone, String.format("(slope %.1f, offset %.1f mV), buffers: 4.00 pH, 7.01 pH",
                logger.phSlope(), logger.phOffset()));
    }

    /** Cancelling midway tells the logger (CANCEL) and leaves its calibration; the choice screen is back. */
    @Test
    public void cancelledCalibrationLeavesTheLogger() {
        Phone phone = Session.launch("logger:MX2501:20123456");
        until(phone, () -> phone.find("20123456") != null, 10_000);
        phone.tap("20123456");
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        until(phone, () -> showing(phone, "pH Sensor Not Calibrated"), 20_000);
        phone.tap("No");
        phone.tap("Not calibrated");
        until(phone, () -> phone.find("ph_7_4_10_button") != null, 10_000);
        phone.tap("ph_7_4_10_button");
        phone.tap("start_calibration_button");
        until(phone, () -> showing(phone, "Confirm buffer"), 30_000);
        assertTrue(logger.isCalibratingPh());
        phone.back();
        phone.tap("Yes");
        until(phone, () -> showing(phone, "Choose the calibration buffers"), 10_000);
        assertFalse(logger.isCalibratingPh());
        assertEquals(0, logger.phCalibrationSeconds());
        phone.back();
        until(phone, () -> phone.top() instanceof ConnectedActivity && showing(phone, "Not calibrated"), 30_000);
    }
}
