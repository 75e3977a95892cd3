package com.dalmetor.hobo.connected;

import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.LoggerAdvertisement;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorReadings;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.device.sensors.SensorWaterThermistor;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Shows live sensor values for the connected logger in three header channels. Each model-specific
 * method below fills the channels it uses and hides the rest.
 */
public class ConnectedActivity extends IdleMonitoringActivity {

    // Injected fields
    @InjectExtra("device") private ParcelableHoboDevice hobo;
    @Inject private DialogManager dialogManager;
    @Inject private UserPreferences prefManager;
    @Inject private DeviceSensorManager sensorManager;

    // Injected views
    @InjectView(R.id.configure_hobo) private View configure;
    @InjectView(R.id.configure_hobo_label) private TextView configureLabel;
    @InjectView(R.id.configure_sublabel) private TextView configureSublabel;
    @InjectView(R.id.headerChannelOnetextView) private TextView headerChannelOnetextView;
    @InjectView(R.id.headerChannelTwotextView) private TextView headerChannelTwotextView;
    @InjectView(R.id.headerChannelThreetextView) private TextView headerChannelThreetextView;
    @InjectView(R.id.ph_calibration_data) private View pHCalibrationRow;
    @InjectView(R.id.ph_calibration_sublabel) private TextView phCalibrationSubLabel;
    @InjectView(R.id.connected_ph_calibration_divider) private View phCalibrationDivider;

    // Other fields
    private LoggerStatus latestStatus;
    /**
     * Stays true for the life of this activity instance once the calibration dialog has been
     * shown.
     */
    private boolean calibrationWarningShown = false;

