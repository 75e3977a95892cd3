/*
 * Edits the readout e-mail subject stored in prefManager. onCreate installs a custom action bar
 * with cancel and save, sets the default subject as the field's hint, and fills the field from the
 * stored subject only on first creation. saveSubject trims the text, writes it back, and finishes
 * with the slide-left animation. Cancel, home and the bottom bar's settings button leave without
 * saving.
 */
package com.dalmetor.hobo.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Edits the subject of auto-shared readout e-mails. A blank subject is stored as unset (null), so
 * the readout screens show "none" and the e-mail falls back to the default subject, which the
 * field shows as its hint.
 */
public class TSAutoShareSetSubjectActivity extends DefaultHoboActivity {

    private static final Logger LOG = LoggerFactory.getLogger(TSAutoShareSetSubjectActivity.class);

    @InjectView(R.id.auto_share_subject_text)
    private EditText subject;

    @InjectView(R.id.auto_share_set_subject_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_share_set_subject);

        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only onBackPressed, so cancelling uses the default transition and discards
                // whatever was typed.
                onBackPressed();
            }
        });

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.auto_share_subject);

        TextView menuAction = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menuAction.setText(R.string.save);
        menuAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSubject();
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);

        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        // The settings button goes back to the previous screen instead of opening settings.
        bottomBar.setSettingsButtonListener(new BottomBarReturnOnClickListener());

        subject.setHint(R.string.auto_share_email_subject);
        // Only the first creation fills the field; after recreation it keeps what was typed.
        if (savedInstanceState == null && prefManager.getReadoutSubject() != null) {
            subject.setText(prefManager.getReadoutSubject());
            // Puts the cursor at the end of the loaded text, so typing appends to the stored
            // subject.
            subject.setSelection(subject.getText().length());
        }
    }

    private void saveSubject() {
        // Trimming means "  Weekly  " is stored as "Weekly" and a field of only spaces becomes
        // empty.
        String newSubject = subject.getText().toString().trim();
        // Empty after trimming is written as null rather than "", the unset value that
        // getReadoutSubject returns when the field is left blank.
        prefManager.setReadoutSubject(newSubject.isEmpty() ? null : newSubject);
        finish();
        // Set right after finish so the exit slides back toward the previous screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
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
