/*
 * Builds one row of a sensor configuration list, with an icon, labels, an enable switch and two
 * status icons, filled in by setup for a given Sensor and logging mode. Toggling the switch runs
 * updateSensor. It writes the enabled flag onto the Sensor, clears the sensor's alarm and burst
 * limits when it is turned off (except for pH), refreshes the icons and then emits on
 * switchToggled. Tapping the row emits the sensor's current enabled state on rowClicked. Icon
 * visibility in both paths comes from sensorSupportsAlarms and isBurst, and setup must run before
 * the switch or the row does anything.
 */
package com.dalmetor.hobo.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.device.config.ConfigurationOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;

import rx.Observable;
import rx.subjects.PublishSubject;

import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY;

public class ConfigureSensorGroup extends RelativeLayout {

    @Inject private ConfigurationOptions options;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private DeviceSensorManager sensorManager;

    /**
     * PublishSubject emits only to subscribers present at the time, so a caller subscribing after
     * a toggle never sees that toggle.
     */
    private final PublishSubject<Boolean> switchToggled = PublishSubject.create();
    private final PublishSubject<Boolean> rowClicked = PublishSubject.create();

    private ImageView sensorIcon;
    private TextView sensorLabel;
    private TextView sensorSubLabel;
    private Switch sensorToggle;
    private ImageView limitsIcon;
    private ImageView navDeeperIcon;

