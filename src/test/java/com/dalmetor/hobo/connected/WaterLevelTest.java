package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.assertShowing;
import static com.dalmetor.hobo.connected.Session.showing;
import static com.dalmetor.hobo.connected.Session.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.config.WaterParametersInfoActivity;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class WaterLevelTest {

    /** A differential pressure (a float on the wire) keeps its fraction in SI: 1.5 psi is 10.342 kPa. */
    @Test
    public void differentialPressureInSIKeepsItsFraction() {
        assertEquals(10.342, new SensorDifferentialPressure().transfer(Float.floatToIntBits(1.5f), ValueUnits.SI), 1e-3);
    }

    /**
     * A new reference water level set from the connected screen reaches the MX2001, its header and
     * the screen; a logger that later loses its parameters gets them back from the header.
     */
    @Test
    public void updateReferenceWaterLevel() {
        Phone phone = Session.connect("logger:MX2001:20123456", "20123456");
        FakeHoboLogger logger = Stage.ble().logger("20123456");
        assertShowing(phone, "0.000m");
        phone.tap("Reference water level");
        phone.tap("About water parameters");
        assertTrue(phone.top() instanceof WaterParametersInfoActivity);
        phone.back();
        phone.type("water_level_value", "2.5");
        phone.tap("Update");
        phone.tap("OK");
        until(phone, () -> showing(phone, "were updated"), 30_000);
        phone.tap("OK");
        assertTrue(phone.top() instanceof ConnectedActivity);
        assertShowing(phone, "2.500m");
        assertShowing(phone, "8.20 ft");
        assertEquals(1, logger.waterParamSets());
        assertEquals(2.5f, logger.referenceLevel(), 0f);
        // The rewritten header carries the new level (tag 88C7, four bytes, big-endian float).
        ByteBuffer header = ByteBuffer.wrap(logger.readMemory(0, 1024));
        boolean found = false;
        for (int i = 0; i + 7 <= header.capacity() && !found; i++) {
            found = header.getShort(i) == (short) 0x88C7 && header.get(i + 2) == 4 && header.getFloat(i + 3) == 2.5f;
        }
        assertTrue(found);
        assertEquals("HOBO", logger.headerLabel());

        logger.forgetWaterParams();
        until(phone, () -> logger.waterParamSets() == 2 && showing(phone, "8.20 ft"), 40_000);
        assertEquals(2.5f, logger.referenceLevel(), 0f);
    }
}
