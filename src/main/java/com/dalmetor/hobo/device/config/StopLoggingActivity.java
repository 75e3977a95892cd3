package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.MemoryMode;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StopLoggingOptions;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Screen for choosing how the logger in the "device" extra stops: what happens when the memory
 * fills, whether the button stops and restarts logging, and an optional stop on a date or after a
 * duration. The choices are written into the launch properties only by the Done action; back and
 * up leave them untouched. The caller rereads the properties, so no result data is returned.
 */
public class StopLoggingActivity extends IdleMonitoringActivity {
	private static final Logger LOG = LoggerFactory.getLogger(StopLoggingActivity.class);
	private static final int STOP_DATE = 0;
	private static final int STOP_AFTER = 1;

	@InjectView(R.id.interval_value) private TextView intervalValue;
	@InjectView(R.id.duration_value_one) private TextView durationValueOne;
	@InjectView(R.id.duration_value_two) private TextView durationValueTwo;
	@InjectView(R.id.duration_info) private ImageView durationIcon;

	@InjectView(R.id.stop_fills_row) private View stopFillsRow;
	@InjectView(R.id.stop_wrap_row) private View stopWrapRow;
	@InjectView(R.id.stop_wrap_label) private TextView stopWrapLabel;
	@InjectView(R.id.selected_checkmark_fills) private ImageView fillsCheckmark;
	@InjectView(R.id.selected_checkmark_wrap) private ImageView wrapCheckmark;

	@InjectView(R.id.stop_button_switch) private Switch stopButtonSwitch;
	@InjectView(R.id.restart_button_row) private View restartButtonRow;
	@InjectView(R.id.restart_button_divider) private View restartButtonDivider;
	@InjectView(R.id.restart_button_switch) private Switch restartButtonSwitch;

	@InjectView(R.id.stop_none_row) private View stopNoneRow;
	@InjectView(R.id.stop_date_row) private View stopDateRow;
	@InjectView(R.id.stop_date_label) private TextView stopDateLabel;
	@InjectView(R.id.stop_date_value) private TextView stopDateValue;
	@InjectView(R.id.stop_after_row) private View stopAfterRow;
	@InjectView(R.id.stop_after_value) private TextView stopAfterValue;
	@InjectView(R.id.selected_checkmark_none) private ImageView stopNoneCheckmark;
	@InjectView(R.id.selected_checkmark_stop_date) private ImageView stopDateCheckmark;
	@InjectView(R.id.selected_checkmark_stop_after) private ImageView stopAfterCheckmark;
	private ImageView previousCheckmark; //Checkmark shown before the current selection

	@Inject private ConfigurationOptions options;
	@Inject private DeviceLaunchPropertyManager propManager;

	@InjectExtra(value = "device") private ParcelableHoboDevice hobo;
	private final DurationValueUpdater durationListener = new DurationValueUpdater();

	private LoggerLaunchProperties updatedLaunchProperties; // The launch properties being edited
	private StopLoggingOptions selectedStopOption;
	private boolean wrapWhenFull;
	private DateTime stopOn;
	private int stopAfterSeconds;

