/*
 * Drives the HoboLink settings screens end to end under Robolectric with a paused looper. A
 * readout waiting for upload is stored first, then the test goes through a rejected and an
 * accepted sign-in, the gateway and Wi-Fi choices, and finally turning upload off. Each step is
 * checked against the injected UserPreferences, the texts on screen and the JobScheduler's pending
 * jobs.
 */
package com.dalmetor.hobo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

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
public class HoboLinkSettingsTest {

    @Test
    public void signInTurnsUploadOnAndSchedulesPendingUploadsUntilUploadIsTurnedOff() {
        Phone phone = new Phone();
        Stage.prepare(phone, "");
        phone.launch();
        UserPreferences prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserPreferences.class);
        // The readout is saved as UploadPending before sign-in, so sign-in finds a pending upload
        // to schedule, as the job count checked after it expects.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ReadoutStore.class).saveReadoutMetaData(
                new ReadoutMetaData("Pond 2024-01-02.hobo", "20123456", "2024-01-02 03:04:05", "Pond", "", false,
                        "MX2301", UploadState.UploadPending, 0, false));
        phone.tap("settings_button");
        phone.tap("hobo_link_row");
        assertTrue(phone.texts().contains("Not signed in"));

        phone.tap("account_row");
        assertTrue(phone.top() instanceof HoboLinkActivity);
        phone.tap("upload_data");
        phone.type("username_value", "demo");
        phone.type("password_value", "wrong");
        phone.tap("Done");
        // The failure dialog is awaited rather than asserted at once, because with the looper
        // paused the sign-in result shows up only after the tap has returned.
        phone.await(() -> phone.texts().contains("Sign-In Failed"));
        assertTrue(phone.texts().contains("The user name or password was not accepted."));
        phone.tap("OK");

        // Only the password is retyped; the user name typed before the failure is expected to stay
        // in its field, since "demo" is shown afterwards.
        phone.type("password_value", "demo");
        phone.tap("Done");
        phone.await(() -> phone.top() instanceof HoboLinkActivity);
        assertTrue(phone.texts().contains("demo"));
        assertEquals(1L, prefs.getHoboLinkUserId());
        assertEquals(1234, prefs.getAccountPassKey());
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one job must be pending: the upload scheduled for the single readout saved
        // above.
        assertEquals(1, jobs.getAllPendingJobs().size());

        phone.tap("upload_gateway_row");
        assertTrue(prefs.isDefaultUploadGateway());
        // While the gateway is the upload path the Wi-Fi-only toggle is disabled, so the
        // HOBOmobile row must be chosen before the toggle can be tapped.
        assertFalse(phone.find("wifi_upload_toggle").isEnabled());
        phone.tap("upload_hobomobile_row");
        phone.tap("wifi_upload_toggle");
        assertTrue(prefs.isWiFiOnly());

        // A second tap on upload_data turns upload off, which must cancel every pending job and
        // bring back the signed-out text.
        phone.tap("upload_data");
        assertFalse(prefs.isUploadEnabled());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(phone.texts().contains("Not signed in"));
    }
}
