/*
 * Shows details for the logger that recorded a data file. The serial extra is used to look up
 * launch properties for the model, serial and firmware. On the MX2001 model it also fills in
 * remote sensor identification and, when the differential pressure sensor is enabled, the water
 * parameter rows; on other models it hides both sections. Tapping a water parameter row opens
 * WaterParametersActivity for a result. That result's redraw flag is kept across recreation
 * through saved state and handed back to the caller on back or home. The configuration row opens
 * ConfigurationDetailsActivity for the same serial.
 */
package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.ConfigurationDetailsActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.config.WaterParametersActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class LoggerDetailsActivity extends DefaultHoboActivity
{
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int WATER_PARAMETERS = 56;

    /**
     * Key for the launch properties, the device sensors and the remote sensor properties held by
     * LoggerDataManager.
     */
    @InjectExtra("serial")
    private String serialNumber;
    /**
     * Passed on to the water parameters editor as "datafile_name".
     */
    @InjectExtra("datafile")
    private String fileName;

    @InjectView(R.id.product_value)
    private TextView product;
    @InjectView(R.id.serial_value)
    private TextView serial;
    @InjectView(R.id.firmware_value)
    private TextView firmware;
    @InjectView(R.id.config_row)
    private View configRow;
    @InjectView(R.id.reference_water_level_value)
    private TextView waterLevelValue;
    @InjectView(R.id.reference_time_value)
    private TextView referenceTimeValue;
    @InjectView(R.id.water_density_value)
    private TextView waterDensityValue;
    @InjectView(R.id.reference_time_divider)
    private View referenceTimeDivider;
    @InjectView(R.id.reference_water_level_row)
    private View waterLevelRow;
    @InjectView(R.id.reference_time_row)
    private View referenceTimeRow;
    @InjectView(R.id.water_density_row)
    private View waterDensityRow;
    @InjectView(R.id.water_density_divider)
    private View waterDensityDivider;
    @InjectView(R.id.water_parameter_action_section)
    private View waterParameterHeader;

    @InjectView(R.id.remote_model_number_value)
    private TextView remoteModelNumberValue;
    @InjectView(R.id.remote_serial_number_value)
    private TextView remoteSerialNumberValue;
    @InjectView(R.id.remote_fw_number_value)
    private TextView remoteFWNumberValue;
    @InjectView(R.id.remote_calibration_date_value)
    private TextView remoteCalibrationDateValue;
    @InjectView(R.id.remote_range_value)
    private TextView remoteRangeValue;
    @InjectView(R.id.remote_model_number_row)
    private View remoteModelNumberRow;
    @InjectView(R.id.remote_serial_number_row)
    private View remoteSerialNumberRow;
    @InjectView(R.id.remote_fw_number_row)
    private View remoteFWNumberRow;
    @InjectView(R.id.remote_calibration_date_row)
    private View remoteCalibrationDateRow;
    @InjectView(R.id.remote_range_row)
    private View remoteRangeRow;
    @InjectView(R.id.remote_model_number_divider)
    private View remoteModelNumberDivider;
    @InjectView(R.id.remote_serial_number_divider)
    private View remoteSerialNumberDivider;
    @InjectView(R.id.remote_fw_number_divider)
    private View remoteFWNumberDivider;
    @InjectView(R.id.remote_calibration_date_divider)
    private View remoteCalibrationDateDivider;
    @InjectView(R.id.remote_sensor_identification_section)
    private View remoteSensorIdentificationSectionHeader;

    @Inject
    private LoggerDataManager loggerDataManager;
    @Inject
    private UserPreferences prefManager;
    @Inject
    private DeviceSensorManager sensorManager;
    @Inject
    private DeviceLaunchPropertyManager propManager;

    /**
     * Set from the water parameters editor's result, stored in saved state, and returned as the
     * "redraw" extra when this screen closes.
     */
    private boolean redraw;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.logger_details_activity);

        // Custom action bar: the back text reads "done" and closes the screen the same way back
        // does; the right-hand menu action is hidden.
        final ViewGroup actionBarLayout = (ViewGroup) this.getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.done);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LoggerDetailsActivity.this.onBackPressed();
            }
        });
        ((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.datafile_details);
        final TextView menu = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.done);
        menu.setVisibility(View.INVISIBLE);

        this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getActionBar().setCustomView(actionBarLayout);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        LoggerLaunchProperties properties = this.propManager.getLaunchProperties(this.serialNumber);
        // On MX2001 this product text may be replaced by model-PID in updateBottomSensorViews.
        this.product.setText(properties.getModelNameString());
        this.serial.setText(properties.getSerialNumber());
        this.firmware.setText(properties.getFirmwareVersionString());

        // A fresh start begins with no redraw request. After recreation the saved flag is
        // restored, so a request made before rotation is not lost.
        if(savedInstanceState == null)
        {
            this.redraw = false;
        }
        else
        {
            this.redraw = savedInstanceState.getBoolean("redraw");
        }

        // Enum valueOf throws IllegalArgumentException when the model name matches no Model
        // constant.
        final Model model = Model.valueOf(properties.getModelNameString());
        if(model == Model.MX2001)
        {
            // If this sensor is disabled, the water parameter views are not touched here and keep
            // whatever visibility the layout gives them.
            Sensor diffPresSensor = sensorManager.getSensorByType(serialNumber, SensorType.DIFFERENTIAL_PRESSURE);
            if(diffPresSensor.isSensorEnabled())
            {
                this.updateWaterParameterViews();
            }
            // Always called for MX2001. A null result from the manager shows "Unknown" values.
            this.updateBottomSensorViews(loggerDataManager.getSensorProperties(serialNumber), properties.getModelNameString());
        }
        else
        {
            // For non-MX2001 models, both the remote sensor block and the water parameter block
            // are hidden.
            this.remoteSensorIdentificationSectionHeader.setVisibility(View.GONE);

            this.remoteModelNumberRow.setVisibility(View.GONE);
            this.remoteModelNumberDivider.setVisibility(View.GONE);
            this.remoteSerialNumberRow.setVisibility(View.GONE);
            this.remoteSerialNumberDivider.setVisibility(View.GONE);
            this.remoteFWNumberRow.setVisibility(View.GONE);
            this.remoteFWNumberDivider.setVisibility(View.GONE);
            this.remoteCalibrationDateRow.setVisibility(View.GONE);
            this.remoteCalibrationDateDivider.setVisibility(View.GONE);
            this.remoteRangeRow.setVisibility(View.GONE);

            this.waterParameterHeader.setVisibility(View.GONE);

            this.waterLevelRow.setVisibility(View.GONE);
            this.referenceTimeDivider.setVisibility(View.GONE);
            this.referenceTimeRow.setVisibility(View.GONE);
            this.waterDensityDivider.setVisibility(View.GONE);
            this.waterDensityRow.setVisibility(View.GONE);
        }

        this.configRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent configDetails = new Intent(LoggerDetailsActivity.this, ConfigurationDetailsActivity.class);
                configDetails.putExtra("title", LoggerDetailsActivity.this.getString(R.string.logger_config));
                configDetails.putExtra("serial", LoggerDetailsActivity.this.serialNumber);
                LoggerDetailsActivity.this.startActivity(configDetails);
            }
        });
    }

    /**
     * Shows the water parameter block only when the differential pressure sensor is enabled and
     * the logging mode is not stats-only; otherwise it hides the block. Values come from the water
     * depth sensor. Runs from onCreate and again after the editor returns, so edited values appear
     * at once.
     */
    private void updateWaterParameterViews()
    {
        Sensor diffPresSensor = this.sensorManager.getSensorByType(this.serialNumber, SensorType.DIFFERENTIAL_PRESSURE);
        if(diffPresSensor.isSensorEnabled() && this.propManager.getLaunchProperties(this.serialNumber).getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY)
        {
            this.waterParameterHeader.setVisibility(View.VISIBLE);

            this.waterLevelRow.setVisibility(View.VISIBLE);
            this.referenceTimeDivider.setVisibility(View.VISIBLE);
            this.referenceTimeRow.setVisibility(View.VISIBLE);
            this.waterDensityDivider.setVisibility(View.VISIBLE);
            this.waterDensityRow.setVisibility(View.VISIBLE);

            final SensorWaterDepth waterDepthSensor = (SensorWaterDepth) this.sensorManager.getSensorByType(this.serialNumber, SensorType.WATER_DEPTH);
            // SI units show four decimals with the meters abbreviation; otherwise three decimals
            // with feet. For example 1.23456 gives "1.2346" in meters, and 1234.5 gives
            // "1,234.500" in feet, since %, adds grouping separators.
            this.waterLevelValue.setText(String.format((waterDepthSensor.isReferenceWaterLevelUnitSI()) ? "%,.4f%s" : "%,.3f%s", waterDepthSensor.getReferenceWaterLevel(),
                    (waterDepthSensor.isReferenceWaterLevelUnitSI()) ? this.getString(R.string.meters_abrv) : this.getString(R.string.feet_abrv)));
            // A derived density shows a fixed string in place of a number. Otherwise the density
            // is shown to three decimals with SI or US units.
            this.waterDensityValue.setText((waterDepthSensor.hasDerivedWaterDensity()) ? this.getString(R.string.water_density_temp) : String.format("%,.3f%s",
                    waterDepthSensor.getWaterDensity(), (waterDepthSensor.isWaterDensityUnitSI()) ? this.getString(R.string.water_density_si_units) : this.getString(R.string.water_density_us_units)));

            // The reference time is stored as seconds after the logger's configure date. An offset
            // of 3600 displays one hour after configuration, in the user's selected zone.
            final int referenceTimeOffset = waterDepthSensor.getReferenceWaterLevelTime();
            this.referenceTimeValue.setText(OnsetUtil.getFormattedDateWithPattern(this.propManager.getLaunchProperties(this.serialNumber).getConfigureDate().plusSeconds(referenceTimeOffset),
                    TimeZone.getTimeZone(this.prefManager.getTimeZoneSelection()), "MM/dd/yyyy HH:mm:ss z"));

            // Opens the editor for this data file rather than for a logger being configured; the
            // request code routes its result back to onActivityResult.
            View.OnClickListener waterParametersClickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Start the water parameters activity so that user can enter
                    // new water parameters for this data file.
                    Intent intent = new Intent(LoggerDetailsActivity.this, WaterParametersActivity.class);
                    intent.putExtra("serial", LoggerDetailsActivity.this.serialNumber);
                    intent.putExtra("configuring", false);
                    intent.putExtra("updating", false);
                    intent.putExtra("datafile", true);
                    intent.putExtra("low_battery", false);
                    intent.putExtra("datafile_name", LoggerDetailsActivity.this.fileName);
                    LoggerDetailsActivity.this.startActivityForResult(intent, LoggerDetailsActivity.WATER_PARAMETERS);
                }
            };
            // The dividers get the same listener as the rows, so the whole block responds to a
            // tap.
            this.waterLevelRow.setOnClickListener(waterParametersClickListener);
            this.referenceTimeDivider.setOnClickListener(waterParametersClickListener);
            this.referenceTimeRow.setOnClickListener(waterParametersClickListener);
            this.waterDensityDivider.setOnClickListener(waterParametersClickListener);
            this.waterDensityRow.setOnClickListener(waterParametersClickListener);
        }
        else
        {
            this.waterParameterHeader.setVisibility(View.GONE);

            this.waterLevelRow.setVisibility(View.GONE);
            this.referenceTimeDivider.setVisibility(View.GONE);
            this.referenceTimeRow.setVisibility(View.GONE);
            this.waterDensityDivider.setVisibility(View.GONE);
            this.waterDensityRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only WATER_PARAMETERS is handled. A returned intent overwrites redraw with its "redraw"
        // extra, which reads false when absent. If the user backs out, data is null and redraw
        // stays as it was. The views are refreshed in both cases.
        switch(requestCode)
        {
        case WATER_PARAMETERS:
            if(data != null)
            { // Data will be null if the user backed out of the
                // activity
                Bundle dataBundle = data.getExtras();
                this.redraw = dataBundle.getBoolean("redraw");
            }
            this.updateWaterParameterViews();
            break;
        }
    }

    /**
     * For each field, null properties show "Unknown". With properties, the header product becomes
     * model and PID joined by a hyphen, for example "MX2001" and "04" give "MX2001-04". Serial and
     * firmware are printed as decimal integers.
     */
    private void updateBottomSensorViews(RemoteWaterSensorLoggerProperties properties, String model)
    {
        this.remoteSensorIdentificationSectionHeader.setVisibility(View.VISIBLE);

        if(properties != null)
        {
            this.product.setText(String.format("%s-%s", model, properties.getPID()));
        }
        this.remoteModelNumberValue.setText((properties == null) ? "Unknown" : properties.getPID());
        this.remoteModelNumberRow.setVisibility(View.VISIBLE);
        this.remoteModelNumberDivider.setVisibility(View.VISIBLE);

        this.remoteSerialNumberValue.setText((properties == null) ? "Unknown" : String.format("%d", properties.getSerialNumber()));
        this.remoteSerialNumberRow.setVisibility(View.VISIBLE);
        this.remoteSerialNumberDivider.setVisibility(View.VISIBLE);

        this.remoteFWNumberValue.setText((properties == null) ? "Unknown" : String.format("%d", properties.getFirmwareRevision()));
        this.remoteFWNumberRow.setVisibility(View.VISIBLE);
        this.remoteFWNumberDivider.setVisibility(View.VISIBLE);

        // Dates print in the user's selected time zone and the device's default locale.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss z").withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()))).withLocale(
                Locale.getDefault());
        // A calibration time of zero is shown as unknown, the same as missing properties. That
        // text is set to size 18, in scaled pixels.
        if(properties == null || properties.getCalibrationTime() == 0)
        {
            this.remoteCalibrationDateValue.setText("Unknown");
            this.remoteCalibrationDateValue.setTextSize(18);
        }
        else
        {
            // Calibration time counts seconds after OnsetUtil.REFERENCE_DATE.
            this.remoteCalibrationDateValue.setText(formatter.print(OnsetUtil.REFERENCE_DATE.plusSeconds(properties.getCalibrationTime())));
        }
        this.remoteCalibrationDateRow.setVisibility(View.VISIBLE);
        this.remoteCalibrationDateDivider.setVisibility(View.VISIBLE);

        this.remoteRangeValue.setText((properties == null) ? "Unknown" : properties.getSensorRange());
        this.remoteRangeRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves redraw for restoration in onCreate.
        savedInstanceState.putBoolean("redraw", this.redraw);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
        // The up/home button goes through onBackPressed, so the result is set on this exit too.
        case android.R.id.home:
            this.onBackPressed();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back and home both return RESULT_OK carrying the current redraw flag, so the caller can
        // decide whether to reload the data file.
        Intent resultIntent = new Intent();

        resultIntent.putExtra("redraw", this.redraw);
        this.setResult(RESULT_OK, resultIntent);

        super.onBackPressed();
    }
}
