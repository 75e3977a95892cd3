/*
 * Lets the user edit the high and low limits of one device's pH sensor, either as alarm limits
 * with a raise-after duration and a cumulative or consecutive trip mode, or as burst limits,
 * depending on the loggingMode extra. onCreate snapshots the sensor, sets up both LimitPicker
 * views and subscribes listener objects that write each toggle and value into the sensor as the
 * user edits. Done runs validateAndSave, which shows an error dialog when the high limit is not
 * above the low one and otherwise finishes. Cancel, the home button and back all go through
 * onBackPressed, which hands the snapshot back to the DeviceSensorManager. The raise-after
 * duration is picked in AlarmDurationActivity and returned through onActivityResult.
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
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LimitPicker.OnCheckedStateChanged;
import com.dalmetor.hobo.device.config.LimitPicker.OnSeekBarValueChanged;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.Sensor.TripAlarmAction;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Activity for choosing limits for alarms and burst configuration for pH sensor.
 */
public class PHLimitPickerActivity extends IdleMonitoringActivity {
	private static final Logger LOG = LoggerFactory
			.getLogger(PHLimitPickerActivity.class);

    /**
     * Request code passed to startActivityForResult for the duration picker; onActivityResult
     * ignores results that carry any other code.
     */
    private static final int UPDATE_DURATION = 42;

    /**
     * Holds the raise-after duration being edited; it is written to the sensor only in
     * validateAndSave, so it is also saved to the instance state bundle to survive recreation.
     */
    private final SampleDuration phSampleDuration = new SampleDuration();
	/**
	 * Tracks the chosen trip mode and is saved across recreation, but the value stored on save is
	 * read from the cumulative checkmark's visibility instead.
	 */
	private boolean cumulativeSelected;

    @Inject
    private ConfigurationOptions options;

    @Inject
    private DeviceSensorManager sensorManager;

        @Inject
        private UserPreferences prefManager;

	@InjectExtra(value = "loggingMode")
	private String loggingModeString;

	@InjectExtra(value = "device")
	private ParcelableHoboDevice hobo;

	/**
	 * Copy of the sensor taken before any edit; onBackPressed puts it back so cancelling drops
	 * everything the listeners wrote into phSensor.
	 */
	private Sensor originalPHSensor;
	/**
	 * Sensor that the listeners mutate directly as the pickers change.
	 */
	private Sensor phSensor;
	private SensorType sensorType;
	private TextView title;

	@InjectView(R.id.ph_high_alarm_picker)
	private LimitPicker phHighLimit;

	@InjectView(R.id.ph_low_alarm_picker)
	private LimitPicker phLowLimit;

	@InjectView(R.id.raise_alarm_ph_options_group)
	private View phRaiseAlarmsGroup;

	@InjectView(R.id.raise_after_header)
	private TextView phRaiseAlarmsHeader;

	@InjectView(R.id.ph_alarm_group)
	private View phAlarmOptions;

	@InjectView(R.id.ph_high_limit_header)
	private TextView highLimitLabel;

	@InjectView(R.id.ph_low_limit_header)
	private TextView lowLimitLabel;

	@InjectView(R.id.raise_alarm_ph_divider)
	private View alarmDivider;

	@InjectView(R.id.cumulative_ph_samples_row)
	private View cumulativeSamplesRow;

	@InjectView(R.id.cumulative_ph_samples_divider)
	private View cumulativeDivider;

	@InjectView(R.id.consecutive_ph_samples_row)
	private View consecutiveSamplesRow;

	@InjectView(R.id.consecutive_ph_samples_checkmark)
	private View consecutiveSamplesCheckmark;

	@InjectView(R.id.cumulative_ph_samples_checkmark)
	private View cumulativeSamplesCheckmark;

	@InjectView(R.id.raise_after_duration_label)
	private TextView raiseAfterDuration;


	@Override
	protected Logger getLogger()
	{
		return LOG;
	}


