/*
 * Exercises the data files tab from the launcher: setUp switches the default time zone to UTC and
 * seeds three readouts before the app starts, and each test then opens the tab and works through
 * the list, the graph screen, sharing, conversion, deletion, upload retry or water level
 * recalculation. Checks read the screen texts, files under the app's files directory, the readout
 * store through SQLiteReadoutStore, and the intents the phone sent. Work on other threads is
 * awaited through the phone's clock, and tearDown restores the time zone so later tests see the
 * zone they started with.
 */
package com.dalmetor.hobo.datafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.SQLiteReadoutStore;
import com.dalmetor.hobo.api.HoboLinkUploadJobService;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.device.config.ConfigurationDetailsActivity;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.google.common.primitives.Bytes;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.DateTimeAxis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import roboguice.RoboGuice;

/** The data files tab's jobs, each from the launcher through the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class DataFilesJobsTest {
    /**
     * List timestamps as the rows show them, in UTC since setUp sets the default zone; Pond is a
     * minute older than Dock, so Dock lists first.
     */
    private static final String POND_TIME = "01/02/2024, 03:07 UTC";
    private static final String DOCK_TIME = "01/02/2024, 03:08 UTC";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The zone in force before the test, captured at construction so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Phone phone = new Phone();
    /**
     * File names returned by Readouts.seed, refilled by setUp before each test.
     */
    private String pond;
    private String dock;
    private String bad;

    @Before
    public void setUp() throws Exception {
        // Set before seeding and before the app starts, so the seeded times and every formatted
        // time use UTC and match the constants.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // No devices are placed in range; these tests only use stored files.
        Stage.prepare(phone, "");
        pond = Readouts.seed("Pond", 7, "Lake", true, UploadState.UploadPending, 1558, 1600, 1650);
        dock = Readouts.seed("Dock", 8, "", false, UploadState.Finished, 1500, 1700);
        // Bad is seeded without an upload state; its row is the one labelled Data file error in
        // later tests.
        bad = Readouts.seed("Bad", 9, "", false, null, 1500);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void openTab() {
        // Tests change preferences or the store before calling this, so the tab reads their state
        // when it first opens.
        phone.launch();
        phone.tap("data_file_button");
    }

    /** Lets the phone's time pass until work on other threads (parsing, conversions) has shown its effect. */
    private void await(BooleanSupplier done) {
        // The assertion turns a wait that ended without the condition into a failure here.
        phone.await(done);
        assertTrue(done.getAsBoolean());
    }

    private File file(String dir, String name) {
        return new File(new File(app.getFilesDir(), dir), name);
    }

    /** The files a chooser sent out holds, as the content URIs name them. */
    private List<File> shared(Intent chooser) {
        // A chooser wraps the real send intent in EXTRA_INTENT, so the files are read from that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = new ArrayList<>();
        // Several files come as a stream list; a single file is taken from the intent's data, or
        // from EXTRA_STREAM when data is null.
        if (Intent.ACTION_SEND_MULTIPLE.equals(send.getAction())) {
            uris.addAll(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        } else {
            uris.add(send.getData() != null ? send.getData() : send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        }
        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals("com.dalmetor.hobo.fileprovider", uri.getAuthority());
            // The URI path names a folder and file under the files directory, e.g. a path
            // /csvs/x.csv maps to filesDir/csvs/x.csv, which lets callers check the folder each
            // format was written to.
            files.add(new File(app.getFilesDir(), uri.getPath()));
        }
        return files;
    }

    private Intent lastSent() {
        // The most recent intent; List.get throws if nothing has been sent.
        return phone.sent().get(phone.sent().size() - 1);
    }

    @Test
    public void browseListsNewestFirstWithMiniGraphsRangesAndGroups() throws Exception {
        // Three unseen files are preset so the test can see that opening the tab resets the count.
        app.getSharedPreferences("unseen_files", Context.MODE_PRIVATE).edit().putInt("unseen_file_count", 3).commit();
        openTab();
        List<String> texts = phone.texts();
        // Rows run newest first: the SN 20123459 row comes before Dock, and Dock at 03:08 before
        // Pond at 03:07.
        assertTrue(texts.indexOf("SN 20123459") < texts.indexOf(DOCK_TIME));
        assertTrue(texts.indexOf(DOCK_TIME) < texts.indexOf(POND_TIME));
        // each clean file got both mini graphs and its range; the first drawn did not stop the next
        for (String png : new String[] { "Dock 2024-01-02 03_08_00.png", "Pond 2024-01-02 03_07_00.png" }) {
            assertTrue(png, file("images_portrait", png).exists() && file("images_landscape", png).exists());
        }
        // These texts are the mini graphs' time ranges; both must appear.
        assertTrue(texts.contains("01/02/2024, 03:05 UTC") && texts.contains("01/02/2024, 03:06 UTC"));
        // A default of -1 tells a removed key apart from a count reset to 0.
        assertEquals(0, app.getSharedPreferences("unseen_files", Context.MODE_PRIVATE).getInt("unseen_file_count", -1));

        ((ListView) phone.find("downloaded_files")).setSelection(4);
        phone.waitFor(100);
        assertTrue(phone.texts().containsAll(List.of("Favorites", "Ungrouped", "All", "Lake")));
        // Lake is the group Pond was seeded into; the group screen lists only its files.
        phone.tap("Lake");
        assertTrue(phone.top() instanceof GroupDatafilesActivity);
        assertTrue(phone.texts().contains(POND_TIME));
        assertFalse(phone.texts().contains(DOCK_TIME));
    }

    @Test
    public void searchFindsFilesByLabelAndOpensOne() {
        openTab();
        phone.tap("datafiles_search_files");
        // The lower-case query still matches the label Pond, so the search ignores case.
        phone.type("search_src_text", "pond");
        phone.submit("search_src_text");
        assertTrue(phone.texts().contains(POND_TIME));
        assertFalse(phone.texts().contains(DOCK_TIME));
        phone.tap(POND_TIME);
        assertTrue(phone.top() instanceof DatafileDetailsActivity);
    }

    @Test
    public void fileOpensAsAGraphOfItsTimeRangeWithSeriesDrawerAndZoomReset() throws Exception {
        openTab();
        phone.tap(DOCK_TIME);
        // The graph loads on another thread; its axis labels appear only once the file is parsed.
        await(() -> phone.texts().contains("01/02/2024 03:04:00 UTC"));
        assertTrue(phone.texts().contains("01/02/2024 03:05:00 UTC"));

        phone.menu("action_show_drawer");
        phone.waitFor(500);
        phone.picture("series"); // the drawer slides as the screen is drawn
        assertTrue(phone.texts().containsAll(List.of("Sensors", "Temp, \u00b0F", "Events", "Eof")));

        // a pinch to the first half minute, then the reset shows the whole file again
        DateTimeAxis time = (DateTimeAxis) ((ChartFragment) phone.top().getFragmentManager()
                .findFragmentById(R.id.data_file_chart)).getShinobiChart().getXAxis();
        // The displayed range's start in milliseconds; narrowing the range to 30 s from it drops
        // the 03:05:00 label from the axis.
        long start = ((Date) time.getCurrentDisplayedRange().getMinimum()).getTime();
        time.requestCurrentDisplayedRange(new Date(start), new Date(start + 30_000));
        assertFalse(phone.texts().contains("01/02/2024 03:05:00 UTC"));
        phone.menu("action_reset");
        // Reset brings back the whole file's range, and that label with it.
        assertTrue(phone.texts().contains("01/02/2024 03:05:00 UTC"));
    }

    @Test
    public void oneFileIsSharedInEachFormatThroughTheFileProvider() throws Exception {
        openTab();
        phone.tap(DOCK_TIME);
        await(() -> phone.texts().contains("01/02/2024 03:04:00 UTC"));
        // Each entry is the taps for one format: the first picks it, a second picks the action;
        // Data File needs no second tap.
        String[][] choices = { { "Data File" }, { "CSV", "Share File" }, { "Text", "Share File" },
                { "Excel Workbook (XLSX)", "View File" }, { "Graph Image (PNG)", "Share File" } };
        for (String[] choice : choices) {
            // Counted before each share so the wait ends on this share's intent, not an earlier
            // one.
            int before = phone.sent().size();
            phone.menu("action_share");
            for (String tap : choice) {
                phone.tap(tap);
            }
            await(() -> phone.sent().size() > before);
            File sent = shared(lastSent()).get(0);
            assertTrue(sent.getPath(), sent.length() > 0);
            if (choice[0].equals("CSV")) {
                String csv = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
                // The CSV must hold a row stamped 2024-01-02 03:05:00.
                assertTrue(csv, csv.contains("2024-01-02 03:05:00,"));
            }
        }
        // Five shares were sent, one per format in the order of choices, each from its own folder;
        // comparing the whole list also rules out extra intents.
        assertEquals(List.of("datafiles", "csvs", "txts", "excels", "snapshots"),
                phone.sent().stream().map(i -> shared(i).get(0).getParentFile().getName()).toList());
        assertTrue(phone.texts().contains("01/02/2024 03:04:00 UTC")); // no progress dialog left behind
    }

    @Test
    public void selectedFilesAreConvertedAndSharedTogether() throws Exception {
        openTab();
        // Edit mode turns row taps into selection; readout_button then offers the output formats.
        phone.tap("Edit");
        phone.tap(DOCK_TIME);
        phone.tap(POND_TIME);
        phone.tap("readout_button");
        phone.tap("Text");
        assertTrue(phone.top() instanceof GenerateFilesActivity);
        await(() -> phone.texts().stream().filter("Done"::equals).count() == 3); // two files and the bar
        phone.tap("convert_files_share");
        List<File> texts = shared(lastSent());
        assertEquals(2, texts.size());
        // The first converted file has the .txt extension, and both must be non-empty.
        assertTrue(texts.get(0).getName().endsWith(".txt") && texts.get(0).length() > 0 && texts.get(1).length() > 0);
        // Back returns to the list so edit mode can be entered again for the second share.
        phone.back();

        phone.tap("Edit");
        phone.tap(POND_TIME);
        phone.tap("readout_button");
        phone.tap("Data File");
        // Data File shares the stored .hobo itself without conversion, so the only file is Pond's
        // in datafiles.
        assertEquals(List.of(file("datafiles", pond)), shared(lastSent()));
    }

    /** A file whose record is gone ends in Error and the next is converted; a turn of the screen keeps what was converted. */
    @Test
    public void fileWithoutItsRecordFailsAndConvertedFilesSurviveATurn() throws Exception {
        openTab();
        phone.tap("Edit");
        phone.tap(DOCK_TIME);
        phone.tap(POND_TIME);
        phone.tap("readout_button");
        // Dock's record is deleted after the files are selected but before the format is chosen;
        // try-with-resources closes the store again.
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(app)) {
            store.deleteReadout(dock);
        }
        phone.tap("Text");
        // Dock ends in Error; Pond's Done and the bar's Done make two.
        await(() -> phone.texts().contains("Error") && phone.texts().stream().filter("Done"::equals).count() == 2);
        // recreate rebuilds the screen as a turn would; settle lets it finish before the share
        // button is tapped.
        phone.top().recreate();
        phone.settle();
        phone.tap("convert_files_share");
        List<File> texts = shared(lastSent());
        // Only Pond's converted text is shared; the failed file adds nothing.
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).getName(), texts.get(0).getName().startsWith("Pond") && texts.get(0).length() > 0);
    }

    @Test
    public void filesAndGroupsAreDeletedWithTheirMiniGraphsAndRows() throws Exception {
        openTab();
        // Swiping the bad file's row left shows its delete button.
        phone.swipeLeft("Data file error");
        phone.tap("delete_item_button");
        phone.tap("OK");
        assertFalse(file("datafiles", bad).exists());
        // The bad file's row showed SN 20123459, so its absence confirms the row is gone.
        assertFalse(phone.texts().contains("SN 20123459"));

        phone.tap("Edit");
        ((ListView) phone.find("edit_list")).setSelection(3);
        phone.waitFor(100);
        phone.tap("Lake");
        phone.tap("delete_button");
        // Lake holds one file, Pond, so the prompt counts 1.
        assertTrue(phone.texts().contains("Delete 1 data files?"));
        phone.tap("OK");
        assertFalse(file("datafiles", pond).exists());
        assertFalse(file("images_portrait", "Pond 2024-01-02 03_07_00.png").exists());
        assertFalse(file("images_landscape", "Pond 2024-01-02 03_07_00.png").exists());
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(app)) {
            // Pond's record and its mini graph range are gone from the store, while Dock's record
            // stays.
            assertFalse(store.findReadoutMetaData(pond).isPresent());
            assertTrue(store.getMiniGraphReadoutStartRange("Pond 2024-01-02 03_07_00.png").isEmpty());
            assertTrue(store.findReadoutMetaData(dock).isPresent());
        }
        assertFalse(phone.texts().contains(POND_TIME));
        assertTrue(phone.texts().contains(DOCK_TIME));
    }

    @Test
    public void loggerAndConfigurationDetailsOfAFile() throws Exception {
        openTab();
        phone.tap(DOCK_TIME);
        await(() -> phone.texts().contains("01/02/2024 03:04:00 UTC"));
        phone.menu("action_logger_details");
        assertTrue(phone.top() instanceof LoggerDetailsActivity);
        assertTrue(phone.texts().containsAll(List.of("MX2201", "20123458")));
        phone.tap("Logger Configuration");
        assertTrue(phone.top() instanceof ConfigurationDetailsActivity);
        assertTrue(phone.texts().containsAll(List.of("Dock", "Logging interval", "1m", "Temperature")));
        phone.back();
        phone.back();
        assertTrue(phone.top() instanceof DatafileDetailsActivity);
    }

    @Test
    public void failedUploadIsResubmittedAndCorruptedFileExplained() throws Exception {
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(app)) {
            // Dock's metadata is marked as a failed upload with result code 500 and saved before
            // the tab opens, so its row starts in the failed state.
            ReadoutMetaData failed = store.findReadoutMetaData(dock).get();
            failed.updateUploadState(UploadState.Error);
            failed.updateResultCode(500);
            store.saveReadoutMetaData(failed);
        }
        // Uploads are switched on before the tab opens.
        RoboGuice.getInjector(app).getInstance(UserPreferences.class).setHoboLinkUploadEnabled(true);
        openTab();
        // Tapping the upload state shows why the upload failed and offers a retry.
        phone.tap("upload_state");
        assertTrue(phone.texts().contains("The upload failed. The web service reported an error."));
        phone.tap("Upload Again");
        // The retry's job is looked up by the id dock.hashCode(), the hash of the file name.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(dock.hashCode());
        assertEquals(dock, job.getExtras().getString(HoboLinkUploadJobService.EXTRA_READOUT_FILE));
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(app)) {
            // The stored state goes back to UploadPending once the job is queued.
            assertEquals(UploadState.UploadPending, store.findReadoutMetaData(dock).get().uploadState());
        }

        // The bad file's row opens the corrupted file screen, whose data_file_button leads back to
        // the list.
        phone.tap("Data file error");
        assertTrue(phone.top() instanceof CorruptedDataFileActivity);
        assertTrue(phone.texts().contains("Corrupted Data File"));
        phone.tap("data_file_button");
        assertTrue(phone.top() instanceof DatafilesActivity);
    }

    @Test
    public void waterLevelFileIsRecalculatedWithNewReferenceLevelAndTime() throws Exception {
        // A fourth readout with water level parameters is seeded; its row time is 03:10.
        String well = Readouts.seedWaterLevel("Well", 10);
        openTab();
        phone.tap("01/02/2024, 03:10 UTC");
        await(() -> phone.texts().contains("01/02/2024 03:04:00 UTC"));
        phone.menu("action_logger_details");
        // Before the change the details show the model, 555, a 1.5000m level and a 03:04:00
        // reference time.
        assertTrue(phone.texts().containsAll(List.of("MX2001-01", "555", "1.5000m", "01/02/2024 03:04:00 UTC")));
        phone.tap("Reference water level");
        phone.type("water_level_value", "2.25");
        // The reference time row opens a list of the file's points, where 03:05:00 is chosen.
        phone.tap("water_reference_time_row");
        assertTrue(phone.top() instanceof ReferencePointSelectionActivity);
        phone.tap("01/02/2024 03:05:00 UTC");
        // Two taps of menu_action lead from the chosen point to the Water Parameters confirmation.
        phone.tap("menu_action");
        phone.tap("menu_action");
        assertTrue(phone.texts().contains("Water Parameters"));
        phone.tap("OK");
        // After OK the details show the new level and time.
        assertTrue(phone.texts().containsAll(List.of("2.2500m", "01/02/2024 03:05:00 UTC")));
        // the file's header now holds the level (2.25 m) and the time (60 s after the launch)
        List<Byte> hobo = Bytes.asList(Files.readAllBytes(file("datafiles", well).toPath()));
        // Each pattern is a two-byte tag, a length of 4 and four value bytes; an index above 0
        // means it was found past the file's first byte.
        assertTrue(Collections.indexOfSubList(hobo, Bytes.asList(new byte[] { (byte) 0x88, (byte) 0xC7, 4, 0x40, 0x10, 0, 0 })) > 0);
        assertTrue(Collections.indexOfSubList(hobo, Bytes.asList(new byte[] { (byte) 0x88, (byte) 0xC8, 4, 0, 0, 0, 60 })) > 0);
        phone.back();
        assertTrue(phone.top() instanceof DatafileDetailsActivity);
    }

    @Test
    public void editModeSharesNoCorruptedFileAndDeletesNothingUnselected() {
        openTab();
        phone.tap("Edit");
        // With nothing selected, delete only shows a prompt.
        phone.tap("delete_button");
        assertTrue(phone.texts().contains("Select the files to delete first."));
        phone.tap("OK");
        phone.tap("Data file error");
        // Sharing a selection that holds a corrupted file is refused with a message.
        phone.tap("readout_button");
        assertTrue(phone.texts().contains("Corrupted data files cannot be shared."));
        phone.tap("Close");
        // Neither the corrupted file nor an unselected one was deleted, and no intent was sent.
        assertTrue(file("datafiles", bad).exists() && file("datafiles", dock).exists());
        assertTrue(phone.sent().isEmpty());
    }
}