    public ConfigureSensorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children to this view, which is why the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.config_sensor_group, this);

        sensorIcon = (ImageView) findViewById(R.id.sensor_icon);
        sensorLabel = (TextView) findViewById(R.id.sensor_label);
        sensorSubLabel = (TextView) findViewById(R.id.sensor_sub_label);
        sensorToggle = (Switch) findViewById(R.id.sensor_toggle);
        limitsIcon = (ImageView) findViewById(R.id.limits_icon);
        navDeeperIcon = (ImageView) findViewById(R.id.sensor_nav_deeper_icon);
    }

    // Observables
    public Observable<Boolean> switchToggled(){
        // Exposed as Observable so callers can subscribe but not push values; it emits the new
        // checked state after updateSensor has already changed the Sensor.
        return switchToggled;
    }
    public Observable<Boolean> rowClicked(){
        // Emits the sensor's enabled state at the moment of the tap, not its state when setup ran.
        return rowClicked;
    }

    /**
     * Perform the initial setup of each row. Makes the View visible, sets the sensor icon and
     * labels, the limits and navigation icons, and hooks up the toggle switch and row click.
     *
     * @param sensor - the Sensor object that this row represents
     * @param loggingMode - the current LoggingModeOption
     */
    public void setup(Sensor sensor, LoggingModeOptions loggingMode){
        setVisibility(View.VISIBLE);
        setSensorIconAndLabel(sensor);

        // If sensor does not have alarms, hide limits icon
        limitsIcon.setVisibility(sensorSupportsAlarms(sensor, loggingMode) ? View.VISIBLE : View.GONE);
        // Hide the deeper nav arrow icon in burst mode, and outside it where a tap opens nothing
        navDeeperIcon.setVisibility((sensorSupportsAlarms(sensor, loggingMode) && !isBurst(loggingMode)) ? View.VISIBLE : View.GONE);

        // Set the limitsIcon image resource. Special case for burst
        if(loggingMode == LOG_CURRENT_WITH_BURST){
            // In burst mode the icon shows whether the sensor has burst limits, and the arrow is
            // hidden whatever the sensor type.
            limitsIcon.setImageResource(sensor.hasBurstLimits() ? R.drawable.burst : R.drawable.burst_disabled);
            navDeeperIcon.setVisibility(GONE);
        } else {
            // Example: an absolute pressure sensor outside burst mode gets its limits icon hidden
            // above but its arrow shown below; a differential pressure sensor in LOG_STATS_ONLY
            // gets both hidden.
            limitsIcon.setImageResource(sensor.hasAlarms() ? R.drawable.alarm_enabled : R.drawable.alarm_disabled);
            // Absolute pressure has no alarms, but its row opens the water level reference.
            navDeeperIcon.setVisibility(sensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE
                    || sensorSupportsAlarms(sensor, loggingMode) ? VISIBLE : GONE);
        }

        // The checked state is set before the listener below is attached, so that listener does
        // not run updateSensor or emit for the initial value.
        sensorToggle.setChecked(sensor.isSensorEnabled());
        sensorToggle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // sensor and loggingMode are captured from this setup call, so every later toggle
                // acts on them.
                updateSensor(sensor, isChecked, loggingMode);
            }
        });

        // setOnClickListener also makes the view clickable, so after setup the row reacts to taps
        // until updateSensor changes its clickability.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rowClicked.onNext(sensor.isSensorEnabled());
            }
        });
    }

    /**
     * Enables or disables the toggle switch.
     *
     * @param enable - if true enable else disable the toggle
     */
    public void setSwitchEnabled(boolean enable){
        // Only the switch is affected; its checked state and the row click stay as they are.
        sensorToggle.setEnabled(enable);
    }

    /**
     * Unlike setSwitchEnabled, this changes the checked state. If the new state differs from the
     * current one, the listener from setup runs updateSensor and switchToggled emits, just as for
     * a user tap.
     */
    public void manualSwitchToggle(boolean enable){
        sensorToggle.setChecked(enable);
    }

    /**
     * Update a Sensor when toggled
     *
     * @param sensor - the Sensor
     * @param isChecked - true when enabled, false when disabled
     * @param loggingMode - the current LoggingMode
     */
    private void updateSensor(Sensor sensor, boolean isChecked, LoggingModeOptions loggingMode){

        // After a toggle the row is clickable only while the switch is on, so rowClicked then
        // fires only for an enabled sensor.
        setClickable(isChecked);
        sensor.setSensorEnabled(isChecked);
        // Turning a sensor off clears all its alarm and burst limit flags except for pH sensors.
        // Turning it back on does not restore them, and the disabled icon image set here stays
        // until setup runs again.
        if(!isChecked && sensor.getSensorType() != SensorType.PH){
            sensor.setHighAlarmEnabled(false);
            sensor.setLowAlarmEnabled(false);
            sensor.setBurstHighLimitEnabled(false);
            sensor.setBurstLowLimitEnabled(false);
            // The cast relies on a sensor of type DIFFERENTIAL_PRESSURE being a
            // SensorDifferentialPressure; its limit display values are marked absent along with
            // the alarms.
            if( sensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE){
                ((SensorDifferentialPressure)sensor).setAlarmHighLimitDisplayValuePresent(false);
                ((SensorDifferentialPressure)sensor).setAlarmLowLimitDisplayValuePresent(false);
            }
            // If sensor is not checked, set alarm icon to disabled
            limitsIcon.setImageResource(isBurst(loggingMode) ? R.drawable.burst_disabled : R.drawable.alarm_disabled);
        }

        // Unlike in setup, visibility here also requires the switch to be on, so turning a sensor
        // off hides both icons.
        limitsIcon.setVisibility(isChecked && sensorSupportsAlarms(sensor, loggingMode) ? View.VISIBLE : View.GONE);
        // This is the arrow rule from setup, gated by the switch: an absolute pressure sensor with
        // the switch on outside burst gets VISIBLE, and any sensor in burst mode gets GONE.
        navDeeperIcon.setVisibility(isChecked && !isBurst(loggingMode) && (sensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE
                || sensorSupportsAlarms(sensor, loggingMode)) ? View.VISIBLE : View.GONE);

        // Emitted last, so subscribers see the Sensor and the icons already updated.
        switchToggled.onNext(isChecked);
    }

    /**
     * False for absolute pressure in every mode, and for differential pressure only in
     * LOG_STATS_ONLY; every other type, pH included, counts as supporting alarms.
     */
    private boolean sensorSupportsAlarms(Sensor sensor, LoggingModeOptions loggingMode){
        return  sensor.getSensorType() != SensorType.ABSOLUTE_PRESSURE &&
                !(sensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE && loggingMode == LOG_STATS_ONLY);
    }

    private boolean isBurst(LoggingModeOptions loggingModeOptions){
        return loggingModeOptions == LOG_CURRENT_WITH_BURST;
    }

    private void setSensorIconAndLabel(Sensor sensor){

        // Types with no case here leave the layout's icon and text as inflated; only absolute
        // pressure, water thermistor and differential pressure set sub label text, and the other
        // listed types hide it.
        switch(sensor.getSensorType()){
            case ABSOLUTE_PRESSURE:
                sensorIcon.setImageResource(R.drawable.absolute_pressure_sensor);
                sensorLabel.setText(R.string.abs_pres_name);
                sensorSubLabel.setText(R.string.abs_pres_sensor_label_dependcy);
                break;
            case WATER_THERMISTOR:
                sensorIcon.setImageResource(R.drawable.thermometer);
                sensorLabel.setText(R.string.temperature);
                sensorSubLabel.setText(R.string.water_temp_sensor_label_dependcy);
                break;
            case THERMISTOR:
            // These thermistor types fall through to share one icon and label.
            case SI7051_THERMISTOR:
            case CXTRANSPORT_THERMISTOR:
                sensorIcon.setImageResource(R.drawable.thermometer);
                sensorLabel.setText(R.string.temperature);
                sensorSubLabel.setVisibility(GONE);
                break;
            case GE_CHIPCAP2_RH:
            case RH_SENSIRION_SHT75:
            case RH_SENSIRION_SHT31:
                sensorIcon.setImageResource(R.drawable.rh);
                sensorLabel.setText(R.string.humidity);
                sensorSubLabel.setVisibility(GONE);
                break;
            case PH:
                sensorIcon.setImageResource(R.drawable.ph_icon);
                sensorLabel.setText(R.string.pH_short_name);
                sensorSubLabel.setVisibility(GONE);
                break;
            case LIGHT:
                sensorIcon.setImageResource(R.drawable.light_icon);
                sensorLabel.setText(R.string.light_name);
                sensorSubLabel.setVisibility(GONE);
                break;
            case DIFFERENTIAL_PRESSURE:
                sensorIcon.setImageResource(R.drawable.differential_pressure_sensor);
                sensorLabel.setText(R.string.diff_pres_name);
                sensorSubLabel.setText(R.string.diff_pres_sensor_label_dependcy);
                break;
            case CARBON_DIOXIDE:
                sensorIcon.setImageResource(R.drawable.co2);
                sensorLabel.setText(R.string.co2);
                sensorSubLabel.setVisibility(GONE);
                break;
        }
    }
}
