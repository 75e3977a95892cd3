/*
 * Lets the user pick high and low differential pressure limits by choosing water depths on two
 * LimitPickers, converting each depth to a pressure through the water depth sensor. onCreate reads
 * the live sensors from DeviceSensorManager and takes a snapshot of the differential pressure
 * sensor. It then wires either burst limit listeners or alarm listeners depending on the logging
 * mode extra. The listeners write every change straight into the sensor held by the manager and
 * refresh the pressure labels. Cancel, home and back put the snapshot back into the manager,
 * undoing those edits. Done runs validateAndSave, which rejects a high pressure that is not above
 * the low one and otherwise finishes with the edits left in place.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * An Activity that provides a UI for selecting a low and high limit for a Differential Pressure sensor with or without alarms.
 *
 */
public class DifferentialPressureLimitPickerActivity extends IdleMonitoringActivity {

	/**
	 * Request code for the AlarmDurationActivity launch; onActivityResult acts only on results
	 * that carry it.
	 */
	private static final int UPDATE_DURATION = 42;
	private static final Logger LOG = LoggerFactory.getLogger(DifferentialPressureLimitPickerActivity.class);
	// Used to hold the duration of time before Alarms are tripped.
	private final SampleDuration diffPresSampleDuration = new SampleDuration();
	// Listens for events when a sensor's associated state is updated.
	private final AlarmCountListener diffPresHighListener = new AlarmCountListener(SensorType.DIFFERENTIAL_PRESSURE, Limit.HIGH);
	// Listens for events when a sensor's associated state is updated.
	private final AlarmCountListener diffPresLowListener = new AlarmCountListener(SensorType.DIFFERENTIAL_PRESSURE, Limit.LOW);
	// Listens for events when a burst triggered sensor's associated state is updated.
	private final BurstListener diffPresBurstHighListener = new BurstListener(SensorType.DIFFERENTIAL_PRESSURE, Limit.HIGH);
	// Listens for events when a burst triggered sensor's associated state is udpated.
	private final BurstListener diffPresBurstLowListener = new BurstListener(SensorType.DIFFERENTIAL_PRESSURE, Limit.LOW);

	/**
	 * The saved units choose both the pressure label format (kPa or lbs/in) and the units passed
	 * to every depth/pressure conversion.
	 */
	@Inject
	private UserPreferences prefManager; //User preferences such as unit of measure
	/**
	 * Holds the live sensors keyed by serial number and type; the listeners fetch the sensor from
	 * here on each change, and onBackPressed writes the snapshot back here.
	 */
	@Inject
	private DeviceSensorManager sensorManager;
	/**
	 * Called by AlarmCountListener to enable or disable an alarm when a picker is toggled.
	 */
	@Inject
	private ConfigurationOptions options;
	/**
	 * Supplies the remote sensor properties that bound the depth working range.
	 */
	@Inject
	private DeviceLaunchPropertyManager propManager;

