/*
 * Lets the user choose a future date and time for a logger launch, showing it as a formatted label
 * alongside the estimated logging duration for the current interval. onCreate builds the custom
 * action bar, loads the launch properties for the device's serial number, passes the interval to
 * ConfigurationOptions and subscribes for duration updates. It then seeds the date and time
 * pickers from the incoming millis or saved state and wires listeners that rebuild the instant
 * through toPickedDateTime and refresh the label. Done returns that instant as "newDate" with
 * RESULT_OK, while Cancel and the home arrow call onBackPressed.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class DateTimeSelectionActivity extends IdleMonitoringActivity {

	private static final Logger LOG = LoggerFactory.getLogger(DateTimeSelectionActivity.class);

	@InjectView(R.id.date)
	private DatePicker date;

	@InjectView(R.id.hour)
	private NumberPicker hourPicker;

	@InjectView(R.id.minute)
	private NumberPicker minutePicker;

	@InjectView(R.id.second)
	private NumberPicker secondPicker;

	@InjectExtra("device")
	private ParcelableHoboDevice hobo;

	/**
	 * Epoch milliseconds of the proposed start. A value already in the past is replaced in
	 * onCreate by the next whole hour.
	 */
	@InjectExtra("dateMillis")
	private long dateMillis;

	private Interval interval;

	@InjectView(R.id.interval_value)
	private TextView intervalValue;
	@InjectView(R.id.duration_value_one)
	private TextView durationValueOne;
	@InjectView(R.id.duration_value_two)
	private TextView durationValueTwo;
	@InjectView(R.id.datetime_value)
	private TextView selectedDateValue;
	@InjectView(R.id.duration_info)
  private ImageView durationIcon;

  private LoggerLaunchProperties updatedLaunchProperties;
	/**
	 * Starting value for the pickers and the first label. After a restore it is rebuilt from the
	 * picker contents.
	 */
	private DateTime incomingDate;

	@Inject
	private DeviceLaunchPropertyManager propManager;

	@Inject
	private ConfigurationOptions options;

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The "jj" skeleton
	 * makes getBestDateTimePattern choose the locale's preferred 12- or 24-hour form.
	 */
	private final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		public SimpleDateFormat initialValue() {
			String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),"MM/dd/yyyy jj:mm:ss zz");
			return new SimpleDateFormat(pattern, Locale.getDefault());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_selection_activity);

		//logic to show custom action bar 
		ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
		title.setText(R.string.datetime_label);

		TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
		saveAndValidate.setText(R.string.done);
		saveAndValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishAndReturn();
			}
		});

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		updatedLaunchProperties = propManager.getLaunchProperties(hobo.getSerialNumber());

		// A saved interval wins over the stored launch properties, so a rotation keeps the value
		// shown before it.
		interval = new Interval(savedInstanceState == null ? updatedLaunchProperties.getLoggingInterval() : savedInstanceState.getInt("interval"));
		// This runs before subscribe, whose returned pair supplies the first duration values.
		// Later changes arrive through durationListener.
		options.updateInterval(interval.toSeconds(), 0, hobo.getModelNumber());

		intervalValue.setText(interval.toString());
		durationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DateTimeSelectionActivity.this, LoggingDurationExplanationActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		Pair<Long,Long> currentDuration = options.subscribe(durationListener, hobo.getModelNumber());

		DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second,
				durationValueOne, durationValueTwo, this);

		incomingDate = new DateTime(dateMillis, DateTimeZone.forTimeZone(TimeZone.getDefault()));

		// Rounds now up to the hour, so 14:20:05 becomes 15:00:00, giving a future default instead
		// of a past start.
		if(incomingDate.isBeforeNow()){
			incomingDate = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy();
		}

		int year = incomingDate.getYear();
		// Joda months run 1–12 and DatePicker months run 0–11, so March (3) is passed as 2. Every
		// listener adds the 1 back before calling toPickedDateTime.
		int month = incomingDate.getMonthOfYear() - 1;
		int day = incomingDate.getDayOfMonth();

		date.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				DateTime updatedDate = toPickedDateTime(year, monthOfYear + 1, dayOfMonth, hourPicker.getValue() , minutePicker.getValue(), secondPicker.getValue());
				updateSelectedDateTimeLabel(updatedDate);
			}
		});
		// Setting the minimum one second before now keeps today selectable. The maximum is 194
		// days ahead, so dates beyond that cannot be picked.
		date.setMinDate(new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).getMillis()-1000); // one second before now
		date.setMaxDate(new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).plusDays(194).getMillis()); // Add 194 days

		// Only the three time values come from the saved bundle. The date comes from incomingDate
		// here.
		int hour = savedInstanceState == null ? incomingDate.getHourOfDay() : savedInstanceState.getInt("hour");
		int minute = savedInstanceState == null ? incomingDate.getMinuteOfHour() : savedInstanceState.getInt("minute");
		int second = savedInstanceState == null ? incomingDate.getSecondOfMinute() : savedInstanceState.getInt("second");

		// Minimums stay at NumberPicker's default of 0, giving 0–23 and 0–59.
		hourPicker.setMaxValue(23);
		minutePicker.setMaxValue(59);
		secondPicker.setMaxValue(59);

		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		secondPicker.setValue(second);

		hourPicker.setFormatter(new NumberPicker.Formatter() {

			@Override
			public String format(int value) {
				// Pads to two digits, so 7 displays as "07".
				return String.format("%02d", value);
			}
		});
		minutePicker.setFormatter(new NumberPicker.Formatter() {

			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});
		secondPicker.setFormatter(new NumberPicker.Formatter() {

			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});

		if(savedInstanceState != null)
		{
			// Rebuilds incomingDate from what the pickers now hold, so the first label matches the
			// restored time rather than dateMillis.
			incomingDate = toPickedDateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), hourPicker.getValue(), minutePicker.getValue(), secondPicker.getValue());
		}

		// One listener serves all three pickers. It reads every picker's current value instead of
		// newVal, so any change produces the full instant.
		NumberPicker.OnValueChangeListener timeValueListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				DateTime updatedDate = toPickedDateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), hourPicker.getValue() , minutePicker.getValue(), secondPicker.getValue());
				updateSelectedDateTimeLabel(updatedDate);
			}
		};

		hourPicker.setOnValueChangedListener(timeValueListener);
		minutePicker.setOnValueChangedListener(timeValueListener);
		secondPicker.setOnValueChangedListener(timeValueListener);

		updateSelectedDateTimeLabel(incomingDate);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		switch (item.getItemId()) {
		// The home arrow behaves like the Cancel button.
		case android.R.id.home:
			onBackPressed();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate.
		outState.putInt("interval", interval.toSeconds());
		outState.putInt("hour", hourPicker.getValue());
		outState.putInt("minute", minutePicker.getValue());
		outState.putInt("second", secondPicker.getValue());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Activity state restore runs after onCreate and before onResume, so re-reading the
		// pickers here keeps the label in step with any restored picker values.
		DateTime updatedDate = toPickedDateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), hourPicker.getValue() , minutePicker.getValue(), secondPicker.getValue());
		updateSelectedDateTimeLabel(updatedDate);
	}

	/**
	 * The picked fields in the default zone. A time in a daylight-saving gap moves forward by the
	 * gap; a time that occurs twice takes the earlier offset.
	 */
	public static DateTime toPickedDateTime(int year, int month, int day, int hour, int minute, int second) {
		DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
		// Treating the fields as UTC yields "local millis". For example, 10:00 gives 10:00Z.
		long localMillis = new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC).getMillis();
		// Subtracting the zone offset for that local time gives the real instant. In a UTC+2 zone,
		// 10:00Z minus 2 h is 08:00Z, which is 10:00+02:00.
		return new DateTime(localMillis - zone.getOffsetFromLocal(localMillis), zone);
	}

	private void updateSelectedDateTimeLabel(final DateTime newDate) {
		// Formats the instant with the per-thread formatter in the default zone and locale before
		// OnsetUtil adjusts the text.
		selectedDateValue.setText(OnsetUtil.formatRangeDate(dateFormatter.get().format(newDate.toDate())));
	}

	private void finishAndReturn() {
		// A local time that falls in a daylight-saving gap of the default zone is shifted out of
		// the gap rather than rejected.
		long newDateLong = toPickedDateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), hourPicker.getValue() , minutePicker.getValue(), secondPicker.getValue()).getMillis();
		Intent resultIntent = new Intent();
		// The caller receives epoch milliseconds under "newDate". No other extras are set.
		resultIntent.putExtra("newDate", newDateLong);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Created with the activity, so it already exists when onCreate hands it to subscribe.
	 */
	private final DurationValueUpdater durationListener = new DurationValueUpdater();

	private final class DurationValueUpdater implements ConfigurationOptions.DurationListener {
		@Override
		public void onDurationChanged(final long minDuration, final long maxDuration) {
			// The duration callback may not arrive on the UI thread, and the TextViews may only be
			// changed on it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DurationUtils.formatDurationValues(minDuration, maxDuration,
							durationValueOne, durationValueTwo, DateTimeSelectionActivity.this);
				}
			});
		}
	}

}
