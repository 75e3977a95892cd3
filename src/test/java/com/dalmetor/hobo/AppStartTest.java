/*
 * Launches the app on a simulated phone and taps each tab in turn, checking after every tap which
 * activity is on top. Stage.prepare runs before launch, and the walk ends back on the start
 * screen, so the tabs lead home again.
 */
package com.dalmetor.hobo;

import static org.junit.Assert.assertTrue;

import com.dalmetor.hobo.about.AboutActivity;
import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.datafiles.DatafilesActivity;
import com.dalmetor.hobo.settings.SettingsActivity;
import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Robolectric runs the activities in the JVM. In paused looper mode, posted main-thread work runs
 * only when the simulated phone lets the looper idle, and the qualifiers fix a 360 by 640 dp
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void startsAtTheDeviceListAndEachTabOpensItsScreen() {
        Phone phone = new Phone();
        Stage.prepare(phone, "");
        assertTrue(phone.launch() instanceof ConnectActivity);
        phone.tap("data_file_button");
        assertTrue(phone.top() instanceof DatafilesActivity);
        phone.tap("settings_button");
        assertTrue(phone.top() instanceof SettingsActivity);
        phone.tap("about_button");
        assertTrue(phone.top() instanceof AboutActivity);
        // This last tap must bring back the same screen that launch returned.
        phone.tap("device_list_view_button");
        assertTrue(phone.top() instanceof ConnectActivity);
    }
}