	/**
	 * The action bar home item is routed through onBackPressed so it also restores the original
	 * sensor.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
            case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
    }


    /**
     * Saves the trip mode, the edited duration in seconds and the untouched sensor copy, which
     * onCreate reads back instead of re-deriving them from phSensor.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cumulativeSelected", cumulativeSelected);
        outState.putInt("secondsDuration", phSampleDuration.getSecondsDuration());
        outState.putParcelable("sensor", originalPHSensor);
    }


    /**
     * Builds the screen in one of two modes and wires each picker to a listener that edits
     * phSensor in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ph_limit_picker);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView) actionBarLayout
                .findViewById(R.id.back_button_text);

        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(v -> onBackPressed());

        title = (TextView) actionBarLayout.findViewById(R.id.activity_title);

        TextView saveAndValidate = (TextView) actionBarLayout
                .findViewById(R.id.menu_action);

        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(view -> validateAndSave());

        final ActionBar actionBar = getActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sensorType = SensorType.PH;

        // The sensor is looked up by the device serial number extra and the fixed pH type; the
        // same type is used when onBackPressed replaces it.
        phSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensorType);

        // The picker label is a format string, so the range bounds appear with two decimals
        // followed by the short pH unit name.
        String minMaxLabel = "%.2f" + getString(R.string.pH_short_name);
        // Both pickers get the sensor's range in the saved units, multiplied by 100; for a range
        // of 2 to 12 they receive 200 and 1200. The high picker starts at the top of the range and
        // the low picker at the bottom.
        phHighLimit.overrideLimitPickerDefaults(phSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100, phSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
                phSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100, minMaxLabel, minMaxLabel, "%.2f", 100, false);
        phLowLimit.overrideLimitPickerDefaults(phSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100, phSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
                phSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100, minMaxLabel, minMaxLabel, "%.2f", 100, true);

        // Both listener pairs are built, but only the pair that matches the logging mode is
        // subscribed below.
        final AlarmCountListener phHighListener = new AlarmCountListener(phSensor, Limit.HIGH);
        final AlarmCountListener phLowListener = new AlarmCountListener(phSensor, Limit.LOW);

        final BurstListener phBurstHighListener = new BurstListener(phSensor, Limit.HIGH);
        final BurstListener phBurstLowListener = new BurstListener(phSensor, Limit.LOW);

        // On a fresh start the snapshot is a new copy; after recreation the saved copy is reused,
        // because phSensor may already carry edits from before.
        if (savedInstanceState == null)
            originalPHSensor = phSensor.copySensor();
        else
            originalPHSensor = savedInstanceState.getParcelable("sensor");

        // valueOf throws if the extra does not name a LoggingModeOptions constant.
        final LoggingModeOptions loggingMode = LoggingModeOptions.valueOf(loggingModeString);

        // Burst mode hides the raise-after header, duration row and both trip mode rows, and
        // reuses the same two pickers for burst limits.
        if (loggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            title.setText(R.string.ph_limits);
            phRaiseAlarmsHeader.setVisibility(View.GONE);
            phRaiseAlarmsGroup.setVisibility(View.GONE);
            alarmDivider.setVisibility(View.GONE);
            cumulativeSamplesRow.setVisibility(View.GONE);
            cumulativeDivider.setVisibility(View.GONE);
            consecutiveSamplesRow.setVisibility(View.GONE);

            highLimitLabel.setText(R.string.high_limit);
            lowLimitLabel.setText(R.string.low_limit);

            phHighLimit.subscribe(phBurstHighListener);
            phLowLimit.subscribe(phBurstLowListener);

            phHighLimit.subscribeToValues(phBurstHighListener);
            phLowLimit.subscribeToValues(phBurstLowListener);

            phAlarmOptions.setVisibility(View.VISIBLE);

            // A picker is only given a value and enabled when the matching burst limit is already
            // enabled; otherwise it keeps the default set by overrideLimitPickerDefaults.
            if (phSensor.isBurstHighLimitEnabled()) {
                phHighLimit.setValue(phSensor.getBurstHighLimitRealValue());
                phHighLimit.setEnabled(true);
            }

            if (phSensor.isBurstLowLimitEnabled()) {
                phLowLimit.setValue(phSensor.getBurstLowLimitRealValue());
                phLowLimit.setEnabled(true);
            }
        } else {
            title.setText(R.string.ph_alarms);

            highLimitLabel.setText(R.string.hi_alarm);
            lowLimitLabel.setText(R.string.lo_alarm);

            phHighLimit.subscribe(phHighListener);
            phLowLimit.subscribe(phLowListener);

            phHighLimit.subscribeToValues(phHighListener);
            phLowLimit.subscribeToValues(phLowListener);

            // If the sensor reports no alarms, the raise-after row is not made visible and neither
            // picker is preset.
            if (phSensor.hasAlarms()) {
                phRaiseAlarmsGroup.setVisibility(View.VISIBLE);

                if (phSensor.isHighAlarmEnabled()) {
                    phHighLimit.setValue(phSensor.getHighAlarmRealValue());
                    phHighLimit.setEnabled(true);
                }

                if (phSensor.isLowAlarmEnabled()) {
                    phLowLimit.setValue(phSensor.getLowAlarmRealValue());
                    phLowLimit.setEnabled(true);
                }
            }

            // After recreation the duration comes from the bundle, since an unsaved choice from
            // AlarmDurationActivity exists only in phSampleDuration.
            phSampleDuration.setSecondsDuration(savedInstanceState == null
                    ? phSensor.getSecondsBeforeAlarmTrips()
                    : savedInstanceState.getInt("secondsDuration"));

            updateAlarmDuration();

            // Opens the duration picker with the current hours and minutes; the answer arrives in
            // onActivityResult under UPDATE_DURATION.
            phRaiseAlarmsGroup.setOnClickListener(v -> {
                Intent setAlarmDuration = new Intent(
                        PHLimitPickerActivity.this,
                        AlarmDurationActivity.class);

                setAlarmDuration.putExtra(
                        "hourDuration",
                        phSampleDuration.getHoursDuration());

                setAlarmDuration
                        .putExtra(
                                "minuteDuration",
                                phSampleDuration
                                        .getMinutesDuration());

                startActivityForResult(setAlarmDuration, UPDATE_DURATION);
            });

            // Shared by both trip mode rows; the clicked row's id decides which checkmark shows,
            // and the two checkmarks are kept mutually exclusive.
            View.OnClickListener sampleClickListener = v -> {
                int checkedId = v.getId();
                switch (checkedId) {
                    case R.id.cumulative_ph_samples_row:
                        cumulativeSelected = true;
                        cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                        consecutiveSamplesCheckmark.setVisibility(View.GONE);
                        break;
                    case R.id.consecutive_ph_samples_row:
                        cumulativeSelected = false;
                        cumulativeSamplesCheckmark.setVisibility(View.GONE);
                        consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                        break;
                }
            };

            cumulativeSamplesRow.setOnClickListener(sampleClickListener);
            consecutiveSamplesRow.setOnClickListener(sampleClickListener);

            // On a fresh start the checkmarks follow the sensor's trip action; after recreation
            // they follow the saved flag.
            if (savedInstanceState == null) {
                Sensor.TripAlarmAction phTripAction = phSensor.getTripAlarmAction();

                if (phTripAction != null) {
                    switch (phTripAction) {
                        case TRIP_ALARM_CONSECUTIVE:
                            cumulativeSelected = false;
                            cumulativeSamplesCheckmark.setVisibility(View.GONE);
                            consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                            break;
                        case TRIP_ALARM_CUMULATIVE:
                            cumulativeSelected = true;
                            cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                            consecutiveSamplesCheckmark.setVisibility(View.GONE);
                            break;
                    }
                }
                // When the trip action is null, the checkmarks keep the visibility the layout gave
                // them, and the flag is taken from whatever that is.
                cumulativeSelected = cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE;
            } else {
                cumulativeSelected = savedInstanceState.getBoolean("cumulativeSelected");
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
     * Builds the raise-after label: the hours part appears only when hours are above zero and is
     * followed by a space, and the minutes part is always appended.
     */
    private void updateAlarmDuration()
	{
		StringBuilder durationSB = new StringBuilder();

		if (phSampleDuration.getHoursDuration() > 0) {
			durationSB.append(
					getString(R.string.raise_alarm_duration_hours,
							phSampleDuration.getHoursDuration()))
					.append(" ");
		}

		durationSB.append(getString(R.string.raise_alarm_duration_minutes,
                phSampleDuration.getMinutesDuration()));

		raiseAfterDuration.setText(durationSB.toString());
	}


