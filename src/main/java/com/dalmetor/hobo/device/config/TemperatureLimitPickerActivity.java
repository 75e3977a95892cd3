/*
 * Lets the user edit the temperature alarms or burst limits of one sensor on the logger passed in
 * the "device" extra. onCreate finds the sensor from the model number, gives both pickers a range
 * in hundredths, and subscribes listeners that write every toggle and value change straight into
 * that live Sensor. A copy taken at first start, and kept through saved state, is put back through
 * the sensor manager when the user cancels or goes back. Done checks that high is above low when
 * both are enabled, then either shows LimitError or finishes. The alarm trip duration is edited in
 * AlarmDurationActivity and comes back through onActivityResult.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.Activity;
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
import com.dalmetor.hobo.R.id;
import com.dalmetor.hobo.R.layout;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.Model;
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
 * Displays the alarm or limit options for the temperature sensor.
 */
public class TemperatureLimitPickerActivity extends
		IdleMonitoringActivity {
	/**
	 * Request code for AlarmDurationActivity; onActivityResult acts only on results that carry it.
	 */
	private static final int UPDATE_DURATION = 42;
	private static final Logger LOG = LoggerFactory
			.getLogger(TemperatureLimitPickerActivity.class);

	/**
	 * Gives the base class this class's logger.
	 */
	@Override
	protected Logger getLogger() {
		return TemperatureLimitPickerActivity.LOG;
	}

	/**
	 * Its model number picks the sensor type and picker setup, and its serial number keys every
	 * sensor manager lookup and the replacement made on back.
	 */
	@InjectExtra(value = "device")
	private ParcelableHoboDevice hobo;

	@Inject
	private ConfigurationOptions options;

	@Inject
	private DeviceSensorManager sensorManager;

	@Inject
	private UserPreferences prefManager;

	private TextView title;

	@InjectView(id.temp_high_limit_header)
	private TextView highLimitLabel;
	@InjectView(id.temp_low_limit_header)
	private TextView lowLimitLabel;
	@InjectView(id.temp_high_alarm_picker)
	private LimitPicker temperatureHighLimit;
	@InjectView(id.temp_low_alarm_picker)
	private LimitPicker temperatureLowLimit;
	@InjectView(id.temp_alarm_group)
	private View temperatureAlarmOptions;
	@InjectView(id.raise_alarm_temp_options_group)
	private View tempRaiseAlarmsGroup;
	@InjectView(id.raise_alarm_temp_divider)
	private View alarmDivider;
	@InjectView(id.cumulative_temp_samples_checkmark)
	private View cumulativeSamplesCheckmark;
	@InjectView(id.consecutive_temp_samples_checkmark)
	private View consecutiveSamplesCheckmark;
	@InjectView(id.cumulative_temp_samples_row)
	private View cumulativeSamplesRow;
	@InjectView(id.cumulative_temp_samples_divider)
	private View cumulativeDivider;
	@InjectView(id.consecutive_temp_samples_row)
	private View consecutiveSamplesRow;
	@InjectView(id.raise_after_duration_label)
	private TextView raiseAfterDuration;
	@InjectView(id.raise_after_header)
	private TextView tempRaiseAlarmsHeader;

	/**
	 * Live sensor that the listeners and validateAndSave change in place; edits are undone only
	 * through originalTempSensor.
	 */
	private Sensor tempSensor;
	/**
	 * Snapshot put back on cancel or back; it is parceled in onSaveInstanceState so the revert
	 * still works after the activity is recreated.
	 */
	private Sensor originalTempSensor;

	/**
	 * Must name a LoggingModeOptions constant, because valueOf throws IllegalArgumentException for
	 * any other string.
	 */
	@InjectExtra(value = "loggingMode")
	private String loggingModeString;

	/**
	 * Read only for the MX2303, where it picks sensor index 1 instead of 0.
	 */
	@InjectExtra(value = "isSecondSensor")
	private boolean isSecondSensor;

	/**
	 * Mirrors which of the two checkmarks is visible and is saved across recreation;
	 * validateAndSave reads the checkmark visibility, not this field.
	 */
	private boolean cumulativeSelected;
	/**
	 * Alarm trip duration, stored in seconds and read back as hours and minutes for display and
	 * for the duration picker.
	 */
	private final SampleDuration tempSampleDuration = new SampleDuration();

	/**
	 * Key used both to find the sensor (except on MX2303) and to replace it on back.
	 */
	private SensorType sensorType;

	/**
	 * Error dialog shown when high is not above low; the flag goes into the arguments bundle so a
	 * recreated fragment still picks the right message.
	 */
	public static final class LimitError extends DialogFragment {
		/**
		 * Creates the dialog with its arguments set.
		 * @param alarms true for the alarm error message, false for the limit error message
		 * @return the dialog
		 */
		public static LimitError create(boolean alarms) {
			LimitError dialog = new LimitError();
			Bundle args = new Bundle();
			args.putBoolean("alarms", alarms);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Flag stored by create: true gives the alarm message, false the burst limit message.
			final boolean alarms = getArguments().getBoolean("alarms");

			return (new AlertDialog.Builder(getActivity())
					.setTitle(R.string.invalid_config)
					.setMessage(
							alarms ? R.string.limit_alarm_error
									: R.string.limit_error)
					.setNeutralButton(R.string.ok,
							(dialog, which) -> dialog.dismiss()).create());
		}
	}


	/**
	 * The home/up item goes through onBackPressed, so it reverts edits the same way the cancel
	 * button does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	/**
	 * Only the trip action choice, the duration and the snapshot are saved; the live sensor is
	 * read again from the sensor manager in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("cumulativeSelected", cumulativeSelected);
		outState.putInt("secondsDuration", tempSampleDuration.getSecondsDuration());
		outState.putParcelable("sensor", originalTempSensor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set content view
		setContentView(layout.temperature_limit_picker);

		// Custom action bar: the left button is relabelled Cancel and the right one Done.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				layout.default_hobo_action_bar, null);

		final TextView backBtn = (TextView) actionBarLayout
				.findViewById(id.back_button_text);
		backBtn.setText(R.string.cancel);

		// Cancel reverts through onBackPressed.
		backBtn.setOnClickListener(v -> onBackPressed());

		title= (TextView) actionBarLayout.findViewById(id.activity_title);

		final TextView saveAndValidate = (TextView) actionBarLayout
				.findViewById(id.menu_action);
		saveAndValidate.setText(R.string.done);
		// Done does not always finish; validateAndSave may keep the activity open with an error
		// dialog.
		saveAndValidate.setOnClickListener(view -> validateAndSave());

		// Custom action bar
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Model.valueOf throws for a model number that matches no Model constant; any other known
		// model gets SI7051_THERMISTOR.
		switch (Model.valueOf(hobo.getModelNumber())) {
			case MX1101:
			case MX1102:
			case MX2501:
				sensorType = SensorType.THERMISTOR;
				break;
			case MX2001:
				sensorType = SensorType.WATER_THERMISTOR;
				break;
			case MX100:
				sensorType = SensorType.CXTRANSPORT_THERMISTOR;
				break;
			default:
				sensorType = SensorType.SI7051_THERMISTOR;
		}
		// MX2303 sensors are picked by position in the list, and every other model by type.
		if (Model.valueOf(hobo.getModelNumber()) == Model.MX2303) {
			tempSensor = sensorManager.getSensorList(hobo.getSerialNumber())
														 .get(isSecondSensor
																	? 1
																	: 0);
		} else {
			tempSensor = sensorManager
								 .getSensorByType(hobo.getSerialNumber(), sensorType);
		}

		// Format for the picker's min/max labels, e.g. "%.2f" followed by the °C or °F string, so
		// a bound of 70 shows with two decimals and the unit.
		final String minMaxLabel = "%.2f" + getString(
				prefManager.getSavedUnits() == ValueUnits.SI
						? R.string.degress_C
						: R.string.degress_F);
		// Bounds are multiplied by 100 and a divisor of 100 is passed, so the picker works in
		// hundredths; a range of -20 to 70 becomes -2000 to 7000. The high picker starts at the
		// top of the range and the low picker at the bottom.
		temperatureHighLimit.overrideLimitPickerDefaults(
				tempSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				tempSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				tempSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				minMaxLabel, minMaxLabel, "%.2f", 100, false);
		temperatureLowLimit.overrideLimitPickerDefaults(
				tempSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				tempSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				tempSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				minMaxLabel, minMaxLabel, "%.2f", 100, true);

		// Both listener pairs are bound to the live sensor; only the burst pair or the alarm pair
		// is subscribed, depending on the logging mode.
		final AlarmCountListener tempHighListener = new AlarmCountListener(
				tempSensor, Limit.HIGH);
		final AlarmCountListener tempLowListener = new AlarmCountListener(
				tempSensor, Limit.LOW);
		final BurstListener tempBurstHighListener = new BurstListener(
				tempSensor, Limit.HIGH);
		final BurstListener tempBurstLowListener = new BurstListener(
				tempSensor, Limit.LOW);

		// The snapshot is taken only on a fresh start, because after recreation the live sensor
		// may already hold edits that would otherwise become the revert point.
		if (savedInstanceState == null) {
			originalTempSensor = tempSensor.copySensor();
		} else {
			originalTempSensor = savedInstanceState.getParcelable("sensor");
		}

		final LoggingModeOptions loggingMode = LoggingModeOptions
				.valueOf(loggingModeString);

		// Burst mode hides the duration and trip action rows, and it wires the pickers and shows
		// them only when the sensor is enabled.
		if (loggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			title.setText(R.string.temp_limits);
			tempRaiseAlarmsHeader.setVisibility(View.GONE);
			tempRaiseAlarmsGroup.setVisibility(View.GONE);
			alarmDivider.setVisibility(View.GONE);
			cumulativeSamplesRow.setVisibility(View.GONE);
			cumulativeDivider.setVisibility(View.GONE);
			consecutiveSamplesRow.setVisibility(View.GONE);
			highLimitLabel.setText(R.string.high_limit);
			lowLimitLabel.setText(R.string.low_limit);

			if (tempSensor.isSensorEnabled()) {
				temperatureHighLimit.subscribe(tempBurstHighListener);
				temperatureLowLimit.subscribe(tempBurstLowListener);
				temperatureHighLimit
						.subscribeToValues(tempBurstHighListener);
				temperatureLowLimit
						.subscribeToValues(tempBurstLowListener);
				temperatureAlarmOptions.setVisibility(View.VISIBLE);
				// A picker gets a value and is enabled only when its limit is already on;
				// otherwise it keeps the default from overrideLimitPickerDefaults.
				if (tempSensor.isBurstHighLimitEnabled()) {
					temperatureHighLimit.setValue(
							tempSensor.getBurstHighLimitRealValue());
					temperatureHighLimit.setEnabled(true);
				}
				if (tempSensor.isBurstLowLimitEnabled()) {
					temperatureLowLimit.setValue(
							tempSensor.getBurstLowLimitRealValue());
					temperatureLowLimit.setEnabled(true);
				}
			}
		} else {
			title.setText(R.string.temp_alarms);
			highLimitLabel.setText(R.string.hi_alarm);
			lowLimitLabel.setText(R.string.lo_alarm);

			// In alarm mode the listeners are subscribed whatever hasAlarms returns; only the
			// duration row's visibility depends on it.
			temperatureHighLimit.subscribe(tempHighListener);
			temperatureLowLimit.subscribe(tempLowListener);
			temperatureHighLimit.subscribeToValues(tempHighListener);
			temperatureLowLimit.subscribeToValues(tempLowListener);

			if (tempSensor.hasAlarms()) {
				tempRaiseAlarmsGroup.setVisibility(View.VISIBLE);

				if (tempSensor.isHighAlarmEnabled()) {
					temperatureHighLimit.setValue(
							tempSensor.getHighAlarmRealValue());
					temperatureHighLimit.setEnabled(true);
				}
				if (tempSensor.isLowAlarmEnabled()) {
					temperatureLowLimit.setValue(
							tempSensor.getLowAlarmRealValue());
					temperatureLowLimit.setEnabled(true);
				}
			}

			// The duration comes from the sensor on a fresh start and from saved state after
			// recreation, so a duration picked before rotation is kept.
			tempSampleDuration.setSecondsDuration(savedInstanceState == null
					? tempSensor.getSecondsBeforeAlarmTrips()
					: savedInstanceState.getInt("secondsDuration"));
			updateAlarmDuration();

			// Current hours and minutes are passed in so the picker opens on them; the new value
			// comes back through onActivityResult.
			tempRaiseAlarmsGroup.setOnClickListener(v -> {
				final Intent setAlarmDuration = new Intent(
						TemperatureLimitPickerActivity.this,
						AlarmDurationActivity.class);
				setAlarmDuration.putExtra("hourDuration",
						tempSampleDuration.getHoursDuration());
				setAlarmDuration.putExtra("minuteDuration",
						tempSampleDuration.getMinutesDuration());
				startActivityForResult(setAlarmDuration, UPDATE_DURATION);
			});

			// Each row click shows its own checkmark and hides the other, so at most one is
			// visible at a time.
			final View.OnClickListener sampleClickListener = v -> {
				final int checkedId = v.getId();
				switch (checkedId) {
					case id.cumulative_temp_samples_row:
						cumulativeSelected = true;
						cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
						consecutiveSamplesCheckmark.setVisibility(View.GONE);
						break;
					case id.consecutive_temp_samples_row:
						cumulativeSelected = false;
						cumulativeSamplesCheckmark.setVisibility(View.GONE);
						consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
						break;
				}
			};
			cumulativeSamplesRow.setOnClickListener(sampleClickListener);
			consecutiveSamplesRow.setOnClickListener(sampleClickListener);

			// On a fresh start the checkmarks follow the sensor's trip action; with a null action
			// the layout's initial visibility stands, and cumulativeSelected is then read back
			// from the cumulative checkmark.
			if (savedInstanceState == null) {
				final Sensor.TripAlarmAction tempTripAction = tempSensor
						.getTripAlarmAction();
				if (tempTripAction != null) {
					switch (tempTripAction) {
						case TRIP_ALARM_CONSECUTIVE:
							cumulativeSamplesCheckmark.setVisibility(
									View.GONE);
							consecutiveSamplesCheckmark.setVisibility(
									View.VISIBLE);
							break;
						case TRIP_ALARM_CUMULATIVE:
							cumulativeSamplesCheckmark.setVisibility(
									View.VISIBLE);
							consecutiveSamplesCheckmark.setVisibility(
									View.GONE);
							break;
						default:
							break;
					}
				}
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
	 * Builds the duration label; the hours part is left out when it is zero, and the minutes part
	 * is always added.
	 */
	private void updateAlarmDuration() {
		final StringBuilder durationSB = new StringBuilder();
		if (tempSampleDuration.getHoursDuration() > 0) {
			durationSB.append(getString(
					R.string.raise_alarm_duration_hours,
					tempSampleDuration.getHoursDuration())).append(" ");
		}
		durationSB.append(getString(
				R.string.raise_alarm_duration_minutes,
				tempSampleDuration.getMinutesDuration()));

		raiseAfterDuration.setText(durationSB.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, null data and cancelled results all leave the duration unchanged.
		if (requestCode == UPDATE_DURATION) {
			if (data != null) {
				switch(resultCode) {
					case Activity.RESULT_OK:
						final int hours = data.getExtras().getInt("hours");
						final int minutes = data.getExtras().getInt("minutes");

						// For example, 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds.
						tempSampleDuration.setSecondsDuration(
								(hours * 3600) + (minutes * 60));
						updateAlarmDuration();
						break;
					case Activity.RESULT_CANCELED:
					default:
						break;
				}
			}
		}
	}

	/**
	 * Validates that alarms are configured correctly and saves them.
	 */
	private void validateAndSave() {
		// Run on both pickers before the sensor's values are compared below.
		temperatureHighLimit.checkLimits();
		temperatureLowLimit.checkLimits();

		final LoggingModeOptions loggingMode = LoggingModeOptions
				.valueOf(loggingModeString);

		if (loggingMode != LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			// Trip action and trip duration are written to the live sensor before validation. If
			// validation fails, the activity stays open and these values remain applied. Burst
			// mode hides both rows and leaves them alone.
			tempSensor.setTripAlarmAction(
					(cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE)
							? TripAlarmAction.TRIP_ALARM_CUMULATIVE
							: TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
			tempSensor.setSecondsBeforeAlarmTrips(
					tempSampleDuration.getSecondsDuration());
			// The check applies only when both alarms are on; equal values count as invalid, so
			// high 25.00 with low 25.00 shows the dialog and the activity stays open.
			if (tempSensor.isHighAlarmEnabled() && tempSensor
					.isLowAlarmEnabled()) {

				if (tempSensor
						.getHighAlarmRealValue() <= tempSensor
						.getLowAlarmRealValue()) {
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
			// Same rule for burst limits, with the limit message instead of the alarm message.
			if (tempSensor.isBurstHighLimitEnabled() && tempSensor
					.isBurstLowLimitEnabled()) {
				if (tempSensor.getBurstHighLimitRealValue() <= tempSensor
						.getBurstLowLimitRealValue()) {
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
	 * Puts the snapshot back under the serial number and sensor type, discarding every edit the
	 * listeners made; reached from Cancel, home/up and the system back key.
	 */
	@Override
	public void onBackPressed() {
		sensorManager.replaceSensorByType(hobo.getSerialNumber(), originalTempSensor,
				sensorType);
		hideKeyboard();
		super.onBackPressed();
	}

	/**
	 * Uses the high picker's window token, which belongs to this activity's window.
	 */
	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(temperatureHighLimit.getWindowToken(), 0);
	}

	/**
	 * Writes burst limit toggles and values to the sensor; the limit is checked by name, and
	 * anything other than HIGH is treated as low.
	 */
	private final class BurstListener
			implements OnCheckedStateChanged, OnSeekBarValueChanged {
		private final Sensor sensor;
		private final Limit limit;

		private BurstListener(Sensor sensor, Limit limit) {
			this.sensor = sensor;
			this.limit = limit;
		}

		@Override
		public void onChange(boolean checked) {
			if (limit.name().equals("HIGH")) {
				sensor.setBurstHighLimitEnabled(checked);
			} else {
				sensor.setBurstLowLimitEnabled(checked);
			}
		}

		@Override
		public void onValueChange(float newValue) {
			if (limit.name().equals("HIGH")) {
				sensor.setBurstHighLimitRealValue(newValue);
			} else {
				sensor.setBurstLowLimitRealValue(newValue);
			}
		}
	}

	/**
	 * Alarm mode listener: enabling calls enableAlarmFor with 0, turns the flag on and defaults a
	 * missing trip action to cumulative. Disabling calls disableAlarmFor and sets the trip action
	 * to null, whatever the other limit's state. validateAndSave later overwrites the trip action
	 * from the visible checkmark.
	 */
	private final class AlarmCountListener
			implements OnCheckedStateChanged, OnSeekBarValueChanged {
		private final Sensor sensor;
		private final Limit limit;

		private AlarmCountListener(Sensor sensor, Limit limit) {
			this.sensor = sensor;
			this.limit = limit;
		}

		@Override
		public void onChange(boolean checked) {
			if (checked) {
				options.enableAlarmFor(sensor, limit, 0, hobo.getModelNumber());
				if (limit.name().equals("HIGH")) {
					sensor.setHighAlarmEnabled(true);
				} else {
					sensor.setLowAlarmEnabled(true);
				}
				if (sensor.getTripAlarmAction() == null) {
					sensor.setTripAlarmAction(
							TripAlarmAction.TRIP_ALARM_CUMULATIVE);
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

		/**
		 * Writes the picker's value straight to the matching alarm; the high-above-low check is
		 * made only on Done.
		 */
		@Override
		public void onValueChange(float newValue) {
			if (limit.name().equals("HIGH")) {
				sensor.setHighAlarmRealValue(newValue);
			} else {
				sensor.setLowAlarmRealValue(newValue);
			}
		}
	}
}
