/*
 * Exercises the rows of the settings screen, one area per test: units, the only-my-devices
 * question, diagnostics and advanced URLs; the manual time zone; the time-saving configure and
 * readout screens; and the troubleshooting log. Each test starts on the settings screen opened by
 * openSettings. Outcomes are checked through the injected UserPreferences, the texts shown, the
 * intents sent and, for the log, the files left on disk.
 */
package com.dalmetor.hobo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsRowsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    private UserPreferences prefs;

    /**
     * Runs before each test: it prepares and launches the app, fetches the preferences from the
     * application's injector, then opens settings so every test begins there.
     */
    @Before
    public void openSettings() {
        Stage.prepare(phone, "");
        phone.launch();
        prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserPreferences.class);
        phone.tap("settings_button");
    }

    @Test
    public void unitsOnlyMyDevicesDiagnosticsAndAdvancedUrls() {
        phone.tap("SI");
        assertEquals(ValueUnits.SI, prefs.getSavedUnits());

        phone.tap("my_devices");
        phone.back(); // the question stays until it is answered
        assertTrue(phone.texts().contains("Only devices this phone has connected to will be listed. Continue?"));
        phone.tap("Yes");
        assertTrue(prefs.showOnlyMyDevices());
        phone.tap("device_list_view_button");
        // The wait gives the device list time to settle before its empty-list message is checked.
        phone.waitFor(7000);
        assertTrue(phone.texts().contains("No loggers in range"));
        phone.tap("settings_button");

        phone.tap("diagnostics");
        assertFalse(prefs.isDiagnosticSharingEnabled());

        phone.tap("advanced_settings_row");
        // A blank firmware URL is rejected with a dialog, which must be dismissed with OK before
        // the fields can be edited again.
        phone.type("edit_firmware_url", "");
        phone.tap("Save");
        assertTrue(phone.texts().contains("The firmware URL cannot be blank."));
        phone.tap("OK");
        phone.type("edit_hobolink_url", "http://127.0.0.1:8/");
        phone.type("edit_firmware_url", "http://127.0.0.1:9/");
        phone.tap("Save");
        // Saving asks for confirmation, and only after Yes does the screen return to
        // SettingsActivity with both URLs stored.
        phone.tap("Yes");
        assertTrue(phone.top() instanceof SettingsActivity);
        assertEquals("http://127.0.0.1:8/", prefs.getHobolinkURL());
        assertEquals("http://127.0.0.1:9/", prefs.getFirmwareUrl());
    }

    @Test
    public void manualTimeZoneIsPickedFromTheList() {
        // Automatic time zone is switched off first so that the time zone row opens the
        // SelectTimeZone list.
        phone.tap("set_timezone_auto");
        phone.tap("set_timezone_row");
        assertTrue(phone.top() instanceof SelectTimeZone);
        phone.tap("Europe/Berlin");
        // An exact text "Berlin" is expected on screen, while the stored selection is the full
        // zone id.
        assertTrue(phone.texts().contains("Berlin"));
        assertEquals("Europe/Berlin", prefs.getTimeZoneSelection());
    }

    @Test
    public void timeSavingConfigureStoresTheChoicesAndTheStartDate() {
        // While its switch is off, the configure row leaves the settings screen in place; only
        // after the switch is turned on does the same row open TSConfigureActivity.
        phone.tap("timesave_configure_row");
        assertTrue(phone.top() instanceof SettingsActivity);
        phone.tap("timesave_configure_switch");
        phone.tap("timesave_configure_row");
        phone.tap("auto_start_row");
        phone.tap("serial_number_row");
        phone.tap("start_date_time_row");
        // Done accepts the start date as offered, so the stored date is checked only to lie after
        // now, not against a fixed value.
        phone.tap("Done");
        assertTrue(phone.top() instanceof TSConfigureActivity);
        // Each of the three enum values comes from one of the three row taps above: automatic
        // start, serial-number label and start-date start.
        assertEquals(TSLaunchSettingType.AUTOMATICALLY, prefs.getLaunchSettingType());
        assertEquals(TSLaunchLabelType.SERIAL_NUMBER, prefs.getLaunchLabelType());
        assertEquals(TSLaunchStartType.START_DATE, prefs.getLaunchStartType());
        assertTrue(prefs.getLaunchStartDate().isAfterNow());
    }

    @Test
    public void timeSavingReadoutSharesAsCsvWithRecipientAndSubject() {
        // The readout switch is turned on before its row is opened; the taps that follow choose
        // CSV and turn on e-mail sharing.
        phone.tap("timesave_readout_switch");
        assertTrue(prefs.isTimeSaveReadoutEnabled());
        phone.tap("timesave_readout_row");
        phone.tap("csv_file_format_row");
        phone.tap("auto_share_email_switch");
        phone.tap("auto_share_recipients_row");
        phone.tap("Add Recipient");
        // An address without an at sign is rejected with a dialog, and the field is retyped after
        // OK.
        phone.type("auto_share_recipient_address", "ann at example");
        phone.tap("Save");
        assertTrue(phone.texts().contains("Enter a valid e-mail address."));
        phone.tap("OK");
        phone.type("auto_share_recipient_address", "ann@example.com");
        phone.tap("Save");
        // Back leaves the recipients list for the readout screen, where the subject row is.
        phone.back();
        phone.tap("auto_share_subject_row");
        phone.type("auto_share_subject_text", "Pond data");
        phone.tap("Save");
        assertTrue(phone.top() instanceof TSReadoutActivity);
        // The readout screen shows the recipient and the subject wrapped in double quotes, so the
        // quoted strings are looked for.
        assertTrue(phone.texts().containsAll(Arrays.asList("\"ann@example.com\"", "\"Pond data\"")));
        assertEquals(Format.CSV, prefs.getReadoutFileFormatType());
        assertTrue(prefs.isAutoShareEmailEnabled());
    }

    @Test
    public void troubleshootingLogIsShownMailedZippedAndDeletedWhenTurnedOff() throws Exception {
        phone.tap("troubleshooting_log");
        phone.tap("Yes");
        phone.tap("troubleshooting_log_view_row");
        // The log line is awaited because it is written after the view opens; only its ending is
        // matched, so any prefix such as a timestamp is allowed.
        phone.await(() -> phone.texts().stream().anyMatch(line -> line.endsWith("Troubleshooting logging enabled")));
        phone.tap("Share");
        // The first sent intent must be a send action whose stream URI belongs to the app's file
        // provider; the zip it shares is then read straight from files/logs.
        Intent mail = phone.sent().get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalmetor.hobo.fileprovider", zip.getAuthority());
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        try (ZipFile file = new ZipFile(new File(logs, "debug.zip"))) {
            // ZipFile reads entry sizes from the central directory, so getSize gives the real size
            // here rather than -1.
            assertTrue(file.getEntry("debug.log").getSize() > 0);
        }
        phone.back();
        phone.tap("troubleshooting_log");
        phone.tap("Yes");
        assertFalse(prefs.isTroubleshootingLogEnabled());
        // logs.list() would give null if the folder itself were removed, so the folder is expected
        // to stay but be empty, with debug.zip gone as well.
        assertEquals(0, logs.list().length);
    }
}
