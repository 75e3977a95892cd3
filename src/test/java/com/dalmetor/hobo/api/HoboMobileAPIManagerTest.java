package com.dalmetor.hobo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.inject.Injector;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.stub.web.WebServiceStandIn;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import rx.Observable;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class HoboMobileAPIManagerTest {

    @Rule
    public final TemporaryFolder firmwareFolder = new TemporaryFolder();

    private WebServiceStandIn service;
    private APIManager apiManager;

    @Before
    public void startService() throws IOException {
        service = WebServiceStandIn.start(new WebServiceStandIn.Account("ann", "s3cret", 42L, 1234),
                firmwareFolder.getRoot());
        final Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        injector.getInstance(UserPreferences.class).setHobolinkURL(service.url());
        apiManager = injector.getInstance(APIManager.class);
    }

    @After
    public void stopService() {
        service.close();
    }

    @Test
    public void signInWithGoodCredentialsGivesTheUser() {
        final HoboLinkUser user = first(apiManager.loginAuthentication(new AuthenticateRequest("ann", "s3cret"))).get();

        assertEquals("ann", user.username());
        assertEquals("s3cret", user.password());
        assertEquals(42L, user.userID());
        // No pass key of the user's own: CredentialsActivity takes the first account's.
        assertEquals(0, user.passkey());
        assertEquals(1234, user.accounts().get(0).passkey());
    }

    @Test
    public void signInWithWrongPasswordGivesNoUser() {
        // A refused password arrives as an empty Optional, not as an error; an error would fail
        // first() at assertNoErrors.
        final Optional<HoboLinkUser> user = first(apiManager.loginAuthentication(new AuthenticateRequest("ann", "wrong")));

        assertFalse(user.isPresent());
    }

    /**
     * The manager delivers on the main thread, so the main looper runs until the first item.
     */
    private static <T> T first(final Observable<T> observable) {
        final TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // The ten-second cap ends the loop if nothing ever arrives, and get(0) below then throws.
        final long end = System.currentTimeMillis() + 10_000;
        while (subscriber.getOnNextEvents().isEmpty() && subscriber.getOnErrorEvents().isEmpty()
                && System.currentTimeMillis() < end) {
            // idle runs the tasks posted to the main looper, where the manager delivers. The short
            // await then gives background work time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            subscriber.awaitTerminalEvent(10, TimeUnit.MILLISECONDS);
        }
        // Errors fail the test here, before an empty list could be indexed.
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }
}
