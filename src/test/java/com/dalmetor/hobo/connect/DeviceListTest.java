/*
 * Robolectric tests of the device list: what each row shows, alarm ordering, rows ageing out and
 * coming back, the Bluetooth and location prompts, switching between loggers and gateways, and the
 * four search modes. Most tests start with Stage.prepare, launch the phone and then drive it
 * through taps and Steps waits. The signal and text helpers read views inside a row that Steps.row
 * found by walking up to the direct child of the RecyclerView. The last test builds a
 * ConnectSearchAdapter directly from the app's injector, so it can check one sweep without any
 * waiting.
 */
package com.dalmetor.hobo.connect;

import static com.dalmetor.hobo.connect.Steps.row;
import static com.dalmetor.hobo.connect.Steps.until;
import static com.dalmetor.hobo.connect.Steps.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Injector;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.PersistentHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.CredentialsActivity;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;
import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import roboguice.RoboGuice;

/** The device list: scanning, loggers or gateways and search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceListTest {

    private final Phone phone = new Phone();

    @Test
    public void scanListsLoggersInRangeAndAgesThoseThatLeave() throws Exception {
        // Two devices: an MX2301 and a password-locked MX1101 with an RSSI of -80. The signal
        // assertions below expect five bars for the first and two bars at -80.
        Stage.prepare(phone, "logger:MX2301:20123456,locked:MX1101:20123457:1234:rssi=-80");
        phone.launch();
        untilShown(phone, "SN 20123457");
        View logger = row(phone, "SN 20123456");
        assertEquals("MX2301", text(logger, R.id.device_model));
        assertEquals("Configured, Logging", text(logger, R.id.device_status));
        // The icon is compared by the drawable resource id that Robolectric's shadow recorded, not
        // by pixels.
        assertEquals(R.drawable.bt_five_bars, signal(logger));
        assertEquals(R.drawable.bt_two_bars, signal(row(phone, "SN 20123457")));

        // An alarming logger is listed first, with its alarm shown.
        FakeHoboLogger locked = Stage.ble().logger("20123457");
        locked.setAlarm(0, true);
        // The alarm icon must actually be shown, not merely present in the row; the wait allows
        // 600 rounds of 100 ms.
        until(phone, 60_000, () -> row(phone, "SN 20123457").findViewById(R.id.device_alarm_status).isShown());
        List<String> texts = phone.texts();
        // A smaller index in the screen's texts means the row is listed higher, so the alarming
        // logger must come before 20123456.
        assertTrue(texts.indexOf("SN 20123457") < texts.indexOf("SN 20123456"));

        // A logger that leaves is aged out by the periodic sweeps; a pull brings it back at once.
        locked.dropConnection();
        // Ageing out needs several periodic sweeps, so the wait is the longest here: 120,000 ms,
        // or 1,200 rounds.
        until(phone, 120_000, () -> "Not in Range".equals(text(row(phone, "SN 20123457"), R.id.device_status)));
        locked.comeBack();
        // Counting advertisements just before the pull proves that the pull itself made the logger
        // heard again. The assertion follows the pull with no wait, so the sweep must not be what
        // brought it back.
        int heard = locked.advertisementsSent();
        phone.pull("swipe_container");
        assertTrue(locked.advertisementsSent() > heard);
        until(phone, 5_000, () -> "Configured, Logging".equals(text(row(phone, "SN 20123457"), R.id.device_status)));
    }

    @Test
    public void asksForBluetoothAndLocationAndSaysWhenBluetoothGoesOff() throws Exception {
        Stage.prepare(phone, "");
        // Bluetooth and location are both off before launch, so launching has to raise both
        // requests.
        phone.bluetooth(false);
        phone.gps(false, 0, 0);
        phone.launch();
        // The first intent the app sends is the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, phone.sent().get(0).getAction());
        assertTrue(phone.texts().contains("Turn on location services to scan for Bluetooth devices."));
        phone.tap("Cancel");
        // After the location dialog is cancelled, the list shows its Bluetooth-off message instead
        // of rows.
        assertTrue(phone.texts().contains("Bluetooth is off"));

        phone.waitFor(5_000);
        phone.bluetooth(true);
        untilShown(phone, "SN 20123456");
        // Turning Bluetooth off while rows are listed raises a "Bluetooth Off" dialog; after OK,
        // the list is emptied rather than left stale.
        phone.bluetooth(false);
        assertTrue(phone.texts().contains("Bluetooth Off"));
        phone.tap("OK");
        assertTrue(phone.texts().contains("Bluetooth is off"));
        assertFalse(phone.texts().contains("SN 20123456"));
    }

    @Test
    public void switchesBetweenLoggersAndGatewaysAndOffersGatewaysUntilTheyAreUsed() throws Exception {
        Stage.prepare(phone, "");
        phone.launch();
        // Until gateways are in use, the gateway tab shows the splash message and no gateway rows.
        phone.tap("right_button");
        assertTrue(phone.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.gateway_splash_message)));
        assertFalse(phone.texts().contains("SN 20200001"));
        phone.tap("Learn More");
        // Learn More must send an intent whose data is the website string from resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gateway_learn_more_website),
                phone.sent().get(0).getDataString());
        phone.tap("Use Gateways");
        assertTrue(phone.top() instanceof CredentialsActivity);
        // Backing out of the sign-in screen and returning to the list leaves gateways unused, so
        // useGateways below goes through the splash again.
        phone.back();
        phone.tap("device_list_view_button");

        Steps.useGateways(phone);
        untilShown(phone, "SN 20200001");
        assertEquals("MXGTW1", text(row(phone, "SN 20200001"), R.id.device_model));
        assertFalse(phone.texts().contains("SN 20123456"));
        // Switching back to loggers swaps which rows are listed; the two device kinds are never
        // shown together.
        phone.tap("left_button");
        assertTrue(phone.texts().contains("SN 20123456"));
        assertFalse(phone.texts().contains("SN 20200001"));
    }

    @Test
    public void searchFindsLoggersBySerialLabelGroupAndModel() throws Exception {
        Stage.prepare(phone, "");
        phone.launch();
        untilShown(phone, "SN 20123457");
        // Labels 20123456 "Greenhouse A" in a new group, North, without making it a favorite.
        Steps.launch(phone, "SN 20123456", "Greenhouse A", "North", false);

        // In the default mode, lowercase "north" finds the logger through its group "North", so
        // the match ignores case. The label alone would not match.
        phone.type("connect_search_devices", "north");
        assertTrue(phone.texts().contains("Greenhouse A"));
        assertFalse(phone.texts().contains("SN 20123457"));
        // Serial mode matches "457" inside 20123457 only.
        phone.tap("Serial");
        phone.type("connect_search_devices", "457");
        assertTrue(phone.texts().contains("SN 20123457"));
        assertFalse(phone.texts().contains("Greenhouse A"));
        phone.tap("Name");
        phone.type("connect_search_devices", "green");
        assertTrue(phone.texts().contains("Greenhouse A"));
        // Group mode does not match "green" against the group North, so the list is empty and
        // shows its empty message.
        phone.tap("Group");
        phone.type("connect_search_devices", "green");
        assertFalse(phone.texts().contains("Greenhouse A"));
        assertTrue(phone.texts().contains("No loggers in range"));
        // Model mode matches "MX11" in MX1101 but not in MX2301.
        phone.tap("Model");
        phone.type("connect_search_devices", "MX11");
        assertTrue(phone.texts().contains("SN 20123457"));
        assertFalse(phone.texts().contains("Greenhouse A"));
        phone.tap("cancel_search_button");
        assertTrue(phone.texts().contains("Greenhouse A") && phone.texts().contains("SN 20123457"));
    }

    /** In gateway mode a gateway the search finds is no logger, and one missed sweep leaves it unknown, not out of range. */
    @Test
    public void searchedGatewayIsNoLoggerAndAgesOneStepASweep() {
        Stage.prepare(phone, "");
        phone.launch();
        // Uses the app's own injector, so the adapter works with the same preferences and stores
        // the running app reads.
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        UserPreferences prefs = injector.getInstance(UserPreferences.class);
        // The selection must be GATEWAY before the adapter is built and fed results.
        prefs.setDeviceListSelection(Advertisement.AdvertisementType.GATEWAY);
        HoboDevice gateway = PersistentHoboDevice.create("00:11:22:33:44:55", "MXGTW1", HoboDevice.State.ACTIVE,
                "20200001", "MXGTW1", (byte) 0, false, 100, false);
        ConnectSearchAdapter search = new ConnectSearchAdapter(phone.top(),
                injector.getInstance(DeviceAdvertisementManager.class), List.of(), injector.getInstance(DeviceStore.class), prefs);
        search.setGateways(List.of());
        // An ACTIVE gateway is fed in as a search result with an empty gateway list. getAllLoggers
        // must still leave it out.
        search.updateResults(List.of(gateway));
        assertTrue(search.getAllLoggers().isEmpty());
        // A single call stands for one sweep; starting from ACTIVE, the state must be UNKNOWN
        // afterwards.
        search.updateDeviceStatus();
        assertEquals(HoboDevice.State.UNKNOWN, gateway.getState());
    }

    private static int signal(View row) {
        // Reads the resource id that Robolectric's shadow recorded for the drawable, so it can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.device_signal_strength)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the row; otherwise the cast or lookup throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