	/**
	 * Only a successful result from the duration picker that carries data is applied; cancelled or
	 * empty results leave the duration unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == UPDATE_DURATION && data != null
				&& resultCode == RESULT_OK) {
			int hours = data.getExtras().getInt("hours");
			int minutes = data.getExtras().getInt("minutes");

			// Hours and minutes are folded into seconds; 1 hour and 30 minutes gives 3600 + 1800 =
			// 5400.
			phSampleDuration.setSecondsDuration((hours * 3600) + (minutes * 60));

			updateAlarmDuration();
		}
	}


    /**
     * Writes the alarm-only settings to the sensor, then checks the ordering of the two limits for
     * the current mode, finishing only when they are valid.
     */
    private void validateAndSave()
	{
		// Both pickers are checked before the limit values are read back from the sensor below.
		phHighLimit.checkLimits();
		phLowLimit.checkLimits();

		final LoggingModeOptions loggingMode = LoggingModeOptions.valueOf(loggingModeString);

		if (loggingMode != LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			// The saved trip action comes from the cumulative checkmark's visibility, not from
			// cumulativeSelected. Anything other than a visible cumulative checkmark is stored as
			// consecutive. Burst mode hides both rows and leaves them alone.
			phSensor.setTripAlarmAction(cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE ?
                    TripAlarmAction.TRIP_ALARM_CUMULATIVE :
                    TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
			// The duration is copied to the sensor here rather than when it is picked, so
			// cancelling never stores it.
			phSensor.setSecondsBeforeAlarmTrips(phSampleDuration
                    .getSecondsDuration());
			// The ordering check applies only when both limits are enabled. Equal values are
			// rejected: high 7.00 and low 7.00 shows the alarm error, and the activity stays open
			// for correction.
			if (phSensor.isHighAlarmEnabled() && phSensor.isLowAlarmEnabled()) {
                if (phSensor.getHighAlarmRealValue() <= phSensor.getLowAlarmRealValue()) {
                    final LimitError dialog = LimitError.create(true);
                    dialog.show(getFragmentManager(), "dialog");
                } else {
					hideKeyboard();
					finish();
				}
			} else {
				hideKeyboard();
				finish();
			}
        } else {
            // Same ordering rule for burst limits; the dialog gets false so it shows the burst
            // wording instead of the alarm wording.
            if (phSensor.isBurstHighLimitEnabled() && phSensor.isBurstLowLimitEnabled()) {
                if (phSensor.getBurstHighLimitRealValue() <= phSensor.getBurstLowLimitRealValue()) {
                    final LimitError dialog = LimitError.create(false);
                    dialog.show(getFragmentManager(), "dialog");
                } else {
					hideKeyboard();
					finish();
				}
			} else {
				hideKeyboard();
				finish();
			}
		}
    }

    /**
     * Every exit other than a successful save passes here, so the sensor stored under the device
     * and pH type is replaced by the snapshot taken in onCreate.
     */
    @Override
    public void onBackPressed()
    {
        sensorManager.replaceSensorByType(hobo.getSerialNumber(), originalPHSensor, sensorType);
        hideKeyboard();
        super.onBackPressed();
    }


	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Any view attached to the window supplies a usable token; the high picker is used because
		// it exists in both modes.
		imm.hideSoftInputFromWindow(phHighLimit.getWindowToken(), 0);
	}


