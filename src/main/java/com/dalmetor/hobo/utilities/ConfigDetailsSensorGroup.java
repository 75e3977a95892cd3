package com.dalmetor.hobo.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.SampleDuration;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;

/**
 * <p> Groups the limits and values associated with a sensor channel in the configuration details <p/>
 */
public class ConfigDetailsSensorGroup extends RelativeLayout {

    /**
     * Read only for the saved units used to format limit values.
     */
    @Inject
    private UserPreferences prefManager;

    // shared view variables
    private ImageView channelIcon;
    private TextView channelLabel;
    private Switch channelToggle;

    // view variables about limits
    private ImageView channelLimitsIcon;
    private TextView channelHighLimitLabel;
    private TextView channelHighLimitValue;
    private TextView channelLowLimitLabel;
    private TextView channelLowLimitValue;

    // view variables about raise alarm
    private TextView channelRaiseAfterLabel;
    private TextView channelRaiseAfterValue;

    /**
     * <p> Sensor channel group constructor</p>
     *
     * @param context used to inflate any view elements
     * @param attrs   used to inflate any view elements
     */
    public ConfigDetailsSensorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this group, so the lookups below search its children; an id missing from
        // the layout leaves that field null.
        li.inflate(R.layout.config_details_sensor_group, this);

        this.channelIcon = (ImageView) this.findViewById(R.id.channel_icon);
        this.channelLabel = (TextView) this.findViewById(R.id.channel_sensor_label);
        this.channelToggle = (Switch) this.findViewById(R.id.channel_sensor_toggle);
        this.channelLimitsIcon = (ImageView) this.findViewById(R.id.channel_limits_icon);
        this.channelHighLimitLabel = (TextView) this.findViewById(R.id.channel_high_limit_label);
        this.channelHighLimitValue = (TextView) this.findViewById(R.id.channel_high_limit_value);
        this.channelLowLimitLabel = (TextView) this.findViewById(R.id.channel_low_limit_label);
        this.channelLowLimitValue = (TextView) this.findViewById(R.id.channel_low_limit_value);
        this.channelRaiseAfterLabel = (TextView) this.findViewById(R.id.channel_raise_after_label);
        this.channelRaiseAfterValue = (TextView) this.findViewById(R.id.channel_raise_after_value);
    }

    /**
     * <p> Sets the visual elements for configuration details channels </p>
     *
     * @param sensor      sensor to be used to create elements.
     * @param launchModes captures the required display of sensor channel information
     */
    public void setup(Sensor sensor, LoggerLaunchProperties.LoggingModeOptions launchModes) {

        // Set on every call so a group hidden earlier shows again when reused.
        setVisibility(View.VISIBLE);

        setSensorIconAndLabel(sensor);

        // show toggle state (active/inactive)
        channelToggle.setClickable(false);
        // The switch only reports state here; manualSwitchToggle is the way to change it from
        // code.
        channelToggle.setChecked(sensor.isSensorEnabled());

        // show high and low fields if burst logging with burst limits or, outside burst, if there is an alarm
        channelHighLimitLabel.setVisibility((isBurst(launchModes) ? sensor.hasBurstLimits() : sensor.hasAlarms()) ?
                VISIBLE : GONE);
        // All four limit views share one condition and must stay in step. In burst mode a sensor
        // with alarms but no burst limits hides them, since their text is set only when burst
        // limits exist.
        channelHighLimitValue.setVisibility((isBurst(launchModes) ? sensor.hasBurstLimits() : sensor.hasAlarms()) ?
                VISIBLE : GONE);
        channelLowLimitLabel.setVisibility((isBurst(launchModes) ? sensor.hasBurstLimits() : sensor.hasAlarms()) ?
                VISIBLE : GONE);
        channelLowLimitValue.setVisibility((isBurst(launchModes) ? sensor.hasBurstLimits() : sensor.hasAlarms()) ?
                VISIBLE : GONE);

        // show the alarm after field if there should be an alarm and not in burst
        channelRaiseAfterLabel.setVisibility(!isBurst(launchModes) && sensor.hasAlarms() ? VISIBLE : GONE);
        // In burst mode the raise-after views stay hidden even when the sensor has alarms.
        channelRaiseAfterValue.setVisibility(!isBurst(launchModes) && sensor.hasAlarms() ? VISIBLE : GONE);

        // show the limits icon only if the sensor supports alarms
        channelLimitsIcon.setVisibility(sensorSupportsAlarms(sensor) ? View.VISIBLE : View.GONE);

        // if the logging mode uses burst
        if (isBurst(launchModes)) {

            // set the burst icon states and label depending on whether burst is enabled or disabled
            channelLimitsIcon.setImageResource(
                    sensor.hasBurstLimits() ? R.drawable.burst : R.drawable.burst_disabled);

            // Burst labels are the resource text plus a colon; alarm labels below use their
            // resources as they are.
            if (sensor.hasBurstLimits()) {
                channelHighLimitLabel.setText(String.format("%s%s",
                        getContext().getString(R.string.burst_high_limit),
                        ":"));

                channelLowLimitLabel.setText(String.format("%s%s",
                        getContext().getString(R.string.burst_low_limit),
                        ":"));

                // Units are read from preferences on each call, so a later units change shows on
                // the next setup.
                channelHighLimitValue.setText(sensor.getBurstHighLimitDisplayValue(prefManager.getSavedUnits()));

                channelLowLimitValue.setText(sensor.getBurstLowLimitDisplayValue(prefManager.getSavedUnits()));
            }
        } else {
            // else this sensor is not in burst mode, so it will act as an alarm

            channelLimitsIcon.setImageResource(
                    sensor.hasAlarms() ? R.drawable.alarm_enabled : R.drawable.alarm_disabled);

            // Text is written only when alarms exist; otherwise hidden views keep their old text.
            if (sensor.hasAlarms()) {
                channelHighLimitLabel.setText(R.string.ro_high_alarm_label);
                channelLowLimitLabel.setText(R.string.ro_low_alarm_label);

                channelHighLimitValue.setText(sensor.getAlarmHighLimitDisplayValue(prefManager.getSavedUnits()));
                channelLowLimitValue.setText(sensor.getAlarmLowLimitDisplayValue(prefManager.getSavedUnits()));
                channelRaiseAfterValue.setText(getRaiseAfterText(sensor));
            }
        }
    }

    /**
     * <p> Checks to see if the loggers launch modes is considering burst logging rates. </p>
     *
     * @param launchModes logging modes, defined in {@link LoggerLaunchProperties.LoggingModeOptions}.
     * @return true if loggers launch modes is considering burst, false if not.
     */
    private boolean isBurst(LoggerLaunchProperties.LoggingModeOptions launchModes) {
        // Only LOG_CURRENT_WITH_BURST counts; any other mode, null included, takes the alarm path.
        return launchModes == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST;
    }

    /**
     * <p> Helper method to format the raise after text. </p>
     *
     * @return Returns the formatted raised after text.
     */
    private String getRaiseAfterText(Sensor theSensor) {
        // The hours part appears only when non-zero; the minutes part always appears. The result
        // always starts with one space.
        SampleDuration sampleDuration = new SampleDuration();
        sampleDuration.setSecondsDuration(theSensor.getSecondsBeforeAlarmTrips());

        StringBuilder raiseAfterDisplay = new StringBuilder(" ");
        if (sampleDuration.getHoursDuration() > 0) {
            raiseAfterDisplay.append(
                    getContext().getString(R.string.raise_alarm_samples_hours_label, sampleDuration.getHoursDuration())).append(" ");
        }

        // Any action other than TRIP_ALARM_CONSECUTIVE gets the cumulative wording.
        if (theSensor.getTripAlarmAction() == Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE) {
            raiseAfterDisplay.append(
                    getContext().getString(R.string.raise_alarm_consecutive_samples_minutes_label, sampleDuration.getMinutesDuration()));
        } else {
            raiseAfterDisplay.append(
                    getContext().getString(R.string.raise_alarm_cumulative_samples_minutes_label, sampleDuration.getMinutesDuration()));
        }
        return raiseAfterDisplay.toString();
    }

    /**
     * <p> Sets the channel icon and label depending on the {@link SensorType} provided.</p>
     *
     * @param sensor sensor to be used to setup icon and label.
     */
    private void setSensorIconAndLabel(Sensor sensor) {
        // The four thermistor types share the temperature icon and label, and the three RH types
        // share humidity. Types with no case leave the icon and label as the layout or an earlier
        // setup left them.
        switch (sensor.getSensorType()) {

            case LIGHT:
                channelIcon.setImageResource(R.drawable.light_icon);
                channelLabel.setText(R.string.light_name);
                break;

            case THERMISTOR:
            case SI7051_THERMISTOR:
            case WATER_THERMISTOR:
            case CXTRANSPORT_THERMISTOR:
                channelIcon.setImageResource(R.drawable.thermometer);
                channelLabel.setText(R.string.temperature);
                break;

            case ABSOLUTE_PRESSURE:
                channelIcon.setImageResource(R.drawable.absolute_pressure_sensor);
                channelLabel.setText(R.string.abs_pres_name);
                break;

            case DIFFERENTIAL_PRESSURE:
                channelIcon.setImageResource(R.drawable.differential_pressure_sensor);
                channelLabel.setText(R.string.diff_pres_name);
                break;

            case GE_CHIPCAP2_RH:
            case RH_SENSIRION_SHT75:
            case RH_SENSIRION_SHT31:
                channelIcon.setImageResource(R.drawable.rh);
                channelLabel.setText(R.string.humidity);
                break;

            case PH:
                channelIcon.setImageResource(R.drawable.ph_icon);
                channelLabel.setText(R.string.pH_short_name);
                break;

            case MILLIVOLTS:
                channelIcon.setImageResource(R.drawable.mv_icon);
                channelLabel.setText(R.string.millivolt_name);
                break;

            default:
        }
    }

    private boolean sensorSupportsAlarms(Sensor sensor) {
        // Only absolute pressure is excluded; every other type, even one with no icon case, counts
        // as supporting alarms.
        return sensor.getSensorType() != SensorType.ABSOLUTE_PRESSURE;
    }

    public void manualSwitchToggle(boolean state) {
        // Changes only what the switch shows; the Sensor passed to setup is not updated.
        channelToggle.setChecked(state);
    }

}
