package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.assertShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.device.config.ConfigureDeviceActivity;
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
public class ConfigureLoggerTest {

    /** New label and interval, start now; the logger logs under them, the upload reaches the web, a reconnect reads the label back. */
    @Test
    public void launchWithNewLabelAndInterval() {
        Phone phone = Session.launch("");
        Session.signIn();
        Session.connect(phone, "20123456");
        phone.tap("Configure");
        phone.tap("Yes");
        assertTrue(phone.top() instanceof ConfigureDeviceActivity);
        phone.tap("Label");
        phone.type("Enter a label", "Cold Room");
        phone.tap("Done");
        phone.tap("Logging interval");
        phone.pick("minutes", 5);
        phone.tap("Done");
        assertShowing(phone, "5m");
        phone.tap("Start logging");
        Session.until(phone, () -> Session.showing(phone, "was configured"), 20_000);

        FakeHoboLogger logger = Stage.ble().logger("20123456");
        assertEquals(2, logger.deployments());
        assertEquals(300, logger.intervalSeconds());
        assertTrue(logger.isLogging());
        assertEquals("Cold Room", Stage.web().configurations(1).get(0).get("label").getAsString());

        phone.tap("OK");
        phone.tap("device_list_view_button");
        Session.connect(phone, "20123456");
        assertEquals("Cold Room", phone.texts().get(0));
    }

    /** An MX1102 with CO2 on warns of battery life below a 5-minute logging interval, and not at 1 h. */
    @Test
    public void co2BatteryWarningOnlyBelowFiveMinutes() {
        Phone phone = Session.connect("logger:MX1102:20123460", "20123460");
        phone.tap("Configure");
        phone.tap("Yes");
        phone.tap("Logging interval");
        phone.pick("minutes", 4);
        phone.tap("Done");
        phone.tap("Start logging");
        assertNotNull(phone.top().getFragmentManager().findFragmentByTag("configure-warning-dialog"));
        phone.back();
        phone.tap("Logging interval");
        phone.pick("hours", 1);
        phone.pick("minutes", 0);
        phone.tap("Done");
        phone.tap("Start logging");
        assertNull(phone.top().getFragmentManager().findFragmentByTag("configure-warning-dialog"));
        Session.until(phone, () -> Session.showing(phone, "was configured"), 20_000);
        assertEquals(3600, Stage.ble().logger("20123460").intervalSeconds());
    }

    /**
     * A temperature high alarm of 30 °C (on the MX2301's -40..70 °C, the top plus the bottom of the
     * range) stays 30 °C when its alarm screen is opened again and closed with Done.
     */
    @Test
    public void highAlarmKeptWhenAlarmScreenReopened() {
        Phone phone = Session.launch("");
        phone.tap("settings_button");
        phone.tap("SI");
        phone.back();
        Session.connect(phone, "20123456");
        phone.tap("Configure");
        phone.tap("Yes");
        phone.tap("Temperature");
        phone.flip("temp_high_alarm_picker");
        phone.type("temp_high_alarm_picker", "30");
        phone.tap("Done");
        phone.tap("Temperature");
        phone.tap("Done");
        phone.tap("Temperature");
        // Under "High alarm": the switch's label, the range's bottom, then the alarm value.
        assertEquals("30.00", phone.texts().get(phone.texts().indexOf("High alarm") + 3));
    }
}
