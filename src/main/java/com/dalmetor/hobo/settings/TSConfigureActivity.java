/*
 * Lets the user pick four launch options (launch setting, contents, start, label) plus a start
 * date, and shows each choice as the one visible checkmark in its group. Every choice is written
 * to UserPreferences as soon as it is made, through updateLaunchSettingType, updateContentsType,
 * updateStartType and updateLabelType. onResume reads the stored values, applies them through
 * those same methods, and then attaches the row click listeners. The date row opens
 * TSDateTimeSelectionActivity for a result. An OK result updates startOn, the shown date, the
 * start type and the stored date. startOn comes from the bundle's millis after a restore,
 * otherwise from preferences.
 */
package com.dalmetor.hobo.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.inject.InjectView;

public class TSConfigureActivity extends DefaultHoboActivity {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy, created on its first
     * get(). getBestDateTimePattern reorders the fixed skeleton to suit the default locale.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                    "MM/dd/yyyy HH:mm:ss zz");
            return new SimpleDateFormat(pattern, Locale.getDefault());
        }
    };

    /**
     * Request code for the date picker; onActivityResult only acts on this code.
     */
    private static final int START_DATE = 0;

    /**
     * Shown in startDate, sent to the picker as "dateMillis", and saved as "startOn" millis.
     */
    private DateTime startOn;

    @InjectView(R.id.settings_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    // Launch settings
    @InjectView(R.id.show_configure_row)
    private View showConfigureRow;

    @InjectView(R.id.show_configure_checkmark)
    private ImageView showConfigureCheckmark;

    @InjectView(R.id.auto_start_row)
    private View autoStartRow;

    @InjectView(R.id.auto_start_checkmark)
    private ImageView autoStartCheckmark;

    // Launch contents
    @InjectView(R.id.current_logger_row)
    private View currentLoggerRow;

    @InjectView(R.id.current_logger_checkmark)
    private ImageView currentLoggerCheckmark;

    @InjectView(R.id.previous_config_row)
    private View previousConfigureRow;

    @InjectView(R.id.previous_config_checkmark)
    private ImageView previousConfigureCheckmark;

    // The "start" section
    @InjectView(R.id.ts_start_section)
    private View startSection;

    @InjectView(R.id.previous_option_row)
    private View startPreviousOptionRow;

    @InjectView(R.id.previous_option_checkmark)
    private ImageView startPreviousOptionCheckmark;

    @InjectView(R.id.now_row)
    private View startNowRow;

    @InjectView(R.id.now_checkmark)
    private ImageView startNowCheckmark;

    @InjectView(R.id.start_date_time_row)
    private View startDateRow;

    @InjectView(R.id.start_date_time_checkmark)
    private ImageView startDateCheckmark;

    @InjectView(R.id.start_date_value)
    private TextView startDate;

    @InjectView(R.id.start_next_interval_row)
    private View startNextIntervalRow;

    @InjectView(R.id.start_next_interval_checkmark)
    private ImageView startNextIntervalCheckmark;

    @InjectView(R.id.start_button_push_row)
    private View startButtonRow;

    @InjectView(R.id.start_button_push_checkmark)
    private ImageView startButtonCheckmark;

    // Label settings
    @InjectView(R.id.current_label_row)
    private View currentLabelRow;

    @InjectView(R.id.current_label_checkmark)
    private ImageView currentLabelCheckmark;

    @InjectView(R.id.serial_number_row)
    private View serialNumberRow;

    @InjectView(R.id.serial_number_checkmark)
    private ImageView serialNumberCheckmark;

    @Inject
    private UserPreferences prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesave_configure);

        // Set up the action bar
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.time_save_configure);

        TextView menuAction = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        // INVISIBLE rather than GONE keeps the view's space in the custom bar, so the title stays
        // where it is on other screens that use this layout.
        menuAction.setVisibility(View.INVISIBLE);
        menuAction.setText(R.string.settings);

        // setDisplayOptions replaces every display flag with show-custom alone, so home-as-up has
        // to be turned back on after it.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Do bottom bar listeners
        bottomBar.registerListeners(R.id.settings_button, this, true, false);

        // Restored millis are placed in the device's default time zone, the same zone the picker
        // result gets in onActivityResult.
        startOn = (savedInstanceState == null ? prefManager.getLaunchStartDate() : new DateTime(
                savedInstanceState.getLong("startOn"), DateTimeZone.forTimeZone(TimeZone
                        .getDefault())));

        // Fills the date text before onResume decides whether it is visible.
        updateStartDateTime(startOn);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateLaunchSettingType(prefManager.getLaunchSettingType());
        updateContentsType(prefManager.getLaunchContentsType());
        updateStartType(prefManager.getLaunchStartType());
        updateLabelType(prefManager.getLaunchLabelType());

        // Listeners are attached again on every resume; each call replaces the row's earlier
        // listener.
        showConfigureRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateLaunchSettingType(TSLaunchSettingType.SHOW_SCREEN);
            }
        });

        autoStartRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateLaunchSettingType(TSLaunchSettingType.AUTOMATICALLY);
            }
        });

        currentLoggerRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateContentsType(TSLaunchContentsType.CURRENT_LOGGER);
            }
        });

        previousConfigureRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateContentsType(TSLaunchContentsType.PREVIOUS_CONFIGURATION);
            }
        });

        startPreviousOptionRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateStartType(TSLaunchStartType.PREVIOUS_OPTION);
            }
        });

        startNowRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateStartType(TSLaunchStartType.START_NOW);
            }
        });

        startNextIntervalRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateStartType(TSLaunchStartType.START_INTERVAL);
            }
        });

        startButtonRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateStartType(TSLaunchStartType.START_BUTTON);
            }
        });

        // Tapping the date row does not change the start type by itself; START_DATE is chosen only
        // when the picker returns OK.
        startDateRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(TSConfigureActivity.this,
                        TSDateTimeSelectionActivity.class);
                // The picker opens on the current start time in epoch millis.
                myIntent.putExtra("dateMillis", startOn.getMillis());
                TSConfigureActivity.this.startActivityForResult(myIntent, START_DATE);
            }
        });

        currentLabelRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateLabelType(TSLaunchLabelType.CURRENT_LOGGER_LABEL);
            }
        });

        serialNumberRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateLabelType(TSLaunchLabelType.SERIAL_NUMBER);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        // Make the back button on the Action Bar behave like a back button,
        // but appear as a "home" button.
            case android.R.id.home:
                // Goes through this class's onBackPressed, so the home button also gets the slide
                // transition.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the finish request, so it replaces the default exit animation for every back
        // path.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * A value no case matches leaves both checkmarks as they are but is still stored; a null
     * argument makes the switch throw.
     */
    private void updateLaunchSettingType(TSLaunchSettingType launchSettingType) {
        switch (launchSettingType) {
            case AUTOMATICALLY:
                showConfigureCheckmark.setVisibility(View.GONE);
                autoStartCheckmark.setVisibility(View.VISIBLE);
                break;
            case SHOW_SCREEN:
                showConfigureCheckmark.setVisibility(View.VISIBLE);
                autoStartCheckmark.setVisibility(View.GONE);
                break;
        }

        prefManager.setLaunchSettingType(launchSettingType);
    }

    /**
     * PREVIOUS_CONFIGURATION also forces and stores the PREVIOUS_OPTION start type and hides the
     * whole start section. Switching back to CURRENT_LOGGER shows the section again but leaves the
     * start type as PREVIOUS_OPTION.
     */
    private void updateContentsType(TSLaunchContentsType contentsType) {
        switch (contentsType) {
            case CURRENT_LOGGER:
                currentLoggerCheckmark.setVisibility(View.VISIBLE);
                previousConfigureCheckmark.setVisibility(View.GONE);

                startSection.setVisibility(View.VISIBLE);
                break;
            case PREVIOUS_CONFIGURATION:
                currentLoggerCheckmark.setVisibility(View.GONE);
                previousConfigureCheckmark.setVisibility(View.VISIBLE);

                updateStartType(TSLaunchStartType.PREVIOUS_OPTION);
                startSection.setVisibility(View.GONE);
                break;
        }

        prefManager.setLaunchContentsType(contentsType);
    }

    /**
     * Each case makes exactly one of the five checkmarks visible. The date text is shown only for
     * START_DATE, so a chosen date stays hidden while another type is selected.
     */
    private void updateStartType(TSLaunchStartType startType) {
        switch (startType) {
            case PREVIOUS_OPTION:
                startPreviousOptionCheckmark.setVisibility(View.VISIBLE);
                startNowCheckmark.setVisibility(View.GONE);
                startButtonCheckmark.setVisibility(View.GONE);
                startDateCheckmark.setVisibility(View.GONE);
                startNextIntervalCheckmark.setVisibility(View.GONE);
                startDate.setVisibility(View.GONE);
                break;
            case START_NOW:
                startPreviousOptionCheckmark.setVisibility(View.GONE);
                startNowCheckmark.setVisibility(View.VISIBLE);
                startButtonCheckmark.setVisibility(View.GONE);
                startDateCheckmark.setVisibility(View.GONE);
                startNextIntervalCheckmark.setVisibility(View.GONE);
                startDate.setVisibility(View.GONE);
                break;
            case START_BUTTON:
                startPreviousOptionCheckmark.setVisibility(View.GONE);
                startNowCheckmark.setVisibility(View.GONE);
                startButtonCheckmark.setVisibility(View.VISIBLE);
                startDateCheckmark.setVisibility(View.GONE);
                startNextIntervalCheckmark.setVisibility(View.GONE);
                startDate.setVisibility(View.GONE);
                break;
            case START_DATE:
                startPreviousOptionCheckmark.setVisibility(View.GONE);
                startNowCheckmark.setVisibility(View.GONE);
                startButtonCheckmark.setVisibility(View.GONE);
                startDateCheckmark.setVisibility(View.VISIBLE);
                startNextIntervalCheckmark.setVisibility(View.GONE);
                startDate.setVisibility(View.VISIBLE);
                break;
            case START_INTERVAL:
                startPreviousOptionCheckmark.setVisibility(View.GONE);
                startNowCheckmark.setVisibility(View.GONE);
                startButtonCheckmark.setVisibility(View.GONE);
                startDateCheckmark.setVisibility(View.GONE);
                startNextIntervalCheckmark.setVisibility(View.VISIBLE);
                startDate.setVisibility(View.GONE);
                break;
        }

        prefManager.setLaunchStartType(startType);
    }

    /**
     * Same pattern as the other groups: one checkmark per label type, then the choice is stored.
     */
    private void updateLabelType(TSLaunchLabelType labelType) {
        switch (labelType) {
            case CURRENT_LOGGER_LABEL:
                currentLabelCheckmark.setVisibility(View.VISIBLE);
                serialNumberCheckmark.setVisibility(View.GONE);
                break;
            case SERIAL_NUMBER:
                currentLabelCheckmark.setVisibility(View.GONE);
                serialNumberCheckmark.setVisibility(View.VISIBLE);
                break;
        }

        prefManager.setLaunchLabelType(labelType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results are ignored. On OK, the extras are expected to carry
        // "newDate".
        if (requestCode == START_DATE && resultCode == Activity.RESULT_OK) {
            // For example, a returned 1000 becomes one second past the epoch, shown in the
            // device's zone and formatted by the thread's formatter.
            updateStartDateTime(new DateTime(data.getExtras().getLong("newDate"),
                    DateTimeZone.forTimeZone(TimeZone.getDefault())));

            // Picking a date also selects the date start type. The date is stored after
            // updateStartDateTime has set startOn, so the saved and shown values match.
            updateStartType(TSLaunchStartType.START_DATE);
            prefManager.setLaunchStartDate(startOn);
        }
    }

    /**
     * Keeps startOn and the shown text in step. The locale-patterned string is passed through
     * OnsetUtil.formatRangeDate before it is displayed.
     */
    public void updateStartDateTime(DateTime during) {
        startOn = during;
        startDate.setText(OnsetUtil.formatRangeDate(dateFormatter.get().format(startOn.toDate())));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only the instant is saved; onCreate rebuilds the time zone from the device default.
        bundle.putLong("startOn", startOn.getMillis());
    }
}