	/**
	 * The same locale pattern StartLoggingActivity uses for its start date.
	 */
	private final ThreadLocal<SimpleDateFormat> dateFormatter =
		new ThreadLocal<SimpleDateFormat>()
		{
			@Override public SimpleDateFormat initialValue()
			{
				String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yyyy jj:mm:ss zz");
				return new SimpleDateFormat(datePattern, Locale.getDefault());
			}
		};

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.stop_logging_activity);
	    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
	    TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
	    backButton.setText(R.string.configure);
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StopLoggingActivity.this.onBackPressed();
			}
	    });

	    TextView mActionBarTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
	    mActionBarTitle.setText(R.string.stop_label);

	    TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
	    saveAndValidate.setText(R.string.done);
	    saveAndValidate.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View view){
	    		saveStopOptions();
	    	}
	    });

	    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getActionBar().setCustomView(actionBarLayout);
	    getActionBar().setDisplayHomeAsUpEnabled(true);

	    updatedLaunchProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
	    intervalValue.setText(new Interval(updatedLaunchProperties.getLoggingInterval()).toString());

	    durationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StopLoggingActivity.this, LoggingDurationExplanationActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

	    // The working values come from the properties, or from the saved state after recreation.
	    if (savedInstanceState == null) {
	    	wrapWhenFull = updatedLaunchProperties.isWrapWhenFull();
	    	stopButtonSwitch.setChecked(updatedLaunchProperties.isStopWithButton());
	    	restartButtonSwitch.setChecked(updatedLaunchProperties.isRestartWithButton());
	    	stopOn = updatedLaunchProperties.getStopDate();
	    	stopAfterSeconds = updatedLaunchProperties.getStopAfterElapsedTime();
	    	selectedStopOption = updatedLaunchProperties.getStopOptions();
	    } else {
	    	wrapWhenFull = savedInstanceState.getBoolean("wrapWhenFull");
	    	stopButtonSwitch.setChecked(savedInstanceState.getBoolean("stopWithButton"));
	    	restartButtonSwitch.setChecked(savedInstanceState.getBoolean("restartWithButton"));
	    	stopOn = savedInstanceState.containsKey("stopOn")
	    			? new DateTime(savedInstanceState.getLong("stopOn"), DateTimeZone.forTimeZone(TimeZone.getDefault()))
	    			: null;
	    	stopAfterSeconds = savedInstanceState.getInt("stopAfter");
	    	selectedStopOption = StopLoggingOptions.values[savedInstanceState.getInt("stopOption")];
	    }

	    // Burst logging and multiple logging intervals both turn wrapping off (LoggingModeActivity,
	    // VariableLoggingIntervalActivity), so the wrap choice is offered only without them.
	    boolean wrapAllowed = updatedLaunchProperties.getLoggingMode() != LoggingModeOptions.LOG_CURRENT_WITH_BURST
	    		&& updatedLaunchProperties.getLoggingIntervals().size() <= 1;
	    if (!wrapAllowed) {
	    	wrapWhenFull = false;
	    	stopWrapLabel.setTextColor(getResources().getColor(R.color.text_grey));
	    } else {
	    	stopWrapRow.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			updateMemorySelection(true);
	    		}
	    	});
	    }
	    stopFillsRow.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		updateMemorySelection(false);
	    	}
	    });

	    //Subscribe to changes to min/max duration and show the current values
	    Pair<Long, Long> currentDuration = options.subscribe(durationListener, hobo.getModelNumber());
	    DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second, durationValueOne, durationValueTwo, this);
	    updateMemorySelection(wrapWhenFull);

	    // Restarting logging with the button (after a stop or a pause) is offered only on models
	    // that support it.
	    if (!Model.valueOf(hobo.getModelNumber()).allowsButtonRestart()) {
	    	restartButtonSwitch.setChecked(false);
	    	restartButtonRow.setVisibility(View.GONE);
	    	restartButtonDivider.setVisibility(View.GONE);
	    }

	    if (stopOn != null) {
	    	stopDateValue.setText(OnsetUtil.formatRangeDate(dateFormatter.get().format(stopOn.toDate())));
	    }
	    stopAfterValue.setText(new Interval(stopAfterSeconds).toString());

	    // A logger that starts on a button push cannot also stop at a fixed date (the configure
	    // screen rejects the pair), mirroring the start screen, which greys out its button start
	    // when stopping on a date.
	    if (updatedLaunchProperties.getStartOptions() == StartLoggingOptions.START_ON_BUTTON_PUSH) {
	    	stopDateLabel.setTextColor(getResources().getColor(R.color.text_grey));
	    	if (selectedStopOption == StopLoggingOptions.STOP_ON_DATE_TIME) {
	    		selectedStopOption = StopLoggingOptions.NO_STOP;
	    	}
	    } else {
	    	stopDateRow.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			Intent createEditActivity = new Intent(StopLoggingActivity.this, DateTimeSelectionActivity.class);
	    			createEditActivity.putExtra("device", hobo);
	    			// The picker opens at the next whole hour unless a stop date is the current
	    			// choice.
	    			if (selectedStopOption != StopLoggingOptions.STOP_ON_DATE_TIME || stopOn == null) {
	    				DateTime dateTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy();
	    				createEditActivity.putExtra("dateMillis", dateTime.getMillis());
	    			} else {
	    				createEditActivity.putExtra("dateMillis", stopOn.getMillis());
	    			}
	    			startActivityForResult(createEditActivity, STOP_DATE);
	    		}
	    	});
	    }

	    stopNoneRow.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		updateStopSelection(StopLoggingOptions.NO_STOP);
	    	}
	    });

	    stopAfterRow.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(StopLoggingActivity.this, StopAfterDurationActivity.class);
	    		intent.putExtra("device", hobo);
	    		intent.putExtra("stopAfter", stopAfterSeconds);
	    		startActivityForResult(intent, STOP_AFTER);
	    	}
	    });

	    updateStopSelection(selectedStopOption);
	}

	/**
	 * Shows the memory choice and passes it to the configuration options so the duration estimate
	 * follows it.
	 */
	private void updateMemorySelection(boolean wrap) {
		wrapWhenFull = wrap;
		wrapCheckmark.setVisibility(wrap ? View.VISIBLE : View.GONE);
		fillsCheckmark.setVisibility(wrap ? View.GONE : View.VISIBLE);
		options.updateMemoryMode(wrap ? MemoryMode.WRAP : MemoryMode.NO_WRAP, hobo.getModelNumber());
	}

	/**
	 * Update the selected stop option. Only the date option shows its date and only the duration
	 * option its duration.
	 */
	private void updateStopSelection(StopLoggingOptions option) {
		if (previousCheckmark != null)
			previousCheckmark.setVisibility(View.GONE);

		switch (option) {
			case NO_STOP:
				stopNoneCheckmark.setVisibility(View.VISIBLE);
				previousCheckmark = stopNoneCheckmark;
				break;
			case STOP_ON_DATE_TIME:
				stopDateCheckmark.setVisibility(View.VISIBLE);
				previousCheckmark = stopDateCheckmark;
				break;
			case STOP_AFTER_ELAPSED:
				stopAfterCheckmark.setVisibility(View.VISIBLE);
				previousCheckmark = stopAfterCheckmark;
				break;
		}
		stopDateValue.setVisibility(option == StopLoggingOptions.STOP_ON_DATE_TIME && stopOn != null ? View.VISIBLE : View.GONE);
		stopAfterValue.setVisibility(option == StopLoggingOptions.STOP_AFTER_ELAPSED ? View.VISIBLE : View.GONE);

		selectedStopOption = option;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Discarding: the duration estimate goes back to the stored memory setting.
		options.updateMemoryMode(updatedLaunchProperties.isWrapWhenFull() ? MemoryMode.WRAP : MemoryMode.NO_WRAP,
				hobo.getModelNumber());
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the values and the current selection unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == STOP_DATE) {
				stopOn = new DateTime(data.getExtras().getLong("newDate"), DateTimeZone.forTimeZone(TimeZone.getDefault()));
				stopDateValue.setText(OnsetUtil.formatRangeDate(dateFormatter.get().format(stopOn.toDate())));
				updateStopSelection(StopLoggingOptions.STOP_ON_DATE_TIME);
			} else if (requestCode == STOP_AFTER) {
				stopAfterSeconds = data.getExtras().getInt("stopAfter");
				stopAfterValue.setText(new Interval(stopAfterSeconds).toString());
				updateStopSelection(StopLoggingOptions.STOP_AFTER_ELAPSED);
			}
		}
	}

	/**
	 * Saves the selections to the launch properties and finishes. The stop date and duration are
	 * written only for their own option; otherwise the stored values are left as they were.
	 */
	private void saveStopOptions() {
		updatedLaunchProperties.setWrapWhenFull(wrapWhenFull);
		updatedLaunchProperties.setStopWithButton(stopButtonSwitch.isChecked());
		updatedLaunchProperties.setRestartWithButton(restartButtonSwitch.isChecked());
		updatedLaunchProperties.setStopOptions(selectedStopOption);
		if (selectedStopOption == StopLoggingOptions.STOP_ON_DATE_TIME) {
			updatedLaunchProperties.setStopDate(stopOn);
		} else if (selectedStopOption == StopLoggingOptions.STOP_AFTER_ELAPSED) {
			updatedLaunchProperties.setStopAfterElapsedTime(stopAfterSeconds);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("wrapWhenFull", wrapWhenFull);
		outState.putBoolean("stopWithButton", stopButtonSwitch.isChecked());
		outState.putBoolean("restartWithButton", restartButtonSwitch.isChecked());
		if (stopOn != null) {
			outState.putLong("stopOn", stopOn.getMillis());
		}
		outState.putInt("stopAfter", stopAfterSeconds);
		outState.putInt("stopOption", selectedStopOption.ordinal());
	}

	private final class DurationValueUpdater implements ConfigurationOptions.DurationListener {
		@Override
		public void onDurationChanged(final long minDuration, final long maxDuration) {
			// Durations may change on any thread; views only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DurationUtils.formatDurationValues(minDuration, maxDuration, durationValueOne, durationValueTwo, StopLoggingActivity.this);
				}
			});
		}
	}
}
