/*
 * Shows, read-only, the launch configuration stored for one logger serial number. onCreate builds
 * a custom action bar titled from the extra and routes the up arrow and the bottom bar's data file
 * button back. It then takes the launch properties from DeviceLaunchPropertyManager and fills six
 * text views through the four text helpers. Each sensor from DeviceSensorManager whose type is in
 * GROUP_TYPES gets an injected ConfigDetailsSensorGroup, set up with the logging mode. When no
 * properties exist, the text views keep their layout values and no groups are added.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StopLoggingOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.utilities.ConfigDetailsSensorGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Read-only view of the configuration a logger was launched with: deployment, logging, start and
 * stop settings from its launch properties, then one ConfigDetailsSensorGroup per sensor channel
 * with its alarm or burst limits. Opened from a data file's logger details with "title" and
 * "serial".
 */
public class ConfigurationDetailsActivity extends DefaultHoboActivity {

    /**
     * Returned by getLogger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDetailsActivity.class);

    /**
     * The channel types ConfigDetailsSensorGroup has an icon and a label for; batteries and
     * derived channels get no group.
     */
    private static final Set<SensorType> GROUP_TYPES = EnumSet.of(SensorType.LIGHT,
            SensorType.THERMISTOR, SensorType.SI7051_THERMISTOR, SensorType.WATER_THERMISTOR,
            SensorType.CXTRANSPORT_THERMISTOR, SensorType.ABSOLUTE_PRESSURE,
            SensorType.DIFFERENTIAL_PRESSURE, SensorType.GE_CHIPCAP2_RH,
            SensorType.RH_SENSIRION_SHT75, SensorType.RH_SENSIRION_SHT31, SensorType.PH,
            SensorType.MILLIVOLTS);

    @InjectExtra("title") private String title;
    @InjectExtra("serial") private String serialNumber;

    /**
     * RoboGuice fills these views once setContentView has run, so onCreate reads them only after
     * that call.
     */
    @InjectView(R.id.config_details_label_value) private TextView labelValue;
    @InjectView(R.id.config_details_deployment_value) private TextView deploymentValue;
    @InjectView(R.id.config_details_interval_value) private TextView intervalValue;
    @InjectView(R.id.config_details_mode_value) private TextView modeValue;
    @InjectView(R.id.config_details_start_value) private TextView startValue;
    @InjectView(R.id.config_details_stop_value) private TextView stopValue;
    @InjectView(R.id.config_details_sensor_groups) private LinearLayout sensorGroups;
    @InjectView(R.id.config_details_hobo_bottom_bar_layout) private HoboBottomBar bottomBar;

    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private DeviceSensorManager sensorManager;

    /**
     * SimpleDateFormat is not thread-safe, so each thread builds its own on its first get().
     * getBestDateTimePattern reorders the skeleton's fields for the locale, and its "jj" gives the
     * locale's 12- or 24-hour clock. The start and stop text share this formatter.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            String dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yyyy jj:mm:ss zz");
            return new SimpleDateFormat(dateFormat, Locale.getDefault());
        }
    };

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_details_activity);

        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(title);
        // INVISIBLE rather than GONE keeps the menu slot's space, so the title stays where the
        // layout puts it.
        actionBarLayout.findViewById(R.id.menu_action).setVisibility(View.INVISIBLE);
        // Passing DISPLAY_SHOW_CUSTOM alone clears the other display flags. The up flag is
        // therefore set after this call; calling it the other way round would drop the up arrow.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        bottomBar.registerListeners(R.id.data_file_button, this, false, false);
        // The data files button goes back, like the up arrow.
        bottomBar.setDataFileListButtonListener(new BottomBarReturnOnClickListener());

        final LoggerLaunchProperties properties = propManager.getLaunchProperties(serialNumber);
        if (properties == null) {
            // Nothing was read for this serial in this session or stored before.
            LOG.warn("No launch properties for {}", serialNumber);
            // The early return leaves the layout's default texts and an empty sensor list.
            return;
        }

        labelValue.setText(properties.getLoggerLabel());
        // String.valueOf is needed because setText(int) would treat the number as a resource id.
        deploymentValue.setText(String.valueOf(properties.getDeploymentNumber()));
        intervalValue.setText(getIntervalText(properties));
        modeValue.setText(getModeText(properties));
        startValue.setText(getStartText(properties));
        stopValue.setText(getStopText(properties));

        // Groups appear in the order of the manager's sensor list. Types outside GROUP_TYPES are
        // skipped.
        for (Sensor sensor : sensorManager.getSensorList(serialNumber)) {
            if (GROUP_TYPES.contains(sensor.getSensorType())) {
                ConfigDetailsSensorGroup group = new ConfigDetailsSensorGroup(this, null);
                // Views made in code get no member injection of their own; the group reads the
                // saved units through its injected preferences.
                RoboGuice.getInjector(this).injectMembers(group);
                sensorGroups.addView(group, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                group.setup(sensor, properties.getLoggingMode());
            }
        }
    }

    /**
     * One interval, or each interval with its sample count for variable logging, one per line.
     */
    private String getIntervalText(LoggerLaunchProperties properties) {
        List<LoggingInterval> intervals = properties.getLoggingIntervals();
        // Covers a single interval and an empty list. For an empty list getLoggingInterval returns
        // 0, so the text is Interval(0).
        if (intervals.size() <= 1) {
            return new Interval(properties.getLoggingInterval()).toString();
        }
        StringBuilder text = new StringBuilder();
        for (LoggingInterval interval : intervals) {
            // Puts a newline before every entry but the first, so there is no leading or trailing
            // blank line. Example: entries of 60 s with 100 samples and 300 s with 0 samples give
            // two lines, and only the first gets the samples suffix.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(new Interval(interval.getLoggingInterval()).toString());
            if (interval.getNumberOfSamples() > 0) {
                text.append(" (").append(String.format(getString(R.string.config_details_samples_format),
                        interval.getNumberOfSamples())).append(")");
            }
        }
        return text.toString();
    }