	/**
	 * Both pickers work in depth, not pressure; the listeners turn each picked depth into a
	 * pressure.
	 */
	@InjectView(R.id.diff_pres_high_alarm_picker)
	private LimitPicker diffPresHighLimit;
	@InjectView(R.id.diff_pres_low_alarm_picker)
	private LimitPicker diffPresLowLimit;
	@InjectView(R.id.raise_alarm_diff_pres_options_group)
	private View diffPresRaiseAlarmsGroup;
	@InjectView(R.id.raise_after_duration_label)
	private TextView raiseAfterDuration;
	@InjectView(R.id.diff_pres_high_pressure_value)
	private TextView diffPresHighPressureValue;
	@InjectView(R.id.diff_pres_low_pressure_value)
	private TextView diffPresLowPressureValue;
	/**
	 * Tapping this row or the consecutive one moves the single visible checkmark between them.
	 */
	@InjectView(R.id.cumulative_diff_pres_samples_row)
	private View cumulativeSamplesRow;
	@InjectView(R.id.consecutive_diff_pres_samples_row)
	private View consecutiveSamplesRow;
	@InjectView(R.id.raise_after_header)
	private TextView diffPresRaiseAlarmsHeader;
	/**
	 * The visibility of this checkmark, not cumulativeSelected, decides the trip action written in
	 * validateAndSave.
	 */
	@InjectView(R.id.cumulative_diff_pres_samples_checkmark)
	private View cumulativeSamplesCheckmark;
	@InjectView(R.id.consecutive_diff_pres_samples_checkmark)
	private View consecutiveSamplesCheckmark;
	@InjectView(R.id.raise_alarm_diff_pres_divider)
	private View alarmDivider;
	@InjectView(R.id.cumulative_diff_pres_samples_divider)
	private View cumulativeDivider;
	@InjectView(R.id.diff_pres_alarm_group)
	private View diffPresAlarmOptions;
	/**
	 * Its serial number keys every sensor lookup and replacement in this class.
	 */
	@InjectExtra("device")
	private ParcelableHoboDevice hobo;
	/**
	 * Fetched once in onCreate; validateAndSave reads the limits from this reference, while the
	 * listeners look the sensor up again on every change.
	 */
	private SensorDifferentialPressure diffPresSensor;
	/**
	 * Snapshot restored on cancel or back; copied on first creation and otherwise read back from
	 * the saved state bundle.
	 */
	private SensorDifferentialPressure originaldiffPresSensor;
	/**
	 * Converts between depth and pressure and supplies the working range, reference water level
	 * and the extra values used by those conversions.
	 */
	private SensorWaterDepth waterDepthSensor;
	/**
	 * Must name a LoggingModeOptions constant, because valueOf throws IllegalArgumentException for
	 * any other string.
	 */
	@InjectExtra("loggingMode")
	private String loggingModeString;
	/**
	 * Lives in the custom action bar layout rather than the content view, so it is looked up by
	 * hand in onCreate instead of being injected.
	 */
	private TextView title;
	@InjectView(R.id.diff_pres_high_limit_header)
	private TextView highLimitLabel;
	@InjectView(R.id.diff_pres_low_limit_header)
	private TextView lowLimitLabel;
	/**
	 * Kept only so that the choice survives recreation through onSaveInstanceState.
	 */
	private boolean cumulativeSelected;

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button behaves like Cancel, so it also restores the snapshot.
		boolean returnVal = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	/**
	 * Saving the snapshot matters: after recreation the live sensor already holds the user's
	 * edits, so copying it again would lose the original values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("cumulativeSelected", cumulativeSelected);
		outState.putInt("secondsDuration", diffPresSampleDuration.getSecondsDuration());
		outState.putParcelable("sensor", originaldiffPresSensor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diff_pres_limit_picker);

		//Builds the action bar for navigating back and forth this UI
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.diff_pressure_limit_titlebar, null);

		// Cancel goes through onBackPressed, which restores the snapshot before leaving.
		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(v -> {
            onBackPressed();
        });

		title = (TextView) actionBarLayout.findViewById(R.id.activity_title);

		// Done may leave the screen open if validateAndSave finds the limits out of order.
		TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
		saveAndValidate.setText(R.string.done);
		saveAndValidate.setOnClickListener(view -> {
            validateAndSave();
        });

		// Showing the custom view replaces the standard title with the inflated layout that holds
		// Cancel and Done.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Affects only the pressure label format; the depth labels follow the reference water
		// level unit, which can differ.
		boolean isSIUnits = false;
		if (prefManager.getSavedUnits() == ValueUnits.SI) {
			isSIUnits = true;
		}


		// The casts assume the manager returns these concrete classes; a sensor of another class
		// raises ClassCastException.
		diffPresSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE);
		waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);

        // A new snapshot is taken only on first creation, so the state from before any edit is the
        // one kept.
        if (savedInstanceState == null)
        {
            originaldiffPresSensor = diffPresSensor.copySensor();
        }
        else
        {
            originaldiffPresSensor = savedInstanceState.getParcelable("sensor");
        }

		//Gets the remote sensor properties that describe the depth sensor
		RemoteWaterSensorLoggerProperties remoteSensorProperties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
		// The true call gives the bottom of the working range and the false call gives the top;
		// both are depths in the saved units.
		double lowRangeDouble = waterDepthSensor.getRealWorkingRangeValue(true, remoteSensorProperties, prefManager.getSavedUnits());
		double highRangeDouble = waterDepthSensor.getRealWorkingRangeValue(false, remoteSensorProperties, prefManager.getSavedUnits());

		// The pickers take ints, so depths are scaled by 1000 and truncated toward zero. For
		// example, a range of 0.0 to 10.5 becomes 0 to 10500, and 2.3456 becomes 2345.
		int lowRange = (int) (lowRangeDouble * 1000.0);
		int highRange = (int) (highRangeDouble * 1000.0);

		//Gets the current reading of the sensor
		double initialValue = scaledWaterDepthInProperUnits(sensorManager.getSensorReadings(hobo.getSerialNumber()).getScaledWaterDepth(), waterDepthSensor.isReferenceWaterLevelUnitSI());

		// Clamps the current reading into the working range before it is used as the default for
		// any disabled limit. For example, a reading of 12.0 with a range of 0 to 10.5 becomes
		// 10.5.
		initialValue = Math.max(initialValue, lowRangeDouble);
		initialValue = Math.min(initialValue, highRangeDouble);

		//Builds the pressure value format and the depth min/max label format for the current units
		String valueFormat = null;
		// Pressure labels show 3 decimals with kPa in SI, otherwise 4 decimals with lbs/in.
		if (isSIUnits) {
			valueFormat = "%.3f" + getString(R.string.k_pascal);
		} else {
			valueFormat = "%.4f" + getString(R.string.lbs_per_in);
		}
		String minMaxLabel = "%.3f" + (waterDepthSensor.isReferenceWaterLevelUnitSI() ? getString(R.string.meters_abrv) : getString(R.string.feet_abrv));

		//Scale factor of 1000 it to allow more values to be picked
		this.diffPresHighLimit.overrideLimitPickerDefaults(lowRange, highRange, highRange, minMaxLabel, minMaxLabel, "%.3f", 1000, false);
		// Until a stored limit replaces it, this label shows the pressure at the top of the
		// working range, in the saved units.
		diffPresHighPressureValue.setText(String.format(valueFormat, waterDepthSensor.getDiffPressureWithReferenceDepth(highRangeDouble,
				diffPresSensor.getSensorRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits())));

		//Scale factor of 1000 it to allow more values to be picked
		this.diffPresLowLimit.overrideLimitPickerDefaults(lowRange, highRange, lowRange, minMaxLabel, minMaxLabel, "%.3f", 1000, true);
		// Until a stored limit replaces it, this label shows the pressure at the bottom of the
		// working range.
		diffPresLowPressureValue.setText(String.format(valueFormat, waterDepthSensor.getDiffPressureWithReferenceDepth(lowRangeDouble, diffPresSensor.getSensorRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits())));

		//Burst logging edits limits, any other logging mode edits alarms
		LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);
		if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			// Each picker reports toggles through subscribe and moves through subscribeToValues,
			// and both go to the same listener.
			this.diffPresHighLimit.subscribe(diffPresBurstHighListener);
			this.diffPresLowLimit.subscribe(diffPresBurstLowListener);

			this.diffPresHighLimit.subscribeToValues(diffPresBurstHighListener);
			this.diffPresLowLimit.subscribeToValues(diffPresBurstLowListener);

			title.setText(R.string.diff_pres_limits);
			title.setTextSize(14);
			diffPresRaiseAlarmsHeader.setVisibility(View.GONE);
			diffPresRaiseAlarmsGroup.setVisibility(View.GONE);
			alarmDivider.setVisibility(View.GONE);
			cumulativeSamplesRow.setVisibility(View.GONE);
			cumulativeDivider.setVisibility(View.GONE);
			consecutiveSamplesRow.setVisibility(View.GONE);
			highLimitLabel.setText(R.string.high_limit);
			lowLimitLabel.setText(R.string.low_limit);

			// Stored limits are loaded only while the sensor is enabled. A stored display value
			// plus the reference water level wins over the depth derived from the stored pressure.
			// For example, a display value of 1.2 with a reference level of 0.5 puts the picker at
			// 1.7.
			if (diffPresSensor.isSensorEnabled()) {
				diffPresAlarmOptions.setVisibility(View.VISIBLE);
				if (diffPresSensor.isBurstHighLimitEnabled()) {
					diffPresHighPressureValue.setText(String.format(valueFormat, diffPresSensor.getBurstHighLimitRealValue()));
					double depth = waterDepthSensor.getReferenceDepthWithDiffPressure(diffPresSensor.getBurstHighLimitRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits());
					diffPresHighLimit.setValue(diffPresSensor.isAlarmHighLimitDisplayValuePresent() ? diffPresSensor.getAlarmHighLimitDisplayValue() + waterDepthSensor.getReferenceWaterLevel() : depth);
					this.diffPresHighLimit.setEnabled(true);
				}
				if (diffPresSensor.isBurstLowLimitEnabled()) {
					double depth = waterDepthSensor.getReferenceDepthWithDiffPressure(diffPresSensor.getBurstLowLimitRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits());
					diffPresLowLimit.setValue(diffPresSensor.isAlarmLowLimitDisplayValuePresent() ? diffPresSensor.getAlarmLowLimitDisplayValue() + waterDepthSensor.getReferenceWaterLevel() : depth);
					this.diffPresLowLimit.setEnabled(true);

					diffPresLowPressureValue.setText(String.format(valueFormat, diffPresSensor.getBurstLowLimitRealValue()));
				}
			}

			// Any burst limit that is not enabled starts at the clamped current reading, whether
			// or not the sensor is enabled.
			if (!diffPresSensor.isBurstHighLimitEnabled()) {
				this.diffPresHighLimit.setValue(initialValue);
			}

			if (!diffPresSensor.isBurstLowLimitEnabled()) {
				this.diffPresLowLimit.setValue(initialValue);
			}

		} else {
			title.setText(R.string.diff_pres_alarms);
			title.setTextSize(14);
			highLimitLabel.setText(R.string.hi_alarm);
			lowLimitLabel.setText(R.string.lo_alarm);

			this.diffPresHighLimit.subscribe(diffPresHighListener);
			this.diffPresLowLimit.subscribe(diffPresLowListener);

			this.diffPresHighLimit.subscribeToValues(diffPresHighListener);
			this.diffPresLowLimit.subscribeToValues(diffPresLowListener);

			// The duration row is shown only when the sensor has alarms; the stored alarm values
			// then seed the pickers the same way as in burst mode.
			if (diffPresSensor.hasAlarms()) {
				diffPresRaiseAlarmsGroup.setVisibility(View.VISIBLE);
				if (diffPresSensor.isHighAlarmEnabled()) {
					double depth = waterDepthSensor.getReferenceDepthWithDiffPressure(diffPresSensor.getHighAlarmRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits());
					diffPresHighLimit.setValue(diffPresSensor.isAlarmHighLimitDisplayValuePresent() ? diffPresSensor.getAlarmHighLimitDisplayValue() + waterDepthSensor.getReferenceWaterLevel() : depth);
					this.diffPresHighLimit.setEnabled(true);
					diffPresHighPressureValue.setText(String.format(valueFormat, diffPresSensor.getHighAlarmRealValue()));
				}

				if (diffPresSensor.isLowAlarmEnabled()) {
					double depth = waterDepthSensor.getReferenceDepthWithDiffPressure(diffPresSensor.getLowAlarmRealValue(), waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits());
					diffPresLowLimit.setValue(diffPresSensor.isAlarmLowLimitDisplayValuePresent() ? diffPresSensor.getAlarmLowLimitDisplayValue() + waterDepthSensor.getReferenceWaterLevel() : depth);
					this.diffPresLowLimit.setEnabled(true);
					diffPresLowPressureValue.setText(String.format(valueFormat, diffPresSensor.getLowAlarmRealValue()));
				}
			}

			// Any alarm that is not enabled starts at the clamped current reading.
			if (!diffPresSensor.isHighAlarmEnabled()) {
				this.diffPresHighLimit.setValue(initialValue);
			}

			if (!diffPresSensor.isLowAlarmEnabled()) {
				this.diffPresLowLimit.setValue(initialValue);
			}

			// The duration is seeded from the sensor, or from the saved pick after recreation; the
			// label is refreshed straight after.
			diffPresSampleDuration.setSecondsDuration(savedInstanceState == null
					? diffPresSensor.getSecondsBeforeAlarmTrips()
					: savedInstanceState.getInt("secondsDuration"));
			updateAlarmDuration();
			// Sends the current hours and minutes to AlarmDurationActivity; the new values come
			// back through onActivityResult.
			diffPresRaiseAlarmsGroup.setOnClickListener(v -> {
                Intent setAlarmDuration = new Intent(this, AlarmDurationActivity.class);
                setAlarmDuration.putExtra("hourDuration", diffPresSampleDuration.getHoursDuration());
                setAlarmDuration.putExtra("minuteDuration", diffPresSampleDuration.getMinutesDuration());
                startActivityForResult(setAlarmDuration, UPDATE_DURATION);
            });

			// One listener serves both rows. The row id decides which checkmark is visible, and
			// any other id changes nothing.
			View.OnClickListener sampleClickListener = v -> {
                int checkedId = v.getId();
                switch (checkedId) {
                case R.id.cumulative_diff_pres_samples_row:
                    cumulativeSelected = true;
                    cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                    consecutiveSamplesCheckmark.setVisibility(View.GONE);
                    break;
                case R.id.consecutive_diff_pres_samples_row:
                    cumulativeSelected = false;
                    cumulativeSamplesCheckmark.setVisibility(View.GONE);
                    consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                    break;
                }
            };

			cumulativeSamplesRow.setOnClickListener(sampleClickListener);
			consecutiveSamplesRow.setOnClickListener(sampleClickListener);

            if (savedInstanceState == null)
            {
                // On first creation the checkmarks follow the sensor's trip action. If it is null,
                // the layout's initial visibility stays, and cumulativeSelected is then taken from
                // whichever mark is visible.
                Sensor.TripAlarmAction diffPresTripAction = diffPresSensor.getTripAlarmAction();
                if (diffPresTripAction != null) {
                    switch (diffPresTripAction) {
                        case TRIP_ALARM_CONSECUTIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.GONE);
                            consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                            break;
                        case TRIP_ALARM_CUMULATIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                            consecutiveSamplesCheckmark.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
                cumulativeSelected = cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE;
            }
            else
            {
                // After recreation the saved choice overrides the sensor, because the user may
                // have changed it before the rotation.
                cumulativeSelected = savedInstanceState.getBoolean("cumulativeSelected");
                if (cumulativeSelected)
                {
                    cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                    consecutiveSamplesCheckmark.setVisibility(View.GONE);
                }
                else
                {
                    cumulativeSamplesCheckmark.setVisibility(View.GONE);
                    consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                }
            }
		}

	}

	/**
	 * Builds the label for the duration row; the hours part appears only when getHoursDuration is
	 * above 0, so a duration under an hour shows minutes alone.
	 */
	private void updateAlarmDuration() {
		StringBuilder durationSB = new StringBuilder();
		if (diffPresSampleDuration.getHoursDuration() > 0) {
			durationSB.append(getString(R.string.raise_alarm_duration_hours, diffPresSampleDuration.getHoursDuration()) + " ");
		}
		durationSB.append(getString(R.string.raise_alarm_duration_minutes, diffPresSampleDuration.getMinutesDuration()));
		raiseAfterDuration.setText(durationSB.toString());
	}

