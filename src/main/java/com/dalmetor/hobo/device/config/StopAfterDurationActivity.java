/*
 * Lets the user pick a stop-after duration with four number pickers for days, hours, minutes and
 * seconds, and returns the total in seconds to the calling activity. onCreate builds the stopAfter
 * interval from saved state or the "stopAfter" extra and fills the pickers from it. It then
 * registers listeners that correct neighbouring pickers and rebuild stopAfter from all four
 * values, which also refreshes the label. Pressing done checks the total against a 194-day cap and
 * either shows an error dialog or returns the seconds as the result and finishes.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class StopAfterDurationActivity extends IdleMonitoringActivity {

	private static final Logger LOG = LoggerFactory
			.getLogger(StopAfterDurationActivity.class);

	/**
	 * MAX_STOP_AFTER_DURATION is 194 days, 194 × 86400 = 16,761,600 seconds; dividing it by
	 * ONE_DAY gives the days picker its top value of 194.
	 */
	private static final int ONE_DAY = 86400, ONE_HOUR = 3600,
			MAX_STOP_AFTER_DURATION = ONE_DAY * 194;

	/**
	 * Initial duration in seconds passed in by the caller; it is read only when there is no saved
	 * instance state.
	 */
	@InjectExtra("stopAfter")
	private int stopAfterSeconds;

	@InjectExtra("device")
	private ParcelableHoboDevice hobo;

	@InjectView(R.id.days)
	private NumberPicker days;

	@InjectView(R.id.hours)
	private NumberPicker hours;

	@InjectView(R.id.minutes)
	private NumberPicker minutes;

	@InjectView(R.id.seconds)
	private NumberPicker seconds;

	@InjectView(R.id.duration_value)
	private TextView stopAfterValue;

	/**
	 * Duration shown in the label and returned on done; updateStopAfter keeps it in step with the
	 * pickers.
	 */
	private Interval stopAfter;

	/**
	 * Error dialog shown when the total is over the cap; it is a public static class with a public
	 * no-argument constructor so the framework can re-create the fragment, for example after
	 * rotation.
	 */
	public static final class InvalidDurationOverMax extends DialogFragment {
		public InvalidDurationOverMax() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.invalid_duration)
					.setMessage(R.string.maximum_duration)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
		}
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	/**
	 * The up/home item behaves like the back button, and this method sets no result; other items
	 * go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Reads the total from stopAfter rather than from the pickers, so it relies on each listener
	 * having called updateStopAfterDuration. At or under 16,761,600 seconds the value goes back
	 * under the "stopAfter" key with RESULT_OK; above that the activity stays open behind the
	 * dialog.
	 */
	private void validateAndSaveDuration() {
		int stopAfterSeconds = stopAfter.toSeconds();
		if (stopAfterSeconds > MAX_STOP_AFTER_DURATION) {
			InvalidDurationOverMax dialog = new InvalidDurationOverMax();
			dialog.show(getFragmentManager(), "dialog");
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("stopAfter", stopAfterSeconds);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_after_duration_activity);

		// customize the action bar with a back button and a done button that
		// validates and saves the specified duration
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) actionBarLayout
				.findViewById(R.id.back_button_text);
		backButton.setText(R.string.stop_label);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView actionBarTitleTV = (TextView) actionBarLayout
				.findViewById(R.id.activity_title);
		actionBarTitleTV.setText(R.string.duration);
		TextView saveAndValidate = (TextView) actionBarLayout
				.findViewById(R.id.menu_action);
		saveAndValidate.setText(R.string.done);
		saveAndValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSaveDuration();
			}
		});

		// Only the custom view is shown, so the back and done text views built above take the
		// place of the standard title.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Saved state wins over the extra, so a duration edited before a configuration change is
		// kept instead of resetting to the caller's value.
		stopAfter = new Interval(savedInstanceState == null ? stopAfterSeconds
				: savedInstanceState.getInt("stopAfter"));

		updateStopAfter(stopAfter);
		// The maxima are set before the values below so each value falls inside its picker's
		// range.
		days.setMaxValue(MAX_STOP_AFTER_DURATION / ONE_DAY);
		hours.setMaxValue(23);
		minutes.setMaxValue(59);
		seconds.setMaxValue(59);

		days.setValue(stopAfter.getDays());
		hours.setValue(stopAfter.getHours());
		minutes.setValue(stopAfter.getMinutes());
		seconds.setValue(stopAfter.getSeconds());

		// When the new value would make the whole duration zero, seconds move to one above the
		// minimum. At the top day count, seconds are held at the minimum so the total cannot pass
		// the cap.
		seconds.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal == picker.getMinValue() 
						&& hours.getValue() == hours.getMinValue()
						&& minutes.getValue() == minutes.getMinValue()
						&& days.getMinValue() == days.getValue()) {
					picker.setValue(picker.getMinValue() + 1);
				} else if (days.getValue() == days.getMaxValue()) {
					picker.setValue(picker.getMinValue());
				}

				// Each listener ends here so stopAfter and the label reflect all four pickers,
				// including any values the listener just corrected.
				updateStopAfterDuration();
			}
		});

		minutes.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// At the maximum day count, minutes stay pinned at the minimum. Otherwise, a zero
				// minute with zero days, hours and seconds forces one second.
				if (days.getValue() == days.getMaxValue()) {
					picker.setValue(picker.getMinValue());
				} else if (newVal == picker.getMinValue() 
						&& hours.getValue() == hours.getMinValue()
						&& seconds.getValue() == seconds.getMinValue()
						&& days.getValue() == days.getMinValue()) {
					seconds.setValue(seconds.getMinValue() + 1);
				}

				updateStopAfterDuration();
			}
		});

		// At the top day count, hours are held at the minimum. When hours reach their maximum of
		// 23, whichever of minutes and seconds is not at its minimum is reset; for example, 23 h
		// 10 min 0 s becomes 23 h 0 min 0 s. Reaching the minimum with everything else at minimum
		// sets seconds to one above it.
		hours.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (days.getValue() == days.getMaxValue()) {
					picker.setValue(picker.getMinValue());
				} else if (newVal == picker.getMaxValue()
						&& seconds.getValue() != seconds.getMinValue()
						&& minutes.getValue() != minutes.getMinValue()) {
					minutes.setValue(minutes.getMinValue());
					seconds.setValue(seconds.getMinValue());

				} else if (newVal == picker.getMaxValue()
						&& seconds.getValue() == seconds.getMinValue()
						&& minutes.getValue() != minutes.getMinValue()) {
					minutes.setValue(minutes.getMinValue());
				} else if (newVal == picker.getMaxValue()
						&& seconds.getValue() != seconds.getMinValue()
						&& minutes.getValue() == minutes.getMinValue()) {
					seconds.setValue(seconds.getMinValue());
				} else if (newVal == picker.getMinValue()
						&& minutes.getValue() == minutes.getMinValue()
						&& seconds.getValue() == seconds.getMinValue()
						&& days.getValue() == days.getMinValue()) {
					seconds.setValue(seconds.getMinValue() + 1);
				}

				updateStopAfterDuration();
			}
		});

		// if days, hours, minutes, and seconds are all at their minimum value
		// upon starting this activity
		if (days.getValue() == days.getMinValue() 
				&& hours.getValue() == hours.getMinValue()
				&& minutes.getValue() == minutes.getMinValue() 
				&& seconds.getValue() == seconds.getMinValue()) {
			// A starting duration of zero is raised by one day, for example a stopAfter of 0 opens
			// as 1 day. This runs before the days listener is registered, so that listener's
			// corrections do not apply here.
			days.setValue(days.getMinValue() + 1);
			updateStopAfterDuration();
		}

		// Moving days to the maximum of 194 clears hours, minutes and seconds, so the largest
		// reachable total is exactly the 16,761,600-second cap. The first branch clears all three,
		// and the last resets only those not already at their minimum. Dropping to the minimum
		// with the others at minimum sets seconds to one above it.
		days.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal == picker.getMaxValue() 
						&& hours.getValue() != hours.getMinValue()
						&& minutes.getValue() != minutes.getMinValue()
						&& seconds.getValue() != seconds.getMinValue()) {
					hours.setValue(hours.getMinValue());
					minutes.setValue(minutes.getMinValue());
					seconds.setValue(seconds.getMinValue());
					
				} else if (newVal == picker.getMinValue()
						&& hours.getValue() == hours.getMinValue()
						&& minutes.getValue() == minutes.getMinValue()
						&& seconds.getValue() == seconds.getMinValue()) {
					seconds.setValue(seconds.getMinValue() + 1);
				} else if (newVal == picker.getMaxValue()) {
					if (hours.getValue() != hours.getMinValue()) {
						hours.setValue(hours.getMinValue());
					}

					if (minutes.getValue() != minutes.getMinValue()) {
						minutes.setValue(minutes.getMinValue());
					}

					if (seconds.getValue() != seconds.getMinValue()) {
						seconds.setValue(seconds.getMinValue());
					}
				}

				updateStopAfterDuration();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current total under the same "stopAfter" key that onCreate reads back.
		outState.putInt("stopAfter", stopAfter.toSeconds());
	}

	/**
	 * Builds a fresh Interval from the four picker values and passes it to updateStopAfter.
	 */
	private void updateStopAfterDuration() {
		Interval newInterval = new Interval();
		newInterval.setDays(days.getValue());
		newInterval.setHours(hours.getValue());
		newInterval.setMinutes(minutes.getValue());
		newInterval.setSeconds(seconds.getValue());
		updateStopAfter(newInterval);
	}

	/**
	 * stopAfter is updated through match rather than reassigned, so the field keeps the same
	 * object; the label is then refreshed from its toString.
	 */
	private void updateStopAfter(Interval interval) {
		stopAfter.match(interval);
		stopAfterValue.setText(stopAfter.toString());
	}

}