    /**
     * Update TempRH sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void updateTempRHSensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        // Any unit choice other than US falls back to Celsius.
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        } else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format),  scaledTemperatureInProperUnits(temp), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // Update the relative humidity value
        headerChannelTwotextView.setText(String.format(getString(R.string.rh_display_format),  (readings != null) ? readings.getScaledHumidity() :
                ((Number)advData.getSensorValues().get(1)).doubleValue()));
        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);
        headerChannelThreetextView.setVisibility(View.GONE);
    }

    /**
     * Update 1102 logger sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void update1102SensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        } else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format),  scaledTemperatureInProperUnits(temp), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // Update the remaining values
        headerChannelTwotextView.setText(String.format(getString(R.string.rh_display_format),  (readings != null) ? readings.getScaledHumidity() :
                ((Number)advData.getSensorValues().get(1)).doubleValue()));

        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);

        // In advertisements the CO2 value sits at index 2 and is shown as an integer. Live
        // readings use the raw CO2 value, not a scaled one.
        headerChannelThreetextView.setText(String.format(getString(R.string.co2_display_format),  (readings != null) ? readings.getRawCO2() : ((Number)advData.getSensorValues().get(2)).intValue()));
        headerChannelThreetextView.setTextColor(activeTextColor);
        headerChannelThreetextView.setVisibility(View.VISIBLE);
    }

    /**
     * Update 2001 logger sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void update2001SensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        // Get temperature units
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        } else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Convert temperature from SI units
        SensorWaterThermistor wTempSensor = (SensorWaterThermistor) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_THERMISTOR);
        double temp = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        float convertedTempVal = wTempSensor.convertBetweenUnits((float)temp, ValueUnits.SI, prefManager.getSavedUnits());

        // Update the temperature value
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format), convertedTempVal, degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // Get depths units' strings
        String depthUnitsStr;
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            depthUnitsStr = getString(R.string.feet_abrv);
        } else {
            depthUnitsStr = getString(R.string.meters_abrv);
        }

        // Get water depth display format
        String waterDepthDispFormast;
        // US and SI depth use separate format strings, so their precision can differ independently
        // of the unit label.
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            waterDepthDispFormast = getString(R.string.water_depth_display_format_us);
        } else {
            waterDepthDispFormast = getString(R.string.water_depth_display_format_si);
        }

        // Convert depth from SI units
        float depth = (readings != null) ? readings.getScaledWaterDepth() : ((Number)advData.getSensorValues().get(2)).floatValue();
        SensorWaterDepth wDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
        float convertedDepth = wDepthSensor.convertBetweenUnits(depth, ValueUnits.SI, prefManager.getSavedUnits());

        // Update the water depth value
        headerChannelTwotextView.setText(String.format(waterDepthDispFormast, convertedDepth, depthUnitsStr));

        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);
        headerChannelThreetextView.setVisibility(View.GONE);
    }

    /**
     * Update MX2202 sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void updateMX2202SensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        }
        else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(temp), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // Select the proper light units
        String lightUnitsStr;
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            lightUnitsStr = getString(R.string.lum);
        }
        else {
            lightUnitsStr = getString(R.string.lux);
        }

        // MX2202 loggers have an internal light sensor
        double light = (readings != null) ? readings.getScaledLight() : ((Number)advData.getSensorValues().get(1)).doubleValue();
        // Light is rounded to a whole number, and Math.round on a double returns a long.
        // light_format must therefore take an integer argument, not a floating-point one.
        headerChannelTwotextView.setText(String.format(getString(R.string.light_format),  Math.round(light), lightUnitsStr));
        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelThreetextView.setVisibility(View.GONE);
    }
    
    /**
     * Update MX2303 sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void updateMX2303SensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        }
        else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp1 = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(temp1), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // When readings are available, the secondary temp channel shows the same scaled temperature as the primary
        double temp2 = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(1)).doubleValue();
        headerChannelTwotextView.setText(String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(temp2), degUnitsStr));
        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);

        // There is no third channel
        headerChannelThreetextView.setVisibility(View.GONE);
    }

    /**
     * Update 2501 sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void updateMX2501SensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        }
        else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp1 = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(temp1), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // The second channel contains millivolt data
        double millivoltValue = (readings != null) ? readings.getDeviceScaledMV() : ((Number)advData.getSensorValues().get(1)).doubleValue();
        headerChannelTwotextView.setText(String.format(getString(R.string.temp_display_format), millivoltValue, getString(R.string.millivolt_short_name)));
        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);

        // The third channel contains pH data
        double pHVal = (readings != null) ? readings.getDeviceScaledPH() : ((Number)advData.getSensorValues().get(2)).doubleValue();
        headerChannelThreetextView.setText(String.format(getString(R.string.temp_display_format), pHVal, getString(R.string.pH_short_name)));
        headerChannelThreetextView.setTextColor(activeTextColor);
        headerChannelThreetextView.setVisibility(View.VISIBLE);

        // Every MX2501 refresh also refreshes the calibration row. This is the only path shown
        // that reveals that row.
        updatePhCalibrationRow();
    }

    /**
     * Updates the pH Calibration row if this is a pH logger
     */
    private void updatePhCalibrationRow() {
        // Without a status there is no calibration to show, so the row and the configure controls
        // keep their current state.
        if (latestStatus != null) {
            boolean shouldWarn = false;

            PhCalibration calibration = latestStatus.getPhCalibration();

            // A calibration date equal to OnsetUtil.REFERENCE_DATE is treated as "never
            // calibrated"; any other date counts as a real calibration.
            boolean uncalibrated = calibration.getCalibrationDate().equals(OnsetUtil.REFERENCE_DATE);

            phCalibrationDivider.setVisibility(View.VISIBLE);
            pHCalibrationRow.setVisibility(View.VISIBLE);
            // Replaces any listener set by an earlier refresh, so repeated calls leave exactly one
            // handler.
            pHCalibrationRow.setOnClickListener((v) -> startPHCalibration());

            if (uncalibrated) {
                phCalibrationSubLabel.setText(R.string.pH_logger_uncalibrated);

                // Configuration stays disabled until the logger has a calibration date other than
                // the reference date. The else branch below turns it back on once a later status
                // shows a real calibration.
                configure.setEnabled(false);
                configureLabel.setEnabled(false);
                configureSublabel.setEnabled(false);
                configureSublabel.setText(R.string.pH_uncalibrated_configure_sublabel);
            }
            else {
                // Enable whatever may have been disabled earlier
                configure.setEnabled(true);
                configureLabel.setEnabled(true);
                configureSublabel.setEnabled(true);
                configureSublabel.setText(R.string.configure_hobo_details);

                String calibrationSubLabelFormat = getString(R.string.ph_calibration_display_format);
                String pHUnit = getString(R.string.ph_unit);
                StringBuilder calibrationSubLabel = new StringBuilder();

                // The date is shown in the user's chosen time zone, so the same calibration can
                // show a different day in a different zone.
                calibrationSubLabel.append(String.format(calibrationSubLabelFormat,
                        OnsetUtil.getFormattedDateWithPattern(calibration.getCalibrationDate(),
                                TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy"),
                        calibration.getSlope(),
                        calibration.getOffset(),
                        getString(R.string.millivolt_short_name)));

                boolean previouspHReadings = false;
                for (PhCalibration.CalibrationReading calibrationReading : calibration.getCalibrationReadings()) {
                    // The first reading is preceded by a space and later ones by ", ". Readings 4
                    // and 7 give " 4.00 <unit>, 7.00 <unit>". An empty list leaves only the
                    // formatted summary.
                    calibrationSubLabel.append(previouspHReadings ? ", " : " " );
                    // The default locale sets the decimal mark, so some locales show "4,00".
                    calibrationSubLabel.append(String.format(Locale.getDefault(), "%1$.2f", calibrationReading.getpHReading()));
                    calibrationSubLabel.append(" ");
                    calibrationSubLabel.append(pHUnit);

                    previouspHReadings = true;
                }

                phCalibrationSubLabel.setText(calibrationSubLabel);
            }

            // Warn once if the calibration is more than 7 days old
            DateTime sevenDaysFromToday = DateTime.now().minusDays(7);
            // The cutoff is now minus seven days, so the warning fires when the calibration date
            // falls before that point. The flag limits it to one dialog per activity instance,
            // even though this runs on every pH reading refresh.
            shouldWarn = !calibrationWarningShown &&
                            sevenDaysFromToday.isAfter(latestStatus.getPhCalibration().getCalibrationDate());

            if (shouldWarn) {
                // The same dialog slot serves both cases: an uncalibrated logger gets the
                // "uncalibrated" title and message, a dated calibration gets the "expired" ones.
                OnsetDialogManager.DefaultQuestionDialogFragment calDialog = (OnsetDialogManager.DefaultQuestionDialogFragment) dialogManager.getQuestionDialog(
                        getString(uncalibrated ? R.string.pH_logger_uncalibrated_title : R.string.pH_calibration_expired_title),
                        getString(uncalibrated ? R.string.pH_logger_uncalibrated_message : R.string.pH_calibration_expired_warning),
                        getString(R.string.yes),
                        getString(R.string.no));
                // Only a "yes" answer (true) gets past the filter and starts calibration; "no"
                // just closes the dialog.
                calDialog.selection().filter((v) -> v).subscribe((v) -> startPHCalibration());
                calDialog.show(getFragmentManager(), "calibrationExpiredWarningDialog");
                // Set right after showing, whatever the user answers, so declining does not bring
                // the dialog back on the next refresh.
                calibrationWarningShown = true;
            }
        }
    }
}