	/**
	 * Captures events from onActivityResult- Alarm Duration
	 * 
	 * Used to pick up when duration of a sampling period has been set
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result leaves the duration unchanged. Hours and minutes are folded
		// into seconds; for example, 1 hour 30 minutes gives 3600 + 1800 = 5400.
		if (requestCode == UPDATE_DURATION && data != null && resultCode == RESULT_OK) {
			int hours = data.getExtras().getInt("hours");
			int minutes = data.getExtras().getInt("minutes");
			diffPresSampleDuration.setSecondsDuration(hours * 3600 + minutes * 60);
			updateAlarmDuration();
		}
	}

	/**
	 * Because the listeners write edits directly, by the time the order check runs the sensor
	 * already holds the new trip action and duration. If the dialog appears and the user then
	 * cancels, onBackPressed restores all of it.
	 */
	private void validateAndSave() {
		// first check the limit when the user hits done, and adjust the value if necessary
		diffPresHighLimit.checkLimits();
		diffPresLowLimit.checkLimits();
		// The trip action is read from the visible checkmark, not from cumulativeSelected; if the
		// cumulative mark is hidden, the result is consecutive. It and the duration are written
		// only outside burst logging mode.
		if (LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString) != LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			if (cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE) {
				diffPresSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);

			} else {
				diffPresSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
			}
			diffPresSensor.setSecondsBeforeAlarmTrips(diffPresSampleDuration.getSecondsDuration());
		}

		LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);
		if (loggingMode != LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
			// The order check applies only when both limits are enabled. An equal pair fails as
			// well as a reversed one: a high of 10.0 with a low of 12.0 shows the dialog, and so
			// does 10.0 with 10.0. The dialog leaves the activity open.
			if (diffPresSensor.isHighAlarmEnabled() && diffPresSensor.isLowAlarmEnabled()) {
				if (diffPresSensor.getHighAlarmRealValue() <= diffPresSensor.getLowAlarmRealValue()) {
                    LimitError dialog = LimitError.create(true);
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
			// Burst limits follow the same rule, with the burst-specific error message.
			if (diffPresSensor.isBurstHighLimitEnabled() && diffPresSensor.isBurstLowLimitEnabled()) {
				if (diffPresSensor.getBurstHighLimitRealValue() <= diffPresSensor.getBurstLowLimitRealValue()) {
                    LimitError dialog = LimitError.create(false);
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
     * Replacing the live sensor with the snapshot undoes every edit made by the listeners and
     * validateAndSave before the activity closes.
     */
    @Override
    public void onBackPressed() {
        sensorManager.replaceSensorByType(hobo.getSerialNumber(), originaldiffPresSensor, SensorType.DIFFERENTIAL_PRESSURE);
        hideKeyboard();
        super.onBackPressed();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window gives the token; the high picker is used because it is always
        // injected.
        imm.hideSoftInputFromWindow(diffPresHighLimit.getWindowToken(), 0);
    }

	/**
	 * Converts a depth in meters to feet by multiplying by 3.28084 when the reference unit is not
	 * SI. For example, 2.0 m becomes about 6.5617 ft.
	 */
	private float scaledWaterDepthInProperUnits(float scaledWaterDepth, boolean siUnits) {
		if (!siUnits) {
			// currently db in meters, change to feet
			scaledWaterDepth = scaledWaterDepth * 3.28084f;
		}
		return scaledWaterDepth;
	}

    /**
     * Error dialog for limits in the wrong order. The flag goes in the arguments bundle so that it
     * is still there when the framework recreates the fragment, and it picks the alarm message or
     * the limit message. OK only dismisses the dialog, so the user can fix the pickers and press
     * Done again.
     */
    public static final class LimitError extends DialogFragment {
        public static LimitError create(boolean alarms) {
            LimitError dialog = new LimitError();
            Bundle args = new Bundle();
            args.putBoolean("alarms", alarms);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean alarms = getArguments().getBoolean("alarms");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(alarms ? R.string.limit_alarm_error : R.string.limit_error)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

	/**
	 * Handles burst limit changes for a sensor, storing the enabled state and the pressure
	 * that corresponds to the picked depth.
	 *
	 */
	private final class BurstListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged {
		/**
		 * The sensor type and limit are fixed at construction and choose which sensor is fetched
		 * and whether the high or low setters are used.
		 */
		private final SensorType sensor;
		private final Limit limit;

		private BurstListener(SensorType sensor, Limit limit) {
			this.sensor = sensor;
			this.limit = limit;

		}

		/**
		 * A toggle only flips the burst limit's enabled flag; the value is written separately by
		 * onValueChange.
		 */
		@Override
		public void onChange(boolean checked) {
			Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			if (limit.name() == "HIGH") {
				theSensor.setBurstHighLimitEnabled(checked);
			} else {
				theSensor.setBurstLowLimitEnabled(checked);
			}
		}

		/**
		 * newValue is in the same depth terms that onCreate passes to setValue. The pressure for
		 * that depth is stored as a float. The display value is stored relative to the reference
		 * water level: a depth of 3.0 with a reference of 0.5 stores 2.5, and onCreate adds the
		 * 0.5 back.
		 */
		@Override
		public void onValueChange(float newValue) {
			SensorDifferentialPressure theSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			double pressure = waterDepthSensor.getSensorValueForDependentValue(newValue, waterDepthSensor.getExtraValues(), prefManager.getSavedUnits());

			String valueFormat = null;
			if (prefManager.getSavedUnits() == ValueUnits.SI) {
				valueFormat = "%.3f" + getString(R.string.k_pascal);
			} else {
				valueFormat = "%.4f" + getString(R.string.lbs_per_in);
			}

			if (limit.name() == "HIGH") {
				theSensor.setBurstHighLimitRealValue((float) pressure);
				theSensor.setAlarmHighLimitDisplayValue(newValue - waterDepthSensor.getReferenceWaterLevel());
				diffPresHighPressureValue.setText(String.format(valueFormat, pressure));
			} else {
				theSensor.setBurstLowLimitRealValue((float) pressure);
				theSensor.setAlarmLowLimitDisplayValue(newValue - waterDepthSensor.getReferenceWaterLevel());
				diffPresLowPressureValue.setText(String.format(valueFormat, pressure));
			}
		}
	}

	/**
	 * Handles alarm changes for a Sensor, enabling or disabling the alarm and storing the
	 * pressure that corresponds to the picked depth.
	 *
	 */
	private final class AlarmCountListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged {
		private final SensorType sensor;
		private final Limit limit;

		private AlarmCountListener(SensorType sensor, Limit limit) {
			this.sensor = sensor;
			this.limit = limit;
		}

		/**
		 * Enabling also sets the display-value-present flag, so onCreate later prefers the display
		 * value. It defaults the trip action to cumulative only when none is set. Disabling either
		 * limit clears the trip action to null; outside burst mode validateAndSave writes one back
		 * from the checkmarks.
		 */
		@Override
		public void onChange(boolean checked) {
			SensorDifferentialPressure theSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			if (checked) {
				options.enableAlarmFor(theSensor, limit, 0, hobo.getModelNumber());
				if (limit.name() == "HIGH") {
					theSensor.setHighAlarmEnabled(true);
					theSensor.setAlarmHighLimitDisplayValuePresent(true);
				} else {
					theSensor.setLowAlarmEnabled(true);
					theSensor.setAlarmLowLimitDisplayValuePresent(true);
				}
				if (theSensor.getTripAlarmAction() == null) {
					theSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);
				}
			} else {
				options.disableAlarmFor(theSensor, limit, hobo.getModelNumber());
				if (limit.name() == "HIGH") {
					theSensor.setHighAlarmEnabled(false);
					theSensor.setAlarmHighLimitDisplayValuePresent(false);
				} else {
					theSensor.setLowAlarmEnabled(false);
					theSensor.setAlarmLowLimitDisplayValuePresent(false);
				}
				theSensor.setTripAlarmAction(null);
			}
		}

		/**
		 * Works like the burst listener, but stores the pressure as the alarm value for the high
		 * or low limit and updates the matching label.
		 */
		@Override
		public void onValueChange(float newValue) {
			SensorDifferentialPressure theSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			double pressure = waterDepthSensor.getSensorValueForDependentValue(newValue, waterDepthSensor.getExtraValues(), prefManager.getSavedUnits());
			String valueFormat = null;
			if (prefManager.getSavedUnits() == ValueUnits.SI) {
				valueFormat = "%.3f" + getString(R.string.k_pascal);
			} else {
				valueFormat = "%.4f" + getString(R.string.lbs_per_in);
			}

			if (limit.name() == "HIGH") {
				theSensor.setHighAlarmRealValue((float) pressure);
				theSensor.setAlarmHighLimitDisplayValue(newValue - waterDepthSensor.getReferenceWaterLevel());
				diffPresHighPressureValue.setText(String.format(valueFormat, pressure));
			} else {
				theSensor.setLowAlarmRealValue((float) pressure);
				theSensor.setAlarmLowLimitDisplayValue(newValue - waterDepthSensor.getReferenceWaterLevel());
				diffPresLowPressureValue.setText(String.format(valueFormat, pressure));
			}
		}

	}
}