	/**
	 * Alarm-mode listener for one limit: toggles call the injected ConfigurationOptions and set
	 * the sensor's enabled flag, while value changes set the alarm value.
	 */
	private final class AlarmCountListener implements
			OnCheckedStateChanged, OnSeekBarValueChanged
	{
        private final Sensor sensor;
        private final Limit limit;


		private AlarmCountListener(Sensor sensor, Limit limit)
		{
			this.sensor = sensor;
			this.limit = limit;
		}


		/**
		 * Enabling passes 0 and the device model number to enableAlarmFor and defaults a missing
		 * trip action to cumulative. Disabling clears the trip action to null, even if the other
		 * limit is still enabled; validateAndSave later sets it from the checkmarks.
		 */
		@Override
		public void onChange(boolean checked)
		{
			if (checked) {
				options.enableAlarmFor(sensor, limit, 0,
						hobo.getModelNumber());

                // Limits are compared by name, so any limit other than HIGH is treated as the low
                // limit.
                if (limit.name().equals(Limit.HIGH.name())) {
                    sensor.setHighAlarmEnabled(true);
                } else {
                    sensor.setLowAlarmEnabled(true);
                }

                if (sensor.getTripAlarmAction() == null) {
                    sensor.setTripAlarmAction(TripAlarmAction.TRIP_ALARM_CUMULATIVE);
                }
            } else {
				options.disableAlarmFor(sensor, limit, hobo.getModelNumber());
                if (limit.name().equals(Limit.HIGH.name())) {
                    sensor.setHighAlarmEnabled(false);
                } else {
                    sensor.setLowAlarmEnabled(false);
                }
                sensor.setTripAlarmAction(null);
            }
        }


        @Override
        public void onValueChange(float newValue)
        {
            if (limit.name().equals(Limit.HIGH.name())) {
                sensor.setHighAlarmRealValue(newValue);
            } else {
                sensor.setLowAlarmRealValue(newValue);
            }
        }
    }


