/*
 * Shows an hours-and-minutes picker for the alarm-raise duration and returns the chosen values to
 * the caller. The pickers start from the "hourDuration" and "minuteDuration" intent extras, or
 * from the saved instance state after the activity is recreated. Done sends back RESULT_OK with
 * "hours" and "minutes" extras, while Cancel and Up go through onBackPressed without setting a
 * result here.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AlarmDurationActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmDurationActivity.class);

    @InjectExtra("minuteDuration")
    private int minuteDuration;
    @InjectExtra("hourDuration")
    private int hourDuration;

    @InjectView(R.id.hours)
    private NumberPicker hours;

    @InjectView(R.id.minutes)
    private NumberPicker minutes;

    /**
     * Supplies this class's logger to the IdleMonitoringActivity base class.
     */
    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_duration_activity);
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);

        // The custom action bar's back text acts as Cancel, taking the same path as the system
        // back button.
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        final TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.raise_alarm_duration);

        final TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                validateAndSaveDuration();
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);


        // Maximums are set before the values because NumberPicker's maximum defaults to 0, so an
        // hourDuration of 5 set first would not be kept. Both minimums keep their default of 0.
        hours.setMaxValue(23);
        minutes.setMaxValue(59);

        // After a rotation the values the user picked win over the original extras.
        if (savedInstanceState == null) {
            hours.setValue(hourDuration);
            minutes.setValue(minuteDuration);
        } else {
            hours.setValue(savedInstanceState.getInt("hours"));
            minutes.setValue(savedInstanceState.getInt("minutes"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Up behaves like Cancel, so the result stays as set by the default back handling.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("hours", hours.getValue());
        outState.putInt("minutes", minutes.getValue());
    }

    /**
     * Returns exactly what the pickers show: for 2 hours 30 minutes the result carries hours=2 and
     * minutes=30, with no further checks.
     */
    private void validateAndSaveDuration() {
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("hours", hours.getValue());
        resultIntent.putExtra("minutes", minutes.getValue());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
