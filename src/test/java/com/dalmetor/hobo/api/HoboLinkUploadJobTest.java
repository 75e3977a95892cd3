package com.dalmetor.hobo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.inject.Injector;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.datafiles.ReadoutConversionTest;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.web.WebServiceStandIn;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBSensor;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBSensorAlarmConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import roboguice.RoboGuice;

/**
 * A readout saved as the readout screen saves it is uploaded by the job that
 * OnsetUtil.submitUploadTask schedules, run as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class HoboLinkUploadJobTest {
    /**
     * Package-visible so LoggerConfigUploadJobTest uploads under the same serial.
     */
    static final String SERIAL = "20123456";
    private static final String FILE = "Pond 2024-01-02.hobo";

    @Rule
    public final TemporaryFolder firmwareFolder = new TemporaryFolder();

    /**
     * Captured when the test object is built, before signIn changes the zone, so stopService can
     * put it back.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private WebServiceStandIn service;
    private Phone phone;
    private Injector injector;
    private UserPreferences prefs;
    private ReadoutStore store;

    @Before
    public void signIn() throws IOException {
        // The default zone is forced to UTC for every test and restored in stopService.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        service = WebServiceStandIn.start(new WebServiceStandIn.Account("ann", "s3cret", 42L, 1234),
                firmwareFolder.getRoot());
        phone = new Phone();
        Stage.prepare(phone, "");
        // The app is launched before the injector is read, so the preferences and store below are
        // the ones the app's own code gets.
        phone.launch();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        prefs = signedIn(injector, service, "s3cret");
        store = injector.getInstance(ReadoutStore.class);
    }

    @After
    public void stopService() throws IOException {
        // As @After methods, these closes also run when a test fails.
        store.close();
        service.close();
        TimeZone.setDefault(defaultZone);
    }

    /** Stores the user as CredentialsActivity does after a sign-in. */
    static UserPreferences signedIn(Injector injector, WebServiceStandIn service, String password) {
        UserPreferences prefs = injector.getInstance(UserPreferences.class);
        prefs.setHobolinkURL(service.url());
        prefs.setHoboLinkUser("ann");
        prefs.setHoboLinkPassword(password);
        prefs.setHoboLinkUserId(42L);
        prefs.setAccountPassKey(1234);
        prefs.setHoboLinkUploadEnabled(true);
        return prefs;
    }

    @Test
    public void readoutArrivesWithItsSerialAndValuesAndEndsFinished() throws Exception {
        // False means the job finished without asking to be rescheduled.
        assertFalse(runUploadJob());

        assertEquals(UploadState.Finished, uploadState());
        assertEquals(1, service.uploads(SERIAL).size());
        // Only the first sensor is checked. Each raw count must convert to the Celsius value
        // ReadoutConversionTest computes, and sample i must be stamped CONFIGURED plus i minutes,
        // sent in whole seconds.
        GPBSensor temperature = service.uploads(SERIAL).get(0).getDeviceConfiguration().getSensors(0);
        int[] raw = ReadoutConversionTest.RAW;
        assertEquals(raw.length, temperature.getSensorDataCount());
        for (int i = 0; i < raw.length; i++) {
            assertEquals(ReadoutConversionTest.celsius(raw[i]), temperature.getSensorData(i).getValue(), 1e-4);
            assertEquals(ReadoutConversionTest.CONFIGURED.plusMinutes(i).getMillis() / 1000,
                    temperature.getSensorData(i).getTime());
        }
    }

    @Test
    public void refusedPasswordEndsInAuthErrorAndTheScreenSaysSo() throws Exception {
        prefs.setHoboLinkPassword("changed");
        List<Boolean> valid = new ArrayList<>();
        // Subscribed before the job runs; the refusal must emit exactly one false.
        HoboLinkUploadJobService.validCredentials().subscribe(valid::add);

        assertFalse(runUploadJob());

        assertEquals(UploadState.AuthError, uploadState());
        // The HTTP status 401 is kept on the readout metadata next to the AuthError state.
        assertEquals(401, store.findReadoutMetaData(FILE).get().uploadResultCode());
        assertEquals(List.of(false), valid);
        assertTrue(service.uploads(SERIAL).isEmpty());
        // settle lets the main looper run so the screen reacts to the failure before its texts are
        // read. On a failure, the message argument prints every text shown.
        phone.settle();
        assertTrue(phone.texts().toString(), phone.texts().contains(
                RuntimeEnvironment.getApplication().getString(R.string.invalid_hobolink_credentials_title)));
    }

    @Test
    public void withUploadTurnedOffNothingIsScheduled() {
        prefs.setHoboLinkUploadEnabled(false);
        Context context = RuntimeEnvironment.getApplication();
        // Same metadata as runUploadJob, but with upload disabled the scheduler must end up with
        // no pending jobs.
        OnsetUtil.submitUploadTask(context, new ReadoutMetaData(FILE, SERIAL, "2024-01-02 03:07", "Pond", "", false,
                "MX2201", UploadState.UploadPending, 0, true), prefs);
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test
    public void alarmLimitsAreSentForEnabledAlarmsOnly() {
        // SI units set the unit of the alarm values compared below.
        prefs.storeUnitsSelection(ValueUnits.SI);
        DeviceSensorManager sensors = new DeviceSensorManager();
        DeviceLaunchPropertyManager props = new DeviceLaunchPropertyManager();
        ReadoutParser parser = new ReadoutParser(ReadoutConversionTest.readout(), sensors, props, SERIAL, "MX2201",
                prefs, null, new LoggerDataManager(prefs), RuntimeEnvironment.getApplication());
        LoggerData data = parser.createRealDeviceData("MX2201");
        // Only the high alarm is enabled. The low limit is set to -5 but must be sent as 0,
        // because its alarm stays disabled.
        Sensor temperature = parser.getParsingSensorCollection().get(0);
        temperature.setHighAlarmEnabled(true);
        temperature.setHighAlarmRealValue(30f);
        temperature.setLowAlarmRealValue(-5f);

        GPBSensorAlarmConfig alarm = new HoboLinkData(props.getLaunchProperties(SERIAL), null, data,
                parser.getParsingSensorCollection(), sensors, prefs).getGPBDevice().getDeviceConfiguration()
                .getSensors(0).getAlarmConfig();
        // Only the first sensor's alarm config from the built device is read.
        assertEquals(30f, alarm.getHighLimit(), 1e-6);
        assertEquals(0f, alarm.getLowLimit(), 1e-6);
    }

    /** Saves the readout as the readout screen does, submits it, runs the scheduled job; true = reschedule. */
    private boolean runUploadJob() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The readout bytes are written at FileLocator's HOBO path for FILE before the metadata is
        // saved and the upload submitted.
        Files.write(injector.getInstance(FileLocator.class).getIOFile(new DataFile(FILE), Format.HOBO).toPath(),
                ReadoutConversionTest.readout());
        // The metadata is saved under FILE before submitting, because the job's outcome is read
        // back from the store by that name.
        ReadoutMetaData metaData = new ReadoutMetaData(FILE, SERIAL, "2024-01-02 03:07", "Pond", "", false,
                "MX2201", UploadState.UploadPending, 0, true);
        store.saveReadoutMetaData(metaData);
        OnsetUtil.submitUploadTask(context, metaData, prefs);

        // Exactly one pending job aimed at HoboLinkUploadJobService shows submitUploadTask
        // scheduled it. Its extras are then handed to a fresh service, as the system would.
        List<JobInfo> pending = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(HoboLinkUploadJobService.class.getName(), pending.get(0).getService().getClassName());
        return runJob(Robolectric.setupService(HoboLinkUploadJobService.class), pending.get(0).getExtras());
    }

    private UploadState uploadState() {
        // get() fails the test if no metadata is stored for FILE.
        return store.findReadoutMetaData(FILE).get().uploadState();
    }

    /** Runs a scheduled job as the system does and lets its work finish; returns whether it asked to be rescheduled. */
    static boolean runJob(JobService service, PersistableBundle extras) {
        // The job runs with id 1. Phone.runJob gives null if the job never finished, which fails
        // here with a message instead of a NullPointerException on unboxing.
        Boolean rescheduled = Phone.runJob(service, 1, extras);
        assertNotNull("job did not finish", rescheduled);
        return rescheduled;
    }
}
