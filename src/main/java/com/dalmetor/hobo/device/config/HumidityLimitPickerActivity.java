/*
 * Lets the user set the relative-humidity limits of one device sensor, in one of two layouts
 * chosen by the logging mode extra. Burst mode edits the burst high and low limits. Any other mode
 * edits the high and low alarms, plus how long and in what way samples must breach before an alarm
 * trips. Picker callbacks go through AlarmCountListener or BurstListener, which look the sensor up
 * again in DeviceSensorManager by serial number and type and write each change straight onto it. A
 * copy of the sensor taken on first creation is kept through state saves, and leaving by Back,
 * Cancel or Home puts that copy back, discarding the edits.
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
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class HumidityLimitPickerActivity extends IdleMonitoringActivity
{
	private final static Logger LOG = LoggerFactory.getLogger(HumidityLimitPickerActivity.class);
	/**
	 * Request code for AlarmDurationActivity; onActivityResult acts only on results that carry it.
	 */
	private static final int UPDATE_DURATION = 42;
	private TextView title;

	private boolean cumulativeSelected;

	@InjectExtra("device")
	private ParcelableHoboDevice hobo;

	@InjectExtra("sensorType")
	private SensorType sensorType;

	@Inject
	private DeviceSensorManager sensorManager;

	@InjectView(R.id.rh_high_alarm_picker)
	private LimitPicker humidityHighLimit;

	@InjectView(R.id.rh_low_alarm_picker)
	private LimitPicker humidityLowLimit;

	@InjectView(R.id.rh_high_limit_header)
	private TextView highLimitLabel;

	@InjectView(R.id.rh_low_limit_header)
	private TextView lowLimitLabel;

	@InjectView(R.id.rh_alarm_group)
	private View humidityAlarmOptions;

	private Sensor rhSensor;
	/**
	 * Snapshot of the sensor before any edit. onBackPressed hands it back to the sensor manager,
	 * so onCreate must set it before the user can leave.
	 */
	private Sensor originalRhSensor;
	/**
	 * Holds the delay before an alarm trips in seconds and gives it back as hours and minutes for
	 * the label and the duration screen.
	 */
	private final SampleDuration rhSampleDuration = new SampleDuration();

	@InjectView(R.id.raise_after_header)
	private TextView rhRaiseAlarmsHeader;

	@InjectView(R.id.raise_alarm_rh_options_group)
	private View rhRaiseAlarmsGroup;

	@InjectView(R.id.raise_after_duration_label)
	private TextView raiseAfterDuration;

	@InjectView(R.id.raise_alarm_rh_divider)
	private View alarmDivider;

	@InjectView(R.id.cumulative_rh_samples_row)
	private View cumulativeSamplesRow;

	@InjectView(R.id.cumulative_rh_samples_divider)
	private View cumulativeDivider;

	@InjectView(R.id.consecutive_rh_samples_row)
	private View consecutiveSamplesRow;

	@InjectView(R.id.cumulative_rh_samples_checkmark)
	private View cumulativeSamplesCheckmark;

	@InjectView(R.id.consecutive_rh_samples_checkmark)
	private View consecutiveSamplesCheckmark;

	@InjectExtra("loggingMode")
	private String loggingModeString;

	@Inject
	private ConfigurationOptions options;

	@Override
	protected Logger getLogger()
	{
		return LOG;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Home/Up item is treated as Cancel, so it also restores the original sensor.
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The visible checkmark records the trip choice, and onCreate restores the checkmarks from
		// this boolean when saved state exists.
		outState.putBoolean("cumulativeSelected", cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE);
		outState.putInt("secondsDuration", rhSampleDuration.getSecondsDuration());
		// Saves the original snapshot, not the edited sensor, so a recreated screen still cancels
		// back to the state before editing began.
		outState.putParcelable("sensor", originalRhSensor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.humidity_limit_picker);

		// The custom action bar replaces the title bar with Cancel and Done buttons, wired to
		// onBackPressed and validateAndSave.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(
				(View v) -> {
					onBackPressed();
				});

		title = (TextView) actionBarLayout.findViewById(R.id.activity_title);

		TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
		saveAndValidate.setText(R.string.done);
		saveAndValidate.setOnClickListener(
				(View view) -> {
					validateAndSave();
				});

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The range bounds in the saved units are multiplied by 100 before reaching the pickers,
		// so a range of 0 to 100 arrives as 0 and 10000. The high picker gets the range top as its
		// third value and the low picker gets the range bottom, and the last flag is true only for
		// the low picker.
		rhSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensorType);
		String minMaxLabel = getString(R.string.rh_display_format);

		humidityHighLimit.overrideLimitPickerDefaults(
				rhSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				rhSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				rhSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				minMaxLabel,
				minMaxLabel,
				"%.2f",
				100,
				false);

		humidityLowLimit.overrideLimitPickerDefaults(
				rhSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				rhSensor.getRangeHighLimit(prefManager.getSavedUnits()) * 100,
				rhSensor.getRangeLowLimit(prefManager.getSavedUnits()) * 100,
				minMaxLabel,
				minMaxLabel,
				"%.2f",
				100,
				true);

		AlarmCountListener rhHighListener = new AlarmCountListener(sensorType, Limit.HIGH);
		AlarmCountListener rhLowListener = new AlarmCountListener(sensorType, Limit.LOW);
		BurstListener rhBurstHighListener = new BurstListener(sensorType, Limit.HIGH);
		BurstListener rhBurstLowListener = new BurstListener(sensorType, Limit.LOW);

		// Only a first creation copies the live sensor. After recreation the live sensor may
		// already hold edits, so the saved snapshot is used instead.
		if(savedInstanceState == null)
		{
			originalRhSensor = rhSensor.copySensor();
		}
		else
		{
			originalRhSensor = (Sensor) savedInstanceState.getParcelable("sensor");
		}

		// valueOf throws IllegalArgumentException if the extra is not the exact name of a
		// LoggingModeOptions constant.
		final LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);

		// In burst mode each picker's toggle and value go to a BurstListener. The raise-after and
		// trip-mode rows are hidden because only plain limits apply.
		if(loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST)
		{
			humidityHighLimit.subscribe(rhBurstHighListener);
			humidityLowLimit.subscribe(rhBurstLowListener);

			humidityHighLimit.subscribeToValues(rhBurstHighListener);
			humidityLowLimit.subscribeToValues(rhBurstLowListener);

			title.setText(R.string.rh_limits);

			rhRaiseAlarmsHeader.setVisibility(View.GONE);
			rhRaiseAlarmsGroup.setVisibility(View.GONE);
			alarmDivider.setVisibility(View.GONE);
			cumulativeSamplesRow.setVisibility(View.GONE);
			cumulativeDivider.setVisibility(View.GONE);
			consecutiveSamplesRow.setVisibility(View.GONE);

			highLimitLabel.setText(R.string.high_limit);
			lowLimitLabel.setText(R.string.low_limit);

			// Pickers start from the sensor only for limits that are already on; a disabled sensor
			// leaves both pickers at their defaults.
			if(rhSensor.isSensorEnabled())
			{
				if(rhSensor.isBurstHighLimitEnabled())
				{
					humidityHighLimit.setValue(rhSensor.getBurstHighLimitRealValue());
					humidityHighLimit.setEnabled(true);
				}

				if(rhSensor.isBurstLowLimitEnabled())
				{
					humidityLowLimit.setValue(rhSensor.getBurstLowLimitRealValue());
					humidityLowLimit.setEnabled(true);
				}
			}
		}
		else
		{
			title.setText(R.string.rh_alarms);

			highLimitLabel.setText(R.string.hi_alarm);
			lowLimitLabel.setText(R.string.lo_alarm);

			// Alarm mode routes both toggle and value changes through AlarmCountListener, so
			// turning a limit on also registers the alarm with ConfigurationOptions.
			humidityHighLimit.subscribe(rhHighListener);
			humidityLowLimit.subscribe(rhLowListener);
			humidityHighLimit.subscribeToValues(rhHighListener);
			humidityLowLimit.subscribeToValues(rhLowListener);

			// The raise-after row is made visible only when the sensor already has alarms;
			// otherwise it keeps the layout's visibility.
			if(rhSensor.hasAlarms())
			{
				rhRaiseAlarmsGroup.setVisibility(View.VISIBLE);

				if(rhSensor.isHighAlarmEnabled())
				{
					humidityHighLimit.setValue(rhSensor.getHighAlarmRealValue());
					humidityHighLimit.setEnabled(true);
				}

				if(rhSensor.isLowAlarmEnabled())
				{
					humidityLowLimit.setValue(rhSensor.getLowAlarmRealValue());
					humidityLowLimit.setEnabled(true);
				}
			}

			// A recreated screen takes the duration from saved state, because a pick made in
			// AlarmDurationActivity is not written to the sensor until Done.
			if(savedInstanceState == null)
			{
				rhSampleDuration.setSecondsDuration(rhSensor.getSecondsBeforeAlarmTrips());
			}
			else
			{
				rhSampleDuration.setSecondsDuration(savedInstanceState.getInt("secondsDuration"));
			}
			updateAlarmDuration();

			rhRaiseAlarmsGroup.setOnClickListener(
					(View v) -> {
						Intent setAlarmDuration = new Intent(HumidityLimitPickerActivity.this, AlarmDurationActivity.class);
						setAlarmDuration.putExtra("hourDuration", rhSampleDuration.getHoursDuration());   // Previously selected Hour
						setAlarmDuration.putExtra("minuteDuration", rhSampleDuration.getMinutesDuration()); // Previously selected Minute
						startActivityForResult(setAlarmDuration, UPDATE_DURATION);
					});

			// One listener serves both rows and keeps exactly one checkmark visible.
			final View.OnClickListener sampleClickListener = (View v) -> {
				switch(v.getId())
				{
					case R.id.cumulative_rh_samples_row:
						cumulativeSelected = true;
						cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
						consecutiveSamplesCheckmark.setVisibility(View.GONE);
						break;
					case R.id.consecutive_rh_samples_row:
						cumulativeSelected = false;
						cumulativeSamplesCheckmark.setVisibility(View.GONE);
						consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
						break;
				}
			};

			cumulativeSamplesRow.setOnClickListener(sampleClickListener);
			consecutiveSamplesRow.setOnClickListener(sampleClickListener);

			// On first creation the checkmark follows the sensor's trip action. When that action
			// is null, neither checkmark is set here and the layout's visibility stands; Done then
			// saves consecutive unless the cumulative mark is showing.
			if(savedInstanceState == null)
			{
				Sensor.TripAlarmAction tempTripAction = rhSensor.getTripAlarmAction();
				if(tempTripAction != null)
				{
					switch(tempTripAction)
					{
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
			}
			else if(savedInstanceState.getBoolean("cumulativeSelected"))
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

	private void updateAlarmDuration()
	{
		StringBuilder durationSB = new StringBuilder();
		// Hours appear only when nonzero. With 1 hour 30 minutes the label shows the hours text, a
		// space, then the minutes text; with 0 hours 45 minutes it shows only the minutes text.
		if(rhSampleDuration.getHoursDuration() > 0)
		{
			durationSB.append(getString(R.string.raise_alarm_duration_hours, rhSampleDuration.getHoursDuration()) + " ");
		}
		durationSB.append(getString(R.string.raise_alarm_duration_minutes, rhSampleDuration.getMinutesDuration()));
		raiseAfterDuration.setText(durationSB.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled duration screen, or one that returns no intent, leaves the duration
		// unchanged.
		if(requestCode == UPDATE_DURATION && data != null && resultCode == RESULT_OK)
		{
			int hours = (int) data.getExtras().getInt("hours");
			int minutes = (int) data.getExtras().getInt("minutes");
			// Converts back to seconds; for example, 1 hour 30 minutes gives 3600 + 1800 = 5400.
			rhSampleDuration.setSecondsDuration((hours * 3600) + (minutes * 60));
			updateAlarmDuration();
		}

	}

	/**
	 * Done writes the pickers' edits, which the listeners have already stored on the live sensor,
	 * and closes only when the limits are consistent. The trip action and the seconds before an
	 * alarm trips are written only outside burst mode.
	 */
	private void validateAndSave()
	{
		// Both pickers run checkLimits before the sensor's values are read below.
		humidityHighLimit.checkLimits();
		humidityLowLimit.checkLimits();

		final LoggerLaunchProperties.LoggingModeOptions loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);

		if(loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST)
		{
			if(rhSensor.isBurstHighLimitEnabled() && rhSensor.isBurstLowLimitEnabled())
			{
				// Equal limits fail too, so a high of 50 and a low of 50 shows the error instead
				// of closing. Passing false selects the plain limit message.
				if(rhSensor.getBurstHighLimitRealValue() <= rhSensor.getBurstLowLimitRealValue())
				{
					LimitError dialog = LimitError.create(false);
					dialog.show(getFragmentManager(), "dialog");
				}
				else
				{
					hideKeyboard();
					finish();
				}
			} // If one is off, it's okay. No need to check it.
			else
			{
				hideKeyboard();
				finish();
			}
		}
		else
		{
			// The trip action and delay are written before the limit check, so they stay on the
			// live sensor even if the error dialog keeps the screen open. Back still swaps the
			// snapshot in.
			if(cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE)
			{
				rhSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);
			}
			else
			{
				rhSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
			}
			rhSensor.setSecondsBeforeAlarmTrips(rhSampleDuration.getSecondsDuration());

			if(rhSensor.isHighAlarmEnabled() && rhSensor.isLowAlarmEnabled())
			{
				if(rhSensor.getHighAlarmRealValue() <= rhSensor.getLowAlarmRealValue())
				{
					LimitError dialog = LimitError.create(true);
					dialog.show(getFragmentManager(), "dialog");
				}
				else
				{
					hideKeyboard();
					finish();
				}
			} // If one is off, it's okay. No need to check it.
			else
			{
				hideKeyboard();
				finish();
			}
		}
	}

	public static final class LimitError extends DialogFragment
	{
		/**
		 * The flag travels in the fragment arguments, so the dialog keeps it when the system
		 * recreates the fragment. True chooses the alarm wording and false the plain limit
		 * wording.
		 */
		public static LimitError create(boolean alarms)
		{
			LimitError dialog = new LimitError();
			Bundle args = new Bundle();
			args.putBoolean("alarms", alarms);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			boolean alarms = getArguments().getBoolean("alarms");
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.invalid_config)
					.setMessage(alarms ? R.string.limit_alarm_error : R.string.limit_error)
					.setNeutralButton(R.string.ok,
							(DialogInterface dialog, int which) -> {
								dialog.dismiss();
							})
					.create();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Restores the snapshot before closing, so Cancel, Home and Back all drop every edit the
		// listeners made.
		sensorManager.replaceSensorByType(hobo.getSerialNumber(), originalRhSensor, sensorType);
		hideKeyboard();
		super.onBackPressed();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passes the window token of the high picker, which sits in this activity's window, so the
		// keyboard is hidden for that window.
		imm.hideSoftInputFromWindow(humidityHighLimit.getWindowToken(), 0);
	}

	// Individual adapter class for use with Humidity sensor
	private final class AlarmCountListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged
	{
		private final SensorType sensor;
		private final Limit limit;

		private AlarmCountListener(SensorType sensor, Limit limit)
		{
			this.sensor = sensor;
			this.limit = limit;
		}

		@Override
		public void onChange(boolean checked)
		{
			// The sensor is looked up on every call rather than held. Changes land on whatever
			// sensor the manager has for this serial number and type at that moment.
			Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			if(checked == true)
			{
				// Turning a limit on registers the alarm with ConfigurationOptions, passing 0 and
				// the model number, then sets the matching enabled flag. A sensor with no trip
				// action yet defaults to cumulative.
				options.enableAlarmFor(theSensor, limit, 0, hobo.getModelNumber());

				if(limit.name() == "HIGH")
				{
					theSensor.setHighAlarmEnabled(true);
				}
				else
				{
					theSensor.setLowAlarmEnabled(true);
				}

				if(theSensor.getTripAlarmAction() == null)
				{
					theSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);
				}
			}
			else
			{
				options.disableAlarmFor(theSensor, limit, hobo.getModelNumber());

				if(limit.name() == "HIGH")
				{
					theSensor.setHighAlarmEnabled(false);
				}
				else
				{
					theSensor.setLowAlarmEnabled(false);
				}

				// Turning off either limit clears the trip action even if the other limit is still
				// on; outside burst mode, Done sets it again from the checkmarks.
				theSensor.setTripAlarmAction(null);
			}
		}

		@Override
		public void onValueChange(float newValue)
		{
			// Each value change is written as it happens, so the sensor already holds the values
			// when Done compares high and low.
			Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			if(limit.name() == "HIGH")
			{
				theSensor.setHighAlarmRealValue(newValue);
			}
			else
			{
				theSensor.setLowAlarmRealValue(newValue);
			}
		}

	}

	// Individual adapter class for use with Humidity sensor
	private final class BurstListener implements LimitPicker.OnCheckedStateChanged, LimitPicker.OnSeekBarValueChanged
	{
		private final SensorType sensor;
		private final Limit limit;

		private BurstListener(SensorType sensor, Limit limit)
		{
			this.sensor = sensor;
			this.limit = limit;
		}

		@Override
		public void onChange(boolean checked)
		{
			// For burst limits the toggle only flips the enabled flag; unlike AlarmCountListener,
			// it registers or removes nothing with ConfigurationOptions.
			Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);

			if(limit.name() == "HIGH")
			{
				theSensor.setBurstHighLimitEnabled(checked);
			}
			else
			{
				theSensor.setBurstLowLimitEnabled(checked);
			}
		}

		@Override
		public void onValueChange(float newValue)
		{
			// Value changes go to the burst limits, which validateAndSave compares in burst mode.
			Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
			if(limit.name() == "HIGH")
			{
				theSensor.setBurstHighLimitRealValue(newValue);
			}
			else
			{
				theSensor.setBurstLowLimitRealValue(newValue);
			}
		}
	}
}
