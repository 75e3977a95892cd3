package com.dalmetor.hobo.device.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.MaintainAlarmOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.utilities.ConfigureSensorGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY;

/**
 * The sensors and alarms section of the launch screen: one ConfigureSensorGroup row per
 * configurable sensor, the audible alarm switch and the "keep alarm until" choice. Like the other
 * sections it edits the shared sensors and launch properties as each control changes, so save()
 * has nothing left to write.
 */
public final class ConfigureAlarmsFragment extends RoboFragment implements Form {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigureAlarmsFragment.class);

    /**
     * The sensor types ConfigureSensorGroup can show; batteries and derived channels get no row.
     */
    private static final Set<SensorType> ROW_TYPES = EnumSet.of(SensorType.ABSOLUTE_PRESSURE,
            SensorType.WATER_THERMISTOR, SensorType.THERMISTOR, SensorType.SI7051_THERMISTOR,
            SensorType.CXTRANSPORT_THERMISTOR, SensorType.GE_CHIPCAP2_RH, SensorType.RH_SENSIRION_SHT75,
            SensorType.RH_SENSIRION_SHT31, SensorType.PH, SensorType.LIGHT,
            SensorType.DIFFERENTIAL_PRESSURE, SensorType.CARBON_DIOXIDE);

    /**
     * On the MX2001 these three give the water level together (each row's sub label says so), so
     * they are switched on and off as one.
     */
    private static final Set<SensorType> WATER_LEVEL_TYPES = EnumSet.of(SensorType.WATER_THERMISTOR,
            SensorType.ABSOLUTE_PRESSURE, SensorType.DIFFERENTIAL_PRESSURE);

    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private DeviceSensorManager sensorManager;

    @Inject
    private ConfigurationOptions options;

    @InjectView(R.id.alarm_sensor_rows)
    private LinearLayout sensorRows;

    @InjectView(R.id.alarm_options_group)
    private View alarmOptions;

    @InjectView(R.id.audible_alarm_switch)
    private Switch audibleAlarm;

    @InjectView(R.id.maintain_alarm_row)
    private View maintainAlarmRow;

    @InjectView(R.id.maintain_alarm_value)
    private TextView maintainAlarmValue;

    /**
     * Made on each resume for that resume's rows, and unsubscribed in onPause.
     */
    private CompositeSubscription subscriptions;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.configure_alarms, container, false);
    }

    /**
     * Rows are rebuilt on every resume, so alarms set in a limit picker show when it returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscriptions = new CompositeSubscription();
        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        final LoggingModeOptions loggingMode = properties.getLoggingMode();
        final boolean isMX2001 = Model.valueOf(hobo.getModelNumber()) == Model.MX2001;
        final List<Sensor> sensors = sensorManager.getSensorList(hobo.getSerialNumber());
        final List<ConfigureSensorGroup> waterLevelRows = new ArrayList<>();

        sensorRows.removeAllViews();
        for (int index = 0; index < sensors.size(); index++) {
            final Sensor sensor = sensors.get(index);
            if (!ROW_TYPES.contains(sensor.getSensorType())) {
                continue;
            }
            final int sensorIndex = index;
            final ConfigureSensorGroup row = new ConfigureSensorGroup(getActivity(), null);
            sensorRows.addView(row);
            row.setup(sensor, loggingMode);
            row.setClickable(sensor.isSensorEnabled());
            if (isMX2001 && WATER_LEVEL_TYPES.contains(sensor.getSensorType())) {
                waterLevelRows.add(row);
            }

            // The index is the sensor's position in the manager's list, as ConfigureDeviceActivity
            // passes it.
            subscriptions.add(row.switchToggled().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean enabled) {
                    options.toggleSensor(sensor.getSensorType(), sensorIndex, enabled,
                            hobo.getModelNumber(), sensor.getSensorBitSize());
                    if (waterLevelRows.contains(row)) {
                        // Only a changed switch fires, so this settles after one pass.
                        for (ConfigureSensorGroup other : waterLevelRows) {
                            other.manualSwitchToggle(enabled);
                        }
                    }
                    showAlarmOptions();
                }
            }));
            subscriptions.add(row.rowClicked().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean enabled) {
                    if (enabled) {
                        openSensorScreen(sensor, sensorIndex, loggingMode);
                    }
                }
            }));
        }

        // The checked state is set before the listener is attached, so showing the saved state
        // writes nothing.
        audibleAlarm.setOnCheckedChangeListener(null);
        audibleAlarm.setChecked(properties.isChirpOnAlarm());
        audibleAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> properties.setChirpOnAlarm(isChecked));

        maintainAlarmValue.setText(properties.getMaintainAlarmOptions().getLookupCode());
        maintainAlarmRow.setOnClickListener(v ->
                MaintainAlarmDialog.create(properties.getMaintainAlarmOptions())
                        .show(getChildFragmentManager(), "maintain_alarm_dialog"));

        showAlarmOptions();
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.unsubscribe();
    }

    /**
     * The audible and "keep alarm until" settings matter only once a sensor has an alarm.
     */
    private void showAlarmOptions() {
        alarmOptions.setVisibility(sensorManager.doesLoggerHaveAlarms(hobo.getSerialNumber()) ? View.VISIBLE : View.GONE);
    }

    final void setMaintainAlarmOption(MaintainAlarmOptions option) {
        propManager.getLaunchProperties(hobo.getSerialNumber()).setMaintainAlarmOptions(option);
        maintainAlarmValue.setText(option.getLookupCode());
    }

    /**
     * Opens the screen that sets this sensor's alarms. Burst limits are set on the logging mode
     * screen, so in burst mode only the CO2 and water level settings open from here.
     */
    private void openSensorScreen(Sensor sensor, int sensorIndex, LoggingModeOptions loggingMode) {
        final boolean burst = loggingMode == LOG_CURRENT_WITH_BURST;
        Intent intent = null;
        switch (sensor.getSensorType()) {
            case THERMISTOR:
            case WATER_THERMISTOR:
            case SI7051_THERMISTOR:
            case CXTRANSPORT_THERMISTOR:
                if (!burst) {
                    intent = new Intent(getActivity(), TemperatureLimitPickerActivity.class);
                    // The MX2303 has two temperature channels; the picker takes the second from
                    // list position 1.
                    intent.putExtra("isSecondSensor",
                            Model.valueOf(hobo.getModelNumber()) == Model.MX2303 && sensorIndex > 0);
                }
                break;
            case GE_CHIPCAP2_RH:
            case RH_SENSIRION_SHT75:
            case RH_SENSIRION_SHT31:
                if (!burst) {
                    intent = new Intent(getActivity(), HumidityLimitPickerActivity.class);
                    intent.putExtra("sensorType", sensor.getSensorType());
                }
                break;
            case LIGHT:
                if (!burst) {
                    intent = new Intent(getActivity(), LightLimitPickerActivity.class);
                }
                break;
            case PH:
                if (!burst) {
                    intent = new Intent(getActivity(), PHLimitPickerActivity.class);
                }
                break;
            case DIFFERENTIAL_PRESSURE:
                // Stats-only logging has no water level alarms.
                if (!burst && loggingMode != LOG_STATS_ONLY) {
                    intent = new Intent(getActivity(), DifferentialPressureLimitPickerActivity.class);
                }
                break;
            case CARBON_DIOXIDE:
                intent = new Intent(getActivity(), CO2SensorConfigActivity.class);
                intent.putExtra("device", hobo);
                startActivity(intent);
                return;
            case ABSOLUTE_PRESSURE:
                // No alarms of its own; its row leads to the water level reference it feeds.
                intent = new Intent(getActivity(), WaterParametersActivity.class);
                intent.putExtra("serial", hobo.getSerialNumber());
                intent.putExtra("configuring", true);
                intent.putExtra("updating", false);
                intent.putExtra("datafile", false);
                intent.putExtra("low_battery", false);
                intent.putExtra("datafile_name", "");
                startActivity(intent);
                return;
            default:
                break;
        }
        if (intent != null) {
            LOG.debug("Opening alarm limits for {}", sensor.getSensorType());
            intent.putExtra("device", hobo);
            intent.putExtra("loggingMode", loggingMode.name());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void save() {
        // no-op: every change is already in the sensors and launch properties.
    }

    /**
     * Picks how long a tripped alarm stays on. The current choice travels in the arguments so it
     * survives the framework recreating the dialog.
     */
    public static final class MaintainAlarmDialog extends DialogFragment {

        public static MaintainAlarmDialog create(MaintainAlarmOptions current) {
            MaintainAlarmDialog dialog = new MaintainAlarmDialog();
            Bundle args = new Bundle();
            args.putInt("current", current.ordinal());
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MaintainAlarmOptions[] choices = MaintainAlarmOptions.values();
            String[] labels = new String[choices.length];
            for (int i = 0; i < choices.length; i++) {
                labels[i] = getString(choices[i].getLookupCode());
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.maintain_alarm_label)
                    .setSingleChoiceItems(labels, getArguments().getInt("current"), (dialog, which) -> {
                        ((ConfigureAlarmsFragment) getParentFragment()).setMaintainAlarmOption(choices[which]);
                        dialog.dismiss();
                    })
                    .create();
        }
    }
}
