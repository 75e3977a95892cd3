package com.dalmetor.hobo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PersistableBundle;

import com.google.gson.Gson;
import com.google.inject.Injector;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.datafiles.ReadoutConversionTest;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.web.WebServiceStandIn;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import roboguice.RoboGuice;

/**
 * A configuration whose upload failed at launch, saved and scheduled as ConfigureDeviceActivity
 * does, is retried by LoggerConfigUploadJobService.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoggerConfigUploadJobTest {

    @Rule
    public final TemporaryFolder firmwareFolder = new TemporaryFolder();

    @Test
    public void refusedUploadIsRescheduledAndLaterReachesTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getInjector(context);
        try (WebServiceStandIn service = WebServiceStandIn.start(
                new WebServiceStandIn.Account("ann", "s3cret", 42L, 1234), firmwareFolder.getRoot())) {
            UserPreferences prefs = HoboLinkUploadJobTest.signedIn(injector, service, "changed");
            // The launch properties of a configured logger, here taken from a readout header.
            DeviceSensorManager sensors = new DeviceSensorManager();
            DeviceLaunchPropertyManager props = new DeviceLaunchPropertyManager();
            String serial = HoboLinkUploadJobTest.SERIAL;
            // Only the parse's side effect matters: the returned data is dropped, while props and
            // sensors keep what was read for this serial.
            new ReadoutParser(ReadoutConversionTest.readout(), sensors, props, serial, "MX2201", prefs, null,
                    new LoggerDataManager(prefs), context).createRealDeviceData("MX2201");
            // The file name is the serial, an underscore and the configure date in
            // DATE_UPLOAD_FORMAT, ending in .config.
            String name = String.format("%s_%s.config", serial,
                    OnsetUtil.DATE_UPLOAD_FORMAT.print(props.getLaunchProperties(serial).getConfigureDate()));
            File file = injector.getInstance(FileLocator.class).getIOFile(new DataFile(name), Format.CONFIG);
            // The file body is the Gson JSON of the generated upload, written in the platform
            // default charset.
            Files.write(file.toPath(), new Gson().toJson(new LoggerUploadHelper(serial, props, sensors, prefs, context)
                    .generateLoggerUpload()).getBytes(Charset.defaultCharset()));
            PersistableBundle extras = new PersistableBundle();
            // The job gets the file name and user id only through these extras, under the
            // service's own key constants.
            extras.putString(LoggerConfigUploadJobService.LOGGER_CONFIG_FILE_NAME, name);
            extras.putLong(LoggerConfigUploadJobService.LOGGER_CONFIG_USER_ID, 42L);

            // Refused (401): kept for the next try.
            assertTrue(HoboLinkUploadJobTest.runJob(Robolectric.setupService(LoggerConfigUploadJobService.class), extras));
            assertTrue(file.exists());
            assertTrue(service.configurations(42L).isEmpty());

            prefs.setHoboLinkPassword("s3cret");
            assertFalse(HoboLinkUploadJobTest.runJob(Robolectric.setupService(LoggerConfigUploadJobService.class), extras));
            assertEquals(1, service.configurations(42L).size());
            assertEquals(serial, service.configurations(42L).get(0).get("serial_number").getAsString());
            assertEquals("Pond", service.configurations(42L).get(0).get("label").getAsString());
            // A successful upload removes the file.
            assertFalse(file.exists());
        }
    }
}
