/*
 * Shows an editor for one device's light sensor high and low limits, in one of two modes picked by
 * the "loggingMode" extra: burst limits, or alarm limits with a trip delay and a choice between
 * cumulative and consecutive samples. onCreate gets the sensor from DeviceSensorManager, keeps a
 * copy in originallightSensor, and wires the two LimitPicker widgets to listener objects that
 * write each toggle or value change straight into that sensor object. Done runs validateAndSave,
 * which finishes unless high is not above low. Cancel, the Up button and Back all go through
 * onBackPressed, which hands the saved copy back to the manager.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class LightLimitPickerActivity extends IdleMonitoringActivity {

    /**
     * Request code for the AlarmDurationActivity launch; onActivityResult only acts on results
     * that carry this code.
     */
    private static final int UPDATE_DURATION = 42;
    private static final Logger LOG = LoggerFactory.getLogger(LightLimitPickerActivity.class);
    private TextView title;
    @Inject
    private ConfigurationOptions options;
    @Inject
    private UserPreferences prefManager;
    @InjectView(R.id.light_high_alarm_picker)
    private LimitPicker lightHighLimit;
    @InjectView(R.id.light_low_alarm_picker)
    private LimitPicker lightLowLimit;
    @InjectView(R.id.light_high_limit_header)
    private TextView highLimitLabel;
    @InjectView(R.id.light_low_limit_header)
    private TextView lowLimitLabel;
    @InjectView(R.id.raise_alarm_light_options_group)
    private View lightRaiseAlarmsGroup;
    @InjectView(R.id.raise_alarm_light_divider)
    private View alarmDivider;
    @InjectView(R.id.raise_after_duration_label)
    private TextView raiseAfterDuration;
    @InjectView(R.id.light_alarm_group)
    private View lightAlarmOptions;
    @InjectView(R.id.cumulative_light_samples_row)
    private View cumulativeSamplesRow;
    @InjectView(R.id.consecutive_light_samples_row)
    private View consecutiveSamplesRow;
    @InjectView(R.id.cumulative_light_samples_checkmark)
    private View cumulativeSamplesCheckmark;
    @InjectView(R.id.consecutive_light_samples_checkmark)
    private View consecutiveSamplesCheckmark;
    @InjectView(R.id.cumulative_light_samples_divider)
    private View cumulativeDivider;
    @InjectView(R.id.raise_after_header)
    private TextView lightRaiseAlarmsHeader;
    @Inject
    private DeviceSensorManager sensorManager;
    private Sensor lightSensor;
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;
    /**
     * Holds the alarm trip delay; it is set in seconds and read back as seconds and as hours and
     * minutes.
     */
    private final SampleDuration lightSampleDuration = new SampleDuration();
    /**
     * Saved across recreation and used to restore the checkmarks; validateAndSave reads the
     * checkmark visibility rather than this flag.
     */
    private boolean cumulativeSelected;
    /**
     * Copy of the sensor before this screen edited it; it is also saved in the instance state, so
     * a recreated activity keeps the first snapshot instead of copying an already edited sensor.
     */
    private Sensor originallightSensor;
    @InjectExtra("loggingMode")
    private String loggingModeString;
    private SensorType sensorType = SensorType.LIGHT;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Up is routed through onBackPressed, so it discards edits just like Cancel does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Only the trip choice, the delay and the snapshot are stored here; onCreate reads all three
     * back when savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cumulativeSelected", cumulativeSelected);
        outState.putInt("secondsDuration", lightSampleDuration.getSecondsDuration());
        outState.putParcelable("sensor", originallightSensor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_limit_picker);

        // The custom bar supplies both buttons: Cancel goes to onBackPressed and Done goes to
        // validateAndSave.
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(v -> onBackPressed());
        title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(view -> validateAndSave());
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Every listener below shares this one sensor object, so all edits from both pickers land
        // on it.
        lightSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensorType);
        // Labels use no decimals with grouping, e.g. 1234.5 formats as "1,235"; the unit text
        // follows the saved SI or non-SI preference.
        final String minMaxLabel = prefManager.getSavedUnits() == ValueUnits.SI ? "%,.0f " + getString(R.string.lux) : "%,.0f " + getString(R.string.lum);
        // Both pickers get the same sensor range in the saved units; the high picker starts at the
        // range high and the low picker at the range low, and they also differ in the final flag
        // and in a leading space on the second label.
        lightHighLimit.overrideLimitPickerDefaults(
                lightSensor.getRangeLowLimit(prefManager.getSavedUnits()),
                lightSensor.getRangeHighLimit(prefManager.getSavedUnits()),
                lightSensor.getRangeHighLimit(prefManager.getSavedUnits()),
                minMaxLabel,
                minMaxLabel,
                "%,.0f",
                false);
        lightLowLimit.overrideLimitPickerDefaults(
                lightSensor.getRangeLowLimit(prefManager.getSavedUnits()),
                lightSensor.getRangeHighLimit(prefManager.getSavedUnits()),
                lightSensor.getRangeLowLimit(prefManager.getSavedUnits()),
                minMaxLabel,
                " " + minMaxLabel,
                "%,.0f",
                true);

        // Each listener is tied to one Limit, and the same instance receives both the picker's
        // checked state and its value changes.
        final BurstListener lightBurstHighListener;
        final BurstListener lightBurstLowListener;
        final AlarmCountListener lightHighListener;
        final AlarmCountListener lightLowListener;


        lightHighListener = new AlarmCountListener(lightSensor, Limit.HIGH);
        lightLowListener = new AlarmCountListener(lightSensor, Limit.LOW);
        lightBurstHighListener = new BurstListener(lightSensor, Limit.HIGH);
        lightBurstLowListener = new BurstListener(lightSensor, Limit.LOW);

        // On recreation lightSensor may already hold edits, so the saved snapshot is reused
        // instead of copying it again.
        if (savedInstanceState == null) {
            originallightSensor = lightSensor.copySensor();
        } else {
            originallightSensor = savedInstanceState.getParcelable("sensor");
        }

        LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);
        // Burst mode hides every alarm-only row; the pickers are wired only when the sensor is
        // enabled, so a disabled sensor leaves them unsubscribed.
        if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            title.setText(R.string.light_limits);
            lightRaiseAlarmsHeader.setVisibility(View.GONE);
            lightRaiseAlarmsGroup.setVisibility(View.GONE);
            alarmDivider.setVisibility(View.GONE);
            cumulativeSamplesRow.setVisibility(View.GONE);
            cumulativeDivider.setVisibility(View.GONE);
            consecutiveSamplesRow.setVisibility(View.GONE);
            highLimitLabel.setText(R.string.high_limit);
            lowLimitLabel.setText(R.string.low_limit);


            if (lightSensor.isSensorEnabled()) {
                lightHighLimit.subscribe(lightBurstHighListener);
                lightLowLimit.subscribe(lightBurstLowListener);
                lightHighLimit.subscribeToValues(lightBurstHighListener);
                lightLowLimit.subscribeToValues(lightBurstLowListener);
                lightAlarmOptions.setVisibility(View.VISIBLE);
                // A picker gets a value and is enabled only when its limit is already on;
                // otherwise it keeps the start value set above.
                if (lightSensor.isBurstHighLimitEnabled()) {
                    lightHighLimit.setValue(lightSensor.getBurstHighLimitRealValue());
                    lightHighLimit.setEnabled(true);
                }
                if (lightSensor.isBurstLowLimitEnabled()) {
                    lightLowLimit.setValue(lightSensor.getBurstLowLimitRealValue());
                    lightLowLimit.setEnabled(true);
                }
            }
        } else {
            title.setText(R.string.light_alarms);
            highLimitLabel.setText(R.string.hi_alarm);
            lowLimitLabel.setText(R.string.lo_alarm);
            // Unlike burst mode, alarm mode subscribes the pickers whether or not the sensor has
            // alarms.
            lightHighLimit.subscribe(lightHighListener);
            lightLowLimit.subscribe(lightLowListener);
            lightHighLimit.subscribeToValues(lightHighListener);
            lightLowLimit.subscribeToValues(lightLowListener);

            if (lightSensor.hasAlarms()) {
                lightRaiseAlarmsGroup.setVisibility(View.VISIBLE);
                if (lightSensor.isHighAlarmEnabled()) {
                    lightHighLimit.setValue(lightSensor.getHighAlarmRealValue());
                    lightHighLimit.setEnabled(true);
                }
                if (lightSensor.isLowAlarmEnabled()) {
                    lightLowLimit.setValue(lightSensor.getLowAlarmRealValue());
                    lightLowLimit.setEnabled(true);
                }
            }

            // After recreation the saved seconds win, so a delay chosen in AlarmDurationActivity
            // survives; otherwise the sensor's current delay is shown.
            lightSampleDuration.setSecondsDuration(savedInstanceState == null
                    ? lightSensor.getSecondsBeforeAlarmTrips()
                    : savedInstanceState.getInt("secondsDuration"));
            updateAlarmDuration();
            // The duration screen opens with the current hours and minutes as its starting values.
            lightRaiseAlarmsGroup.setOnClickListener(v -> {
                Intent alarmDuration = new Intent(LightLimitPickerActivity.this, AlarmDurationActivity.class);
                alarmDuration.putExtra("hourDuration", lightSampleDuration.getHoursDuration());
                alarmDuration.putExtra("minuteDuration", lightSampleDuration.getMinutesDuration());
                startActivityForResult(alarmDuration, UPDATE_DURATION);
            });
            // One handler serves both rows and toggles the checkmarks so that exactly one shows;
            // taps on any other view id change nothing.
            View.OnClickListener sampleClickListener = v -> {
                int id = v.getId();

                switch (id) {
                    case R.id.cumulative_light_samples_row:
                        cumulativeSelected = true;
                        cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                        consecutiveSamplesCheckmark.setVisibility(View.GONE);
                        break;
                    case R.id.consecutive_light_samples_row:
                        cumulativeSelected = false;
                        cumulativeSamplesCheckmark.setVisibility(View.GONE);
                        consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                        break;
                }
            };
            cumulativeSamplesRow.setOnClickListener(sampleClickListener);
            consecutiveSamplesRow.setOnClickListener(sampleClickListener);
            // With a null trip action neither case runs, the checkmarks keep their layout
            // visibility, and cumulativeSelected is derived from that.
            if (savedInstanceState == null) {
                Sensor.TripAlarmAction lightTripAction = lightSensor.getTripAlarmAction();
                if (lightTripAction != null) {
                    switch (lightTripAction) {
                        case TRIP_ALARM_CONSECUTIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.GONE);
                            consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                            break;
                        case TRIP_ALARM_CUMULATIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                            consecutiveSamplesCheckmark.setVisibility(View.GONE);
                            break;
                    }
                }
                cumulativeSelected = cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE;
            } else {
                // cumulativeSelected follows the sensor's trip action and any row taps made here.
                cumulativeSelected = savedInstanceState.getBoolean("cumulativeSelected");
                // The checkmarks are rebuilt from the saved flag, because they come back in their
                // layout visibility after recreation.
                if (cumulativeSelected) {
                    cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                    consecutiveSamplesCheckmark.setVisibility(View.GONE);
                } else {
                    cumulativeSamplesCheckmark.setVisibility(View.GONE);
                    consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Minutes are always shown; hours are added, followed by a space, only when above zero.
     */
    private void updateAlarmDuration() {
        StringBuilder durationSB = new StringBuilder();
        if (lightSampleDuration.getHoursDuration() > 0) {
            durationSB.append(getString(R.string.raise_alarm_duration_hours, lightSampleDuration.getHoursDuration())).append(" ");
        }
        durationSB.append(getString(R.string.raise_alarm_duration_minutes, lightSampleDuration.getMinutesDuration()));
        raiseAfterDuration.setText(durationSB.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == UPDATE_DURATION) {
            if (data != null && resultCode == RESULT_OK) {
                int hours = data.getExtras().getInt("hours");
                int minutes = data.getExtras().getInt("minutes");
                // For example, 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds.
                lightSampleDuration.setSecondsDuration((hours * 3600) + (minutes * 60));
                updateAlarmDuration();
            }
        }
    }

    private void validateAndSave() {
        boolean errorlight = false;

        // Both pickers are checked before the sensor's limits are compared below.
        lightHighLimit.checkLimits();
        lightLowLimit.checkLimits();

        LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);
        if (loggingMode != LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            // The trip action and delay are written before validation, so they stay on the sensor
            // even when the error dialog keeps the screen open.
            lightSensor.setTripAlarmAction(cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE ? Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE : Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
            lightSensor.setSecondsBeforeAlarmTrips(lightSampleDuration.getSecondsDuration());
            // The check runs only when both alarms are on; equal values also fail, e.g. high 500
            // and low 500 show the dialog.
            if (lightSensor.isHighAlarmEnabled() && lightSensor.isLowAlarmEnabled()) {
                if (lightSensor.getHighAlarmRealValue() <= lightSensor.getLowAlarmRealValue()) {
                    LimitError dialog = LimitError.create(true);
                    dialog.show(getFragmentManager(), "dialog");
                    errorlight = true;
                }
            }
            if (!errorlight) {
                hideKeyboard();
                finish();
            }
        } else if (lightSensor.isBurstHighLimitEnabled() && lightSensor.isBurstLowLimitEnabled()) {
            if (lightSensor.getBurstHighLimitRealValue() <= lightSensor.getBurstLowLimitRealValue()) {
                LimitError dialog = LimitError.create(false);
                dialog.show(getFragmentManager(), "dialog");
                errorlight = true;
            }
            if (!errorlight) {
                hideKeyboard();
                finish();
            }
        } else {
            hideKeyboard();
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Putting the snapshot back discards the edits made to lightSensor; the Done path never
        // calls this, so its edits are kept.
        sensorManager.replaceSensorByType(hobo.getSerialNumber(), originallightSensor, sensorType);
        hideKeyboard();
        super.onBackPressed();
    }

    /**
     * Uses the high picker's window token, so the picker must be attached to a window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(lightHighLimit.getWindowToken(), 0);
    }

    /**
     * Alarm-mode listener: it turns alarms on or off through ConfigurationOptions, sets the
     * sensor's enable flags and stores picker values as alarm values.
     */
    private final class AlarmCountListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged {

        private final Sensor sensor;
        private final Limit limit;

        private AlarmCountListener(Sensor sensor, Limit limit) {
            this.sensor = sensor;
            this.limit = limit;
        }

        @Override
        public void onChange(boolean value) {
            // Turning a limit on also sets the trip action to cumulative when none is set; turning
            // either limit off sets it to null.
            if (value) {
                options.enableAlarmFor(sensor, limit, 0, hobo.getModelNumber());
                // The limit is matched by constant name; any value other than HIGH is handled as
                // the low limit.
                if (limit.name().equals("HIGH")) {
                    sensor.setHighAlarmEnabled(true);
                } else {
                    sensor.setLowAlarmEnabled(true);
                }
                if (sensor.getTripAlarmAction() == null) {
                    sensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);
                }
            } else {
                options.disableAlarmFor(sensor, limit, hobo.getModelNumber());
                if (limit.name().equals("HIGH")) {
                    sensor.setHighAlarmEnabled(false);
                } else {
                    sensor.setLowAlarmEnabled(false);
                }
                sensor.setTripAlarmAction(null);
            }
        }

        @Override
        public void onValueChange(float value) {

            // Values go to the high or low alarm value by the same name test.
            if (limit.name().equals("HIGH")) {
                sensor.setHighAlarmRealValue(value);
            } else {
                sensor.setLowAlarmRealValue(value);
            }
        }
    }

    /**
     * Burst-mode listener: it only sets the sensor's burst enable flags and burst values and does
     * not call ConfigurationOptions.
     */
    private final class BurstListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged {

        private final Sensor sensor;
        private final Limit limit;

        private BurstListener(Sensor sensor, Limit limit) {
            this.sensor = sensor;
            this.limit = limit;
        }

        @Override
        public void onChange(boolean value) {
            // Each toggle sets only the flag for this listener's limit, so the other limit keeps
            // its own state.
            if (limit.name().equals("HIGH")) {
                sensor.setBurstHighLimitEnabled(value);
            } else {
                sensor.setBurstLowLimitEnabled(value);
            }
        }

        @Override
        public void onValueChange(float value) {

            if (limit.name().equals("HIGH")) {
                sensor.setBurstHighLimitRealValue(value);
            } else {
                sensor.setBurstLowLimitRealValue(value);
            }
        }
    }

    /**
     * Public and static with the default constructor so the framework can recreate it; its only
     * state is the "alarms" argument in the bundle.
     */
    public static final class LimitError extends DialogFragment {

        /**
         * true marks an alarm-mode error and false a burst-mode error; onCreateDialog reads it
         * back.
         */
        public static LimitError create(boolean value) {
            LimitError dialog = new LimitError();
            Bundle args = new Bundle();
            args.putBoolean("alarms", value);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The stored flag selects limit_alarm_error when true and limit_error when false; the
            // single button only dismisses the dialog.
            boolean alarms = getArguments().getBoolean("alarms");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(alarms ? R.string.limit_alarm_error : R.string.limit_error)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }
}
