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
import com.dalmetor.hobo.stub.web.WebServiceStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private WebServiceStandIn service;

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void signInTurnsUploadOnAndSchedulesPendingUploadsUntilUploadIsTurnedOff() throws java.io.IOException {
        service = WebServiceStandIn.start(new WebServiceStandIn.Account("ann", "s3cret", 42L, 1234), folder.getRoot());
        Phone phone = new Phone();
        Stage.prepare(phone, "");
        phone.launch();
        UserPreferences prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserPreferences.class);
        prefs.setHobolinkURL(service.url());
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ReadoutStore.class).saveReadoutMetaData(
                new ReadoutMetaData("Pond 2024-01-02.hobo", "20123456", "2024-01-02 03:04:05", "Pond", "", false,
                        "MX2301", UploadState.UploadPending, 0, false));
        phone.tap("settings_button");
        phone.tap("hobo_link_row");
        assertTrue(phone.texts().contains("Not signed in"));

        phone.tap("account_row");
        assertTrue(phone.top() instanceof HoboLinkActivity);
        phone.tap("upload_data");
        phone.type("username_value", "ann");
        phone.type("password_value", "wrong");
        phone.tap("Done");
        phone.await(() -> phone.texts().contains("Sign-In Failed"));
        assertTrue(phone.texts().contains("The user name or password was not accepted."));
        phone.tap("OK");

        phone.type("password_value", "s3cret");
        phone.tap("Done");
        phone.await(() -> phone.top() instanceof HoboLinkActivity);
        assertTrue(phone.texts().contains("ann"));
        assertEquals(42L, prefs.getHoboLinkUserId());
        assertEquals(1234, prefs.getAccountPassKey());
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());

        phone.tap("upload_gateway_row");
        assertTrue(prefs.isDefaultUploadGateway());
        assertFalse(phone.find("wifi_upload_toggle").isEnabled());
        phone.tap("upload_hobomobile_row");
        phone.tap("wifi_upload_toggle");
        assertTrue(prefs.isWiFiOnly());

        phone.tap("upload_data");
        assertFalse(prefs.isUploadEnabled());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(phone.texts().contains("Not signed in"));
    }
}