    /**
     * The mode, and for the statistics and burst modes their sampling or burst interval.
     */
    private String getModeText(LoggerLaunchProperties properties) {
        LoggingModeOptions mode = properties.getLoggingMode();
        String text = getString(mode.getLookupCode());
        // An extra line appears only for the statistics and burst modes with a sampling interval
        // above 0. Burst mode labels it the burst interval and both statistics modes label it the
        // sampling interval. Example: LOG_STATS_ONLY with 10 gives the mode label, a newline, the
        // sampling label, ": " and Interval(10).
        if (mode != LoggingModeOptions.LOG_CURRENT_VALUE && properties.getSamplingInterval() > 0) {
            text = text + "\n" + getString(mode == LoggingModeOptions.LOG_CURRENT_WITH_BURST
                    ? R.string.burst_interval : R.string.statistics_sampling_interval)
                    + ": " + new Interval(properties.getSamplingInterval()).toString();
        }
        return text;
    }

    private String getStartText(LoggerLaunchProperties properties) {
        StartLoggingOptions startOption = properties.getStartOptions();
        String text = getString(startOption.getLookupCode());
        // The date line is added only for on-date and after-elapsed starts, and only once a start
        // date is set. Every other start option shows its label alone.
        if ((startOption == StartLoggingOptions.START_ON_DATE_TIME || startOption == StartLoggingOptions.START_AFTER_ELAPSED)
                && properties.getStartDate() != null) {
            text = text + "\n" + OnsetUtil.formatRangeDate(dateFormatter.get().format(properties.getStartDate().toDate()));
        }
        return text;
    }

    /**
     * The same lines the configure screen shows for its stop row.
     */
    private String getStopText(LoggerLaunchProperties properties) {
        List<String> lines = new ArrayList<>();
        // The first line always states the memory behaviour: wrapping never stops, otherwise
        // logging stops when memory is full.
        lines.add(getString(properties.isWrapWhenFull() ? R.string.stop_option_never : R.string.stop_option_filled));
        if (properties.isStopWithButton()) {
            lines.add(getString(R.string.stop_option_button));
        }
        if (properties.isRestartWithButton()) {
            lines.add(getString(R.string.restart_button));
        }
        // A stop date is shown only with the on-date option and a non-null date. The after-elapsed
        // option formats stopAfterElapsedTime in seconds instead. Example: no wrapping, stop by
        // button and after 3600 s gives three lines.
        if (properties.getStopOptions() == StopLoggingOptions.STOP_ON_DATE_TIME && properties.getStopDate() != null) {
            lines.add(String.format(getString(R.string.stop_option_on_date_format),
                    dateFormatter.get().format(properties.getStopDate().toDate())));
        } else if (properties.getStopOptions() == StopLoggingOptions.STOP_AFTER_ELAPSED) {
            lines.add(String.format(getString(R.string.stop_option_after_duration_format),
                    new Interval(properties.getStopAfterElapsedTime()).toString()));
        }
        // Joins the lines with newlines and no trailing separator.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(line);
        }
        return text.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // The transition is set after onBackPressed so the closing screen slides out to
                // the right.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                handled = true;
                break;
            default:
                // Every other item goes to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Non-static so it can call this activity's onBackPressed. It backs out with the same slide as
     * the up arrow.
     */
    public class BottomBarReturnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
