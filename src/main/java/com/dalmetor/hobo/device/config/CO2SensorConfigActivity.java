/*
 * Lets the user review and edit the CO2 sensor of the device passed in the "device" extra, then
 * either keep or discard the changes. On first creation it looks the sensor up in sensorManager by
 * serial number, keeps a copy in originalCO2Sensor, and sets the manual and auto check marks from
 * the sensor's calibration. On recreation it restores that copy and the check marks from the saved
 * Bundle instead. The alarm and altitude rows open other screens, and onResume re-reads the sensor
 * from the manager to refresh the alarm icon and altitude text. Done writes the checked
 * calibration to the sensor and finishes; Cancel, the home item and system back put the original
 * copy back into the manager.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class CO2SensorConfigActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(CO2SensorConfigActivity.class);

    /**
     * The HOBO device
     */
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @InjectView(R.id.co2_alarm_config_row)
    private View alarmRow;

    @InjectView(R.id.co2_altitude_config_row)
    private View altitudeRow;

    @InjectView(R.id.co2_manual_calibration_row)
    private View manualRow;

    @InjectView(R.id.co2_auto_calibration_row)
    private View autoRow;

    @InjectView(R.id.co2_altitude_setting)
    private TextView altitudeSetting;

    @InjectView(R.id.co2_limits_icon)
    private ImageView alarmEnabledIcon;

    /**
     * Until Done is pressed, the visibility of these two check marks is the only record of the
     * chosen calibration; onSaveInstanceState keeps it across recreation.
     */
    @InjectView(R.id.co2_manual_calibration_check)
    private ImageView manualCheck;

    @InjectView(R.id.co2_auto_calibration_check)
    private ImageView autoCheck;

    /**
     * Copy of the sensor taken before any edits; onBackPressed puts it back into sensorManager so
     * that leaving without Done discards changes.
     */
    private SensorCarbonDioxide originalCO2Sensor;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private DeviceSensorManager sensorManager;

    /**
     * Sensor instance held by sensorManager; it is fetched again in onResume so the displayed
     * values match the manager after returning from another screen.
     */
    private SensorCarbonDioxide co2Sensor;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // The home item goes through onBackPressed so it reverts the sensor just as Cancel and
            // system back do.
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        // Replaces whatever CO2 sensor the manager now holds with the snapshot, discarding edits
        // made while this screen was open.
        sensorManager.replaceSensorByType(hobo.getSerialNumber(),
                originalCO2Sensor, SensorType.CARBON_DIOXIDE);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The unsaved check choices and the snapshot are both kept, so a recreated activity still
        // reverts to the pre-edit sensor rather than to a copy of an already edited one.
        outState.putBoolean("manual_calibration_set", manualCheck.getVisibility() == View.VISIBLE);
        outState.putBoolean("auto_calibration_set", autoCheck.getVisibility() == View.VISIBLE);
        outState.putParcelable("sensor", originalCO2Sensor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co2_sensor_config);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.co2_sensor_config);

        TextView menuAction = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menuAction.setText(R.string.done);
        menuAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave();
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast assumes the manager returns a SensorCarbonDioxide for the CARBON_DIOXIDE type.
        co2Sensor = (SensorCarbonDioxide) sensorManager.getSensorByType(hobo.getSerialNumber(),
                SensorType.CARBON_DIOXIDE);

        // Only on first creation is a fresh snapshot taken. BOTH shows both marks, AUTO shows only
        // the auto mark and MANUAL only the manual mark; any other value leaves both as the layout
        // sets them.
        if (savedInstanceState == null) {
            originalCO2Sensor = co2Sensor.copySensor();

            SensorCarbonDioxide.CO2Calibration calibration = co2Sensor.getCalibration();

            if (calibration == SensorCarbonDioxide.CO2Calibration.BOTH) {
                manualCheck.setVisibility(View.VISIBLE);
                autoCheck.setVisibility(View.VISIBLE);
            } else if (calibration == SensorCarbonDioxide.CO2Calibration.AUTO) {
                autoCheck.setVisibility(View.VISIBLE);
            } else if (calibration == SensorCarbonDioxide.CO2Calibration.MANUAL) {
                manualCheck.setVisibility(View.VISIBLE);
            }
        } else {
            // The saved copy is used here instead of copying co2Sensor, which may already carry
            // edits made before recreation.
            originalCO2Sensor = savedInstanceState.getParcelable("sensor");
            manualCheck.setVisibility(savedInstanceState.getBoolean("manual_calibration_set") ? View.VISIBLE
                    : View.GONE);
            autoCheck.setVisibility(savedInstanceState.getBoolean("auto_calibration_set") ? View.VISIBLE
                    : View.GONE);
        }

        // The logging mode is read from these properties each time the alarm row is clicked, not
        // once at creation.
        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo
                .getSerialNumber());

        alarmRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In LOG_CURRENT_WITH_BURST mode alarms are unavailable, so a dialog explains this
                // instead of opening the limit picker.
                if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                    AlarmsDisabled dialog = new AlarmsDisabled();
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    Intent co2Limits = new Intent(CO2SensorConfigActivity.this,
                            CO2LimitPickerActivity.class);
                    co2Limits.putExtra("device", hobo);
                    // The mode is passed by its enum name as a String.
                    co2Limits.putExtra("loggingMode", properties.getLoggingMode().name());
                    startActivity(co2Limits);
                }
            }
        });

        altitudeRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent co2Altitude = new Intent(CO2SensorConfigActivity.this,
                        CO2AltitudeConfigActivity.class);
                co2Altitude.putExtra("device", hobo);
                startActivity(co2Altitude);

            }
        });

        manualRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles the mark; the sensor's calibration is not changed until
                // validateAndSave runs.
                if (manualCheck.getVisibility() == View.VISIBLE) {
                    manualCheck.setVisibility(View.GONE);
                } else {
                    manualCheck.setVisibility(View.VISIBLE);
                }
            }
        });

        autoRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (autoCheck.getVisibility() == View.VISIBLE) {
                    autoCheck.setVisibility(View.GONE);
                } else {
                    autoCheck.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        co2Sensor = (SensorCarbonDioxide) sensorManager.getSensorByType(hobo.getSerialNumber(),
                SensorType.CARBON_DIOXIDE);

        toggleAlarms();

        toggleAltitude();
    }

    private void toggleAlarms() {
        if (co2Sensor.hasAlarms()) {
            alarmEnabledIcon.setImageResource(R.drawable.alarm_enabled);
        } else {
            alarmEnabledIcon.setImageResource(R.drawable.alarm_disabled);
        }
    }

    private void toggleAltitude() {
        if (co2Sensor.isAltitudeCompensationEnabled()) {
            StringBuilder sb = new StringBuilder();
            // The altitude is rounded to a whole number; for example, 152.6 gives "153 " followed
            // by the meters string when units are SI, otherwise the feet string.
            sb.append(Math.round(co2Sensor.getAltitudeCompensation()) + " ");
            sb.append(co2Sensor.getAltitudeCompensationUnits() == ValueUnits.SI ? getString(R.string.meters)
                    : getString(R.string.feet));
            altitudeSetting.setText(sb.toString());
        } else {
            altitudeSetting.setText(R.string.disabled);
        }
    }

    /**
     * Validate that the calibration is valid and if so, save it to the
     * attributes of the sensor
     */
    private void validateAndSave() {
        // At least one mark must be visible. Note that setCalibration takes the auto flag first
        // and the manual flag second.
        if (manualCheck.getVisibility() == View.VISIBLE
                || autoCheck.getVisibility() == View.VISIBLE) {
            co2Sensor.setCalibration(autoCheck.getVisibility() == View.VISIBLE,
                    manualCheck.getVisibility() == View.VISIBLE);
            // Finishes without calling onBackPressed, so the snapshot is not restored and the
            // edits stay in the manager.
            finish();
        } else {
            CalibrationError dialog = new CalibrationError();
            dialog.show(getFragmentManager(), "calibration-error");
        }
    }

    /**
     * Tells the user that alarms are unavailable while burst logging is used
     */
    public static final class AlarmsDisabled extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.burst_logging_title)
                    .setMessage(R.string.burst_alarm_unavailable)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog can be closed only with its OK button, not by touching outside it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Shown by validateAndSave when Done is pressed with neither calibration mark visible.
     */
    public static final class CalibrationError extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.invalid_config)
                    .setMessage(R.string.co2_calibration_error_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }
}