    /**
     * Burst-mode listener for one limit: it only sets the burst enabled flag and value on the
     * sensor, without calling ConfigurationOptions or touching the trip action.
     */
    private final class BurstListener implements OnCheckedStateChanged, OnSeekBarValueChanged
    {
        private final Sensor sensor;
        private final Limit limit;


        private BurstListener(Sensor sensor, Limit limit)
        {
            this.sensor = sensor;
            this.limit = limit;
        }


        @Override
        public void onChange(boolean checked)
        {
            if (limit.name().equals(Limit.HIGH.name())) {
                sensor.setBurstHighLimitEnabled(checked);
            } else {
                sensor.setBurstLowLimitEnabled(checked);
            }
        }


		@Override
		public void onValueChange(float newValue)
		{
            if (limit.name().equals(Limit.HIGH.name())) {
                sensor.setBurstHighLimitRealValue(newValue);
            } else {
                sensor.setBurstLowLimitRealValue(newValue);
            }
        }
    }


    /**
     * Error dialog shown when the high limit is not above the low limit.
     */
    public static final class LimitError extends DialogFragment
    {
        /**
         * The flag is stored in the arguments bundle rather than a field, so the framework keeps
         * it when the dialog fragment is recreated.
         */
        public static LimitError create(boolean alarms)
        {
            final LimitError dialog = new LimitError();
            final Bundle args = new Bundle();

            args.putBoolean("alarms", alarms);
            dialog.setArguments(args);
            return dialog;
        }


        /**
         * The alarms flag chooses the alarm wording or the burst wording of the message, and the
         * single OK button only dismisses the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final boolean alarms = getArguments().getBoolean("alarms");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(alarms ? R.string.limit_alarm_error : R.string.limit_error)
                    .setNeutralButton(R.string.ok, (dialog, which) ->
							dialog.dismiss()).create();
        }
    }
}
