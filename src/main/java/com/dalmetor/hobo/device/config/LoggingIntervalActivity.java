/*
 * Lets the user edit one logging interval from a logger's launch properties, plus the burst or
 * statistics sub-interval and, when there are several intervals, that interval's sample count.
 * onCreate loads the launch properties for the serial from DeviceLaunchPropertyManager, keeps a
 * copy of the chosen interval for cancelling, and subscribes listeners to ConfigurationOptions so
 * duration estimates and sub-interval warnings refresh as values change. Picker, spinner and
 * sample-count edits push new values into ConfigurationOptions at once. Done runs
 * validateAndSaveInterval, which writes the interval, sample count and sub-interval into the
 * launch properties and finishes; Back, Cancel and Up restore the interval and sample count from
 * the copy. Editing state survives recreation through onSaveInstanceState.
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class LoggingIntervalActivity extends IdleMonitoringActivity {

    /**
     * Static so InvalidConfiguration, a static fragment with no reference to this activity, can
     * read the text that validateLoggingModeOptions assembled; it holds whichever message was
     * built last.
     */
    public static String dialogErrorMessage;
    @InjectExtra("loggingMode") private String loggingModeString;
    /**
     * Position of the edited entry in the launch properties' logging interval list; it is also
     * shown 1-based in the title when there are several intervals.
     */
    @InjectExtra("loggingIntervalIndex") private int loggingIntervalIndex;
    @InjectExtra("serial") private String serialNumber;
    @InjectExtra("showExtras") private boolean showExtras;
    @InjectView(R.id.hours) private NumberPicker hours;
    @InjectView(R.id.minutes) private NumberPicker minutes;
    @InjectView(R.id.seconds) private NumberPicker seconds;
    @InjectView(R.id.duration_value_one) private TextView durationValueOne;
    @InjectView(R.id.duration_value_two) private TextView durationValueTwo;
    @InjectView(R.id.logging_sampling_input) private Spinner samplingIntervalInput;
    @InjectView(R.id.logging_sampling_warning) private View samplingWarning;
    @InjectView(R.id.logging_sampling_warning_desc) private TextView loggingSamplingWarning;
    @InjectView(R.id.burst_interval_warning) private View burstWarning;
    @InjectView(R.id.burst_interval_warning_desc) private TextView burstIntervalWarning;
    @InjectView(R.id.bottom_spacer) private View bottomSpacer;
    @InjectView(R.id.burst_interval_row) private View burstPickers;
    @InjectView(R.id.burst_hours) private NumberPicker burstHours;
    @InjectView(R.id.burst_minutes) private NumberPicker burstMinutes;
    @InjectView(R.id.burst_seconds) private NumberPicker burstSeconds;
    @InjectView(R.id.sampling_interval_section) private View samplingIntervalSection;
    @InjectView(R.id.burst_interval_section) private View burstIntervalSection;
    @InjectView(R.id.sample_count_label) private TextView sampleCountLabel;
    @InjectView(R.id.sample_count_header) private View sampleCountHeader;
    @InjectView(R.id.sample_count_group) private View sampleCountGroup;
    /**
     * Seconds that seed both samplingInterval and burstInterval on first creation and pick the
     * initial spinner position.
     */
    @InjectExtra("subInterval") private int incomingSubInterval;
    @InjectExtra("showSampleCount") private boolean showSampleCount;
    @InjectView(R.id.sample_count_input) private EditText sampleCountValue;
    @InjectView(R.id.dec_button) private Button decreaseCount;
    @InjectView(R.id.inc_button) private Button increaseCount;
    @InjectView(R.id.duration_info) private ImageView durationIcon;
    @Inject private ConfigurationOptions options;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private DeviceSensorManager sensorManager;
    /**
     * Hours, minutes and seconds mirroring the three main pickers; updateLoggingInterval copies
     * picker values into it with match, and the burst and sampling checks compare against its
     * total seconds.
     */
    private Interval interval;
    private LoggerLaunchProperties updatedLaunchProperties;
    /**
     * Both sub-intervals start empty only so the fields are never null; onCreate replaces them
     * with values from the extras or the saved bundle.
     */
    private Interval burstInterval = new Interval();
    private Interval samplingInterval = new Interval();
    private final IntervalWarningListener listener = new IntervalWarningListener();
    private final DurationValueUpdater durationListener = new DurationValueUpdater();
    private final SingleDurationValueUpdater singleDurationListener = new SingleDurationValueUpdater();
    /**
     * On first creation this is the very object held in the launch properties list, so its setters
     * change the stored properties before Done is pressed, which is why onBackPressed has to
     * restore values.
     */
    private LoggingInterval loggingInterval;
    private LoggerLaunchProperties.LoggingModeOptions loggingMode;
    /**
     * Upper bound for the sample count input; set only when the sample count group is shown,
     * otherwise it stays 0.
     */
    private int maxSamples;
    /**
     * Snapshot of the entry before any edits; onBackPressed restores from it, and it is kept in
     * the bundle so cancelling after a rotation still returns to the values the screen opened
     * with.
     */
    private LoggingInterval originalInterval;
    /**
     * 18 * 60 * 60 = 64800 seconds, matching the hours picker maximum of 18.
     */
    private static final int MAX_INTERVAL_SECONDS = 18 * 60 * 60;
    private static final int ONE_HOUR = 3600;
    private static final Logger LOG = LoggerFactory.getLogger(LoggingIntervalActivity.class);

    /**
     * Alert dialog that shows the about_duration layout with a single OK button that dismisses it.
     */
    public static final class InfoDialog extends DialogFragment {
        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.logging_duration)
                    .setView(getActivity().getLayoutInflater().inflate(R.layout.about_duration, null))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logging_interval_activity);
        // Inflated with a null parent because the layout is handed to the action bar through
        // setCustomView rather than attached to a view here.
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView)actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView)actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.logging_interval);

        TextView saveAndValidate = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSaveInterval();
            }
        });

        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Enum valueOf throws IllegalArgumentException when the extra does not exactly match a
        // constant name, so the launching code must pass a LoggingModeOptions name.
        loggingMode = LoggerLaunchProperties.LoggingModeOptions.valueOf(loggingModeString);
        updatedLaunchProperties = propManager.getLaunchProperties(serialNumber);
        // On first start the original is a copy while loggingInterval is the list's own entry;
        // after recreation both are read back from the keys written in onSaveInstanceState.
        originalInterval = savedInstanceState == null ? updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex).copyOf() :
                (LoggingInterval)savedInstanceState.getParcelable("original_interval");
        loggingInterval = savedInstanceState == null ? updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex) :
                (LoggingInterval)savedInstanceState.getParcelable("interval");
        // Built from the entry's interval in seconds and then split into hours, minutes and
        // seconds to seed the pickers below.
        interval = new Interval(loggingInterval.getLoggingInterval());

        // Pass the current interval on to the configuration options.
        options.updateInterval(interval.toSeconds(), loggingIntervalIndex, updatedLaunchProperties.getModelNameString());

        durationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoggingIntervalActivity.this, LoggingDurationExplanationActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // With several intervals the estimate covers only this one, so the same duration fills
        // both text fields; the title becomes the logging_interval text plus the position, for
        // example index 1 of 3 gives "2 of 3".
        if (updatedLaunchProperties.getLoggingIntervals().size() > 1) {
            long currentDuration = options.subscribeSingle(singleDurationListener, loggingIntervalIndex, updatedLaunchProperties.getModelNameString());
            DurationUtils.formatDurationValues(currentDuration, currentDuration, durationValueOne, durationValueTwo,
                    LoggingIntervalActivity.this);
            StringBuilder newTitleBuilder = new StringBuilder(getString(R.string.logging_interval));
            newTitleBuilder.append(" " + (loggingIntervalIndex + 1));
            newTitleBuilder.append(" of " + updatedLaunchProperties.getLoggingIntervals().size());
            setTitle(newTitleBuilder.toString());
        } else {
            // With a single interval, subscribe returns a pair whose first value is shown as the
            // minimum duration and second as the maximum.
            Pair<Long, Long> currentDuration = options.subscribe(durationListener, updatedLaunchProperties.getModelNameString());

            // Initially show the duration in the view.
            DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second, durationValueOne, durationValueTwo,
                    LoggingIntervalActivity.this);
        }

        // Burst mode shows only the burst section and the two statistics modes show only the
        // sampling section; any other mode leaves both sections as the layout defines them.
        // Without showExtras both are hidden.
        if (showExtras) {
            if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                burstIntervalSection.setVisibility(View.VISIBLE);
                samplingIntervalSection.setVisibility(View.GONE);
            } else if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                    loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
                burstIntervalSection.setVisibility(View.GONE);
                samplingIntervalSection.setVisibility(View.VISIBLE);
            }
        } else {
            burstIntervalSection.setVisibility(View.GONE);
            samplingIntervalSection.setVisibility(View.GONE);
        }

        // The sample count setting is only shown when requested and there is more than one
        // logging interval.
        if (showSampleCount && updatedLaunchProperties.getLoggingIntervals().size() > 1) {
            // The maximum is worked out by LoggingInterval from the launch properties and sensors,
            // with the constant 258048 passed through as its third argument.
            maxSamples = loggingInterval.calculateMaximumSamplesForMultipleLoggingIntervals(updatedLaunchProperties,
                    sensorManager, 258048);
            sampleCountHeader.setVisibility(View.VISIBLE);
            sampleCountGroup.setVisibility(View.VISIBLE);

            // A sample count of 0 leaves nothing to edit: only the maximum is shown, grouped by
            // the default locale, so 12345 reads as "12,345" in English.
            if (loggingInterval.getNumberOfSamples() == 0) {
                increaseCount.setVisibility(View.GONE);
                decreaseCount.setVisibility(View.GONE);
                sampleCountValue.setVisibility(View.GONE);
                sampleCountLabel.setText(String.format("%,d", maxSamples));
                sampleCountLabel.setTextSize(18);
            } else {
                // For an editable count the current value is added back into the maximum, less
                // one; for example a computed 1000 with 200 samples already set gives |1000 + 200|
                // - 1 = 1199.
                maxSamples = Math.abs(maxSamples + loggingInterval.getNumberOfSamples()) - 1;
                increaseCount.setVisibility(View.VISIBLE);
                decreaseCount.setVisibility(View.VISIBLE);
                sampleCountValue.setVisibility(View.VISIBLE);
                sampleCountLabel.setText(getString(R.string.variable_logging_max_samples, maxSamples));
                sampleCountValue.setText(String.format("%d", loggingInterval.getNumberOfSamples()));
                sampleCountValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The typed value is applied only on the Done action: empty text becomes
                        // "1", the number is clamped to 1..maxSamples and truncated, so "2.7"
                        // stores 2. Text that does not parse makes parseDouble throw
                        // NumberFormatException. Other actions return false so the editor's
                        // default handling runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (v.getText().toString().isEmpty()) {
                                v.setText("1");
                            }

                            double value = Double.parseDouble(v.getText().toString());
                            if (value > maxSamples) {
                                value = maxSamples;
                            }
                            if (value < 1) {
                                value = 1;
                            }

                            loggingInterval.setNumberOfSamples((int)value);
                            options.updateLoggingInterval(loggingInterval, loggingIntervalIndex, updatedLaunchProperties.getModelNameString());
                            hideKeyboard();
                            return true;
                        }

                        return false;
                    }
                });
                decreaseCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateSampleCount(false);
                    }
                });
                increaseCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateSampleCount(true);
                    }
                });
            }
        } else {
            sampleCountHeader.setVisibility(View.GONE);
            sampleCountGroup.setVisibility(View.GONE);
        }

        // Initialize the hour/minute/second NumberPickers.
        hours.setMaxValue(18);
        minutes.setMaxValue(59);
        seconds.setMaxValue(59);
        hours.setValue(interval.getHours());
        minutes.setValue(interval.getMinutes());
        seconds.setValue(interval.getSeconds());

        // OnValueChangeListeners for the hour/minute/second NumberPickers.  They keep the interval
        // at no more than 18 hours and at no less than 1 second.
        seconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the seconds, hours and minutes would all be at the minimum, move the seconds
                // up to 1.  Otherwise, if the hours are at the maximum, keep the seconds at the
                // minimum.
                if (newVal == picker.getMinValue() && hours.getValue() == hours.getMinValue() &&
                        minutes.getValue() == minutes.getMinValue()) {
                    picker.setValue(picker.getMinValue() + 1);
                } else if (hours.getValue() == hours.getMaxValue()) {
                    // Example: at 18 h 0 m, moving seconds to 30 snaps it back to 0 so the total
                    // stays at 64800 seconds.
                    picker.setValue(picker.getMinValue());
                }

                // NumberPicker.setValue does not fire the change listener, so the corrections
                // above are not seen elsewhere until this call reads all three pickers again.
                updateLoggingInterval();
            }
        });
        minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the hours are at the maximum, keep the minutes at the minimum.  If the minutes,
                // hours and seconds would all be at the minimum, move the seconds up to 1.
                if (hours.getValue() == hours.getMaxValue()) {
                    picker.setValue(picker.getMinValue());
                } else if (newVal == picker.getMinValue() && hours.getValue() == hours.getMinValue() &&
                        seconds.getValue() == seconds.getMinValue()) {
                    // The seconds picker is bumped rather than this one, so 0 h 0 m 0 s becomes 0
                    // h 0 m 1 s.
                    seconds.setValue(seconds.getMinValue() + 1);
                }

                updateLoggingInterval();
            }
        });
        hours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the hours are at the highest then we can only have 0 minutes and 0 seconds, so
                // adjust the minutes and seconds.  If the hours are at the lowest and the minutes
                // and seconds are zero, move the seconds up to 1.
                if (newVal == picker.getMaxValue() && seconds.getValue() != seconds.getMinValue() &&
                            minutes.getValue() != minutes.getMinValue()) {
                    minutes.setValue(minutes.getMinValue());
                    seconds.setValue(seconds.getMinValue());
                } else if (newVal == picker.getMaxValue() && seconds.getValue() == seconds.getMinValue() &&
                        minutes.getValue() != minutes.getMinValue()) {
                    minutes.setValue(minutes.getMinValue());
                } else if (newVal == picker.getMaxValue() && seconds.getValue() != seconds.getMinValue() &&
                        minutes.getValue() == minutes.getMinValue()) {
                    seconds.setValue(seconds.getMinValue());
                } else if (newVal == picker.getMinValue() && minutes.getValue() == minutes.getMinValue() &&
                        seconds.getValue() == seconds.getMinValue()) {
                    seconds.setValue(seconds.getMinValue() + 1);
                }

                updateLoggingInterval();
            }
        });

        // Handle the stats sampling intervals.
        final SamplingIntervalAdapter samplingAdapter = SamplingIntervalAdapter.create(this, options);
        samplingIntervalInput.setAdapter(samplingAdapter);
        int currentLoggingInterval = options.subscribe(listener);
        toggleSamplingWarning(currentLoggingInterval);
        toggleBurstWarning(currentLoggingInterval);

        // Only positions above 0 are applied, so position 0 is left as the spinner's default
        // selection.
        int sampSelectedIndex = samplingAdapter.getPositionForItem(incomingSubInterval);
        if (sampSelectedIndex > 0) {
            samplingIntervalInput.setSelection(sampSelectedIndex);
        }

        // The saved value wins over the extra so a rotation keeps the user's choice; each later
        // spinner selection replaces the object and pushes its seconds through
        // updateSamplingInterval.
        samplingInterval = new Interval(savedInstanceState == null ? incomingSubInterval :
                savedInstanceState.getInt("samplingInterval"));
        samplingIntervalInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                samplingInterval = new Interval(samplingAdapter.getValueForPosition(position));
                updateSamplingInterval(samplingInterval);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Don't care.
            }
        });
        // Seeded from the same extra as the sampling interval, since only one of the two
        // sub-intervals is used for a given logging mode.
        burstInterval = new Interval(savedInstanceState == null ? incomingSubInterval :
                savedInstanceState.getInt("burstInterval"));

        // Initialize the burst interval NumberPickers.  Same deal as the logging interval for
        // disallowing 0 seconds.
        burstHours.setMaxValue(18);
        burstMinutes.setMaxValue(59);
        burstSeconds.setMaxValue(59);
        // setBurstInterval clamps before filling the pickers; for example a 60 second logging
        // interval with 90 seconds incoming gives a burst of 59 seconds.
        setBurstInterval(burstInterval.toSeconds());

        // Recomputes the burst interval from the pickers whenever one of them changes.
        NumberPicker.OnValueChangeListener burstValueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Example: 0 h 1 m 5 s gives 65 seconds, which setBurstInterval then clamps and
                // writes back to the pickers.
                int newSeconds = burstHours.getValue() * 3600 + burstMinutes.getValue() * 60 +
                        burstSeconds.getValue();
                setBurstInterval(newSeconds);
            }
        };

        burstHours.setOnValueChangedListener(burstValueListener);
        burstMinutes.setOnValueChangedListener(burstValueListener);
        burstSeconds.setOnValueChangedListener(burstValueListener);

        // A display rotated 90 or 270 degrees counts as landscape, and only then is the bottom
        // spacer shown.
        if (isLandscape()) {
            bottomSpacer.setVisibility(View.VISIBLE);
        } else {
            bottomSpacer.setVisibility(View.GONE);
        }

        // Uses the sample count field's window token even when that field is hidden, since the
        // token comes from the window the field belongs to.
        hideKeyboard();
    }

    /**
     * Clamps the current text to 1..maxSamples, steps by one, then clamps again and writes the
     * result back to the field. For example with maxSamples 1199, "1199" plus one gives 1200 and
     * is clamped to 1199; empty text read as 1 minus one gives 0 and is clamped to 1.
     */
    public void updateSampleCount(boolean increase) {
        // The user can clear all the text from the input, so be careful here.
        String currentValueString = sampleCountValue.getText().toString();
        double count = currentValueString.isEmpty() ? 1 : Double.parseDouble(currentValueString);
        if (count > maxSamples) {
            count = maxSamples;
        } else if (count < 1) {
            count = 1;
        }

        if (increase) {
            count += 1;
        } else {
            count -= 1;
        }

        if (count > maxSamples) {
            count = maxSamples;
        } else if (count < 1) {
            count = 1;
        }

        loggingInterval.setNumberOfSamples((int)count);
        // The whole entry goes to ConfigurationOptions so the duration estimate follows the new
        // count.
        options.updateLoggingInterval(loggingInterval, loggingIntervalIndex, updatedLaunchProperties.getModelNameString());
        sampleCountValue.setText(String.valueOf(loggingInterval.getNumberOfSamples()));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sampleCountValue.getWindowToken(), 0);
    }

    /**
     * Relies on the default display's rotation, which only tells 90 and 270 degree turns apart
     * from 0 and 180.
     */
    private boolean isLandscape() {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The Up button goes through onBackPressed so the same restoration of the original values
        // runs.
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Only the entry's interval seconds and sample count are put back; the launch properties'
        // sampling interval is written only by validateAndSaveInterval, so it is not touched here.
        updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex).setLoggingInterval(originalInterval.getLoggingInterval());
        updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex).setNumberOfSamples(originalInterval.getNumberOfSamples());
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys written here are the ones onCreate reads when savedInstanceState is not null.
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("interval", loggingInterval);
        bundle.putParcelable("original_interval", originalInterval);
        bundle.putInt("samplingInterval", samplingInterval.toSeconds());
        bundle.putInt("burstInterval", burstInterval.toSeconds());
    }

    /**
     * Posts through runOnUiThread so the text views are updated on the UI thread whatever thread
     * ConfigurationOptions calls from.
     */
    private final class DurationValueUpdater implements ConfigurationOptions.DurationListener {
        @Override
        public void onDurationChanged(final long minDuration, final long maxDuration) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DurationUtils.formatDurationValues(minDuration, maxDuration, durationValueOne, durationValueTwo,
                            LoggingIntervalActivity.this);
                }
            });
        }
    }

    /**
     * Same as DurationValueUpdater, but with one duration that is shown as both the minimum and
     * the maximum.
     */
    private final class SingleDurationValueUpdater implements ConfigurationOptions.SingleDurationListener {
        @Override
        public void onSingleDurationChanged(final long duration) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DurationUtils.formatDurationValues(duration, duration, durationValueOne, durationValueTwo,
                            LoggingIntervalActivity.this);
                }
            });
        }
    }

    /**
     * Receives the logging interval in seconds and re-evaluates both warnings; each toggle ignores
     * modes other than its own.
     */
    private final class IntervalWarningListener implements ConfigurationOptions.IntervalListener {
        @Override
        public void onIntervalChanged(int interval) {
            toggleSamplingWarning(interval);
            toggleBurstWarning(interval);
        }
    }

    /**
     * Checks the total seconds against 0 and MAX_INTERVAL_SECONDS first, then, when the extras are
     * shown, the mode-specific sub-interval rules; the launch properties are written and the
     * screen finished only when every check passes, otherwise a dialog is shown and the screen
     * stays open.
     */
    private void validateAndSaveInterval() {
        int intervalSeconds = interval.toSeconds();

        if (intervalSeconds == 0) {
            DialogFragment invalidIntervalDialog = new InvalidIntervalZero();
            invalidIntervalDialog.show(getFragmentManager(), "dialog");
        } else if (intervalSeconds > MAX_INTERVAL_SECONDS) {
            DialogFragment invalidIntervalDialog = new InvalidIntervalOverMax();
            invalidIntervalDialog.show(getFragmentManager(), "dialog");
        } else {
            boolean isValid = true;
            if (showExtras) {
                isValid = validateLoggingModeOptions();
            }

            if (isValid) {
                // Save the sample count from the text field, clamped to the allowed range.
                if (showSampleCount && loggingInterval.getNumberOfSamples() != 0) {
                    String sampleCountString = sampleCountValue.getText().toString();
                    double valToUse = sampleCountString.isEmpty() ? 1 : Double.parseDouble(sampleCountString);
                    if (valToUse > maxSamples) {
                        valToUse = maxSamples;
                    }
                    if (valToUse < 1) {
                        valToUse = 1;
                    }

                    updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex).setNumberOfSamples(
                            (int)valToUse);
                }

                updatedLaunchProperties.getLoggingIntervals().get(loggingIntervalIndex).setLoggingInterval(intervalSeconds);
                int subInterval;

                // Burst mode stores the burst interval; every other mode stores the sampling
                // interval.
                if (loggingMode != LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                    subInterval = samplingInterval.toSeconds();
                } else {
                    subInterval = burstInterval.toSeconds();
                }

                // The sub-interval is stored on the launch properties as a whole rather than on
                // this interval entry.
                updatedLaunchProperties.setSamplingInterval(subInterval);
                options.updateSubinterval(subInterval, updatedLaunchProperties.getModelNameString());
                finish();
            }
        }
    }

    /**
     * Reads the logging mode from launch properties fetched again by serial rather than from the
     * loggingMode field. At most one message is added per call, but the loop joins any number with
     * newlines into dialogErrorMessage before InvalidConfiguration is shown.
     */
    private boolean validateLoggingModeOptions() {
        List<String> errors = new ArrayList<String>();
        LoggerLaunchProperties properties = propManager.getLaunchProperties(serialNumber);

        if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
            if (!isStatisticsSamplingIntervalValid()) {
                if (OnsetUtil.isUberDevice(updatedLaunchProperties.getModelNameString())) {
                    errors.add(getString(R.string.uber_sampling_interval_error));
                } else {
                    errors.add(getString(R.string.sampling_interval_error));
                }
            }
        } else if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            if (!isBurstIntervalValid()) {
                if (OnsetUtil.isUberDevice(updatedLaunchProperties.getModelNameString())) {
                    errors.add(getString(R.string.uber_burst_interval_error));
                } else {
                    errors.add(getString(R.string.burst_interval_error));
                }
            }
        }

        boolean isValid = true;
        if (errors.size() > 0) {
            dialogErrorMessage = "";

            for (String message : errors) {
                if (dialogErrorMessage.length() > 0) {
                    dialogErrorMessage += "\n";
                }

                dialogErrorMessage += message;
            }

            DialogFragment invalidConfigurationDialog = new InvalidConfiguration();
            invalidConfigurationDialog.show(getFragmentManager(), "dialog");
            isValid = false;
        }

        return isValid;
    }

    /**
     * Devices for which isUberDevice is true need a logging interval of at least 5 seconds, others
     * at least 2, and the burst interval must be strictly shorter. For example on another device a
     * 2 second interval with a 1 second burst passes, while a 1 second interval fails.
     */
    private boolean isBurstIntervalValid() {
        int loggingInterval = interval.toSeconds();
        return ((loggingInterval >= 5 || !OnsetUtil.isUberDevice(propManager.getLaunchProperties(serialNumber).getModelNameString())) &&
                (loggingInterval >= 2 || OnsetUtil.isUberDevice(propManager.getLaunchProperties(serialNumber).getModelNameString())) &&
                burstInterval.toSeconds() < loggingInterval);
    }

    /**
     * Same interval floors as the burst check, and the sampling interval must also divide the
     * logging interval and be shorter than it. For example 60 and 15 pass, 60 and 7 fail since 60
     * % 7 = 4, and 60 and 60 fail on the last test.
     */
    private boolean isStatisticsSamplingIntervalValid() {
        int loggingInterval = interval.toSeconds();
        return ((loggingInterval >= 5 || !OnsetUtil.isUberDevice(propManager.getLaunchProperties(serialNumber).getModelNameString())) &&
                (loggingInterval >= 2 || OnsetUtil.isUberDevice(propManager.getLaunchProperties(serialNumber).getModelNameString())) &&
                loggingInterval % samplingInterval.toSeconds() == 0 && samplingInterval.toSeconds() < loggingInterval);
    }

    /**
     * Alert dialog for a total interval of 0 seconds, with one OK button that dismisses it.
     */
    public static final class InvalidIntervalZero extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_interval_title)
                    .setMessage(R.string.invalid_interval_zero_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Alert dialog for a total interval above MAX_INTERVAL_SECONDS, with one OK button that
     * dismisses it.
     */
    public static final class InvalidIntervalOverMax extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_interval_title)
                    .setMessage(R.string.invalid_interval_over_max_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * The message is read from the static field when the dialog is built, so it shows the most
     * recently assembled error text.
     */
    public static final class InvalidConfiguration extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(dialogErrorMessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Builds the interval from the three pickers, so 1 h 2 m 3 s gives 3723 seconds, and stores it
     * on the entry. With several intervals the whole entry, sample count included, goes to
     * ConfigurationOptions; with one interval only the seconds are sent.
     */
    public void updateLoggingInterval() {
        Interval newInterval = new Interval();
        newInterval.setHours(hours.getValue());
        newInterval.setMinutes(minutes.getValue());
        newInterval.setSeconds(seconds.getValue());
        interval.match(newInterval);

        loggingInterval.setLoggingInterval(interval.toSeconds());

        if (updatedLaunchProperties.getLoggingIntervals().size() > 1) {
            options.updateLoggingInterval(loggingInterval, loggingIntervalIndex, updatedLaunchProperties.getModelNameString());
        } else {
            options.updateInterval(interval.toSeconds(), loggingIntervalIndex, updatedLaunchProperties.getModelNameString());
        }
    }

    /**
     * Keeps the burst strictly inside 1 second up to one second below the logging interval; for
     * example with a 60 second logging interval, 0 becomes 1 and 75 becomes 59. A 1 second logging
     * interval leaves a burst of 0. The clamped value is written back to the pickers and passed to
     * updateBurstInterval.
     */
    private void setBurstInterval(int newIntervalSeconds) {
        if (newIntervalSeconds <= 0) {
            burstInterval = new Interval(1);
        } else if (newIntervalSeconds >= interval.toSeconds()) {
            burstInterval = new Interval(interval.toSeconds() - 1);
        } else {
            burstInterval = new Interval(newIntervalSeconds);
        }

        burstHours.setValue(burstInterval.getHours());
        burstMinutes.setValue(burstInterval.getMinutes());
        burstSeconds.setValue(burstInterval.getSeconds());
        updateBurstInterval(burstInterval);
    }

    public void updateBurstInterval(Interval interval) {
        // The parameter hides the interval field, so this names the burst field explicitly; when
        // called from setBurstInterval the argument is burstInterval itself.
        this.burstInterval.match(interval);
        options.updateSubinterval(interval.toSeconds(), updatedLaunchProperties.getModelNameString());
    }

    public void updateSamplingInterval(Interval interval) {
        // The parameter hides the interval field, so this names the sampling field explicitly
        // before the new seconds go to ConfigurationOptions.
        this.samplingInterval.match(interval);
        options.updateSubinterval(interval.toSeconds(), updatedLaunchProperties.getModelNameString());
    }

    /**
     * Acts only in the two statistics modes. Where isUberDevice is true, an interval under 5
     * seconds shows its own warning text and hides the spinner; on other devices only exactly 1
     * second does, using the warning text already in the layout.
     */
    private void toggleSamplingWarning(int interval) {
        if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
            if (OnsetUtil.isUberDevice(updatedLaunchProperties.getModelNameString())) {
                if (interval < 5) {
                    loggingSamplingWarning.setText(getString(R.string.uber_sampling_warning_desc));
                    samplingWarning.setVisibility(View.VISIBLE);
                    samplingIntervalInput.setVisibility(View.GONE);
                } else {
                    samplingWarning.setVisibility(View.GONE);
                    samplingIntervalInput.setVisibility(View.VISIBLE);
                }
            } else {
                if (interval == 1) {
                    samplingWarning.setVisibility(View.VISIBLE);
                    samplingIntervalInput.setVisibility(View.GONE);
                } else {
                    samplingWarning.setVisibility(View.GONE);
                    samplingIntervalInput.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Acts only in burst mode, with the same thresholds as toggleSamplingWarning: under 5 seconds
     * where isUberDevice is true, exactly 1 second otherwise, and the warning replaces the burst
     * pickers.
     */
    private void toggleBurstWarning(int interval) {
        if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            if (OnsetUtil.isUberDevice(updatedLaunchProperties.getModelNameString())) {
                if (interval < 5) {
                    burstIntervalWarning.setText(getString(R.string.uber_burst_interval_error_message));
                    burstWarning.setVisibility(View.VISIBLE);
                    burstPickers.setVisibility(View.GONE);
                } else {
                    burstWarning.setVisibility(View.GONE);
                    burstPickers.setVisibility(View.VISIBLE);
                }
            } else {
                if (interval == 1) {
                    burstWarning.setVisibility(View.VISIBLE);
                    burstPickers.setVisibility(View.GONE);
                } else {
                    burstWarning.setVisibility(View.GONE);
                    burstPickers.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
