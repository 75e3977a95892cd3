/*
 * Checks what a readout leaves behind: each test connects, reads the logger out from the connected
 * screen, then looks in the app's files directory, the readout store obtained through RoboGuice,
 * the unseen_files preferences and the JobScheduler's pending jobs. A clean readout must be saved,
 * recorded, graphed, counted and queued for upload, while a forced offload of a logger with a
 * corrupt header must be saved under a .corrupted.hobo name and be neither counted nor queued.
 */
package com.dalmetor.hobo.connected;

import static com.dalmetor.hobo.connected.Session.showing;
import static com.dalmetor.hobo.connected.Session.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.api.HoboLinkUploadJobService;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;

import roboguice.RoboGuice;

/**
 * The paused looper means app work only advances inside until or Phone calls; the qualifier fixes
 * the screen size.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class ReadoutTest {

    /**
     * Used to reach the files directory, preferences and system services the app writes to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The readout is saved and recorded, drawn as mini graphs, counted as unseen and queued for upload. */
    @Test
    public void readoutSavesRecordsGraphsAndQueuesTheUpload() {
        Phone phone = Session.launch("");
        // Sign-in settings are written before connecting, so they are already set when the readout
        // finishes.
        Session.signIn();
        Session.connect(phone, "20123456");
        phone.tap("Readout");
        until(phone, () -> showing(phone, "was read out"), 30_000);
        assertTrue(Stage.ble().logger("20123456").isReadOut());

        String[] saved = new File(app.getFilesDir(), "datafiles").list();
        assertEquals(1, saved.length);
        // The file name starts with the serial and a space and ends in .hobo; the name itself is
        // the failure message.
        assertTrue(saved[0], saved[0].matches("20123456 .*\\.hobo") && !saved[0].contains("corrupted"));
        ReadoutStore readouts = RoboGuice.getInjector(app).getInstance(ReadoutStore.class);
        // The store's most recent readout for the serial must be that same file name.
        assertEquals(saved[0], readouts.getMostRecentReadoutForSerial("20123456"));

        // Mini graph images share the readout's name with .png in place of .hobo, one in a
        // portrait and one in a landscape folder.
        String png = saved[0].replace(".hobo", ".png");
        assertTrue(new File(app.getFilesDir(), "images_portrait/" + png).length() > 0);
        assertTrue(new File(app.getFilesDir(), "images_landscape/" + png).length() > 0);
        assertFalse(readouts.getMiniGraphReadoutStartRange(png).isEmpty());

        // The default 0 means a missing key also counts as nothing unseen, so exactly one saved
        // readout must have been counted.
        assertEquals(1, app.getSharedPreferences("unseen_files", Context.MODE_PRIVATE).getInt("unseen_file_count", 0));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The job's extras carry the readout file name the upload service is to send.
        assertEquals(saved[0], jobs.get(0).getExtras().getString(HoboLinkUploadJobService.EXTRA_READOUT_FILE));
    }

    /** A logger whose header is unreadable: its info page, then a forced offload saved as a corrupted file, not uploaded. */
    @Test
    public void corruptHeaderIsExplainedAndForceOffloaded() {
        // The :corrupt suffix in the spec gives the logger a header the app cannot read.
        Phone phone = Session.connect("logger:MX2301:20123456:corrupt", "20123456");
        phone.tap("The logger header is corrupt. Tap for details.");
        assertTrue(phone.top() instanceof CorruptedHeaderActivity);
        phone.back();
        // Force Offload asks for confirmation first, answered with Yes.
        phone.tap("Force Offload");
        phone.tap("Yes");
        until(phone, () -> showing(phone, "was read out"), 30_000);

        String[] saved = new File(app.getFilesDir(), "datafiles").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].endsWith(".corrupted.hobo"));
        // A forced offload adds nothing to the unseen count and leaves no pending upload job.
        assertEquals(0, app.getSharedPreferences("unseen_files", Context.MODE_PRIVATE).getInt("unseen_file_count", 0));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
