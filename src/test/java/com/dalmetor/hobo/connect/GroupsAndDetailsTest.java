/*
 * Robolectric tests of the groups section and of a stored device's details screen. In each test,
 * Steps.launch labels and groups logger 20123456 so that the group counts, the group lists and the
 * details screen have data to show. The first test checks each group's count and members, connects
 * from a group and checks that Back returns to that group. The second fixes the phone's GPS
 * position before launch, so the configure screen and the details screen can be checked for the
 * same formatted location, and the location screen for the raw coordinates.
 */
package com.dalmetor.hobo.connect;

import static com.dalmetor.hobo.connect.Steps.row;
import static com.dalmetor.hobo.connect.Steps.until;
import static com.dalmetor.hobo.connect.Steps.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.ConnectedActivity;
import com.dalmetor.hobo.device.config.LocationActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Groups of loggers and a stored device's details with its location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class GroupsAndDetailsTest {

    private final Phone phone = new Phone();

    @Test
    public void groupsListTheirLoggersAndConnectFromThere() throws Exception {
        Stage.prepare(phone, "");
        phone.launch();
        untilShown(phone, "SN 20123457");
        // With favorite true, "Greenhouse A" joins both North and Favorites. 20123457 stays
        // ungrouped, which gives the counts below: 1, 1, 2 for All and 1.
        Steps.launch(phone, "SN 20123456", "Greenhouse A", "North", true);
        // count reads the quantity view of the group's row found by Steps.row.
        assertEquals("1", count("Favorites"));
        assertEquals("1", count("Ungrouped"));
        assertEquals("2", count("All"));
        assertEquals("1", count("North"));

        // The Ungrouped list holds only the logger that was never grouped.
        phone.tap("Ungrouped");
        assertTrue(phone.top() instanceof GroupListActivity);
        assertTrue(phone.texts().contains("SN 20123457"));
        assertFalse(phone.texts().contains("Greenhouse A"));
        phone.back();
        phone.tap("Favorites");
        assertTrue(phone.texts().contains("Greenhouse A"));
        assertFalse(phone.texts().contains("SN 20123457"));
        phone.back();
        phone.tap("North");
        // The group's own sweep finds its logger in range.
        until(phone, 20_000, () -> "Configured, Logging".equals(
                ((TextView) row(phone, "Greenhouse A").findViewById(R.id.device_status)).getText().toString()));
        phone.tap("Greenhouse A");
        // Connecting from the group list opens the same connected screen as from the device list.
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
        // The connected screen shows the logger's group name.
        assertTrue(phone.texts().contains("North"));
        phone.back();
        // Back from a session started in a group returns to that group's list, not to the device
        // list.
        assertTrue(phone.top() instanceof GroupListActivity);
    }

    @Test
    public void deviceDetailsShowWhatWasStoredWithTheLocationOnAMap() throws Exception {
        Stage.prepare(phone, "");
        // The position is fixed before launch so the later connection and configuration can pick
        // it up.
        phone.gps(true, -33.87, 151.21);
        phone.launch();
        untilShown(phone, "SN 20123456");
        Steps.launch(phone, "SN 20123456", "Greenhouse A", "North", false);
        // The logger's header carries the deployment's location; the next connection stores it.
        phone.tap("Greenhouse A");
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
        // The configure screen shows the phone's location with the same hemisphere letters.
        phone.tap("Configure");
        phone.tap("Yes");
        // Worked example: 33.87° becomes 33° plus 0.87×60 = 52.2', so 52' and 0.2×60 = 12";
        // 151.21° gives 0.21×60 = 12.6', so 12' and 36". A negative latitude reads S and a
        // positive longitude reads E.
        untilShown(phone, "33°52'12\" S 151°12'36\" E");
        phone.back();
        // Two Backs leave the configure screen and then the connected screen, returning to the
        // list.
        phone.back();

        row(phone, "Greenhouse A").findViewById(R.id.device_info_button).performClick();
        // The click is performed on the row's info button directly; settle runs the pending work
        // so the details activity is on top.
        phone.settle();
        assertTrue(phone.top() instanceof DeviceInfoActivity);
        assertEquals("Greenhouse A", text(R.id.label_info));
        assertEquals("North", text(R.id.group_info));
        assertEquals("20123456", text(R.id.serial_info));
        assertEquals("MX2301", text(R.id.product_info));
        // The details screen uses the same degree-minute-second format as the configure screen.
        assertEquals("33°52'12\" S 151°12'36\" E", text(R.id.location_info));
        phone.tap("location_link");
        assertTrue(phone.top() instanceof LocationActivity);
        // The map screen shows the stored position as plain decimal degrees.
        assertTrue(phone.texts().toString().contains("-33.87, 151.21"));
    }

    private String count(String group) {
        return ((TextView) row(phone, group).findViewById(R.id.group_item_quantity)).getText().toString();
    }

    private String text(int id) {
        // Reads a TextView from whichever activity is on top, so it is only meaningful while the
        // details screen is showing.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }
}
