/*
 * Round-trip tests of the logger header. A header is built by hand from the four HOBO_IN_HEADER
 * bytes, tagged fields and two 0xFF end bytes, and CommandReadHeader parses it into launch
 * properties. LoggerLaunchAction then writes properties back as a new header, which is parsed
 * again. One test checks that a half-hour zone offset keeps the configure and start dates to the
 * second; the other edits many launch options and one sensor's flag and checks that every edit
 * reads back. The sensor manager and preferences are fields shared by the read and launch steps.
 */
package com.dalmetor.hobo.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dalmetor.hobo.FlurryHelper;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.PersistentHoboDevice;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StopLoggingOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.SharedPreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.TimeZone;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A header read by CommandReadHeader becomes launch properties; LoggerLaunchAction writes edited
 * properties as a new header that reads back the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerHeaderRoundTripTest {
    private static final String SERIAL = "20123456";
    private static final String MODEL = "MX2301";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Preferences are built directly on the default shared preferences, with a log file in the
     * app's files directory; no injector is involved.
     */
    private final SharedPreferencesManager prefs = new SharedPreferencesManager(
            PreferenceManager.getDefaultSharedPreferences(context), context,
            new File(context.getFilesDir(), "log.txt"), context.getFilesDir());
    /**
     * Reading and launching share this manager, so a sensor changed between them is what the
     * launch sees.
     */
    private final DeviceSensorManager sensors = new DeviceSensorManager();

    /**
     * Each tag is a 0x88 marker, the id's low byte, a one-byte length and the value, so a value
     * must be shorter than 256 bytes.
     */
    private static void tag(ByteArrayOutputStream out, int id, byte[] value) {
        out.write(0x88);
        out.write(id & 0xFF);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private CommandReadHeader read(byte[] header) {
        // Offset 0 and the whole header length are passed, and the response bytes are set directly
        // instead of coming from a device.
        CommandReadHeader command = new CommandReadHeader(0, header.length, SERIAL, MODEL, sensors, prefs,
                context, Optional.<com.dalmetor.hobo.FlurryWrapper>empty());
        command.setCommandResponseBytes(header);
        // Fails early unless tag extraction returns a positive count, so a malformed header cannot
        // pass as empty properties.
        assertTrue(command.extractHeaderTagData(false) > 0);
        return command;
    }

    /**
     * Dates are compared to the second, so any milliseconds lost between writing and reading are
     * ignored.
     */
    private static Instant toSecond(DateTime date) {
        return date.withMillisOfSecond(0).toInstant();
    }

    @Test
    public void launchInHalfHourZoneReadsBackSameDates() {
        TimeZone defaultZone = TimeZone.getDefault();
        // This zone is 5.5 hours ahead of UTC, that is 5.5 × 3600 = 19800 seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(OnsetUtil.HOBO_IN_HEADER, 0, 4);
            // The start option is stored as the enum's ordinal in one byte, so reordering
            // StartLoggingOptions changes what the header means.
            tag(out, 0xB7, new byte[]{(byte) StartLoggingOptions.START_ON_INTERVAL.ordinal()});
            // The interval is a four-byte int in ByteBuffer's default big-endian order.
            tag(out, 0x08, ByteBuffer.allocate(4).putInt(600).array()); // logging interval
            // Two 0xFF bytes end the tag list.
            out.write(0xFF);
            out.write(0xFF);
            LoggerLaunchProperties props = read(out.toByteArray()).getOriginalLaunchProperties();
            HoboDevice device = PersistentHoboDevice.create("00:11:22:33:44:55", SERIAL, HoboDevice.State.ACTIVE,
                    SERIAL, MODEL, (byte) 0, false, 100, false);
            // A copy of props serves as the original; the launch writes its new header into props,
            // which getHeader then returns.
            new LoggerLaunchAction(props, device, sensors, prefs, new FlurryHelper(prefs), context,
                    new LoggerLaunchProperties(props)).initiateLaunchProcedure();

            LoggerLaunchProperties back = read(props.getHeader()).getOriginalLaunchProperties();
            // No offset was tagged in the input, so the 19800 comes from the default zone at
            // launch.
            assertEquals(19800, back.getTimeZoneOffset());
            assertEquals(toSecond(props.getConfigureDate()), toSecond(back.getConfigureDate()));
            assertEquals(toSecond(props.getStartDate()), toSecond(back.getStartDate()));
        } finally {
            // Restored in finally so a failure cannot leave later tests in this zone.
            TimeZone.setDefault(defaultZone);
        }
    }

    @Test
    public void headerReadsAndEditedPropertiesWriteBack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OnsetUtil.HOBO_IN_HEADER, 0, 4);
        tag(out, 0x0A, "Pond".getBytes());                         // label
        tag(out, 0xB7, new byte[]{(byte) StartLoggingOptions.START_ON_INTERVAL.ordinal()});
        tag(out, 0x63, new byte[]{1});                              // wraps when full
        tag(out, 0x12, ByteBuffer.allocate(4).putInt(0).array());   // time zone offset
        tag(out, 0x08, ByteBuffer.allocate(4).putInt(600).array()); // logging interval
        out.write(0xFF);
        out.write(0xFF);
        LoggerLaunchProperties props = read(out.toByteArray()).getOriginalLaunchProperties();
        assertEquals("Pond", props.getLoggerLabel());
        assertEquals(StartLoggingOptions.START_ON_INTERVAL, props.getStartOptions());
        assertTrue(props.isWrapWhenFull());
        assertEquals(600, props.getLoggingInterval());

        // The unedited copy is handed to the launch as the original, alongside the edited props.
        LoggerLaunchProperties original = new LoggerLaunchProperties(props);
        props.setLoggerLabel("Pond east");
        props.setStartOptions(StartLoggingOptions.START_ON_BUTTON_PUSH);
        props.setStopOptions(StopLoggingOptions.STOP_AFTER_ELAPSED);
        props.setStopAfterElapsedTime(86400);
        props.setWrapWhenFull(false);
        props.setStopWithButton(true);
        props.setRestartWithButton(true);
        props.setLcdIsOff(true);
        props.setPowerSaving(true);
        props.setLoggingMode(LoggingModeOptions.LOG_CURRENT_AND_STATS);
        props.setLogMinimumValue(true);
        props.setSamplingInterval(60);
        props.setLoggingInterval(300);
        // Sensor 1 is disabled on the shared manager before the launch writes the new header.
        sensors.getSensorList(SERIAL).get(1).setSensorEnabled(false);
        HoboDevice device = PersistentHoboDevice.create("00:11:22:33:44:55", SERIAL, HoboDevice.State.ACTIVE,
                SERIAL, MODEL, (byte) 0, false, 100, false);
        new LoggerLaunchAction(props, device, sensors, prefs, new FlurryHelper(prefs), context, original)
                .initiateLaunchProcedure();

        out.reset();
        // out is reset and refilled with the launch's header bytes alone, with no hand-built tags.
        out.write(props.getHeader(), 0, props.getHeader().length);
        CommandReadHeader command = read(out.toByteArray());
        LoggerLaunchProperties back = command.getOriginalLaunchProperties();
        assertEquals("Pond east", back.getLoggerLabel());
        assertEquals(StartLoggingOptions.START_ON_BUTTON_PUSH, back.getStartOptions());
        assertEquals(StopLoggingOptions.STOP_AFTER_ELAPSED, back.getStopOptions());
        assertEquals(86400, back.getStopAfterElapsedTime());
        assertFalse(back.isWrapWhenFull());
        assertTrue(back.isStopWithButton() && back.isRestartWithButton() && back.isLcdIsOff() && back.isPowerSaving());
        assertEquals(LoggingModeOptions.LOG_CURRENT_AND_STATS, back.getLoggingMode());
        assertTrue(back.isLogMinimumValue());
        // Only minimum logging was switched on, so maximum must read back as false.
        assertFalse(back.isLogMaximumValue());
        assertEquals(60, back.getSamplingInterval());
        assertEquals(300, back.getLoggingInterval());

        // extractSensorsFromTags must report one sensor for each entry in the manager's list for
        // this serial.
        assertEquals(sensors.getSensorList(SERIAL).size(), command.extractSensorsFromTags(back));
        assertTrue(sensors.getSensorList(SERIAL).get(0).isSensorEnabled());
        assertFalse(sensors.getSensorList(SERIAL).get(1).isSensorEnabled());
    }
}
