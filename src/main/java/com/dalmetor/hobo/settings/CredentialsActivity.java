/*
 * Lets the user enter login credentials and saves them only after a successful login. Fields are
 * filled from UserPreferences on each resume. Valid save clicks become AuthenticateRequest objects
 * pushed into authenticate, which the LoginFragment worker consumes. The worker's results flow
 * into didAuthenticate, where an empty result shows a failure alert and a present user is stored
 * before the screen finishes. The worker is added once in onCreate under AUTHENTICATE_WORKER, and
 * all stream subscriptions are made in onResume and released in onPause.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.jakewharton.rxbinding.view.RxView;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.api.AuthenticateRequest;
import com.dalmetor.hobo.api.HoboLinkAccount;
import com.dalmetor.hobo.api.HoboLinkUser;
import com.dalmetor.hobo.api.LoginFragment;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class CredentialsActivity extends DefaultHoboActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialsActivity.class);

    /**
     * Fragment tags for the dialogs this screen shows; the progress tag is also used to dismiss
     * that dialog when a result arrives.
     */
    private static final String BLANK_USERNAME_TAG = "BLANK_USERNAME";
    private static final String BLANK_PASSWORD_TAG = "BLANK_PASSWORD";
    private static final String AUTHENTICATE_PROGRESS = "AUTHENTICATE_PROGRESS";
    private static final String AUTHENTICATE_FAIL_TAG = "AUTHENTICATE_FAIL";
    private static final String AUTHENTICATE_WORKER = "AUTHENTICATE";

    @Inject
    private UserPreferences userPreferences;

    @Inject
    private DialogManager dialogManager;

    @InjectView(R.id.username_value)
    private EditText username;

    @InjectView(R.id.password_value)
    private EditText password;

    /**
     * Rebuilt on every resume, because an RxJava 1 CompositeSubscription cannot be reused once
     * unsubscribed: anything added later is unsubscribed at once.
     */
    private CompositeSubscription subscriptions;

    /**
     * Both subjects are final and outlive pause and resume, so each resume can re-wire the worker
     * and the handlers to the same streams.
     */
    private final PublishSubject<AuthenticateRequest> authenticate = PublishSubject.create();

    /**
     * Carries the worker's login result, where an empty Optional means the login failed.
     */
    private final PublishSubject<Optional<HoboLinkUser>> didAuthenticate = PublishSubject.create();

    private TextView backButton;

    private TextView saveButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);

        ViewGroup customActionBarLayout = (ViewGroup) getLayoutInflater().
                inflate(R.layout.default_hobo_action_bar, null);

        backButton = (TextView) customActionBarLayout.findViewById(R.id.back_button_text);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        saveButton = (TextView) customActionBarLayout.findViewById(R.id.menu_action);
        saveButton.setText(R.string.done);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(customActionBarLayout);

        // After recreation the fragment manager restores the existing worker, so it is only added
        // when missing, which keeps a single worker.
        if (getFragmentManager().findFragmentByTag(AUTHENTICATE_WORKER) == null) {
            getFragmentManager().beginTransaction().
                    add(new LoginFragment(), AUTHENTICATE_WORKER).
                    commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any unsaved text in the fields is replaced by the stored values on every resume.
        username.setText(userPreferences.getHoboLinkUser());
        password.setText(userPreferences.getHoboLinkPassword());

        subscriptions = new CompositeSubscription();

        // The handlers subscribe to didAuthenticate before the worker is connected to it; a
        // PublishSubject drops values that arrive while it has no subscribers.
        setupAuthenticateSubscriptions();

        LoginFragment worker = LoginFragment.class.cast(getFragmentManager().
                findFragmentByTag(AUTHENTICATE_WORKER));
        // Without a worker nothing consumes authenticate or feeds didAuthenticate, so save clicks
        // start no login.
        if (worker != null) {
            worker.credentialsSource(authenticate);
            subscriptions.add(worker.loggedIn().
                    doOnNext(new Action1<Optional<HoboLinkUser>>() {
                        @Override
                        public void call(Optional<HoboLinkUser> hoboLinkUser) {
                            dialogManager.dismissDialog(CredentialsActivity.this, AUTHENTICATE_PROGRESS);
                        }
                    }).
                    subscribe(didAuthenticate));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches every click and result handler while paused, including the worker's link to
        // didAuthenticate.
        subscriptions.unsubscribe();
    }

    private void setupAuthenticateSubscriptions() {

        // share() lets both filtered chains below use one click subscription, so hideKeyboard runs
        // once per click and not once per subscriber.
        Observable<Void> authenticateClick = RxView.clicks(saveButton).
                doOnNext(aVoid -> hideKeyboard()).share();

        // When the user presses save while the user name or password are blank
        // we want to inform the user that they need to be filled in.
        subscriptions.add(authenticateClick
                .filter(aVoid -> username.getText().toString().isEmpty() || password.getText().toString().isEmpty())
                .subscribe(aVoid -> {
                    // The username is checked first, so when both fields are blank only the
                    // username alert appears.
                    if (username.getText().toString().isEmpty()) {
                        dialogManager.getAlertDialog(getString(R.string.blank_username_title),
                                getString(R.string.blank_username_message)).show(getFragmentManager(), BLANK_USERNAME_TAG);
                    } else {
                        dialogManager.getAlertDialog(getString(R.string.blank_password_title),
                                getString(R.string.blank_password_message)).show(getFragmentManager(), BLANK_PASSWORD_TAG);
                    }
                }));


        // It is only valid to save and make credentials requests when the username and password
        // are not blank.
        subscriptions.add(authenticateClick.
                filter(aVoid  -> !username.getText().toString().isEmpty() &&
                        !password.getText().toString().isEmpty()). // find valid save clicks
                map(aVoid -> new AuthenticateRequest(username.getText().toString(),
                        password.getText().toString())). // transform the click into a request object
                doOnNext(authenticateRequest -> {
                    LOG.trace("User attempting to login with username {}.", authenticateRequest.user());
                    OnsetDialogManager.DefaultProgressDialogFragment dialog =
                            (OnsetDialogManager.DefaultProgressDialogFragment) dialogManager
                                    .getProgressDialog(
                                            getString(R.string.authenticate_progress_title),
                                            getString(R.string.empty),
                                            Optional.of(getString(R.string.cancel)));

                    // Each valid save click shows a new progress dialog under the same tag.
                    dialog.show(getFragmentManager(), AUTHENTICATE_PROGRESS);
                    dialog.cancelClick().subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            // The worker is looked up by tag when cancel is tapped, not captured
                            // earlier, and nothing happens if it is gone.
                            LoginFragment worker = LoginFragment.class.cast(getFragmentManager().
                                    findFragmentByTag(AUTHENTICATE_WORKER));
                            if (worker != null) {
                                worker.cancel();
                            }
                        }
                    });
                }).
                subscribe(authenticate));

        // An empty Optional from the worker means the login failed, and an alert is shown while
        // the screen stays open.
        subscriptions.add(didAuthenticate.
                filter(user -> !user.isPresent()).
                subscribe(user -> {
                    dialogManager.
                            getAlertDialog(getString(R.string.authenticate_fail_title),
                                    getString(R.string.authenticate_fail_message)).
                            show(getFragmentManager(), AUTHENTICATE_FAIL_TAG);
                }));

        subscriptions.add(didAuthenticate.
                filter(user -> user.isPresent()).
                map(user -> user.get()).
                subscribe(user -> {
                    // The credentials are only stored here after a successful login, never on the
                    // save click itself.
                    userPreferences.setHoboLinkUser(user.username());
                    userPreferences.setHoboLinkPassword(user.password());
                    userPreferences.setHoboLinkUserId(user.userID());

                    //Take the user's passKey, or the first account's passKey when it is zero.
                    int passKey;
                    // For example, a user passkey of 0 uses the first account's passkey and 42
                    // keeps 42; the zero case needs at least one account in the list.
                    if(user.passkey() == 0) {
                        passKey = ((HoboLinkAccount) user.accounts().get(0)).passkey();
                    } else {
                        passKey = user.passkey();
                    }

                    userPreferences.setAccountPassKey(passKey);
                    // The same slide animation pair is applied here and on back, so both exits
                    // look alike.
                    finish();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition is called right after the back handling finishes the activity,
        // which replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Any view's window token identifies the window; flags 0 hides the keyboard however it was
        // opened.
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }
}
