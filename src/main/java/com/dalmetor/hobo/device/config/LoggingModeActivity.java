/*
 * Lets the user pick how a logger records data and saves that choice into the device's launch
 * properties. The two modes are fixed interval, with optional current values and statistics, and
 * burst, with per-sensor limits. onCreate loads the working state either from the launch
 * properties or from a saved bundle, and takes deep copies of the sensors. onResume wires every
 * row's click listener and lays out the screen for the current mode. The checkmark views hold the
 * live selection: each change is mirrored into the boolean fields, the loggingMode field and the
 * shared ConfigurationOptions, which reports estimated durations back through
 * DurationValueUpdater. Done validates, then writes to the sensors and launch properties; Cancel,
 * home and back restore the options and the sensor copies.
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.LoggingMode;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.Stats;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class LoggingModeActivity extends IdleMonitoringActivity
{
    private static final Logger LOG = LoggerFactory.getLogger(LoggingModeActivity.class);
    /**
     * Request codes passed to startActivityForResult for the sampling and burst interval pickers;
     * onActivityResult reads neither, so a result from either picker is applied to both intervals.
     */
    private static final int SAMPLING_INTERVAL = 0;
    private static final int BURST_INTERVAL = 1;
    /**
     * Fragment tag for the alert shown when the user taps the normal-values row while any sensor
     * still has an alarm enabled.
     */
    private static final String NORMAL_MODE_ALARM_CHECK_DIALOG = "NORMAL_MODE_ALARM_CHECK_DIALOG";

    /**
     * Device passed in the launching intent under "device". Its serial number keys every
     * sensorManager and propManager lookup, and its model number keys every ConfigurationOptions
     * call; the same object is forwarded to each picker screen.
     */
    @InjectExtra("device") private ParcelableHoboDevice hobo;

    /**
     * Shared configuration model that this screen updates live as rows are toggled, so its
     * duration estimates follow the selection; undoOptionsChanges puts it back to match the stored
     * launch properties.
     */
    @Inject private ConfigurationOptions options;
    @Inject private DialogManager dialogManager;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private UserPreferences prefManager;
    @Inject private DeviceSensorManager sensorManager;

    @InjectView(R.id.interval_value) private TextView intervalValue;
    @InjectView(R.id.duration_value_one) private TextView durationValueOne;
    @InjectView(R.id.duration_value_two) private TextView durationValueTwo;
    @InjectView(R.id.logging_mode_fixed) private View modeFixedRow;
    @InjectView(R.id.logging_mode_fixed_checkmark) private View modeFixedCheckmark;
    @InjectView(R.id.logging_mode_burst) private View modeBurstRow;
    @InjectView(R.id.logging_mode_burst_checkmark) private View modeBurstCheckmark;
    @InjectView(R.id.stats_min_row) private View statsMin;
    @InjectView(R.id.stats_min_checkmark) private View statsMinCheckmark;
    @InjectView(R.id.stats_max_row) private View statsMax;
    @InjectView(R.id.stats_max_checkmark) private View statsMaxCheckmark;
    @InjectView(R.id.stats_avg_row) private View statsAvg;
    @InjectView(R.id.stats_avg_title) private TextView statsAvgTitle;
    @InjectView(R.id.stats_avg_checkmark) private View statsAvgCheckmark;
    @InjectView(R.id.stats_min_divider) private View statsMinDivider;
    @InjectView(R.id.stats_max_divider) private View statsMaxDivider;
    @InjectView(R.id.stats_avg_divider) private View statsAvgDivider;
    @InjectView(R.id.stats_header) private View statsHeader;
    @InjectView(R.id.stats_std_dev_row) private View statsStdDev;
    @InjectView(R.id.stats_std_dev_checkmark) private View statsStdDevCheckmark;
    @InjectView(R.id.duration_info) private ImageView durationIcon;
    @InjectView(R.id.logging_sampling_group) private View sampling;
    @InjectView(R.id.logging_sampling_value) private TextView samplingIntervalValue;
    @InjectView(R.id.logging_fixed_group) private View normal;
    @InjectView(R.id.normal_mode_spacer) private View normalModeSpacer;
    @InjectView(R.id.normal_mode_checkmark) private View normalCheckmark;
    @InjectView(R.id.burst_interval_value) private TextView burstIntervalValue;
    @InjectView(R.id.logging_burst_interval) private View burstIntervalGroup;
    @InjectView(R.id.burst_limits_header) private View burstLimitsHeader;
    @InjectView(R.id.logging_water_depth_bust_limits) private View waterDepthBurstRow;
    @InjectView(R.id.water_depth_burst_divider) private View waterDepthBurstDivider;
    @InjectView(R.id.water_depth_burst_value) private TextView waterDepthBurstLimits;
    @InjectView(R.id.temp_burst_divider) private View tempBurstDivider;
    @InjectView(R.id.logging_temp_burst_limits) private View tempBurstRow;
    @InjectView(R.id.temp_burst_value) private TextView tempBurstLimits;
    @InjectView(R.id.logging_temp2_burst_limits) private View temp2BurstRow;
    @InjectView(R.id.temp2_burst_divider) private View temp2BurstDivider;
    @InjectView(R.id.temp2_burst_value) private TextView temp2BurstLimits;
    @InjectView(R.id.logging_rh_burst_limits) private View rhBurstRow;
    @InjectView(R.id.rh_burst_divider) private View rhBurstDivider;
    @InjectView(R.id.rh_burst_value) private TextView rhBurstLimits;
    @InjectView(R.id.logging_co2_burst_limits) private View co2BurstRow;
    @InjectView(R.id.co2_burst_value) private TextView co2BurstLimits;
    @InjectView(R.id.logging_ph_burst_limits) private View phBurstRow;
    @InjectView(R.id.ph_burst_value) private TextView pHBurstLimits;
    @InjectView(R.id.logging_light_burst_limits) private View lightBurstRow;
    @InjectView(R.id.light_burst_value) private TextView lightBurstLimits;
    @InjectView(R.id.normal_mode_fw_explanation) private TextView normalModeFWExplanation;

    /**
     * Stored logging interval, rebuilt from the launch properties on every onResume because a
     * picker screen may have changed it.
     */
    private Interval loggingInterval;
    /**
     * Seconds between samples in burst mode. A value of 0 means no interval has been chosen yet;
     * setBurstIntervalValue then replaces it with 15 or 1. onCreate overwrites this initial
     * instance.
     */
    private Interval burstInterval = new Interval();
    /**
     * Seconds between statistics samples in fixed-interval mode. A value of 0 means none is chosen
     * yet, and setSamplingIntervalValue replaces it with a default. onCreate overwrites this
     * initial instance.
     */
    private Interval samplingInterval = new Interval();
    /**
     * The four statistic flags mirror the visibility of the matching checkmarks while fixed mode
     * is shown. switchToBurstMode clears them, and validateAndSave copies them into the launch
     * properties.
     */
    private boolean logMaximumValue;
    private boolean logMinimumValue;
    private boolean logAverageValue;
    private boolean logStdDevValue;
    /**
     * Copy of the launch property that makes the logger overwrite old data when full; BurstWarning
     * reads it, and switchToBurstMode forces it to false.
     */
    private boolean wrapWhenFull;
    /**
     * Working mode that gets saved on Done. updateLoggingMode derives it from the normal and
     * statistic checkmarks, and switchToBurstMode sets it to LOG_CURRENT_WITH_BURST.
     */
    private LoggingModeOptions loggingMode;
    /**
     * Deep copies of the sensors taken when the screen is first opened and carried through the
     * saved bundle. Back, home and Cancel hand them to sensorManager.replaceSensors, which
     * discards any limit or alarm edits made from this screen.
     */
    private List<Sensor> originalSensors;
    /**
     * Static because the static InvalidConfiguration fragment reads it in onCreateDialog;
     * validateLoggingModeOptions fills it just before showing that dialog.
     */
    private static String dialogErrorMessage;
    /**
     * Subscribed to ConfigurationOptions in each onResume so the two duration labels follow option
     * changes.
     */
    private final DurationValueUpdater durationListener = new DurationValueUpdater();
    /**
     * Set once the user accepts the burst warning, so later taps on the burst row switch modes
     * without asking again; it is kept in the saved bundle so a rotation does not ask a second
     * time.
     */
    private boolean burstWarningShown = false;

    @Override
    protected Logger getLogger()
    {
        return LOG;
    }

    /**
     * Action bar home undoes all pending option changes and restores the sensor snapshot before
     * leaving; onBackPressed then runs the same two restore steps again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                undoOptionsChanges();
                sensorManager.replaceSensors(hobo.getSerialNumber(), originalSensors);
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Used for the hardware back key and for the custom Cancel button. super finishes the activity
     * first, and the options and sensors are restored afterwards.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        undoOptionsChanges();
        sensorManager.replaceSensors(hobo.getSerialNumber(), originalSensors);
    }

    /**
     * Resets ConfigurationOptions from the stored launch properties, because the click listeners
     * change the options as soon as a row is tapped. LOG_CURRENT_WITH_BURST maps to burst mode
     * with normal values on, LOG_STATS_ONLY maps to fixed mode with normal values off, and any
     * other mode maps to fixed mode with normal values on; after that, the four statistic toggles
     * are copied from the stored flags.
     */
    private void undoOptionsChanges()
    {
        LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
        LoggingModeOptions propLoggingMode = loggerProperties.getLoggingMode();
        if (propLoggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST)
        {
            options.updateLoggingMode(LoggingMode.BURST, hobo.getModelNumber());
            options.toggleNormalMode(true, hobo.getModelNumber());
        }
        else
        {
            options.updateLoggingMode(LoggingMode.FIXED_INTERVAL, hobo.getModelNumber());
            if (propLoggingMode == LoggingModeOptions.LOG_STATS_ONLY)
            {
                options.toggleNormalMode(false, hobo.getModelNumber());
            }
            else
            {
                options.toggleNormalMode(true, hobo.getModelNumber());
            }
        }
        options.toggleStats(Stats.MAX, loggerProperties.isLogMaximumValue(), hobo.getModelNumber());
        options.toggleStats(Stats.MIN, loggerProperties.isLogMinimumValue(), hobo.getModelNumber());
        options.toggleStats(Stats.AVG, loggerProperties.isLogAverageValue(), hobo.getModelNumber());
        options.toggleStats(Stats.STD_DEV, loggerProperties.isLogStdDevValue(), hobo.getModelNumber());
    }

    /**
     * Handler for the Done button. The screen closes only when validation passes; otherwise
     * validateLoggingModeOptions has already shown the error dialog and the user stays here.
     */
    private void saveMode()
    {
        boolean valid = validateAndSave();
        if (valid)
        {
            finish();
        }
    }

    /**
     * Keeps the working state across recreation under keys that onCreate reads back. The
     * normal-values choice comes from its checkmark, because no field holds it. The fixed and
     * burst checkmarks are not stored, because onResume rebuilds them from loggingMode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("samplingInterval", samplingInterval.toSeconds());
        outState.putInt("burstInterval", burstInterval.toSeconds());
        outState.putBoolean("burstWarningShown", burstWarningShown);
        outState.putBoolean("normalChecked", normalCheckmark.getVisibility() == View.VISIBLE);
        outState.putBoolean("maxChecked", logMaximumValue);
        outState.putBoolean("minChecked", logMinimumValue);
        outState.putBoolean("avgChecked", logAverageValue);
        outState.putBoolean("stdDevChecked", logStdDevValue);
        outState.putBoolean("wrapWhenFull", wrapWhenFull);
        outState.putString("loggingMode", loggingMode.name());
        // The snapshot, not the live sensor list, is written, so Cancel after a rotation still
        // restores the sensors as they were when the screen first opened.
        Sensor[] sensorsToSave = new Sensor[originalSensors.size()];
        Sensor[] savedSensors = originalSensors.toArray(sensorsToSave);
        outState.putParcelableArray("sensors", savedSensors);
    }

    /**
     * Runs the validation first and writes nothing when it fails. On success, fixed mode turns off
     * both burst limits on every live sensor, and burst mode turns off both alarms, so the saved
     * setup never mixes the two. Then the statistic flags and the mode are stored.
     */
    private boolean validateAndSave()
    {
        boolean valid = validateLoggingModeOptions();
        LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
        if (valid)
        {
            if (modeFixedCheckmark.getVisibility() == View.VISIBLE)
            {
                // Fixed interval mode clears the burst limits.
                for (Sensor sensor : sensorManager.getSensorList(hobo.getSerialNumber()))
                {
                    sensor.setBurstHighLimitEnabled(false);
                    sensor.setBurstLowLimitEnabled(false);
                }
            }
            if (modeBurstCheckmark.getVisibility() == View.VISIBLE)
            {
                // Burst mode clears the alarms.
                for (Sensor sensor : sensorManager.getSensorList(hobo.getSerialNumber()))
                {
                    sensor.setHighAlarmEnabled(false);
                    sensor.setLowAlarmEnabled(false);
                }
            }
            loggerProperties.setLogMinimumValue(logMinimumValue);
            loggerProperties.setLogMaximumValue(logMaximumValue);
            loggerProperties.setLogAverageValue(logAverageValue);
            loggerProperties.setLogStdDevValue(logStdDevValue);
            loggerProperties.setLoggingMode(loggingMode);
            // Both modes share one stored sampling-interval field, so the mode being saved decides
            // which working interval is written. For example, burst mode with a 5 s burst interval
            // stores 5 even if a 15 s statistics interval was picked earlier.
            if (loggerProperties.getLoggingMode() == LoggingModeOptions.LOG_CURRENT_WITH_BURST)
            {
                loggerProperties.setSamplingInterval(burstInterval.toSeconds());
                options.updateSubinterval(burstInterval.toSeconds(), hobo.getModelNumber());
            }
            else
            {
                loggerProperties.setSamplingInterval(samplingInterval.toSeconds());
                options.updateSubinterval(samplingInterval.toSeconds(), hobo.getModelNumber());
            }
        }
        return valid;
    }

    /**
     * Gathers every problem with the current selection into one list, joins the list into the
     * static message and shows one InvalidConfiguration dialog. It returns true only when the list
     * is empty. The branches are exclusive, so fixed mode with neither normal values nor any
     * statistic reports only the stats error.
     */
    private boolean validateLoggingModeOptions()
    {
        boolean valid = false;
        List<String> errors = new ArrayList<>();
        // Turns the four statistic checkmarks into visibility booleans, which are then ORed
        // together to tell whether at least one statistic is selected.
        List<Boolean> checks = FluentIterable.from(Arrays.asList(statsMinCheckmark, statsMaxCheckmark,
                                                  statsAvgCheckmark, statsStdDevCheckmark)).transform(
                new Function<View, Boolean>()
                {
                    @Override
                    public Boolean apply(View input)
                    {
                        return input.getVisibility() == View.VISIBLE;
                    }
                }).toList();
        boolean anyStatChecked = false;
        for (Boolean isChecked : checks)
        {
            anyStatChecked |= isChecked;
        }
        // Handled first because updateLoggingMode leaves loggingMode unchanged when neither normal
        // values nor a statistic is checked, so loggingMode alone could still claim a
        // current-value mode here.
        if (modeFixedCheckmark.getVisibility() == View.VISIBLE && !anyStatChecked &&
                normalCheckmark.getVisibility() != View.VISIBLE)
        {
            errors.add(getString(R.string.stats_error));
        }
        else if (loggingMode == LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                loggingMode == LoggingModeOptions.LOG_STATS_ONLY)
        {
            if (!anyStatChecked)
            {
                errors.add(getString(R.string.stats_error));
            }
            // Standard deviation is only allowed together with the average; the listeners force
            // the average on when standard deviation is set, so this mainly guards a state
            // restored from elsewhere.
            if (statsStdDevCheckmark.getVisibility() == View.VISIBLE &&
                    statsAvgCheckmark.getVisibility() != View.VISIBLE)
            {
                errors.add(getString(R.string.std_dev_error));
            }
            if (!isStatisticsSamplingIntervalValid())
            {
                // Uber devices get a different message because their minimum logging interval is
                // higher, as the interval checks below encode.
                if (OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber()).getModelNameString()))
                {
                    errors.add(getString(R.string.uber_sampling_interval_error));
                }
                else
                {
                    errors.add(getString(R.string.sampling_interval_error));
                }
            }
        }
        else if (loggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST)
        {
            boolean burstLimitEnabled = false;
            // At least one sensor, enabled or not, must have a high or low burst limit; otherwise
            // burst mode would have nothing to trigger on.
            for (Sensor theSensor : sensorManager.getSensorList(hobo.getSerialNumber()))
            {
                if (theSensor.isBurstHighLimitEnabled() || theSensor.isBurstLowLimitEnabled())
                {
                    burstLimitEnabled = true;
                    break;
                }

            }
            if (!burstLimitEnabled)
            {
                errors.add(getString(R.string.burst_limit_error));
            }
            if (!isBurstIntervalValid())
            {
                if (OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber())
                                                      .getModelNameString()))
                {
                    errors.add(getString(R.string.uber_burst_interval_error));
                }
                else
                {
                    errors.add(getString(R.string.burst_interval_error));
                }
            }
        }
        // Messages are joined with newlines, with none before the first; two errors "A" and "B"
        // give "A\nB".
        if (errors.size() > 0)
        {
            dialogErrorMessage = "";
            for (String message : errors)
            {
                if (dialogErrorMessage.length() > 0)
                {
                    dialogErrorMessage += "\n";
                }
                dialogErrorMessage = dialogErrorMessage + message;
            }
            InvalidConfiguration dialog = new InvalidConfiguration();
            dialog.show(getFragmentManager(), "dialog");
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * True only when the stored logging interval meets the device minimum and the burst interval
     * is strictly shorter than it. With a logging interval of 10 s and a burst of 5 s on a
     * non-Uber device, it passes; with a burst of 10 s it fails; on an Uber device a logging
     * interval of 4 s fails whatever the burst.
     */
    private boolean isBurstIntervalValid()
    {
        int loggingInterval = propManager.getLaunchProperties(hobo.getSerialNumber()).getLoggingInterval();
        // Uber devices need a logging interval of at least 5 s, other devices at least 2 s.
        return !(loggingInterval < 5 &&
                OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber())
                                                  .getModelNameString())) &&
                !(loggingInterval < 2 &&
                        !OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber())
                                                           .getModelNameString())) &&
                burstInterval.toSeconds() < loggingInterval;
    }

    /**
     * Besides the same device minimums, the statistics interval must divide the logging interval
     * exactly and be shorter than it. With a logging interval of 60 s, 15 passes (60 % 15 = 0), 7
     * fails (60 % 7 = 4) and 60 fails (it is not shorter). The modulo needs a nonzero sampling
     * interval.
     */
    private boolean isStatisticsSamplingIntervalValid()
    {
        int loggingInterval = propManager.getLaunchProperties(hobo.getSerialNumber()).getLoggingInterval();
        // Uber devices need a logging interval of at least 5 s, other devices at least 2 s.
        return !(loggingInterval < 5 &&
                OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber())
                                                  .getModelNameString())) &&
                !(loggingInterval < 2 &&
                        !OnsetUtil.isUberDevice(propManager.getLaunchProperties(hobo.getSerialNumber())
                                                           .getModelNameString())) &&
                loggingInterval % getSamplingInterval() == 0 &&
                getSamplingInterval() < loggingInterval;
    }

    /**
     * Working statistics sampling interval, in whole seconds.
     */
    public int getSamplingInterval()
    {
        return samplingInterval.toSeconds();
    }

    /**
     * Builds a custom action bar whose left text acts as Cancel (onBackPressed) and whose right
     * text acts as Done (saveMode). It then loads the working state and pushes the statistic
     * choices into ConfigurationOptions. Layout that depends on the mode and on sensor state is
     * left to onResume, so it is redone each time a picker screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logging_mode);
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView)actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onBackPressed();
                    }
                }
                                     );
        ((TextView)actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.logging_mode);
        TextView saveAndValidate = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        saveMode();
                    }
                }
                                          );
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
        // A null bundle means a fresh start, so the state comes from the launch properties;
        // otherwise the values saved in onSaveInstanceState are used, so unsaved edits survive
        // rotation.
        if (savedInstanceState == null)
        {
            this.burstWarningShown = false;
            this.logMaximumValue = loggerProperties.isLogMaximumValue();
            this.logMinimumValue = loggerProperties.isLogMinimumValue();
            this.logAverageValue = loggerProperties.isLogAverageValue();
            this.logStdDevValue = loggerProperties.isLogStdDevValue();
            this.loggingMode = loggerProperties.getLoggingMode();
            this.wrapWhenFull = loggerProperties.isWrapWhenFull();
            // copySensor gives independent copies, so later edits to the live sensors in
            // sensorManager do not reach the snapshot used for Cancel.
            originalSensors = new ArrayList<Sensor>();
            for (Sensor sensor : sensorManager.getSensorList(hobo.getSerialNumber()))
            {
                originalSensors.add(sensor.copySensor());
            }
        }
        else
        {
            this.burstWarningShown = savedInstanceState.getBoolean("burstWarningShown");
            // Only restored on recreation; on a fresh start the normal checkmark is set later by
            // switchToFixedIntervalMode or the LOG_STATS_ONLY check in onResume.
            this.normalCheckmark.setVisibility(savedInstanceState.getBoolean("normalChecked") ? View.VISIBLE : View.GONE);
            this.logMaximumValue = savedInstanceState.getBoolean("maxChecked");
            this.logMinimumValue = savedInstanceState.getBoolean("minChecked");
            this.logAverageValue = savedInstanceState.getBoolean("avgChecked");
            this.logStdDevValue = savedInstanceState.getBoolean("stdDevChecked");
            this.loggingMode = LoggingModeOptions.valueOf(savedInstanceState.getString("loggingMode"));
            this.wrapWhenFull = savedInstanceState.getBoolean("wrapWhenFull");
            // The bundle returns Parcelable[], so the elements are copied into a Sensor[] before
            // being wrapped in a list; this needs every stored element to be a Sensor.
            Parcelable[] sensors = savedInstanceState.getParcelableArray("sensors");
            Sensor[] originalSensorArray = new Sensor[sensors.length];
            System.arraycopy(sensors, 0, originalSensorArray, 0, sensors.length);
            this.originalSensors = Arrays.asList(originalSensorArray);
        }
        statsMaxCheckmark.setVisibility(logMaximumValue ? View.VISIBLE : View.GONE);
        options.toggleStats(Stats.MAX, logMaximumValue, hobo.getModelNumber());
        statsMinCheckmark.setVisibility(logMinimumValue ? View.VISIBLE : View.GONE);
        options.toggleStats(Stats.MIN, logMinimumValue, hobo.getModelNumber());
        statsAvgCheckmark.setVisibility(logAverageValue ? View.VISIBLE : View.GONE);
        options.toggleStats(Stats.AVG, logAverageValue, hobo.getModelNumber());
        statsStdDevCheckmark.setVisibility(logStdDevValue ? View.VISIBLE : View.GONE);
        options.toggleStats(Stats.STD_DEV, logStdDevValue, hobo.getModelNumber());
        // Standard deviation needs the average, so the average is forced on, its row is disabled
        // and its title greyed, keeping the flag, the checkmark and the options in agreement.
        if (logStdDevValue)
        {
            statsAvgCheckmark.setVisibility(View.VISIBLE);
            statsAvg.setEnabled(false);
            statsAvgTitle.setTextColor(getResources().getColor(R.color.light_grey_color));
            options.toggleStats(Stats.AVG, true, hobo.getModelNumber());
            logAverageValue = true;
        }
        // On a fresh start, both the sampling interval and the burst interval begin at the single
        // stored sampling interval, because the launch properties keep one value for both modes.
        samplingInterval = new Interval(
                savedInstanceState == null ? loggerProperties.getSamplingInterval() : savedInstanceState.getInt(
                        "samplingInterval"));
        burstInterval = new Interval(
                savedInstanceState == null ? loggerProperties.getSamplingInterval() : savedInstanceState.getInt(
                        "burstInterval"));
    }

    /**
     * Runs on first display and again after each picker screen returns. It reloads the logging
     * interval, shows the current duration estimate, reattaches every click listener, lays the
     * rows out for loggingMode and redraws the burst limit texts from the live sensors.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
        loggingInterval = new Interval(loggerProperties.getLoggingInterval());
        options.updateInterval(loggingInterval.toSeconds(), 0, hobo.getModelNumber());
        intervalValue.setText(loggingInterval.toString());
        durationIcon.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(LoggingModeActivity.this, LoggingDurationExplanationActivity.class));
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
                                       );
        // subscribe returns the current minimum and maximum durations, which fill the labels
        // straight away; later changes arrive through durationListener.
        Pair<Long, Long> currentDuration = options.subscribe(durationListener, hobo.getModelNumber());
        DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second, durationValueOne,
                                           durationValueTwo, this);
        // Shared listener for the two mode rows, dispatching on the tapped view's id.
        OnClickListener loggingModeClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int checkedId = view.getId();
                switch (checkedId)
                {
                    case R.id.logging_mode_fixed:
                        switchToFixedIntervalMode();
                        modeFixedCheckmark.setVisibility(View.VISIBLE);
                        modeBurstCheckmark.setVisibility(View.GONE);
                        options.updateLoggingMode(LoggingMode.FIXED_INTERVAL, hobo.getModelNumber());
                        break;
                    case R.id.logging_mode_burst:
                        // allDisabled starts true and stays true only if every sensor is disabled,
                        // so a device reporting no sensors also gets the burst sensor error.
                        boolean hasAlarms = false;
                        boolean allDisabled = true;

                        for (Sensor sensor : sensorManager.getSensorList(hobo.getSerialNumber()))
                        {
                            hasAlarms |= sensor.isHighAlarmEnabled();
                            hasAlarms |= sensor.isLowAlarmEnabled();
                            allDisabled &= !sensor.isSensorEnabled();
                        }

                        if (allDisabled)
                        {
                            BurstSensorError dialog = new BurstSensorError();
                            dialog.show(getFragmentManager(), "dialog");
                        }
                        else if ((hasAlarms || wrapWhenFull) && !burstWarningShown)
                        {
                            BurstWarning dialog = new BurstWarning();
                            dialog.show(getFragmentManager(), "dialog");
                        }
                        else
                        {
                            switchToBurstMode();
                            modeBurstCheckmark.setVisibility(View.VISIBLE);
                            modeFixedCheckmark.setVisibility(View.GONE);
                            options.updateLoggingMode(LoggingMode.BURST, hobo.getModelNumber());
                        }
                        break;
                }
            }
        };
        modeFixedRow.setOnClickListener(loggingModeClickListener);
        modeBurstRow.setOnClickListener(loggingModeClickListener);
        // Each limit row opens its picker with the device and the current mode name; when this
        // screen resumes, setupBurstLimitValues redraws the row text from sensorManager's sensors.
        waterDepthBurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent diffLimits = new Intent(LoggingModeActivity.this,
                                                       DifferentialPressureLimitPickerActivity.class);
                        diffLimits.putExtra("device", hobo);
                        diffLimits.putExtra("loggingMode", loggingMode.name());
                        startActivity(diffLimits);
                    }
                }
                                             );
        tempBurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent tempLimits = new Intent(LoggingModeActivity.this, TemperatureLimitPickerActivity.class);
                        tempLimits.putExtra("device", hobo);
                        tempLimits.putExtra("loggingMode", loggingMode.name());
                        // Tells the temperature picker which of the two temperature rows was
                        // tapped; the second row is used by MX2303 channels after the first.
                        tempLimits.putExtra("isSecondSensor", false);
                        startActivity(tempLimits);
                    }
                }
                                       );
        temp2BurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent tempLimits = new Intent(LoggingModeActivity.this, TemperatureLimitPickerActivity.class);
                        tempLimits.putExtra("device", hobo);
                        tempLimits.putExtra("loggingMode", loggingMode.name());
                        tempLimits.putExtra("isSecondSensor", true);
                        startActivity(tempLimits);
                    }
                }
                                        );
        lightBurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent lightLimits = new Intent(LoggingModeActivity.this, LightLimitPickerActivity.class);
                        lightLimits.putExtra("device", hobo);
                        lightLimits.putExtra("loggingMode", loggingMode.name());
                        startActivity(lightLimits);
                    }
                }
                                        );
        rhBurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent rhLimits = new Intent(LoggingModeActivity.this, HumidityLimitPickerActivity.class);
                        rhLimits.putExtra("device", hobo);
                        rhLimits.putExtra("loggingMode", loggingMode.name());
                        // The humidity picker needs the RH sensor type, which depends on the
                        // model; see getRHSensorType.
                        rhLimits.putExtra("sensorType", getRHSensorType());
                        startActivity(rhLimits);
                    }
                }
                                     );
        co2BurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent co2Limits = new Intent(LoggingModeActivity.this, CO2LimitPickerActivity.class);
                        co2Limits.putExtra("device", hobo);
                        co2Limits.putExtra("loggingMode", loggingMode.name());
                        startActivity(co2Limits);
                    }
                }
                                      );
        phBurstRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent pHLimits = new Intent(LoggingModeActivity.this, PHLimitPickerActivity.class);
                        pHLimits.putExtra("device", hobo);
                        pHLimits.putExtra("loggingMode", loggingMode.name());
                        startActivity(pHLimits);
                    }
                }
                                     );
        // Each statistic row flips its checkmark, then sends the new state to
        // ConfigurationOptions, copies it into its flag and recomputes loggingMode; the checkmark
        // is set first because the other three steps read it.
        statsMin.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (statsMinCheckmark.getVisibility() == View.VISIBLE)
                        {
                            statsMinCheckmark.setVisibility(View.GONE);
                        }
                        else
                        {
                            statsMinCheckmark.setVisibility(View.VISIBLE);
                        }
                        options.toggleStats(Stats.MIN,
                                            statsMinCheckmark.getVisibility() == View.VISIBLE,
                                            hobo.getModelNumber());
                        logMinimumValue = statsMinCheckmark.getVisibility() == View.VISIBLE;
                        updateLoggingMode();
                    }
                }
                               );
        statsMax.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (statsMaxCheckmark.getVisibility() == View.VISIBLE)
                        {
                            statsMaxCheckmark.setVisibility(View.GONE);
                        }
                        else
                        {
                            statsMaxCheckmark.setVisibility(View.VISIBLE);
                        }
                        options.toggleStats(Stats.MAX,
                                            statsMaxCheckmark.getVisibility() == View.VISIBLE,
                                            hobo.getModelNumber());
                        logMaximumValue = statsMaxCheckmark.getVisibility() == View.VISIBLE;
                        updateLoggingMode();
                    }
                }
                               );
        statsAvg.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (statsAvgCheckmark.getVisibility() == View.VISIBLE)
                        {
                            statsAvgCheckmark.setVisibility(View.GONE);
                        }
                        else
                        {
                            statsAvgCheckmark.setVisibility(View.VISIBLE);
                        }
                        options.toggleStats(Stats.AVG,
                                            statsAvgCheckmark.getVisibility() == View.VISIBLE,
                                            hobo.getModelNumber());
                        logAverageValue = statsAvgCheckmark.getVisibility() == View.VISIBLE;
                        updateLoggingMode();
                    }
                }
                               );
        statsStdDev.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (statsStdDevCheckmark.getVisibility() == View.VISIBLE)
                        {
                            statsStdDevCheckmark.setVisibility(View.GONE);
                        }
                        else
                        {
                            statsStdDevCheckmark.setVisibility(View.VISIBLE);
                        }
                        // Checking standard deviation forces the average on and locks its row.
                        // Unchecking only unlocks the row and leaves the average checked, so the
                        // user has to clear it separately.
                        if (statsStdDevCheckmark.getVisibility() == View.VISIBLE)
                        {
                            statsAvgCheckmark.setVisibility(View.VISIBLE);
                            statsAvg.setEnabled(false);
                            statsAvgTitle.setTextColor(getResources().getColor(R.color.light_grey_color));
                            options.toggleStats(Stats.AVG, true, hobo.getModelNumber());
                            logAverageValue = true;
                        }
                        else
                        {
                            statsAvg.setEnabled(true);
                            statsAvgTitle.setTextColor(Color.BLACK);
                        }
                        options.toggleStats(Stats.STD_DEV,
                                            statsStdDevCheckmark.getVisibility() == View.VISIBLE,
                                            hobo.getModelNumber());
                        logStdDevValue = statsStdDevCheckmark.getVisibility() == View.VISIBLE;
                        updateLoggingMode();
                    }
                }
                                 );
        Interval interval = new Interval(loggerProperties.getLoggingInterval());
        options.updateInterval(interval.toSeconds(), 0, hobo.getModelNumber());
        // Both label updates act only while their own mode's checkmark is visible, so on a return
        // from a picker this refreshes the interval shown for the active mode.
        setBurstIntervalValue(loggerProperties.getLoggingInterval());
        setSamplingIntervalValue(loggerProperties.getLoggingInterval());
        // Toggles logging of current values. While any sensor has a high or low alarm, an alert
        // explains this and the checkmark is kept on: visible with no alarms becomes hidden,
        // visible with alarms stays visible, and hidden always becomes visible.
        normal.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        boolean alarms = StreamSupport.stream(sensorManager.getSensorList(hobo.getSerialNumber())).anyMatch(
                                new Predicate<Sensor>()
                                {
                                    @Override
                                    public boolean test(Sensor sensor)
                                    {
                                        return sensor.isHighAlarmEnabled() || sensor.isLowAlarmEnabled();
                                    }
                                }
                                                                                                             );

                        if (alarms)
                        {
                            dialogManager.getAlertDialog(getString(R.string.normal_mode_alarm_check_title),
                                    getString(R.string.normal_mode_alarm_check_message))
                                    .show(getFragmentManager(), NORMAL_MODE_ALARM_CHECK_DIALOG);

                        }
                        normalCheckmark.setVisibility((normalCheckmark.getVisibility() == View.VISIBLE && !alarms) ?
                                View.GONE : View.VISIBLE);
                        options.toggleNormalMode(normalCheckmark.getVisibility() == View.VISIBLE, hobo.getModelNumber());
                        updateLoggingMode();
                    }
                }
                             );
        // For models other than MX1101, MX1102 and MX2001, a radio version below 44 makes the
        // normal-values row non-clickable and shows a firmware explanation; the three listed
        // models keep the row as the layout defines it.
        Model modelValue = Model.valueOf(hobo.getModelNumber());
        if (!(modelValue == Model.MX1101 || modelValue == Model.MX1102 || modelValue == Model.MX2001))
        {
            if (propManager.getLaunchProperties(hobo.getSerialNumber()).getRadioVersion() < 44)
            {
                normal.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                normal.setClickable(false);
                normalModeFWExplanation.setVisibility(View.VISIBLE);
            }
            else
            {
                normal.setClickable(true);
                normalModeFWExplanation.setVisibility(View.GONE);
            }
        }
        // Lays out the screen for the working mode: the three fixed-interval modes share one
        // layout, and the checkmarks and ConfigurationOptions are set to match.
        switch (loggingMode)
        {
            case LOG_CURRENT_VALUE:
            case LOG_CURRENT_AND_STATS:
            case LOG_STATS_ONLY:
                switchToFixedIntervalMode();
                modeFixedCheckmark.setVisibility(View.VISIBLE);
                modeBurstCheckmark.setVisibility(View.GONE);
                options.updateLoggingMode(LoggingMode.FIXED_INTERVAL, hobo.getModelNumber());
                break;
            case LOG_CURRENT_WITH_BURST:
                switchToBurstMode();
                modeBurstCheckmark.setVisibility(View.VISIBLE);
                modeFixedCheckmark.setVisibility(View.GONE);
                options.updateLoggingMode(LoggingMode.BURST, hobo.getModelNumber());
                break;
        }
        // Statistics-only mode means current values are not logged, so the normal checkmark and
        // option are forced off.
        if (loggingMode == LoggingModeOptions.LOG_STATS_ONLY)
        {
            normalCheckmark.setVisibility(View.GONE);
            options.toggleNormalMode(false, hobo.getModelNumber());
        }
        // Both interval rows open the same picker, passing the current value as "subInterval" and
        // the mode name; the result comes back through onActivityResult.
        sampling.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(LoggingModeActivity.this, SamplingBurstIntervalActivity.class);
                        intent.putExtra("device", hobo);
                        intent.putExtra("subInterval", samplingInterval.toSeconds());
                        intent.putExtra("loggingMode", loggingMode.name());
                        startActivityForResult(intent, SAMPLING_INTERVAL);
                    }
                }
                             );
        burstIntervalGroup.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(LoggingModeActivity.this, SamplingBurstIntervalActivity.class);
                        intent.putExtra("device", hobo);
                        intent.putExtra("subInterval", burstInterval.toSeconds());
                        intent.putExtra("loggingMode", loggingMode.name());
                        startActivityForResult(intent, BURST_INTERVAL);
                    }
                }
                                 );
        // Fills in the limit text for each enabled sensor, and for pH sensors whether enabled or
        // not. On an MX2303, every channel after the first goes to the second temperature row.
        List<Sensor> sensorList = sensorManager.getSensorList(hobo.getSerialNumber());
        for (int channelIndex = 0; channelIndex < sensorList.size(); channelIndex++)
        {
            Sensor theSensor = sensorList.get(channelIndex);
            if (theSensor.isSensorEnabled() || theSensor.getSensorType() == SensorType.PH)
            {
                setupBurstLimitValues(theSensor, (modelValue == Model.MX2303 && channelIndex > 0));
            }
        }
    }

    /**
     * Writes a sensor's burst limits, as low first and then high joined by ", ", into the row
     * chosen by sensor type, or writes the empty string resource when neither limit is on. A CO2
     * sensor with limits 400 and 1200 shows "<400 ppm, >1,200 ppm" in an English locale. Sensor
     * types not listed are left alone.
     */
    @SuppressLint("DefaultLocale")
    private void setupBurstLimitValues(Sensor theSensor, boolean secondTemp)
    {
        if (theSensor.isBurstHighLimitEnabled() || theSensor.isBurstLowLimitEnabled())
        {
            String limitValue = getString(R.string.empty);
            if (theSensor.isBurstLowLimitEnabled())
            {
                limitValue = getSensorBurstLimitValue(theSensor, true);
            }
            if (theSensor.isBurstHighLimitEnabled())
            {
                String secondaryLimitValue = getSensorBurstLimitValue(theSensor, false);
                if (limitValue.length() > 0)
                {
                    limitValue = limitValue.concat(", ".concat(secondaryLimitValue));
                }
                else
                {
                    limitValue = secondaryLimitValue;
                }
            }
            // Three thermistor types can use either temperature row depending on secondTemp; the
            // water thermistor at the branch below always uses the first row.
            if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR ||
                    theSensor.getSensorType() == SensorType.THERMISTOR ||
                    theSensor.getSensorType() == SensorType.CXTRANSPORT_THERMISTOR)
            {
                if (secondTemp)
                {
                    temp2BurstLimits.setText(limitValue);
                }
                else
                {
                    tempBurstLimits.setText(limitValue);
                }
            }
            else if (theSensor.getSensorType() == SensorType.GE_CHIPCAP2_RH ||
                    theSensor.getSensorType() == SensorType.RH_SENSIRION_SHT75
                    || theSensor.getSensorType() == SensorType.RH_SENSIRION_SHT31)
            {
                rhBurstLimits.setText(limitValue);
            }
            else if (theSensor.getSensorType() == SensorType.CARBON_DIOXIDE)
            {
                co2BurstLimits.setText(limitValue);
            }
            else if (theSensor.getSensorType() == SensorType.WATER_THERMISTOR)
            {
                tempBurstLimits.setText(limitValue);
            }
            else if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE)
            {
                waterDepthBurstLimits.setText(limitValue);
            }
            else if (theSensor.getSensorType() == SensorType.LIGHT)
            {
                lightBurstLimits.setText(limitValue);
            }
            else if (theSensor.getSensorType() == SensorType.PH)
            {
                pHBurstLimits.setText(limitValue);
            }

        }
        else
        {
            if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR ||
                    theSensor.getSensorType() == SensorType.THERMISTOR
                    || theSensor.getSensorType() == SensorType.CXTRANSPORT_THERMISTOR)
            {
                if (secondTemp)
                {
                    temp2BurstLimits.setText(getString(R.string.empty));
                }
                else
                {
                    tempBurstLimits.setText(getString(R.string.empty));
                }
            }
            else if (theSensor.getSensorType() == SensorType.GE_CHIPCAP2_RH ||
                    theSensor.getSensorType() == SensorType.RH_SENSIRION_SHT75
                    || theSensor.getSensorType() == SensorType.RH_SENSIRION_SHT31)
            {
                rhBurstLimits.setText(getString(R.string.empty));
            }
            else if (theSensor.getSensorType() == SensorType.CARBON_DIOXIDE)
            {
                co2BurstLimits.setText(getString(R.string.empty));
            }
            else if (theSensor.getSensorType() == SensorType.WATER_THERMISTOR)
            {
                tempBurstLimits.setText(getString(R.string.empty));
            }
            else if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE)
            {
                waterDepthBurstLimits.setText(getString(R.string.empty));
            }
            else if (theSensor.getSensorType() == SensorType.LIGHT)
            {
                lightBurstLimits.setText(getString(R.string.empty));
            }
            else if (theSensor.getSensorType() == SensorType.PH)
            {
                pHBurstLimits.setText(getString(R.string.empty));
            }
        }
    }

    /**
     * Formats one limit as a comparison sign, the value and a unit. The sign is "<" for low and
     * ">" for high. The unit follows the sensor type and, for temperature and light, the user's
     * unit preference. Light and CO2 show whole numbers with grouping and a space before the unit,
     * differential pressure shows four decimals, and every other type shows two decimals with no
     * space.
     */
    private String getSensorBurstLimitValue(Sensor theSensor, boolean lowLimit)
    {
        String displayUnit;
        String format;
        // The water-depth sensor is looked up for every call but used only for differential
        // pressure, where it supplies the length unit and the conversion.
        SensorWaterDepth waterDepthSensor = (SensorWaterDepth)sensorManager.getSensorByType(hobo.getSerialNumber(),
                SensorType.WATER_DEPTH);
        if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR ||
                theSensor.getSensorType() == SensorType.THERMISTOR
                || theSensor.getSensorType() == SensorType.CXTRANSPORT_THERMISTOR
                || theSensor.getSensorType() == SensorType.WATER_THERMISTOR)
        {
            if (prefManager.getSavedUnits() == ValueUnits.US)
            {
                displayUnit = getString(R.string.degress_F);
            }
            else
            {
                displayUnit = getString(R.string.degress_C);
            }
        }
        else if (theSensor.getSensorType() == SensorType.CARBON_DIOXIDE)
        {
            displayUnit = "ppm";
        }
        else if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE)
        {
            if (waterDepthSensor.isReferenceWaterLevelUnitSI())
            {
                displayUnit = getString(R.string.meters_abrv);
            }
            else
            {
                displayUnit = getString(R.string.feet_abrv);
            }
        }
        else if (theSensor.getSensorType() == SensorType.LIGHT)
        {
            if (prefManager.getSavedUnits() == ValueUnits.US)
            {
                displayUnit = getString(R.string.lum);
            }
            else
            {
                displayUnit = getString(R.string.lux);
            }
        }
        else if (theSensor.getSensorType() == SensorType.PH)
        {
            if (prefManager.getSavedUnits() == ValueUnits.US)
            {
                displayUnit = getString(R.string.ph_unit);
            }
            else
            {
                displayUnit = getString(R.string.ph_unit);
            }
        }
        else
        {
            // Any sensor type not matched above is treated as humidity and shown in percent.
            displayUnit = "%";
        }
        if (lowLimit)
        {
            format = "<";
        }
        else
        {
            format = ">";
        }
        // A temperature low limit of 5.5 becomes "<" + "%.2f%s", which prints "<5.50" followed by
        // the unit text.
        if (theSensor.getSensorType() != SensorType.DIFFERENTIAL_PRESSURE)
        {
            if (theSensor.getSensorType() == SensorType.LIGHT ||
                    theSensor.getSensorType() == SensorType.CARBON_DIOXIDE)
            {
                format = format.concat("%,.0f %s");
            }
            else
            {
                format = format.concat("%.2f%s");
            }
        }
        else
        {
            format = format.concat("%.4f%s");
        }
        double burstLimit;
        switch (theSensor.getSensorType())
        {
            case DIFFERENTIAL_PRESSURE:
                // A differential-pressure limit is turned into a reference water depth by the
                // water-depth sensor, using its second extra value and the user's saved units, so
                // the row shows a depth rather than a raw pressure.
                burstLimit = waterDepthSensor.getReferenceDepthWithDiffPressure(
                        lowLimit ? (double)theSensor.getBurstLowLimitRealValue() :
                                theSensor.getBurstHighLimitRealValue(), waterDepthSensor.getExtraValues()[1],
                        prefManager.getSavedUnits());
                break;
            default:
                if (lowLimit)
                {
                    burstLimit = theSensor.getBurstLowLimitRealValue();
                }
                else
                {
                    burstLimit = theSensor.getBurstHighLimitRealValue();
                }
                break;
        }
        return String.format(format, burstLimit, displayUnit);
    }

    /**
     * Only RESULT_OK is handled, and the returned "subInterval" is applied to both working
     * intervals whichever picker sent it. A missing extra reads as 0, which
     * setSamplingIntervalValue then treats as unset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Interval interval = new Interval(data.getExtras().getInt("subInterval"));
            updateBurstInterval(interval);
            updateSamplingInterval(interval);
        }
    }

    /**
     * Matches the working burst interval to the picked one and shows the picked value directly,
     * without the default substitution done by setBurstIntervalValue.
     */
    public void updateBurstInterval(Interval interval)
    {
        burstInterval.match(interval);
        burstIntervalValue.setText(interval.toString());
    }

    /**
     * After taking the picked value, the sampling label is recomputed against the stored logging
     * interval, so a value that DivisorFinder does not return for that interval is replaced with
     * 15 or 1.
     */
    public void updateSamplingInterval(Interval interval)
    {
        samplingInterval.match(interval);
        setSamplingIntervalValue(propManager.getLaunchProperties(hobo.getSerialNumber()).getLoggingInterval());
    }

    /**
     * Acts only while burst mode is checked. An unset (0) burst interval defaults to 15 s when the
     * logging interval is over 15 s, and to 1 s otherwise; for example, a logging interval of 60
     * gives 15 and 10 gives 1. A set interval is shown as is, unless the logging interval is 1 s
     * or less, in which case the undefined label is shown.
     */
    private void setBurstIntervalValue(int interval)
    {
        boolean isUsingDefault = burstInterval.toSeconds() == 0;
        if (modeBurstCheckmark.getVisibility() == View.VISIBLE)
        {
            if (isUsingDefault)
            {
                if (interval > 15)
                {
                    burstIntervalValue.setText(R.string.fifteen_sec_default_label);
                    burstInterval.setSeconds(15);
                }
                else
                {
                    burstIntervalValue.setText(R.string.one_sec_default_label);
                    burstInterval.setSeconds(1);
                }
            }
            else
            {
                if (interval > 1)
                {
                    burstIntervalValue.setText(burstInterval.toString());
                }
                else
                {
                    burstIntervalValue.setText(R.string.undefined);
                }
            }
        }
    }

    /**
     * Acts only while fixed mode is checked. The interval is kept only if it is nonzero and
     * appears in the list DivisorFinder returns for the logging interval. Otherwise it becomes 15
     * when that list contains 15, else 1, and the label is set to match.
     */
    private void setSamplingIntervalValue(int interval)
    {
        boolean isUsingDefault = samplingInterval.toSeconds() == 0;
        List<Integer> divisors = DivisorFinder.findDivisorsFor(interval);
        if (modeFixedCheckmark.getVisibility() == View.VISIBLE)
        {
            if (isUsingDefault)
            {
                if (divisors.contains(15))
                {
                    samplingIntervalValue.setText(R.string.fifteen_sec_default_label);
                    samplingInterval.setSeconds(15);
                }
                else
                {
                    samplingIntervalValue.setText(R.string.one_sec_default_label);
                    samplingInterval.setSeconds(1);
                }
            }
            else if (divisors.contains(samplingInterval.toSeconds()))
            {
                samplingIntervalValue.setText(samplingInterval.toString());
            }
            else
            {
                if (divisors.contains(15))
                {
                    samplingIntervalValue.setText(R.string.fifteen_sec_default_label);
                    samplingInterval.setSeconds(15);
                }
                else
                {
                    samplingIntervalValue.setText(R.string.one_sec_default_label);
                    samplingInterval.setSeconds(1);
                }

            }
        }
    }

    /**
     * Hides every fixed-mode row and clears the statistic flags, but leaves the statistic
     * checkmarks as they are; switchToFixedIntervalMode later rebuilds the flags from those
     * checkmarks. It shows the burst header, the limit rows for the model's enabled sensors and
     * the burst interval, and updates ConfigurationOptions.
     */
    private void switchToBurstMode()
    {
        normal.setVisibility(View.GONE);
        logMinimumValue = false;
        logMaximumValue = false;
        logAverageValue = false;
        logStdDevValue = false;
        normalModeSpacer.setVisibility(View.GONE);
        statsMax.setVisibility(View.GONE);
        statsMaxDivider.setVisibility(View.GONE);
        statsMin.setVisibility(View.GONE);
        statsMinDivider.setVisibility(View.GONE);
        statsAvg.setVisibility(View.GONE);
        statsAvgDivider.setVisibility(View.GONE);
        statsHeader.setVisibility(View.GONE);
        statsStdDev.setVisibility(View.GONE);
        sampling.setVisibility(View.GONE);
        burstLimitsHeader.setVisibility(View.VISIBLE);
        Model modelValue = Model.valueOf(hobo.getModelNumber());
        // Each model maps to the sensor types whose limit rows it can show; models not listed get
        // the burst header and interval but no limit rows.
        switch (modelValue)
        {
            case MX2001:
                switchMX2001Burst();
                break;
            case MX1101:
                switchTempRHBurst(SensorType.THERMISTOR, SensorType.GE_CHIPCAP2_RH);
                break;
            case MX1102:
                switchMX1102Burst();
                break;
            case MX2304:
            case MX2305:
                switchTempBurst(SensorType.SI7051_THERMISTOR);
                break;
            case MX2201:
            case MX2203:
            case MX2204:
            case MX2205:
                switchTempBurst(SensorType.SI7051_THERMISTOR);
                break;
            case MX2302:
            case MX2301:
                switchTempRHBurst(SensorType.SI7051_THERMISTOR, SensorType.RH_SENSIRION_SHT75);
                break;
            case MX2301A:
            case MX2302A:
                switchTempRHBurst(SensorType.SI7051_THERMISTOR, SensorType.RH_SENSIRION_SHT31);
                break;
            case MX2202:
                switchMX2202Burst();
                break;
            case MX2303:
                switchMX2303Burst();
                break;
            case MX2501:
                switchMX2501Burst();
                break;
            case MX100:
                switchTempBurst(SensorType.CXTRANSPORT_THERMISTOR);
                break;
            default:
                break;
        }
        burstIntervalGroup.setVisibility(View.VISIBLE);
        setBurstIntervalValue(propManager.getLaunchProperties(hobo.getSerialNumber()).getLoggingInterval());
        options.toggleNormalMode(true, hobo.getModelNumber());
        options.disableAllStats();
        loggingMode = LoggingModeOptions.LOG_CURRENT_WITH_BURST;
        // Wrap-when-full is turned off and written straight to the stored launch properties here,
        // not when the user taps Done.
        wrapWhenFull = false;
        propManager.getLaunchProperties(hobo.getSerialNumber()).setWrapWhenFull(wrapWhenFull);
    }

    /**
     * Shows the temperature limit row only if the model's temperature sensor of the given type is
     * enabled; getSensorByType must find a sensor of that type.
     */
    private void switchTempBurst(SensorType tempType)
    {
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), tempType).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the temperature and humidity limit rows for enabled sensors, with the divider between
     * them only when both rows are visible.
     */
    private void switchTempRHBurst(SensorType tempType, SensorType rhType)
    {
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), tempType).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), rhType).isSensorEnabled())
        {
            rhBurstRow.setVisibility(View.VISIBLE);
        }
        if (tempBurstRow.getVisibility() == View.VISIBLE && rhBurstRow.getVisibility() == View.VISIBLE)
        {
            temp2BurstDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MX1102 can show temperature, humidity and CO2 rows; the second divider is shown when CO2 is
     * visible and at least one row above it is too.
     */
    private void switchMX1102Burst()
    {
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.THERMISTOR).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.GE_CHIPCAP2_RH).isSensorEnabled())
        {
            rhBurstRow.setVisibility(View.VISIBLE);
        }
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.CARBON_DIOXIDE).isSensorEnabled())
        {
            co2BurstRow.setVisibility(View.VISIBLE);
        }
        if (tempBurstRow.getVisibility() == View.VISIBLE && rhBurstRow.getVisibility() == View.VISIBLE)
        {
            tempBurstDivider.setVisibility(View.VISIBLE);
        }
        if (co2BurstRow.getVisibility() == View.VISIBLE &&
                (tempBurstRow.getVisibility() == View.VISIBLE || rhBurstRow.getVisibility() == View.VISIBLE))
        {
            rhBurstDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MX2001 shows the water-depth row for the differential pressure sensor and the temperature
     * row for the water thermistor, with a divider only when both are visible.
     */
    private void switchMX2001Burst()
    {
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE).isSensorEnabled())
        {
            waterDepthBurstRow.setVisibility(View.VISIBLE);
        }
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_THERMISTOR).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
        if (waterDepthBurstRow.getVisibility() == View.VISIBLE && tempBurstRow.getVisibility() == View.VISIBLE)
        {
            waterDepthBurstDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MX2202 pairs the temperature row with the light row, using the second-temperature divider
     * between them when both are visible.
     */
    private void switchMX2202Burst()
    {
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.SI7051_THERMISTOR).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
        if (sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.LIGHT).isSensorEnabled())
        {
            lightBurstRow.setVisibility(View.VISIBLE);
        }
        if (tempBurstRow.getVisibility() == View.VISIBLE && lightBurstRow.getVisibility() == View.VISIBLE)
        {
            temp2BurstDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MX2303 takes its first two list entries as the two temperature channels, matching the
     * channelIndex > 0 rule in onResume; the sensor list must hold at least two sensors.
     */
    private void switchMX2303Burst()
    {
        ArrayList<Sensor> tempSensors = new ArrayList<>();
        tempSensors.addAll(sensorManager.getSensorList(hobo.getSerialNumber()));
        if (tempSensors.get(0).isSensorEnabled())
        {
            tempBurstRow.setVisibility(View.VISIBLE);
        }
        if (tempSensors.get(1).isSensorEnabled())
        {
            temp2BurstRow.setVisibility(View.VISIBLE);
        }
        if (tempBurstRow.getVisibility() == View.VISIBLE && temp2BurstRow.getVisibility() == View.VISIBLE)
        {
            temp2BurstDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MX2501 always shows the temperature and pH rows with their divider, whether or not the
     * sensors are enabled, just as onResume fills the pH text for disabled sensors.
     */
    private void switchMX2501Burst()
    {
        tempBurstRow.setVisibility(View.VISIBLE);
        phBurstRow.setVisibility(View.VISIBLE);
        tempBurstDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the normal-values row, the statistic rows and the sampling row, and hides every burst
     * row and divider. The normal checkmark is on unless the mode is statistics-only. The
     * statistic flags and options are rebuilt from the checkmarks, then the sampling interval and
     * loggingMode are recomputed.
     */
    private void switchToFixedIntervalMode()
    {
        normal.setVisibility(View.VISIBLE);
        if (loggingMode != LoggingModeOptions.LOG_STATS_ONLY)
        {
            normalCheckmark.setVisibility(View.VISIBLE);
            options.toggleNormalMode(true, hobo.getModelNumber());
        }
        else
        {
            normalCheckmark.setVisibility(View.GONE);
            options.toggleNormalMode(false, hobo.getModelNumber());
        }
        normalModeSpacer.setVisibility(View.VISIBLE);
        statsMax.setVisibility(View.VISIBLE);
        statsMaxDivider.setVisibility(View.VISIBLE);
        statsMin.setVisibility(View.VISIBLE);
        statsMinDivider.setVisibility(View.VISIBLE);
        statsAvg.setVisibility(View.VISIBLE);
        statsAvgDivider.setVisibility(View.VISIBLE);
        statsHeader.setVisibility(View.VISIBLE);
        statsStdDev.setVisibility(View.VISIBLE);
        sampling.setVisibility(View.VISIBLE);
        waterDepthBurstRow.setVisibility(View.GONE);
        waterDepthBurstDivider.setVisibility(View.GONE);
        tempBurstRow.setVisibility(View.GONE);
        tempBurstDivider.setVisibility(View.GONE);
        rhBurstDivider.setVisibility(View.GONE);
        rhBurstRow.setVisibility(View.GONE);
        co2BurstRow.setVisibility(View.GONE);
        phBurstRow.setVisibility(View.GONE);
        burstIntervalGroup.setVisibility(View.GONE);
        burstLimitsHeader.setVisibility(View.GONE);
        temp2BurstDivider.setVisibility(View.GONE);
        lightBurstRow.setVisibility(View.GONE);
        logMinimumValue = statsMinCheckmark.getVisibility() == View.VISIBLE;
        logMaximumValue = statsMaxCheckmark.getVisibility() == View.VISIBLE;
        logAverageValue = statsAvgCheckmark.getVisibility() == View.VISIBLE;
        logStdDevValue = statsStdDevCheckmark.getVisibility() == View.VISIBLE;
        options.toggleStats(Stats.MAX, logMaximumValue, hobo.getModelNumber());
        options.toggleStats(Stats.MIN, logMinimumValue, hobo.getModelNumber());
        options.toggleStats(Stats.AVG, logAverageValue, hobo.getModelNumber());
        options.toggleStats(Stats.STD_DEV, logStdDevValue, hobo.getModelNumber());
        setSamplingIntervalValue(propManager.getLaunchProperties(hobo.getSerialNumber()).getLoggingInterval());
        updateLoggingMode();
    }

    /**
     * Normal checked with any statistic gives LOG_CURRENT_AND_STATS, normal alone gives
     * LOG_CURRENT_VALUE, and statistics alone give LOG_STATS_ONLY. With neither checked,
     * loggingMode is left unchanged and validateLoggingModeOptions rejects that state.
     */
    private void updateLoggingMode()
    {
        boolean hasStats = statsMinCheckmark.getVisibility() == View.VISIBLE ||
                statsMaxCheckmark.getVisibility() == View.VISIBLE ||
                statsAvgCheckmark.getVisibility() == View.VISIBLE ||
                statsStdDevCheckmark.getVisibility() == View.VISIBLE;
        if (normalCheckmark.getVisibility() == View.VISIBLE && hasStats)
        {
            loggingMode = LoggingModeOptions.LOG_CURRENT_AND_STATS;
        }
        else if (normalCheckmark.getVisibility() == View.VISIBLE && !hasStats)
        {
            loggingMode = LoggingModeOptions.LOG_CURRENT_VALUE;
        }
        else if (normalCheckmark.getVisibility() != View.VISIBLE && hasStats)
        {
            loggingMode = LoggingModeOptions.LOG_STATS_ONLY;
        }
    }

    /**
     * MX1101 and MX1102 use the ChipCap2 sensor, MX2301A and MX2302A use the SHT31, and every
     * other model falls back to the SHT75.
     */
    private SensorType getRHSensorType()
    {
        SensorType rhType;
        Model modelValue = Model.valueOf(hobo.getModelNumber());
        if (modelValue == Model.MX1101 || modelValue == Model.MX1102)
        {
            rhType = SensorType.GE_CHIPCAP2_RH;
        }
        else if (modelValue == Model.MX2301A || modelValue == Model.MX2302A)
        {
            rhType = SensorType.RH_SENSIRION_SHT31;
        }
        else
        {
            rhType = SensorType.RH_SENSIRION_SHT75;
        }
        return rhType;
    }

    /**
     * Shows the joined validation errors from the static dialogErrorMessage, so that field must be
     * set before show is called.
     */
    public final static class InvalidConfiguration extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(dialogErrorMessage)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    /**
     * Confirms a switch to burst mode, which clears alarms on save and turns off wrap-when-full.
     * The text names whichever of the two applies. Yes records that the warning was accepted and
     * performs the same switch as the burst row's else branch; No leaves the mode unchanged. The
     * hosting activity must be a LoggingModeActivity.
     */
    public static final class BurstWarning extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final LoggingModeActivity activity = (LoggingModeActivity)getActivity();
            List<Sensor> sensors = activity.sensorManager.getSensorList(activity.hobo.getSerialNumber());
            boolean alarmEnabled = false;
            // Uses sensor.hasAlarms(), while the burst row listener checks the high and low alarm
            // flags separately to decide whether to show this dialog at all.
            for (Sensor sensor : sensors)
            {
                alarmEnabled |= sensor.hasAlarms();
            }
            final int title;
            final int message;

            if (alarmEnabled && activity.wrapWhenFull)
            {
                title = R.string.burst_alarm_wrap_warning_title;
                message = R.string.burst_alarm_wrap_warning;
            }
            else if (alarmEnabled)
            {
                title = R.string.burst_alarm_warning_title;
                message = R.string.burst_alarm_warning;
            }
            else
            {
                title = R.string.disable_wrap_title;
                message = R.string.burst_wrap_warning;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, (dialog1, which1) ->
                    {
                        activity.burstWarningShown = true;
                        activity.switchToBurstMode();
                        activity.modeBurstCheckmark.setVisibility(View.VISIBLE);
                        activity.modeFixedCheckmark.setVisibility(View.GONE);
                        activity.options.updateLoggingMode(LoggingMode.BURST, activity.hobo.getModelNumber());
                        dialog1.dismiss();
                    })
                    .setNegativeButton(R.string.no, (dialog1, which1) -> dialog1.dismiss())
                    .create();
        }
    }

    /**
     * Shown from the burst row when no sensor is enabled, because burst limits need at least one
     * active sensor.
     */
    public static final class BurstSensorError extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.burst_sensor_error_title)
                    .setMessage(R.string.burst_sensor_error)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class NoBurstLimitError extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.burst_limit_error)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class BurstIntervalInvalid extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.burst_interval_error)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class BurstIntervalInvalidExplanation extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_logging_interval)
                    .setMessage(R.string.burst_interval_error_message)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class BurstErrors extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.burst_errors)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class LimitError extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.limit_error)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    public static final class IntervalLimitErrors extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.burst_interval_limit_errors)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
        }
    }

    /**
     * Receives duration updates from ConfigurationOptions. runOnUiThread makes sure the labels are
     * touched on the UI thread whichever thread calls back, and runs the update immediately when
     * the callback is already on that thread.
     */
    final class DurationValueUpdater implements ConfigurationOptions.DurationListener
    {
        @Override
        public void onDurationChanged(final long minDuration, final long maxDuration)
        {
            runOnUiThread(() -> DurationUtils.formatDurationValues(minDuration, maxDuration, durationValueOne,
                                                                   durationValueTwo, LoggingModeActivity.this));
        }
    }
}
