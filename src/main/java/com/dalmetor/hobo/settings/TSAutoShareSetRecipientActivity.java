/*
 * Collects one auto-share address through a field under a custom action bar whose left button
 * cancels and whose right action saves. Save runs saveRecipient, which trims the text and checks
 * it against Android's e-mail pattern. A match is passed to prefManager.addReadoutRecipient and
 * the screen finishes; a miss keeps the screen open and shows an alert from DialogManager. The
 * home button and the bottom bar's settings button leave like back, with the slide-left animation
 * pair.
 */
package com.dalmetor.hobo.settings;

import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.utilities.DialogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Adds one e-mail address to the auto-share recipients. Only a valid address is stored; the
 * recipient list rebuilds itself from the preferences when it resumes.
 */
public class TSAutoShareSetRecipientActivity extends DefaultHoboActivity {

    private static final Logger LOG = LoggerFactory.getLogger(TSAutoShareSetRecipientActivity.class);
    /**
     * Used both to show the invalid-address dialog and to look it up, which keeps repeated failed
     * saves from stacking dialogs.
     */
    private static final String INVALID_RECIPIENT_TAG = "invalid_recipient";

    @InjectView(R.id.auto_share_recipient_address)
    private EditText recipientAddress;

    @InjectView(R.id.auto_share_set_recipient_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    /**
     * Injected at creation; only saveRecipient uses it, to build the error dialog.
     */
    @Inject
    private DialogManager dialogManager;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_share_set_recipient);

        // Cancel leaves without storing anything; Save validates first.
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain onBackPressed with no overridePendingTransition, so cancelling uses the
                // default transition, unlike the home and bottom bar exits.
                onBackPressed();
            }
        });

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.auto_share_recipients_add);

        TextView menuAction = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menuAction.setText(R.string.save);
        menuAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecipient();
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // Turns the custom view on while keeping the other display flags, so the home-as-up flag
        // set just above stays in effect.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);

        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        // The settings button returns to the previous screen instead of opening settings.
        bottomBar.setSettingsButtonListener(new BottomBarReturnOnClickListener());
    }

    /**
     * Stores the trimmed address and closes, or keeps the screen open with an error dialog when
     * the text is not an e-mail address.
     */
    private void saveRecipient() {
        String address = recipientAddress.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            prefManager.addReadoutRecipient(address);
            // Finish is reached only after a valid address was handed to prefManager; a rejected
            // address never closes the screen.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            // The rejected text goes to the debug log before any dialog decision.
            LOG.debug("Rejected auto share recipient '{}'", address);
            // While a dialog with this tag is still attached, another tap on Save logs again but
            // shows nothing new.
            if (getFragmentManager().findFragmentByTag(INVALID_RECIPIENT_TAG) == null) {
                dialogManager.getAlertDialog(getString(R.string.auto_share_invalid_recipient_title),
                        getString(R.string.auto_share_invalid_recipient_message)).show(getFragmentManager(), INVALID_RECIPIENT_TAG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public class BottomBarReturnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
