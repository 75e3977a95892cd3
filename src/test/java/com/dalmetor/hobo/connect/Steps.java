package com.dalmetor.hobo.connect;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalmetor.hobo.connected.ConnectedActivity;
import com.dalmetor.hobo.settings.HoboLinkActivity;
import com.dalmetor.hobo.stub.Phone;

import java.util.function.BooleanSupplier;

/** What a user does on the way to the device-list jobs, and waiting for the app's real threads. */
final class Steps {

    private Steps() {
    }

    /** Lets up to {@code millis} of phone time pass, with some real time for the app's own threads. */
    static void until(Phone phone, long millis, BooleanSupplier done) throws InterruptedException {
        for (long passed = 0; !done.getAsBoolean(); passed += 100) {
            assertTrue("still waiting; the screen shows " + phone.texts(), passed < millis);
            Thread.sleep(20);
            phone.waitFor(100);
        }
    }

    static void untilShown(Phone phone, String text) throws InterruptedException {
        until(phone, 20_000, () -> phone.texts().contains(text));
    }

    /** The list row (or other child of a list) that shows {@code text}. */
    static View row(Phone phone, String text) {
        View view = phone.find(text);
        while (view != null && !(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Connects to a logger from the list and launches it with a label and a new group (and favorite). */
    static void launch(Phone phone, String row, String label, String group, boolean favorite) throws InterruptedException {
        phone.tap(row);
        until(phone, 20_000, () -> phone.top() instanceof ConnectedActivity && phone.texts().contains("Readout"));
        phone.tap("Configure");
        phone.tap("Yes");
        phone.tap("Label");
        phone.type("Enter a label", label);
        phone.tap("Done");
        phone.tap("Group");
        if (favorite) {
            phone.tap("Favorites");
        }
        phone.tap("New group…");
        phone.type("Enter a group name", group);
        phone.tap("Done");
        phone.tap("Done");
        phone.tap("Start logging");
        untilShown(phone, label + " was configured.");
        phone.tap("OK");
        phone.back();
    }

    /** Turns gateways on as the splash offers: sign in to the web service and upload through gateways. */
    static void useGateways(Phone phone) throws InterruptedException {
        phone.tap("right_button");
        phone.tap("Use Gateways");
        phone.type("username_value", "demo");
        phone.type("password_value", "demo");
        phone.tap("Done");
        until(phone, 20_000, () -> phone.top() instanceof HoboLinkActivity);
        phone.tap("device_list_view_button");
    }
}
