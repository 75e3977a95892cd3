/*
 * Drives the About screen and its sub-screens on a simulated phone: build text, contact links that
 * fire intents, supported devices and version history. The test returns with back after each
 * sub-screen and ends on About.
 */
package com.dalmetor.hobo.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmetor.hobo.stub.Phone;
import com.dalmetor.hobo.stub.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class AboutTest {

    @Test
    public void versionContactSupportedDevicesAndHistory() {
        Phone phone = new Phone();
        Stage.prepare(phone, "");
        phone.launch();
        phone.tap("about_button");
        assertTrue(phone.texts().contains("Build 23"));
        assertFalse(phone.texts().toString().contains("1970"));

        phone.tap("about_contact_info_row");
        phone.tap("support_email_link");
        // The email link's intent carries the address list inside its EXTRA_INTENT extra. sent()
        // keeps intents in firing order, so index 0 is the mail intent and index 1 the website
        // view.
        Intent mail = phone.sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        phone.tap("website_link");
        assertEquals("http://www.example.com", phone.sent().get(1).getDataString());
        // Back returns from the contact screen to About before the next row is opened.
        phone.back();

        phone.tap("about_supported_devices_row");
        assertTrue(phone.texts().contains("MX1101 Temp/RH"));
        phone.back();

        phone.tap("about_version_history_row");
        assertTrue(phone.texts().contains("1.0: First release."));
        phone.back();
        // After three sub-screens About is on top again, so each back closed exactly one screen.
        assertTrue(phone.top() instanceof AboutActivity);
    }
}
