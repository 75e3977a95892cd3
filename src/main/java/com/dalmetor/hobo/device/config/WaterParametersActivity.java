/*
 * Lets the user edit a water depth sensor's reference water level, its units and the water density
 * used with it, in one of three modes set by intent extras: configuring, updating the device, or
 * editing a stored data file. Edits go straight into the sensor held by the injected sensor
 * manager, and a snapshot taken on first creation is put back on back navigation, so leaving that
 * way discards them. Saving parses the text fields into the sensor, range-checks them, may ask for
 * confirmation, then recomputes alarm limits in checkUpdateAlarms before each mode's finishing
 * step. An update sends a command queue through the Gatt manager and, once the reference reading
 * step completes, queues a rebuilt header for writing; a data file edit patches the same header
 * tags in the file's bytes. The chosen density type and units exist only as which check images are
 * visible, so the update methods change those views before anything reads them back.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.dalmetor.hobo.ClearableNumericalEditText;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.CommandEraseHeader;
import com.dalmetor.hobo.commands.CommandGetRefReading;
import com.dalmetor.hobo.commands.CommandSetWaterParams;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.HeaderParser;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.TagData;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.datafiles.MultiDayReferencePointSelectionActivity;
import com.dalmetor.hobo.datafiles.ReferencePointSelectionActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Extends the idle monitoring activity, so keepAlive and the idle and background disconnect
 * switches used in data file mode come from the parent.
 */
public class WaterParametersActivity extends IdleMonitoringActivity {
    /**
     * Request code for both reference point pickers; onActivityResult acts only on results that
     * carry it.
     */
    private static final int GET_REFERENCE_POINT = 86;
    /**
     * Result code set when the device update reports failure, next to RESULT_OK for success, so
     * the caller can tell the two outcomes apart.
     */
    public static final int UPDATE_FAILED = 10;

    private static final Logger LOG = LoggerFactory.getLogger(WaterParametersActivity.class);

    /**
     * Reference water level bounds, written as products with 60: SI spans -540 to 3600 and US
     * spans -1800 to 12000. A level of -600 fails in SI but passes in US; the unit in force is the
     * sensor's level unit flag.
     */
    private static final float WATER_LEVEL_LOW_RANGE_SI = -9f * 60f;
    private static final float WATER_LEVEL_LOW_RANGE_US = -30f * 60f;
    private static final float WATER_LEVEL_HIGH_RANGE_SI = 60f * 60f;
    private static final float WATER_LEVEL_HIGH_RANGE_US = 200f * 60f;

    /**
     * Manual density bounds, 500 to 1500 in SI and 30 to 90 in US. Every preset lies inside its
     * range (1000 and 62.428 for fresh water, for example), so only a manual entry is ever checked
     * against these.
     */
    private static final float WATER_DENSITY_LOW_RANGE_SI = 500f;
    private static final float WATER_DENSITY_HIGH_RANGE_SI = 1500f;
    private static final float WATER_DENSITY_LOW_RANGE_US = 30f;
    private static final float WATER_DENSITY_HIGH_RANGE_US = 90f;

    /**
     * Mode flags from the intent. validateAndSave tests updating first, then configuring, then
     * editDatafile, so when more than one is set the earlier one decides what saving does.
     */
    @InjectExtra("configuring")
    private boolean configuring;

    @InjectExtra("updating")
    private boolean updating;

    @InjectExtra("datafile")
    private boolean editDatafile;

    @InjectExtra("serial")
    private String serial;

    /**
     * Name of the data file in data file mode; it keys every loggerDataManager lookup and locates
     * the file's bytes on disk.
     */
    @InjectExtra("datafile_name")
    private String fileName;

    /**
     * Read only in update mode, where it stops the save with a low battery dialog before anything
     * is sent.
     */
    @InjectExtra("low_battery")
    private boolean lowBattery;

    @InjectView(R.id.water_params_scroll)
    private View mainWaterParamView;

    @InjectView(R.id.water_level_value)
    private ClearableNumericalEditText waterLevelValue;

    /**
     * Which of the two density unit check images is visible is the unit shown; the manual field's
     * tap and focus handlers choose the suffix to strip from it.
     */
    @InjectView(R.id.water_density_si_units_check)
    private ImageView waterDensitySIUnitsCheck;

    @InjectView(R.id.water_density_units_si_row)
    private View waterDensitySIUnitsRow;

    @InjectView(R.id.water_density_us_units_check)
    private ImageView waterDensityUSUnitsCheck;

    @InjectView(R.id.water_density_units_us_row)
    private View waterDensityUSUnitsRow;

    @InjectView(R.id.water_level_info_link)
    private View waterLevelInfo;

    @InjectView(R.id.water_level_si_units_row)
    private View waterLevelSIUnitsRow;

    /**
     * Visibility of this image decides whether the meters or the feet suffix is printed after the
     * water level, in onCreate and updateWaterLevel alike.
     */
    @InjectView(R.id.water_level_si_units_check)
    private ImageView waterLevelSIUnitsCheck;

    @InjectView(R.id.water_level_units_us_row)
    private View waterLevelUSUnitsRow;

    @InjectView(R.id.water_level_us_units_check)
    private ImageView waterLevelUSUnitsCheck;

    @InjectView(R.id.fresh_water_row)
    private View freshWaterDensityRow;

    /**
     * Visibility of the five density check images is the selected density type; getCheckedType
     * reads it back and falls to manual when none of the first four is visible.
     */
    @InjectView(R.id.fresh_water_check)
    private ImageView freshWaterDensityCheck;

    @InjectView(R.id.fresh_water_divider)
    private View freshWaterDivider;

    @InjectView(R.id.fresh_water_temp_row)
    private View freshWaterTempDensityRow;

    @InjectView(R.id.fresh_water_temp_check)
    private ImageView freshWaterTempDensityCheck;

    @InjectView(R.id.fresh_water_value)
    private TextView freshWaterDensityValue;

    @InjectView(R.id.salt_water_row)
    private View saltWaterDensityRow;

    @InjectView(R.id.salt_water_check)
    private ImageView saltWaterDensityCheck;

    @InjectView(R.id.salt_water_divider)
    private View saltWaterDivider;

    @InjectView(R.id.salt_water_value)
    private TextView saltWaterDensityValue;

    @InjectView(R.id.brackish_water_row)
    private View brackishWaterDensityRow;

    @InjectView(R.id.brackish_water_check)
    private ImageView brackishWaterDensityCheck;

    @InjectView(R.id.brackish_water_divider)
    private View brackishWaterDensityDivider;

    @InjectView(R.id.brackish_water_value)
    private TextView brackishWaterDensityValue;

    @InjectView(R.id.manual_divider)
    private View manualDensityDivider;

    @InjectView(R.id.manual_input_row)
    private View manualDensityRow;

    @InjectView(R.id.manual_input_check)
    private ImageView manualDensityCheck;

    @InjectView(R.id.manual_density_value)
    private ClearableNumericalEditText manualDensityValue;

    @InjectView(R.id.info_text)
    private TextView infoText;

    /**
     * Reference time views stay hidden unless editing a data file, where onCreate shows them and
     * makes the row open a point picker.
     */
    @InjectView(R.id.water_reference_time_header)
    private View referenceTimeHeader;

    @InjectView(R.id.water_reference_time_row)
    private View referenceTimeRow;

    @InjectView(R.id.water_reference_time_value)
    private TextView referenceTimeValue;

    @Inject
    private DeviceSensorManager sensorManager;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private Gatt gattManager;

    @Inject
    private DeviceStore deviceStore;

    @Inject
    private FileLocator locator;

    @Inject
    private LoggerDataManager loggerDataManager;

    @Inject
    private UserPreferences prefManager;

    /**
     * Working sensor from sensorManager; every edit on this screen lands in it at once, so other
     * code reading the same sensor sees unsaved edits.
     */
    private SensorWaterDepth waterDepthSensor;

    /**
     * Snapshot of the sensor as it was when the screen first opened, carried across recreation in
     * the saved state. onBackPressed restores it, and checkUpdateAlarms compares against it to get
     * old limits and to spot unit and density changes.
     */
    private SensorWaterDepth originalWaterDepthSensor;

    /**
     * Last number parsed from the manual density field, in the density unit shown at that time. It
     * is kept while a preset is selected, so choosing manual again writes it back into the sensor.
     */
    private float manualWaterDensity;

    /**
     * Channels of the edited file, found by type name in onCreate; each stays null when the file
     * lacks it. The code reads the same index from each point list as one sample, so the lists
     * must line up.
     */
    private ChannelData waterDepthChannel;

    private ChannelData diffPresChannel;

    private ChannelData tempChannel;

    /**
     * Single listener instance, so the subscribe calls in onResume and startUpdateWaterParameters
     * and the unsubscribe calls in onPause and onUpdateComplete all refer to the same object.
     */
    private final UpdateStatus updateStatus = new UpdateStatus();

    /**
     * Sets up the screen from the working sensor. On first creation the snapshot is copied from
     * it; on recreation the snapshot and manual density come from the saved state while the
     * working sensor is fetched again from sensorManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_parameters_layout);
        // A custom action bar layout replaces the default, with a back button and a save button
        // that reads Done, or Update in update mode; both go through the same handlers as the
        // system buttons.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.water_parameters_title);
        TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        // Update mode changes two texts only: this button label and the info text further down.
        if (updating) {
            saveAndValidate.setText(R.string.update);
        }
        saveAndValidate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                validateAndSave();
            }
        });
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mainWaterParamView.requestFocus();
        hideKeyboard();
        // The cast assumes sensorManager returns a SensorWaterDepth for this serial and the water
        // depth type.
        waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(serial, SensorType.WATER_DEPTH);
        if (savedInstanceState == null) {
            // The manual density starts at 0 and is overwritten below when the stored density
            // matches no preset.
            manualWaterDensity = 0f;
            originalWaterDepthSensor = waterDepthSensor.copySensor();
        } else {
            // The working sensor is not in the bundle; only the snapshot and manual density are
            // restored from it.
            manualWaterDensity = savedInstanceState.getFloat("manual_water_density");
            originalWaterDepthSensor = (SensorWaterDepth) savedInstanceState.getParcelable("water_depth_sensor");
        }
        setRowClickListeners();
        setEditTextListeners();
        float waterLevel = waterDepthSensor.getReferenceWaterLevel();
        // The unit must be set before the text is written, because the suffix is picked from the
        // check image visibility that updateWaterLevelUnits sets. SI shows four decimals and US
        // three, both with grouping: 1234.5 in SI reads 1,234.5000 followed by the meters
        // abbreviation.
        updateWaterLevelUnits(waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
        waterLevelValue.getTextField().setText(String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%,.4f%s" : "%,.3f%s", waterLevel, waterLevelSIUnitsCheck.getVisibility() == View.VISIBLE ?
                getString(R.string.meters_abrv) : getString(R.string.feet_abrv)));
        // Update mode swaps in the update variant of the explanatory text.
        if (updating) {
            infoText.setText(R.string.reference_water_level_desc_update);
        }
        WaterDensityType currType;
        // A derived density maps to fresh by temperature. Otherwise the stored density, rounded to
        // three decimals, is matched against the presets of its own unit, and any other value
        // becomes a manual entry.
        if (waterDepthSensor.hasDerivedWaterDensity()) {
            currType = WaterDensityType.FRESH_BY_TEMP;
        } else {
            float currDensity = waterDepthSensor.getWaterDensity();
            // BigDecimal cannot be built from the string of an infinite float, so infinities skip
            // rounding, match no preset and land in the manual branch, where the field shows
            // Infinity. Rounding is half up: 62.4284 becomes 62.428 and matches fresh water,
            // 1025.0052 becomes 1025.005 and matches salt water.
            if (currDensity != Float.POSITIVE_INFINITY && currDensity != Float.NEGATIVE_INFINITY) {
                BigDecimal bd = new BigDecimal(Float.toString(currDensity));
                bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
                currDensity = bd.floatValue();
            }
            if (waterDepthSensor.isWaterDensityUnitSI()) {
                if (currDensity == WaterDensityType.FRESH_WATER.siValue) {
                    currType = WaterDensityType.FRESH_WATER;
                } else if (currDensity == WaterDensityType.SALT_WATER.siValue) {
                    currType = WaterDensityType.SALT_WATER;
                } else if (currDensity == WaterDensityType.BRACKISH_WATER.siValue) {
                    currType = WaterDensityType.BRACKISH_WATER;
                } else {
                    // The manual density keeps the unrounded stored value; the rounding above
                    // serves only the preset matching.
                    manualWaterDensity = waterDepthSensor.getWaterDensity();
                    manualDensityValue.getTextField().setText(
                            String.format("%,.3f%s", manualWaterDensity, waterDepthSensor.isWaterDensityUnitSI() ?
                                    getString(R.string.water_density_si_units) :
                                    getString(R.string.water_density_us_units))
                    );
                    currType = WaterDensityType.MANUAL_DENSITY;
                }
            } else {
                // Same matching against the US preset values.
                if (currDensity == WaterDensityType.FRESH_WATER.usValue) {
                    currType = WaterDensityType.FRESH_WATER;
                } else if (currDensity == WaterDensityType.SALT_WATER.usValue) {
                    currType = WaterDensityType.SALT_WATER;
                } else if (currDensity == WaterDensityType.BRACKISH_WATER.usValue) {
                    currType = WaterDensityType.BRACKISH_WATER;
                } else {
                    manualWaterDensity = waterDepthSensor.getWaterDensity();
                    manualDensityValue.getTextField().setText(
                            String.format("%,.3f%s", manualWaterDensity, waterDepthSensor.isWaterDensityUnitSI() ?
                                    getString(R.string.water_density_si_units) :
                                    getString(R.string.water_density_us_units))
                    );
                    currType = WaterDensityType.MANUAL_DENSITY;
                }
            }
        }
        // Selecting the type writes its density into the sensor; updateWaterDensityUnits then
        // labels the preset rows and selects the same type again, so the density is rewritten in
        // the unit now set.
        updateWaterDensityType(currType);
        updateWaterDensityUnits(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US);
        // Data file mode stops idle monitoring, background disconnect and the keep-alive, then
        // loads the reference time and the channels of fileName from loggerDataManager.
        if (editDatafile) {
            turnOffIdleMonitor();
            turnOffBackgroundDisconnect();
            keepAlive.stopKeepAlive();
            referenceTimeHeader.setVisibility(View.VISIBLE);
            referenceTimeRow.setVisibility(View.VISIBLE);
            // A picked reference point gives the time directly; it is shown in the user's chosen
            // time zone with seconds resolution.
            if (waterDepthSensor.getReferenceDataPoint() != null) {
                referenceTimeValue.setText(OnsetUtil.getFormattedDateWithPattern(waterDepthSensor.getReferenceDataPoint().getTime(), TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy HH:mm:ss z"));
            } else {
                // Without a picked point the time is the configure date plus the stored offset in
                // seconds. The same time, with the configure date's milliseconds dropped first, is
                // registered as the file's reference time with the current level: 10:00:00.750
                // plus 3600 becomes 11:00:00.000, so it can equal a logged sample time exactly.
                int referenceTimeOffset = waterDepthSensor.getReferenceWaterLevelTime();
                referenceTimeValue.setText(OnsetUtil.getFormattedDateWithPattern(propManager.getLaunchProperties(serial).getConfigureDate().plusSeconds(referenceTimeOffset),
                                TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy HH:mm:ss z"
                ));
                DateTime configureDate = propManager.getLaunchProperties(serial).getConfigureDate();
                DateTime refDate = new DateTime(configureDate.getMillis() - configureDate.getMillisOfSecond()).plusSeconds(referenceTimeOffset);
                DataPoint refDataPoint = new DataPoint(waterLevel, refDate, getString(R.string.ref_time_data_point_reference));
                // This stored reference time is what checkLoggedReferencePoint and
                // checkWaterDensityOptions read back when no point is picked.
                loggerDataManager.addReferenceTime(fileName, refDataPoint);
            }
            // Channels are matched by comparing the string of each channel type's base short name
            // with string resources; both sides come from getString, so they follow the same
            // locale. A later channel of a type replaces an earlier one until all three are found
            // and the loop stops.
            waterDepthChannel = null;
            diffPresChannel = null;
            tempChannel = null;
            for (ChannelData channel : loggerDataManager.getLoggerData(fileName).getChannels()) {
                if (getString(channel.getChannelType().getBaseShortName()).equals(getString(R.string.water_level))) {
                    waterDepthChannel = channel;
                }
                if (getString(channel.getChannelType().getBaseShortName()).equals(getString(R.string.diff_pres_short_name))) {
                    diffPresChannel = channel;
                }
                if (getString(channel.getChannelType().getBaseShortName()).equals(getString(R.string.temperature_short_name))) {
                    tempChannel = channel;
                }
                if (waterDepthChannel != null && diffPresChannel != null && tempChannel != null) {
                    break;
                }
            }
            // Opens a picker over the pressure channel, passing the current point's index there,
            // or -1 when no point is picked or it is not in that channel.
            referenceTimeRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedIndex = -1;
                    if (waterDepthSensor.getReferenceDataPoint() != null) {
                        selectedIndex = diffPresChannel.getDataPoints().indexOf(waterDepthSensor.getReferenceDataPoint());
                    }
                    // Data spanning more than one day gets the multi-day picker; otherwise the
                    // single day key is passed. This branch expects at least one day: with an
                    // empty map next() throws NoSuchElementException.
                    HashMap<DateTime, List<DataPoint>> splitData = loggerDataManager.splitChannelDataByDay(diffPresChannel);
                    if (splitData.size() > 1) {
                        Intent intent = new Intent(WaterParametersActivity.this, MultiDayReferencePointSelectionActivity.class);
                        intent.putExtra("serial", serial);
                        intent.putExtra("datafile_name", fileName);
                        intent.putExtra("selected_index", selectedIndex);
                        startActivityForResult(intent, GET_REFERENCE_POINT);
                    } else {
                        DateTime date = splitData.keySet().iterator().next();
                        Intent intent = new Intent(WaterParametersActivity.this, ReferencePointSelectionActivity.class);
                        intent.putExtra("serial", serial);
                        intent.putExtra("data_date", date);
                        intent.putExtra("datafile_name", fileName);
                        intent.putExtra("selected_index", selectedIndex);
                        startActivityForResult(intent, GET_REFERENCE_POINT);
                    }
                }
            });
            // Both checks read the channels found above and, when no point is picked, the
            // reference time registered above.
            checkLoggedReferencePoint();
            checkWaterDensityOptions();
        }
    }

    /**
     * Finds whether the reference time equals a logged water level sample by exact millisecond
     * comparison, sets the sensor's logged flag from that, and copies the pressure and temperature
     * at the same index into the sensor's reference values. With no match, the first pressure and
     * temperature samples are used only when the calculated level still holds Float.MAX_VALUE;
     * otherwise the stored values stay.
     */
    private void checkLoggedReferencePoint() {
        DateTime refDate;
        if (waterDepthSensor.getReferenceDataPoint() != null) {
            refDate = waterDepthSensor.getReferenceDataPoint().getTime();
        } else {
            refDate = loggerDataManager.getReferenceTime(fileName).getTime();
        }
        // A null reference time leaves the sensor untouched.
        if (refDate != null) {
            DataPoint refPoint = null;
            // The flag is cleared first so a true left from earlier cannot survive when no sample
            // matches.
            waterDepthSensor.setReferencePointLogged(false);
            if (waterDepthChannel != null) {
                check_ref_loop:
                for (DataPoint dataPoint : waterDepthChannel.getDataPoints()) {
                    if (!waterDepthSensor.hasReferencePointLogged()) {
                        if (dataPoint.getTime().getMillis() == refDate.getMillis()) {
                            waterDepthSensor.setReferencePointLogged(true);
                            refPoint = dataPoint;
                            break check_ref_loop;
                        }
                    } else {
                        break check_ref_loop;
                    }
                }
            }
            // When nothing matched refPoint is null, and indexOf gives -1 unless the list holds a
            // null, which leads to the fallback branch.
            int refPointIndex = waterDepthChannel != null ? waterDepthChannel.getDataPoints().indexOf(refPoint) : -1;
            if (refPointIndex >= 0) {
                if (diffPresChannel != null) {
                    // The index found in the water level channel is reused in the other two
                    // channels, so all three lists must hold samples in the same order and at
                    // least that many.
                    DataPoint diffDataPoint = diffPresChannel.getDataPoints().get(refPointIndex);
                    waterDepthSensor.setReferenceDiffPres((float) diffDataPoint.getResult());
                }
                if (tempChannel != null) {
                    DataPoint tempDataPoint = tempChannel.getDataPoints().get(refPointIndex);
                    waterDepthSensor.setReferenceWaterTemp((float) tempDataPoint.getResult());
                }
            } else {
                // Float.MAX_VALUE in the calculated level is taken as no value yet, and the first
                // samples stand in; get(0) needs a non-empty channel.
                if (waterDepthSensor.getCalculatedWaterLevel() == Float.MAX_VALUE) {
                    if (diffPresChannel != null) {
                        DataPoint diffDataPoint = diffPresChannel.getDataPoints().get(0);
                        waterDepthSensor.setReferenceDiffPres((float) diffDataPoint.getResult());
                    }
                    if (tempChannel != null) {
                        DataPoint tempDataPoint = tempChannel.getDataPoints().get(0);
                        waterDepthSensor.setReferenceWaterTemp((float) tempDataPoint.getResult());
                    }
                }
            }
        }
    }

    /**
     * Decides which density rows are offered. When the reference time equals a logged water level
     * sample time, every row is shown; otherwise the choice is locked to the current family: a
     * derived density shows only the fresh by temperature row, a fixed density hides that row and
     * shows the presets and manual row.
     */
    private void checkWaterDensityOptions() {
        boolean limitDensity;
        DateTime refDate;
        if (waterDepthSensor.getReferenceDataPoint() != null) {
            refDate = waterDepthSensor.getReferenceDataPoint().getTime();
        } else {
            refDate = loggerDataManager.getReferenceTime(fileName).getTime();
        }
        // A missing water level channel counts as no match, so the choice stays locked.
        if (refDate != null) {
            limitDensity = true;
            if (waterDepthChannel != null) {
                check_ref_loop:
                for (DataPoint dataPoint : waterDepthChannel.getDataPoints()) {
                    if (limitDensity) {
                        if (dataPoint.getTime().getMillis() == refDate.getMillis()) {
                            limitDensity = false;
                            break check_ref_loop;
                        }
                    } else {
                        break check_ref_loop;
                    }
                }
            }
        } else {
            // With no reference time at all, the sensor's logged flag decides instead.
            limitDensity = !waterDepthSensor.hasReferencePointLogged();
        }
        if (limitDensity) {
            if (!waterDepthSensor.hasDerivedWaterDensity()) {
                freshWaterTempDensityRow.setVisibility(View.GONE);
                freshWaterDivider.setVisibility(View.GONE);
                freshWaterDensityRow.setVisibility(View.VISIBLE);
                saltWaterDivider.setVisibility(View.VISIBLE);
                saltWaterDensityRow.setVisibility(View.VISIBLE);
                brackishWaterDensityDivider.setVisibility(View.VISIBLE);
                brackishWaterDensityRow.setVisibility(View.VISIBLE);
                manualDensityDivider.setVisibility(View.VISIBLE);
                manualDensityRow.setVisibility(View.VISIBLE);
            } else {
                freshWaterTempDensityRow.setVisibility(View.VISIBLE);
                // The fresh water divider shows only when both fresh rows do, which happens only
                // in the unlocked case.
                freshWaterDivider.setVisibility(View.GONE);
                freshWaterDensityRow.setVisibility(View.GONE);
                saltWaterDivider.setVisibility(View.GONE);
                saltWaterDensityRow.setVisibility(View.GONE);
                brackishWaterDensityDivider.setVisibility(View.GONE);
                brackishWaterDensityRow.setVisibility(View.GONE);
                manualDensityDivider.setVisibility(View.GONE);
                manualDensityRow.setVisibility(View.GONE);
            }
        } else {
            freshWaterTempDensityRow.setVisibility(View.VISIBLE);
            freshWaterDivider.setVisibility(View.VISIBLE);
            freshWaterDensityRow.setVisibility(View.VISIBLE);
            saltWaterDivider.setVisibility(View.VISIBLE);
            saltWaterDensityRow.setVisibility(View.VISIBLE);
            brackishWaterDensityDivider.setVisibility(View.VISIBLE);
            brackishWaterDensityRow.setVisibility(View.VISIBLE);
            manualDensityDivider.setVisibility(View.VISIBLE);
            manualDensityRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the manual density and the snapshot are saved; onCreate takes the working sensor again
     * from sensorManager. putParcelable requires SensorWaterDepth to be Parcelable.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putFloat("manual_water_density", manualWaterDensity);
        savedInstanceState.putParcelable("water_depth_sensor", originalWaterDepthSensor);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Subscribes the update listener while the screen is visible; onPause removes it, and
     * onUpdateComplete removes it too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gattManager.subscribeToUpdate(updateStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gattManager.unsubscribeFromUpdate(updateStatus);
    }

    /**
     * The home button goes through onBackPressed, so it also restores the snapshot.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                z = true;
                break;
            default:
                z = super.onOptionsItemSelected(item);
                break;
        }
        return z;
    }


    /**
     * Leaving by back puts the snapshot into sensorManager, discarding every change made here; the
     * save paths leave through finish() and keep the changes.
     */
    @Override
    public void onBackPressed() {
        sensorManager.replaceSensorByType(serial, originalWaterDepthSensor, SensorType.WATER_DEPTH);
        super.onBackPressed();
    }

    /**
     * The returned index points into the pressure channel; that point becomes the reference, and
     * its time is stored as whole seconds after the configure date with milliseconds dropped:
     * configure 10:00:00.750 and a point at 10:15:00 give 900. Results without data are ignored,
     * and a negative index leaves the reference unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_REFERENCE_POINT && data != null) {
            int index = data.getExtras().getInt("selected_index");
            if (index >= 0) {
                waterDepthSensor.setReferenceDataPoint(diffPresChannel.getDataPoints().get(index));
                DateTime configureDate = propManager.getLaunchProperties(serial).getConfigureDate();
                DateTime comparisonDate = new DateTime(configureDate.getMillis() - configureDate.getMillisOfSecond());
                waterDepthSensor.setReferenceWaterLevelTime(Seconds.secondsBetween(comparisonDate, waterDepthSensor.getReferenceDataPoint().getTime()).getSeconds());
                // Same pattern and time zone as onCreate, with the default locale.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss z").withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()))).withLocale(Locale.getDefault());
                referenceTimeValue.setText(formatter.print(waterDepthSensor.getReferenceDataPoint().getTime()));
                // A new point can change whether the reference time matches a logged sample, so
                // the density rows are worked out again.
                checkWaterDensityOptions();
            }
        }
    }

    /**
     * Commits both text fields into the sensor, range-checks them, then starts the step for the
     * current mode. The density is checked only when the manual row is selected, since every
     * preset is in range. An out of range value only raises RangeError; nothing is saved and the
     * screen stays open.
     */
    private void validateAndSave() {
        // The manual density reaches the sensor only when the manual row is checked; otherwise
        // only manualWaterDensity and the field text change.
        updateWaterLevelFromInput(waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
        updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, manualDensityCheck.getVisibility() == View.VISIBLE);
        float referenceWaterLevel = waterDepthSensor.getReferenceWaterLevel();
        float waterDensity = waterDepthSensor.getWaterDensity();
        boolean outOfRange = false;
        if (waterDepthSensor.isReferenceWaterLevelUnitSI()) {
            if (referenceWaterLevel < WATER_LEVEL_LOW_RANGE_SI || referenceWaterLevel > WATER_LEVEL_HIGH_RANGE_SI) {
                outOfRange = true;
            }
        } else {
            if (referenceWaterLevel < WATER_LEVEL_LOW_RANGE_US || referenceWaterLevel > WATER_LEVEL_HIGH_RANGE_US) {
                outOfRange = true;
            }
        }
        // Example: a US manual density of 95 is above 90 and fails; 62 passes.
        if (manualDensityCheck.getVisibility() == View.VISIBLE) {
            if (waterDepthSensor.isWaterDensityUnitSI()) {
                if (waterDensity < WATER_DENSITY_LOW_RANGE_SI || waterDensity > WATER_DENSITY_HIGH_RANGE_SI) {
                    outOfRange = true;
                }
            } else {
                if (waterDensity < WATER_DENSITY_LOW_RANGE_US || waterDensity > WATER_DENSITY_HIGH_RANGE_US) {
                    outOfRange = true;
                }
            }
        }
        if (outOfRange) {
            // The dialog lists both the level and the density ranges, whichever check failed.
            RangeError dialog = RangeError.create(waterDepthSensor.isReferenceWaterLevelUnitSI(), waterDepthSensor.isWaterDensityUnitSI());
            dialog.show(getFragmentManager(), "dialog");
        } else {
            // Update mode confirms first or stops at a low battery; configuring goes straight to
            // the alarm check; data file mode confirms first. Each confirm dialog's OK calls
            // checkUpdateAlarms, and with no mode flag set nothing happens.
            if (updating) {
                if (lowBattery) {
                    LowBatteryError dialog = LowBatteryError.create();
                    dialog.show(getFragmentManager(), "low_battery_dialog");
                } else {
                    WaterParamUpdateNotice dialog = WaterParamUpdateNotice.create();
                    dialog.show(getFragmentManager(), "update_dialog");
                }
            } else if (configuring) {
                checkUpdateAlarms();
            } else if (editDatafile) {
                DatafileEditNotice dialog = DatafileEditNotice.create();
                dialog.show(getFragmentManager(), "edit_datafile_dialog");
            }
        }
    }

    /**
     * Starts the device update: a blocking progress dialog, keep-alive stopped, the Gatt manager
     * marked as updating, and three commands queued in order: set water parameters, get reference
     * reading, erase header. The header write commands are not in this queue; updateStatus adds
     * them once the reference reading step completes.
     */
    private void startUpdateWaterParameters() {
        // The reference time is reset to -1 before the header is rebuilt in onNextStep, so the
        // header written in update mode carries -1 at the reference time tag.
        waterDepthSensor.setReferenceWaterLevelTime(-1);
        UpdatingProgress updatingProgress = new UpdatingProgress();
        updatingProgress.show(getFragmentManager(), "updating_water_params");
        keepAlive.stopKeepAlive();
        gattManager.setIsUpdating(true);
        gattManager.subscribeToUpdate(updateStatus);
        Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<OnsetCommand>();
        CommandSetWaterParams setWaterParams = new CommandSetWaterParams(sensorManager, serial, propManager.getLaunchProperties(serial), true);
        updateCommands.add(setWaterParams);
        CommandGetRefReading getRefReading = new CommandGetRefReading();
        updateCommands.add(getRefReading);
        CommandEraseHeader eraseHeader = new CommandEraseHeader();
        updateCommands.add(eraseHeader);
        gattManager.kickoffCommands(updateCommands);
    }

    /**
     * Builds the header to write back to the device. It walks the tags of originalHeader and
     * overwrites each known tag's payload in updatedHeader with the sensor's current value,
     * leaving other tags unchanged; the result is stored in the launch properties and returned for
     * writing.
     */
    private byte[] updateHeaderWithWaterParams(byte[] originalHeader) {
        RemoteWaterSensorLoggerProperties remoteSensorProperites = propManager.getRemoteSensorProperties(serial);
        boolean fixHeader = OnsetUtil.headerRequiresCoefficientFix(propManager.getLaunchProperties(serial), remoteSensorProperites);
        byte[] updatedHeader = OnsetUtil.appendBytes(new byte[0], originalHeader);
        // Tag offsets come from parsing originalHeader but are applied to updatedHeader, which
        // holds as long as every write keeps the length it is given: four bytes for floats and
        // ints, one byte for unit flags.
        HeaderParser parser = new HeaderParser(originalHeader);
        // Alarm display values come from the differential pressure sensor of the same serial; the
        // cast assumes that type.
        SensorDifferentialPressure diffPresSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(serial, SensorType.DIFFERENTIAL_PRESSURE);
        contextLoop:
        while (true) {
            // The loop relies on each getNextTag call moving the parser on until it yields the end
            // tag. Each payload is written starting three bytes past the tag's location.
            TagData nextTag = parser.getNextTag(0);
            int replaceStartRange = nextTag.getLocationInFile() + 3;
            int replaceLength = 4;
            switch (nextTag.getTagID()) {
                // A tag ID of -1 marks the end of the header
                case -1:
                    break contextLoop;
                case -30611:
                    float density;
                    // A derived density is stored as 0 rather than a kg/m3 value.
                    if (waterDepthSensor.hasDerivedWaterDensity()) {
                        density = 0f;
                    } else {
                        density = waterDepthSensor.getWaterDensityInKGM3();
                    }
                    // ByteBuffer writes big-endian, so floats and ints land most significant byte
                    // first.
                    byte[] waterDensityBytes = ByteBuffer.allocate(4).putFloat(density).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, waterDensityBytes, replaceStartRange, replaceLength);
                    break;
                // The reference level is always written in meters, whatever unit is shown.
                case -30521:
                    byte[] referenceWaterLevelBytes = ByteBuffer.allocate(4).putFloat(waterDepthSensor.getReferenceWaterLevelInMeters()).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, referenceWaterLevelBytes, replaceStartRange, replaceLength);
                    break;
                case -30520:
                    // The reference time goes in as a four-byte int, -1 in update mode.
                    byte[] referenceWaterLevelTimeBytes = ByteBuffer.allocate(4).putInt(waterDepthSensor.getReferenceWaterLevelTime()).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, referenceWaterLevelTimeBytes, replaceStartRange, replaceLength);
                    break;
                case -30517:
                    byte[] referenceWaterLevelUnitBytes = new byte[1];
                    // Unit flag bytes are 0 for SI and 1 for US, here and for the density unit
                    // below.
                    referenceWaterLevelUnitBytes[0] = (byte) (waterDepthSensor.isReferenceWaterLevelUnitSI() ? 0 : 1);
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, referenceWaterLevelUnitBytes, replaceStartRange, 1);
                    break;
                case -30516:
                    byte[] waterDensityUnitBytes = new byte[1];
                    waterDensityUnitBytes[0] = (byte) (waterDepthSensor.isWaterDensityUnitSI() ? 0 : 1);
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, waterDensityUnitBytes, replaceStartRange, 1);
                    break;
                case -30515:
                    LOG.info("-- WATER_LEVEL CHECK -- Current calculatedWaterLevel is: {}", waterDepthSensor.getCalculatedWaterLevel());
                    byte[] calcWaterLevelBytes = ByteBuffer.allocate(4).putFloat(waterDepthSensor.getCalculatedWaterLevel()).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, calcWaterLevelBytes, replaceStartRange, replaceLength);
                    break;
                case -30674:
                    // Alarm display values are the offsets from the reference level that
                    // updateAlarmValues stores.
                    byte[] alarmHighDisplay = ByteBuffer.allocate(4).putFloat(diffPresSensor.getAlarmHighLimitDisplayValue()).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, alarmHighDisplay, replaceStartRange, replaceLength);
                    break;
                case -30675:
                    byte[] alarmLowDisplay = ByteBuffer.allocate(4).putFloat(diffPresSensor.getAlarmLowLimitDisplayValue()).array();
                    updatedHeader = OnsetUtil.replaceBytes(updatedHeader, alarmLowDisplay, replaceStartRange, replaceLength);
                    break;
                case -30671:
                    // Written only when the coefficient check at the start returned true; each
                    // coefficient takes four bytes after the previous one, so three coefficients
                    // fill 12 bytes from the payload start.
                    if (fixHeader) {
                        int location = replaceStartRange;
                        for (float pressureCoefficient : remoteSensorProperites.getPressureCoefficients()) {
                            byte[] pressureCoefficientBytes = ByteBuffer.allocate(4).putFloat(pressureCoefficient).array();
                            updatedHeader = OnsetUtil.replaceBytes(updatedHeader, pressureCoefficientBytes, location, 4);
                            location += 4;
                        }
                    }
                    break;
            }
        }
        // The first four bytes are replaced with the ASCII bytes of a fixed four-letter marker,
        // whatever they held before.
        updatedHeader = OnsetUtil.replaceBytes(updatedHeader, "HOBO".getBytes(), 0, 4);
        propManager.getLaunchProperties(serial).setHeader(updatedHeader);
        // The coefficients are stored in the launch properties whether or not the coefficient tag
        // was rewritten.
        propManager.getLaunchProperties(serial).setHeaderCoefficients(remoteSensorProperites.getPressureCoefficients());
        // An event is logged with the serial, the level in meters and the density in kg/m3, each
        // as Float.toString.
        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.Param_Serial_Number), getString(R.string.Param_Serial_Number_Format, serial));
        params.put(getString(R.string.Param_Reference_Water_Level_Meters), Float.toString(waterDepthSensor.getReferenceWaterLevelInMeters()));
        params.put(getString(R.string.Param_Water_Density_KGM3), Float.toString(waterDepthSensor.getWaterDensityInKGM3()));
        flurry.logEventWithParams(getString(R.string.Event_Update_Water_Level_Params), params);
        return updatedHeader;
    }

    /**
     * Finishes a data file edit: refreshes the sensor from its constants in the saved units,
     * applies a picked reference point, recomputes the calculated depth when a point was picked or
     * the density differs from the snapshot, patches the file, and returns RESULT_OK with redraw
     * set to true.
     */
    private void confirmDateFileEditComplete() {
        waterDepthSensor.extractValuesFromConstants(prefManager.getSavedUnits());
        if (waterDepthSensor.getReferenceDataPoint() != null) {
            applyTemporaryValuesToSensor();
        }
        if (waterDepthSensor.getReferenceDataPoint() != null || waterDepthSensor.getWaterDensity() != originalWaterDepthSensor.getWaterDensity()) {
            // The density comparison is a plain float check, so changing only the density unit of
            // a preset still counts: fresh water gives 62.428 against 1000.
            waterDepthSensor.processCalculatedDepth(prefManager.getSavedUnits());
        }
        // A failure writing the file is only logged inside that method, and the result is still
        // RESULT_OK.
        updateWaterParametersInDataFileBinary();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("redraw", true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The picked point's index in the pressure channel is reused to read the matching sample in
     * the temperature channel. Float.MAX_VALUE is stored when that channel is absent.
     */
    private void applyTemporaryValuesToSensor() {
        // The reference pressure is the picked point's own result, since the point comes from the
        // pressure channel.
        waterDepthSensor.setReferenceDiffPres((float) waterDepthSensor.getReferenceDataPoint().getResult());
        waterDepthSensor.setReferenceWaterTemp((float) (tempChannel != null ? tempChannel.getDataPoints().get(diffPresChannel.getDataPoints().indexOf(waterDepthSensor.getReferenceDataPoint())).getResult() : Float.MAX_VALUE));
        // The picked point lies in a logged channel, so the logged flag is set.
        waterDepthSensor.setReferencePointLogged(true);
    }

    /**
     * Rewrites the same header tags as updateHeaderWithWaterParams, except the coefficient tag,
     * directly in the edited file's bytes, then writes the whole array back. Unlike the device
     * update, the reference time tag gets the sensor's current offset, which onActivityResult sets
     * from a picked point. An IOException is logged and swallowed; if reading fails nothing is
     * written.
     */
    private void updateWaterParametersInDataFileBinary() {
        // Reads the file the locator gives for this file name; the same call below gives the
        // output path, so the file is overwritten in place.
        File file = locator.getIOFile(new DataFile(fileName), Format.HOBO);
        try {
            byte[] originalDatafileBytes = Files.toByteArray(file);
            byte[] dataFileBytes = OnsetUtil.appendBytes(new byte[0], originalDatafileBytes);
            // As with the device header, offsets come from the bytes as first read and each write
            // keeps its length.
            HeaderParser parser = new HeaderParser(dataFileBytes);
            SensorDifferentialPressure diffPresSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(serial, SensorType.DIFFERENTIAL_PRESSURE);
            contextLoop:
            while (true) {
                TagData nextTag = parser.getNextTag(0);
                int replaceStartRange = nextTag.getLocationInFile() + 3;
                int replaceLength = 4;
                switch (nextTag.getTagID()) {
                    // A tag ID of -1 marks the end of the header
                    case -1:
                        break contextLoop;
                    case -30611:
                        float density;
                        if (waterDepthSensor.hasDerivedWaterDensity()) {
                            density = 0f;
                        } else {
                            density = waterDepthSensor.getWaterDensityInKGM3();
                        }
                        byte[] waterDensityBytes = ByteBuffer.allocate(4).putFloat(density).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, waterDensityBytes, replaceStartRange, replaceLength);
                        break;

                    case -30521:
                        byte[] referenceWaterLevelBytes = ByteBuffer.allocate(4).putFloat(waterDepthSensor.getReferenceWaterLevelInMeters()).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, referenceWaterLevelBytes, replaceStartRange, replaceLength);
                        break;

                    case -30520:
                        int refTime = waterDepthSensor.getReferenceWaterLevelTime();
                        byte[] referenceWaterLevelTimeBytes = ByteBuffer.allocate(4).putInt(refTime).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, referenceWaterLevelTimeBytes, replaceStartRange, replaceLength);
                        break;

                    case -30517:
                        byte[] referenceWaterLevelUnitBytes = new byte[1];
                        referenceWaterLevelUnitBytes[0] = (byte) (waterDepthSensor.isReferenceWaterLevelUnitSI() ? 0 : 1);
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, referenceWaterLevelUnitBytes, replaceStartRange, 1);
                        break;

                    case -30516:
                        byte[] waterDensityUnitBytes = new byte[1];
                        waterDensityUnitBytes[0] = (byte) (waterDepthSensor.isWaterDensityUnitSI() ? 0 : 1);
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, waterDensityUnitBytes, replaceStartRange, 1);
                        break;

                    case -30515:
                        byte[] calcWaterLevelBytes = ByteBuffer.allocate(4).putFloat(waterDepthSensor.getCalculatedWaterLevel()).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, calcWaterLevelBytes, replaceStartRange, replaceLength);
                        break;

                    case -30674:
                        byte[] alarmHighDisplay = ByteBuffer.allocate(4).putFloat(diffPresSensor.getAlarmHighLimitDisplayValue()).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, alarmHighDisplay, replaceStartRange, replaceLength);
                        break;

                    case -30675:
                        byte[] alarmLowDisplay = ByteBuffer.allocate(4).putFloat(diffPresSensor.getAlarmLowLimitDisplayValue()).array();
                        dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, alarmLowDisplay, replaceStartRange, replaceLength);
                        break;
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.Param_Serial_Number), getString(R.string.Param_Serial_Number_Format, serial));
            params.put(getString(R.string.Param_Reference_Water_Level_Meters), Float.toString(waterDepthSensor.getReferenceWaterLevelInMeters()));
            params.put(getString(R.string.Param_Water_Density_KGM3), Float.toString(waterDepthSensor.getWaterDensityInKGM3()));
            flurry.logEventWithParams(getString(R.string.Event_Edit_Datafile_Water_Level_Params), params);
            // The marker goes over the file's first four bytes, as for the device header.
            dataFileBytes = OnsetUtil.replaceBytes(dataFileBytes, "HOBO".getBytes(), 0, 4);
            File modifiedFile = locator.getIOFile(new DataFile(fileName), Format.HOBO);
            // The stream is closed in finally whether or not the write throws; an IOException from
            // either still reaches the catch below.
            FileOutputStream outStream = new FileOutputStream(modifiedFile);
            try {
                outStream.write(dataFileBytes);
            } finally {
                outStream.close();
            }
        } catch (IOException e) {
            LOG.error("Unable to update datafile!", e);
        }
    }

    /**
     * Wires the rows. Every handler commits the pending text before changing state, so a value
     * typed without pressing Done is not lost.
     */
    private void setRowClickListeners() {
        waterLevelInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed level is committed before leaving for the info screen.
                updateWaterLevelFromInput(waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                Intent infoActivity = new Intent(WaterParametersActivity.this, WaterParametersInfoActivity.class);
                infoActivity.putExtra("datafile", editDatafile);
                startActivity(infoActivity);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The old units are read before the switch so the old suffix is stripped when the text is
        // parsed. The number is not converted: 3.0000 with the meters suffix becomes 3.000 with
        // the feet suffix after switching to US.
        waterLevelSIUnitsRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueUnits units = waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US;
                updateWaterLevelUnits(ValueUnits.SI);
                updateWaterLevelFromInput(units);
            }
        });
        waterLevelUSUnitsRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueUnits units = waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US;
                updateWaterLevelUnits(ValueUnits.US);
                updateWaterLevelFromInput(units);
            }
        });
        // Choosing a preset first saves the manual text into manualWaterDensity without writing it
        // into the sensor, so the manual value comes back if the manual row is picked again.
        freshWaterTempDensityRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, false);
                updateWaterDensityType(WaterDensityType.FRESH_BY_TEMP);
            }
        });
        freshWaterDensityRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, false);
                updateWaterDensityType(WaterDensityType.FRESH_WATER);
            }
        });
        saltWaterDensityRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, false);
                updateWaterDensityType(WaterDensityType.SALT_WATER);
            }
        });
        brackishWaterDensityRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, false);
                updateWaterDensityType(WaterDensityType.BRACKISH_WATER);
            }
        });
        // The manual row writes the parsed value into the sensor, then selects the manual type,
        // which sets the same value again.
        manualDensityRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, true);
                updateWaterDensityType(WaterDensityType.MANUAL_DENSITY);
            }
        });
        // The old density unit is captured so its suffix is stripped. updateWaterDensityUnits
        // reselects the checked type, so a preset's density is rewritten in the new unit while a
        // manual number is kept and only relabeled.
        waterDensitySIUnitsRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueUnits previousUnits = waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US;
                updateWaterDensityUnits(ValueUnits.SI);
                updateManualWaterDensityFromInput(previousUnits, manualDensityCheck.getVisibility() == View.VISIBLE);
            }
        });
        waterDensityUSUnitsRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueUnits previousUnits = waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US;
                updateWaterDensityUnits(ValueUnits.US);
                updateManualWaterDensityFromInput(previousUnits, manualDensityCheck.getVisibility() == View.VISIBLE);
            }
        });
    }

    /**
     * Sets up both numeric fields. Each shows its value with a unit suffix when idle and as a bare
     * number while edited; Done commits it, and losing focus only hides the keyboard.
     */
    private void setEditTextListeners() {
        waterLevelValue.initialize("");
        waterLevelValue.getTextField().setImeOptions(EditorInfo.IME_ACTION_DONE);
        waterLevelValue.getTextField().setTextSize(15);
        // Done hides the clear button and commits the text; other actions return false and keep
        // their default handling.
        waterLevelValue.getTextField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean z = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    waterLevelValue.toggleClearButton(false);
                    updateWaterLevelFromInput(waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                    z = true;
                }
                return z;
            }
        });
        // A tap strips the suffix and grouping for editing: 1,234.5000 with the meters suffix
        // becomes 1234.5000. A value of 0.000, Infinity or -Infinity empties the field, and text
        // that fails to parse shows as 0. Nothing happens when the suffix is already gone.
        waterLevelValue.getTextField().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                waterLevelValue.toggleClearButton(true);
                String unitAbbr;
                if (waterLevelSIUnitsCheck.getVisibility() == View.VISIBLE) {
                    unitAbbr = getString(R.string.meters_abrv);
                } else {
                    unitAbbr = getString(R.string.feet_abrv);
                }
                String curr = waterLevelValue.getTextField().getText().toString();
                if (curr.contains(unitAbbr)) {
                    String value = curr.substring(0, curr.length() - unitAbbr.length());
                    if (!value.equals("0.000") && !value.equals("Infinity") && !value.equals("-Infinity")) {
                        float parsedValue = 0;
                        try {
                            parsedValue = NumberFormat.getInstance().parse(value).floatValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        waterLevelValue.getTextField().setText(String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f" : "%.3f", parsedValue));
                    } else {
                        waterLevelValue.getTextField().setText("");
                    }
                }
            }
        });
        // Focus gain does the same as a tap, except that only 0.000 empties the field.
        waterLevelValue.getTextField().setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    waterLevelValue.toggleClearButton(true);
                    String unitAbbr;
                    if (waterLevelSIUnitsCheck.getVisibility() == View.VISIBLE) {
                        unitAbbr = getString(R.string.meters_abrv);
                    } else {
                        unitAbbr = getString(R.string.feet_abrv);
                    }
                    String curr = waterLevelValue.getTextField().getText().toString();
                    if (curr.contains(unitAbbr)) {
                        String value = curr.substring(0, curr.length() - unitAbbr.length());
                        if (value.equals("0.000")) {
                            waterLevelValue.getTextField().setText("");
                        } else {
                            float parsedValue = 0;
                            try {
                                parsedValue = NumberFormat.getInstance().parse(value).floatValue();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            waterLevelValue.getTextField().setText(String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f" : "%.3f", parsedValue));
                        }
                    }
                } else {
                    hideKeyboard();
                }
            }
        });
        manualDensityValue.initialize("");
        manualDensityValue.getTextField().setImeOptions(EditorInfo.IME_ACTION_DONE);
        manualDensityValue.getTextField().setTextSize(15);
        // Done on the manual field also writes the density into the sensor.
        manualDensityValue.getTextField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean z = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    manualDensityValue.toggleClearButton(false);
                    updateManualWaterDensityFromInput(waterDepthSensor.isWaterDensityUnitSI() ? ValueUnits.SI : ValueUnits.US, true);
                    z = true;
                }
                return z;
            }
        });
        // Tapping the manual field selects the manual type first, so the sensor density becomes
        // manualWaterDensity before the text is reformatted to three decimals.
        manualDensityValue.getTextField().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                manualDensityValue.toggleClearButton(true);
                updateWaterDensityType(WaterDensityType.MANUAL_DENSITY);
                String unitAbbr;
                if (waterDensitySIUnitsCheck.getVisibility() == View.VISIBLE) {
                    unitAbbr = getString(R.string.water_density_si_units);
                } else {
                    unitAbbr = getString(R.string.water_density_us_units);
                }
                String curr = manualDensityValue.getTextField().getText().toString();
                if (curr.contains(unitAbbr)) {
                    String value = curr.substring(0, curr.length() - unitAbbr.length());
                    if (!value.equals("0.000") && !value.equals("Infinity") && !value.equals("-Infinity")) {
                        float parsedValue = 0;
                        try {
                            parsedValue = NumberFormat.getInstance().parse(value).floatValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        manualDensityValue.getTextField().setText(String.format("%.3f", parsedValue));
                    } else {
                        manualDensityValue.getTextField().setText("");
                    }
                }
            }
        });
        manualDensityValue.getTextField().setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    manualDensityValue.toggleClearButton(true);
                    updateWaterDensityType(WaterDensityType.MANUAL_DENSITY);
                    String unitAbbr;
                    if (waterDensitySIUnitsCheck.getVisibility() == View.VISIBLE) {
                        unitAbbr = getString(R.string.water_density_si_units);
                    } else {
                        unitAbbr = getString(R.string.water_density_us_units);
                    }
                    String curr = manualDensityValue.getTextField().getText().toString();
                    if (curr.contains(unitAbbr)) {
                        String value = curr.substring(0, curr.length() - unitAbbr.length());
                        if (value.equals("0.000")) {
                            manualDensityValue.getTextField().setText("");
                        } else {
                            float parsedValue = 0;
                            try {
                                parsedValue = NumberFormat.getInstance().parse(value).floatValue();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            manualDensityValue.getTextField().setText(String.format("%.3f", parsedValue));
                        }
                    }
                } else {
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * Sets the sensor's level unit flag and shows the matching check image; the field text is not
     * reformatted here.
     */
    private void updateWaterLevelUnits(ValueUnits units) {
        waterDepthSensor.setReferenceWaterLevelUnitIsSI(units == ValueUnits.SI);
        switch (units) {
            case SI:
                waterLevelUSUnitsCheck.setVisibility(View.GONE);
                waterLevelSIUnitsCheck.setVisibility(View.VISIBLE);
                break;
            case US:
                waterLevelUSUnitsCheck.setVisibility(View.VISIBLE);
                waterLevelSIUnitsCheck.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows one density check image and writes the type into the sensor: fresh by temperature
     * marks the density as derived and stores 0, a preset stores its value in the sensor's current
     * density unit, and manual stores manualWaterDensity. The unit flag must already be set, since
     * preset values are chosen from it.
     */
    private void updateWaterDensityType(WaterDensityType type) {
        switch (type) {
            case FRESH_BY_TEMP:
                freshWaterTempDensityCheck.setVisibility(View.VISIBLE);
                freshWaterDensityCheck.setVisibility(View.GONE);
                saltWaterDensityCheck.setVisibility(View.GONE);
                brackishWaterDensityCheck.setVisibility(View.GONE);
                manualDensityCheck.setVisibility(View.GONE);
                waterDepthSensor.setDerivedWaterDensity(true);
                waterDepthSensor.setWaterDensity(waterDepthSensor.isWaterDensityUnitSI() ? type.siValue : type.usValue);
                break;
            case FRESH_WATER:
                freshWaterDensityCheck.setVisibility(View.VISIBLE);
                freshWaterTempDensityCheck.setVisibility(View.GONE);
                saltWaterDensityCheck.setVisibility(View.GONE);
                brackishWaterDensityCheck.setVisibility(View.GONE);
                manualDensityCheck.setVisibility(View.GONE);
                waterDepthSensor.setDerivedWaterDensity(false);
                waterDepthSensor.setWaterDensity(waterDepthSensor.isWaterDensityUnitSI() ? type.siValue : type.usValue);
                break;
            case SALT_WATER:
                saltWaterDensityCheck.setVisibility(View.VISIBLE);
                freshWaterTempDensityCheck.setVisibility(View.GONE);
                freshWaterDensityCheck.setVisibility(View.GONE);
                brackishWaterDensityCheck.setVisibility(View.GONE);
                manualDensityCheck.setVisibility(View.GONE);
                waterDepthSensor.setDerivedWaterDensity(false);
                waterDepthSensor.setWaterDensity(waterDepthSensor.isWaterDensityUnitSI() ? type.siValue : type.usValue);
                break;
            case BRACKISH_WATER:
                brackishWaterDensityCheck.setVisibility(View.VISIBLE);
                freshWaterTempDensityCheck.setVisibility(View.GONE);
                freshWaterDensityCheck.setVisibility(View.GONE);
                saltWaterDensityCheck.setVisibility(View.GONE);
                manualDensityCheck.setVisibility(View.GONE);
                waterDepthSensor.setDerivedWaterDensity(false);
                waterDepthSensor.setWaterDensity(waterDepthSensor.isWaterDensityUnitSI() ? type.siValue : type.usValue);
                break;
            case MANUAL_DENSITY:
                manualDensityCheck.setVisibility(View.VISIBLE);
                freshWaterTempDensityCheck.setVisibility(View.GONE);
                freshWaterDensityCheck.setVisibility(View.GONE);
                saltWaterDensityCheck.setVisibility(View.GONE);
                brackishWaterDensityCheck.setVisibility(View.GONE);
                waterDepthSensor.setDerivedWaterDensity(false);
                waterDepthSensor.setWaterDensity(manualWaterDensity);
                break;
        }
    }

    /**
     * Sets the density unit, relabels the three preset rows in that unit, such as fresh water as
     * 1,000.000 in SI or 62.428 in US, and reselects the checked type so the sensor's density
     * follows the new unit.
     */
    private void updateWaterDensityUnits(ValueUnits units) {
        waterDepthSensor.setWaterDensityUnitIsSI(units == ValueUnits.SI);
        switch (units) {
            case SI:
                waterDensityUSUnitsCheck.setVisibility(View.GONE);
                waterDensitySIUnitsCheck.setVisibility(View.VISIBLE);
                break;
            case US:
                waterDensityUSUnitsCheck.setVisibility(View.VISIBLE);
                waterDensitySIUnitsCheck.setVisibility(View.GONE);
                break;
        }
        freshWaterDensityValue.setText(String.format("%,.3f%s", WaterDensityType.FRESH_WATER.getValue(units), units == ValueUnits.SI ?
                getString(R.string.water_density_si_units) : getString(R.string.water_density_us_units)));
        saltWaterDensityValue.setText(String.format("%,.3f%s", WaterDensityType.SALT_WATER.getValue(units), units == ValueUnits.SI ?
                getString(R.string.water_density_si_units) : getString(R.string.water_density_us_units)));
        brackishWaterDensityValue.setText(String.format("%,.3f%s", WaterDensityType.BRACKISH_WATER.getValue(units), units == ValueUnits.SI ?
                getString(R.string.water_density_si_units) : getString(R.string.water_density_us_units)));
        updateWaterDensityType(getCheckedType());
    }

    /**
     * Reads the selection back from check image visibility in the order fresh by temperature,
     * fresh, salt, brackish; when none of those is visible the result is manual.
     */
    private WaterDensityType getCheckedType() {
        WaterDensityType currType;
        if (freshWaterTempDensityCheck.getVisibility() == View.VISIBLE) {
            currType = WaterDensityType.FRESH_BY_TEMP;
        } else if (freshWaterDensityCheck.getVisibility() == View.VISIBLE) {
            currType = WaterDensityType.FRESH_WATER;
        } else if (saltWaterDensityCheck.getVisibility() == View.VISIBLE) {
            currType = WaterDensityType.SALT_WATER;
        } else if (brackishWaterDensityCheck.getVisibility() == View.VISIBLE) {
            currType = WaterDensityType.BRACKISH_WATER;
        } else {
            currType = WaterDensityType.MANUAL_DENSITY;
        }
        return currType;
    }

    /**
     * Parses the level field after removing the given units' suffix, using the default locale's
     * number format, so grouping separators are accepted. Empty text or a parse failure gives 0.
     * The units passed must be those the text was formatted in, which is why the unit rows pass
     * the old units.
     */
    private void updateWaterLevelFromInput(ValueUnits units) {
        String unitAbbr;
        if (units == ValueUnits.SI) {
            unitAbbr = getString(R.string.meters_abrv);
        } else {
            unitAbbr = getString(R.string.feet_abrv);
        }
        String curr = waterLevelValue.getTextField().getText().toString();
        String value;
        if (curr.contains(unitAbbr)) {
            value = curr.substring(0, curr.length() - unitAbbr.length());
        } else {
            value = curr;
        }
        float f = 0;
        try {
            // NumberFormat.parse reads the longest valid prefix, so text after the number does not
            // cause a failure.
            f = NumberFormat.getInstance().parse(value).floatValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        updateWaterLevel(value.isEmpty() ? 0 : f);
    }

    /**
     * Stores the level and reformats the field with grouping and suffix; SI keeps four decimals
     * and US three, so 2.5 shows as 2.5000 or 2.500.
     */
    private void updateWaterLevel(float waterLevel) {
        hideKeyboard();
        waterDepthSensor.setReferenceWaterLevel(waterLevel);
        waterLevelValue.getTextField().setText(String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%,.4f%s" : "%,.3f%s", waterLevel, waterLevelSIUnitsCheck.getVisibility() == View.VISIBLE ?
                getString(R.string.meters_abrv) : getString(R.string.feet_abrv)));
    }

    /**
     * Same parsing as the level field, for the manual density. manualWaterDensity is always
     * updated; the sensor only when updateSensor is true.
     */
    private void updateManualWaterDensityFromInput(ValueUnits units, boolean updateSensor) {
        String unitAbbr;
        if (units == ValueUnits.SI) {
            unitAbbr = getString(R.string.water_density_si_units);
        } else {
            unitAbbr = getString(R.string.water_density_us_units);
        }
        String curr = manualDensityValue.getTextField().getText().toString();
        String value;
        if (curr.contains(unitAbbr)) {
            value = curr.substring(0, curr.length() - unitAbbr.length());
        } else {
            value = curr;
        }
        float f = 0;
        try {
            f = NumberFormat.getInstance().parse(value).floatValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        manualWaterDensity = value.isEmpty() ? 0 : f;
        updateManualWaterDensity(manualWaterDensity, updateSensor);
    }

    /**
     * The suffix follows the sensor's current density unit, not the units the text was parsed in.
     */
    private void updateManualWaterDensity(float waterDensity, boolean updateSensor) {
        hideKeyboard();
        if (updateSensor) {
            waterDepthSensor.setWaterDensity(waterDensity);
        }
        manualDensityValue.getTextField().setText(String.format("%,.3f%s", waterDensity, waterDepthSensor.isWaterDensityUnitSI() ?
                getString(R.string.water_density_si_units) : getString(R.string.water_density_us_units)));
    }

    /**
     * Both fields call this; the window token comes from the level field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(waterLevelValue.getTextField().getWindowToken(), 0);
    }

    /**
     * Applies limits approved in AlarmUpdateNotice, then runs the mode's finishing step. Display
     * limits are stored as offsets from the new reference level: a new low limit of 2.5 with a
     * reference of 3.0 stores -0.5. Real limits go to the burst limits when the logging mode is
     * current with burst, otherwise to the alarm limits.
     */
    private void updateAlarmValues(boolean updateLowLimit, float newLowDisplayValue, boolean updateHighLimit, float newHighDisplayValue, boolean updateLowLimitReal, float newLowRealValue, boolean updateHighLimitReal, float newHighRealValue) {
        SensorDifferentialPressure diffSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(serial, SensorType.DIFFERENTIAL_PRESSURE);
        if (updateLowLimit) {
            diffSensor.setAlarmLowLimitDisplayValue(newLowDisplayValue - waterDepthSensor.getReferenceWaterLevel());
        }
        if (updateHighLimit) {
            diffSensor.setAlarmHighLimitDisplayValue(newHighDisplayValue - waterDepthSensor.getReferenceWaterLevel());
        }
        boolean burstLoggingEnabled;
        if (propManager.getLaunchProperties(serial).getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            burstLoggingEnabled = true;
        } else {
            burstLoggingEnabled = false;
        }
        if (updateLowLimitReal) {
            if (burstLoggingEnabled) {
                diffSensor.setBurstLowLimitRealValue(newLowRealValue);
            } else {
                diffSensor.setLowAlarmRealValue(newLowRealValue);
            }
        }
        if (updateHighLimitReal) {
            if (burstLoggingEnabled) {
                diffSensor.setBurstHighLimitRealValue(newHighRealValue);
            } else {
                diffSensor.setHighAlarmRealValue(newHighRealValue);
            }
        }
        // Configuring finishes without sending anything, update mode starts the device update, and
        // data file mode patches the file.
        if (configuring) {
            finish();
        } else if (updating) {
            startUpdateWaterParameters();
        } else if (editDatafile) {
            confirmDateFileEditComplete();
        }
    }

    /**
     * Works out how a new reference level, units or density move the enabled low and high limits.
     * It shows AlarmUpdateNotice when a shown limit changes; otherwise it applies any new real
     * values and runs the mode's finishing step. Old limits are always the snapshot's reference
     * level plus the stored offset; new ones depend on the mode.
     */
    private void checkUpdateAlarms() {
        Sensor tempSensor = sensorManager.getSensorByType(serial, SensorType.WATER_THERMISTOR);
        SensorDifferentialPressure diffSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(serial, SensorType.DIFFERENTIAL_PRESSURE);
        boolean burstLoggingEnabled;
        if (propManager.getLaunchProperties(serial).getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            burstLoggingEnabled = true;
        } else {
            burstLoggingEnabled = false;
        }
        boolean showDialog = false;
        boolean updateLowLimitReal = false;
        boolean updateLowLimit = false;
        boolean updateHighLimitReal = false;
        boolean updateHighLimit = false;
        float oldLowDisplayValue = 0;
        float newLowDisplayValue = 0;
        float oldHighDisplayValue = 0;
        float newHighDisplayValue = 0;
        float newLowRealValue = 0;
        float newHighRealValue = 0;
        // Update mode: each enabled limit's pressure, burst when that limit is enabled and alarm
        // otherwise, becomes a depth with the thermistor's reading; the new limit is the new
        // reference plus that depth minus the current depth. With reference 2.0, limit depth 1.2
        // and current depth 1.5, the new limit is 1.7. Real values stay as they are.
        if (updating) {
            double currentDepth = waterDepthSensor.getCurrentDepthWithDiffPressure(waterDepthSensor.getExtraValues()[0], waterDepthSensor.getExtraValues()[1], prefManager.getSavedUnits());
            if (waterDepthSensor.isReferenceWaterLevelUnitSI() != originalWaterDepthSensor.isReferenceWaterLevelUnitSI()) {
                currentDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) currentDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
            }
            // Limit depths are always converted from US units into the level's units; the current
            // depth above only when the level units changed.
            if (diffSensor.isBurstLowLimitEnabled() || diffSensor.isLowAlarmEnabled()) {
                float diffSensorValue;
                if (diffSensor.isBurstLowLimitEnabled()) {
                    diffSensorValue = diffSensor.getBurstLowLimitRealValue();
                } else {
                    diffSensorValue = diffSensor.getLowAlarmRealValue();
                }
                double lowDepth = waterDepthSensor.getCurrentDepthWithDiffPressure(diffSensorValue, (float) tempSensor.getSensorRealValue(), prefManager.getSavedUnits());
                lowDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) lowDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                oldLowDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmLowLimitDisplayValue();
                newLowDisplayValue = (float) (waterDepthSensor.getReferenceWaterLevel() + (lowDepth - currentDepth));
                updateLowLimit = true;
            }
            if (diffSensor.isBurstHighLimitEnabled() || diffSensor.isHighAlarmEnabled()) {
                float diffSensorValue;
                if (diffSensor.isBurstHighLimitEnabled()) {
                    diffSensorValue = diffSensor.getBurstHighLimitRealValue();
                } else {
                    diffSensorValue = diffSensor.getHighAlarmRealValue();
                }
                double highDepth = waterDepthSensor.getCurrentDepthWithDiffPressure(diffSensorValue, (float) tempSensor.getSensorRealValue(), prefManager.getSavedUnits());
                highDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) highDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                oldHighDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmHighLimitDisplayValue();
                newHighDisplayValue = (float) (waterDepthSensor.getReferenceWaterLevel() + (highDepth - currentDepth));
                updateHighLimit = true;
            }
        } else if (configuring) {
            // Configuring keeps the offset and moves only the reference: reference 1.0 to 1.5 with
            // offset -0.3 gives old 0.7 and new 1.2. When the level units changed, the offset is
            // first converted from the snapshot's units. Real values are flagged for
            // recomputation.
            if (diffSensor.isBurstLowLimitEnabled() || diffSensor.isLowAlarmEnabled()) {
                oldLowDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmLowLimitDisplayValue();
                newLowDisplayValue = waterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmLowLimitDisplayValue();
                updateLowLimitReal = true;
                updateLowLimit = true;
                if (waterDepthSensor.isReferenceWaterLevelUnitSI() != originalWaterDepthSensor.isReferenceWaterLevelUnitSI()) {
                    newLowDisplayValue = waterDepthSensor.getReferenceWaterLevel() + (float) waterDepthSensor.convertWaterDepthBetweenUnits(diffSensor.getAlarmLowLimitDisplayValue(), originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                }
            }
            if (diffSensor.isBurstHighLimitEnabled() || diffSensor.isHighAlarmEnabled()) {
                oldHighDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmHighLimitDisplayValue();
                newHighDisplayValue = waterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmHighLimitDisplayValue();
                updateHighLimitReal = true;
                updateHighLimit = true;
                if (waterDepthSensor.isReferenceWaterLevelUnitSI() != originalWaterDepthSensor.isReferenceWaterLevelUnitSI()) {
                    newHighDisplayValue = waterDepthSensor.getReferenceWaterLevel() + (float) waterDepthSensor.convertWaterDepthBetweenUnits(diffSensor.getAlarmHighLimitDisplayValue(), originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                }
            }
        } else if (editDatafile) {
            // Data file mode works like update mode, but pressure and temperature come from the
            // picked point, with the temperature at the same index or Float.MAX_VALUE without that
            // channel, or else from the sensor's stored reference values.
            double diffPressure;
            double waterTemp;
            if (waterDepthSensor.getReferenceDataPoint() != null) {
                diffPressure = waterDepthSensor.getReferenceDataPoint().getResult();
                waterTemp = (tempChannel != null ? tempChannel.getDataPoints().get(diffPresChannel.getDataPoints().indexOf(waterDepthSensor.getReferenceDataPoint())).getResult() : Float.MAX_VALUE);
            } else {
                diffPressure = waterDepthSensor.getReferenceDiffPres();
                waterTemp = waterDepthSensor.getReferenceWaterTemp();
            }
            double currentDepth = waterDepthSensor.getCurrentDepthWithDiffPressure((float) diffPressure, (float) waterTemp, prefManager.getSavedUnits());
            if (waterDepthSensor.isReferenceWaterLevelUnitSI() != originalWaterDepthSensor.isReferenceWaterLevelUnitSI()) {
                currentDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) currentDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
            }
            if (diffSensor.isBurstLowLimitEnabled() || diffSensor.isLowAlarmEnabled()) {
                float diffSensorValue;
                if (diffSensor.isBurstLowLimitEnabled()) {
                    diffSensorValue = diffSensor.getBurstLowLimitRealValue();
                } else {
                    diffSensorValue = diffSensor.getLowAlarmRealValue();
                }
                double lowDepth = waterDepthSensor.getCurrentDepthWithDiffPressure(diffSensorValue, (float) waterTemp, prefManager.getSavedUnits());
                lowDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) lowDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                oldLowDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmLowLimitDisplayValue();
                newLowDisplayValue = (float) (waterDepthSensor.getReferenceWaterLevel() + (lowDepth - currentDepth));
                updateLowLimit = true;
            }
            if (diffSensor.isBurstHighLimitEnabled() || diffSensor.isHighAlarmEnabled()) {
                float diffSensorValue;
                if (diffSensor.isBurstHighLimitEnabled()) {
                    diffSensorValue = diffSensor.getBurstHighLimitRealValue();
                } else {
                    diffSensorValue = diffSensor.getHighAlarmRealValue();
                }
                double highDepth = waterDepthSensor.getCurrentDepthWithDiffPressure(diffSensorValue, (float) waterTemp, prefManager.getSavedUnits());
                highDepth = waterDepthSensor.convertWaterDepthBetweenUnits((float) highDepth, ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                oldHighDisplayValue = originalWaterDepthSensor.getReferenceWaterLevel() + diffSensor.getAlarmHighLimitDisplayValue();
                newHighDisplayValue = (float) (waterDepthSensor.getReferenceWaterLevel() + (highDepth - currentDepth));
                updateHighLimit = true;
            }
        }
        // With no limit enabled all four values stay 0, so no dialog appears.
        if (oldLowDisplayValue != newLowDisplayValue || oldHighDisplayValue != newHighDisplayValue) {
            showDialog = true;
        }
        // Real values are recomputed only when configuring and the density mode, value or unit
        // changed; in every other case the real flags are cleared so the real limits stay. The new
        // real value is the pressure for the new reference plus the converted offset, from the
        // current pressure and temperature readings.
        if (configuring && (waterDepthSensor.hasDerivedWaterDensity() != originalWaterDepthSensor.hasDerivedWaterDensity() ||
                waterDepthSensor.getWaterDensity() != originalWaterDepthSensor.getWaterDensity() ||
                waterDepthSensor.isWaterDensityUnitSI() != originalWaterDepthSensor.isWaterDensityUnitSI())) {
            if (updateLowLimitReal) {
                float convertedAlarmLowLimitDisplayValue = (float) waterDepthSensor.convertWaterDepthBetweenUnits(diffSensor.getAlarmLowLimitDisplayValue(), originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                newLowRealValue = (float) waterDepthSensor.getDiffPressureWithReferenceDepth(waterDepthSensor.getReferenceWaterLevel() + convertedAlarmLowLimitDisplayValue, diffSensor.getSensorRealValue(), tempSensor.getSensorRealValue(), prefManager.getSavedUnits());
            }
            if (updateHighLimitReal) {
                float convertedAlarmHighLimitDisplayValue = (float) waterDepthSensor.convertWaterDepthBetweenUnits(diffSensor.getAlarmHighLimitDisplayValue(), originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US, waterDepthSensor.isReferenceWaterLevelUnitSI() ? ValueUnits.SI : ValueUnits.US);
                newHighRealValue = (float) waterDepthSensor.getDiffPressureWithReferenceDepth(waterDepthSensor.getReferenceWaterLevel() + convertedAlarmHighLimitDisplayValue, diffSensor.getSensorRealValue(), tempSensor.getSensorRealValue(), prefManager.getSavedUnits());
            }
        } else {
            updateLowLimitReal = false;
            updateHighLimitReal = false;
        }
        // The message shows each old value in the snapshot's units and format and each new one in
        // the current units: SI with four decimals, US with three.
        if (showDialog) {
            StringBuilder limits = new StringBuilder();
            String limitType;
            if (burstLoggingEnabled) {
                limitType = getString(R.string.water_params_update_alarms_burst_type);
            } else {
                limitType = getString(R.string.water_params_update_alarms_alarm_type);
            }
            String originalDepthUnits = getString(originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? R.string.meters_abrv : R.string.feet_abrv);
            String newDepthUnits = getString(waterDepthSensor.isReferenceWaterLevelUnitSI() ? R.string.meters_abrv : R.string.feet_abrv);
            String originalFormat = originalWaterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f" : "%.3f";
            String s = waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f" : "%.3f";
            if (updateLowLimit) {
                String oldValue = String.format(originalFormat, oldLowDisplayValue);
                String newValue = String.format(s, newLowDisplayValue);
                limits.append(getString(R.string.water_params_update_alarms_low_limit, oldValue, originalDepthUnits, newValue, newDepthUnits));
            }
            if (updateHighLimit) {
                String oldValue = String.format(originalFormat, oldHighDisplayValue);
                String newValue = String.format(s, newHighDisplayValue);
                limits.append(getString(R.string.water_params_update_alarms_high_limit, oldValue, originalDepthUnits, newValue, newDepthUnits));
            }
            // All values travel in the dialog's arguments; its OK button hands them to
            // updateAlarmValues.
            AlarmUpdateNotice dialog = AlarmUpdateNotice.create(limitType, limits.toString(), updateLowLimit, newLowDisplayValue, updateHighLimit, newHighDisplayValue, updateLowLimitReal, newLowRealValue, updateHighLimitReal, newHighRealValue, configuring);
            dialog.show(getFragmentManager(), "alarm_notice_dialog");
        } else {
            // No shown limit changed, so only real values are applied and the display offsets stay
            // as stored.
            if (updateLowLimitReal) {
                if (burstLoggingEnabled) {
                    diffSensor.setBurstLowLimitRealValue(newLowRealValue);
                } else {
                    diffSensor.setLowAlarmRealValue(newLowRealValue);
                }
            }
            if (updateHighLimitReal) {
                if (burstLoggingEnabled) {
                    diffSensor.setBurstHighLimitRealValue(newHighRealValue);
                } else {
                    diffSensor.setHighAlarmRealValue(newHighRealValue);
                }
            }
            if (configuring) {
                finish();
            } else if (updating) {
                startUpdateWaterParameters();
            } else if (editDatafile) {
                confirmDateFileEditComplete();
            }
        }
    }

    /**
     * Progress dialog shown while the rebuilt header is written; it cannot be cancelled by touch,
     * and the empty onBackPressed swallows the back key.
     */
    public static final class SavingToLoggerProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                }
            };
            dialog.setTitle(getString(R.string.saving_water_params));
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Same blocking dialog for the command phase; onNextStep finds it by its tag to dismiss it.
     */
    public static final class UpdatingProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                }
            };
            dialog.setTitle(getString(R.string.updating_water_params));
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Confirms alarm limit changes. The values live in the fragment's arguments, which the
     * framework keeps when it recreates the fragment, so OK still has them after a rotation.
     */
    public static final class AlarmUpdateNotice extends DialogFragment {
        /**
         * Packs the message parts and every limit flag and value under fixed keys that
         * onCreateDialog reads back.
         */
        public static AlarmUpdateNotice create(String limitType, String limits, boolean updateLowLimit, float newLowDisplayValue, boolean updateHighLimit, float newHighDisplayValue, boolean updateLowLimitReal, float newLowRealValue, boolean updateHighLimitReal, float newHighRealValue, boolean isConfiguring) {
            AlarmUpdateNotice dialog = new AlarmUpdateNotice();
            Bundle args = new Bundle();
            args.putString("limit_type", limitType);
            args.putString("limits", limits);
            args.putBoolean("update_low_limit", updateLowLimit);
            args.putFloat("update_low_limit_value", newLowDisplayValue);
            args.putBoolean("update_high_limit", updateHighLimit);
            args.putFloat("update_high_limit_value", newHighDisplayValue);
            args.putBoolean("update_low_limit_real", updateLowLimitReal);
            args.putFloat("update_low_limit_real_value", newLowRealValue);
            args.putBoolean("update_high_limit_real", updateHighLimitReal);
            args.putFloat("update_high_limit_real_value", newHighRealValue);
            args.putBoolean("is_configuring", isConfiguring);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String limitType = getArguments().getString("limit_type");
            String limits = getArguments().getString("limits");
            final boolean updateLowLimit = getArguments().getBoolean("update_low_limit");
            final float newLowDisplayValue = getArguments().getFloat("update_low_limit_value");
            final boolean updateHighLimit = getArguments().getBoolean("update_high_limit");
            final float newHighDisplayValue = getArguments().getFloat("update_high_limit_value");
            final boolean updateLowLimitReal = getArguments().getBoolean("update_low_limit_real");
            final float newLowRealValue = getArguments().getFloat("update_low_limit_real_value");
            final boolean updateHighLimitReal = getArguments().getBoolean("update_high_limit_real");
            final float newHighRealValue = getArguments().getFloat("update_high_limit_real_value");
            boolean isConfiguring = getArguments().getBoolean("is_configuring");
            // The message ends with the launch text when configuring and the update text
            // otherwise, data file mode included.
            StringBuilder messageBuilder = new StringBuilder(getString(R.string.water_params_update_alarms_message_start, limitType, limits));
            messageBuilder.append(getString(isConfiguring ? R.string.water_params_update_alarms_message_launching_end : R.string.water_params_update_alarms_message_updating_end, limitType));
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(messageBuilder.toString()).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                // OK calls back into the hosting activity, which must be a
                // WaterParametersActivity; Cancel only dismisses, leaving the screen open with the
                // edits.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((WaterParametersActivity) getActivity()).updateAlarmValues(updateLowLimit, newLowDisplayValue, updateHighLimit, newHighDisplayValue, updateLowLimitReal, newLowRealValue, updateHighLimitReal, newHighRealValue);
                }
            }).create();
        }
    }

    /**
     * Confirms a data file edit; OK continues with checkUpdateAlarms.
     */
    public static final class DatafileEditNotice extends DialogFragment {
        public static DatafileEditNotice create() {
            DatafileEditNotice dialog = new DatafileEditNotice();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.water_params_notice_title)
                    .setMessage(R.string.water_params_datafile_edit_message).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            ((WaterParametersActivity) getActivity()).checkUpdateAlarms();
                        }
                    }).create();
        }
    }

    /**
     * Confirms a device update; OK continues with checkUpdateAlarms.
     */
    public static final class WaterParamUpdateNotice extends DialogFragment {
        public static WaterParamUpdateNotice create() {
            WaterParamUpdateNotice dialog = new WaterParamUpdateNotice();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.water_params_notice_title)
                    .setMessage(R.string.water_params_update_message).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            ((WaterParametersActivity) getActivity()).checkUpdateAlarms();
                        }
                    }).create();
        }
    }

    /**
     * Inner class, so it reaches the activity's fields and finish(). It receives onNextStep with
     * the type of each completed command and onUpdateComplete with the final outcome.
     */
    public final class UpdateStatus implements LoggerUpdateListener {
        @Override
        public void onUpdateComplete(boolean status) {
            gattManager.unsubscribeFromUpdate(updateStatus);
            Intent resultIntent = new Intent();
            // On success the header backup saved in onNextStep is removed and RESULT_OK is set; on
            // failure the backup stays and UPDATE_FAILED is returned. The activity finishes in
            // both cases.
            if (status) {
                deviceStore.open();
                deviceStore.removeBackupHeader(serial);
                try {
                    // A failing close is only printed; the result is still set.
                    deviceStore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getLogger().info("Update complete, setting RESULT_OK");
                setResult(Activity.RESULT_OK, resultIntent);
            } else {
                getLogger().warn("Update Failed, setting Result UPDATE_FAILED");
                setResult(UPDATE_FAILED, resultIntent);
            }
            getLogger().info("Finishing....");
            finish();
        }

        /**
         * Acts only after the reference reading step: the header is rebuilt from the stored launch
         * header, its write commands are added to the Gatt manager, the new header's hex is backed
         * up in the device store, and the updating dialog is swapped for the saving one.
         */
        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {
            if (completedCommandType == OnsetCommand.CommandType.GETREFREADING) {
                byte[] updatedHeader = updateHeaderWithWaterParams(propManager.getLaunchProperties(serial).getHeader());
                Queue<OnsetCommand> headerCommands = OnsetUtil.generateHeaderWriteCommands(updatedHeader);
                gattManager.addCommands(headerCommands);
                getLogger().trace("Saving header to store.");
                deviceStore.open();
                deviceStore.backupHeader(serial, OnsetUtil.bytesToHex(updatedHeader));
                try {
                    deviceStore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The updating dialog is found by the tag startUpdateWaterParameters used; null
                // means it is not present.
                DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("updating_water_params");
                if (dialog != null) {
                    dialog.dismiss();
                }
                SavingToLoggerProgress savingProgress = new SavingToLoggerProgress();
                savingProgress.show(getFragmentManager(), "saving_water_params");
            }
        }
    }

    /**
     * Shows the accepted ranges in the units in use, from the same constants validateAndSave
     * checks.
     */
    public static final class RangeError extends DialogFragment {
        public static RangeError create(boolean waterLevelIsSI, boolean waterDensityIsSI) {
            RangeError dialog = new RangeError();
            Bundle args = new Bundle();
            args.putBoolean("water_level_is_si", waterLevelIsSI);
            args.putBoolean("water_density_is_si", waterDensityIsSI);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean waterLevelIsSI = getArguments().getBoolean("water_level_is_si");
            boolean waterDensityIsSI = getArguments().getBoolean("water_density_is_si");
            String waterLevelAbbr = getString(waterLevelIsSI ? R.string.meters_abrv : R.string.feet_abrv);
            String waterDensityAbbr = getString(waterDensityIsSI ? R.string.water_density_si_units : R.string.water_density_us_units);
            // The message format receives eight values: low level, unit, high level, unit, low
            // density, unit, high density, unit.
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.water_params_out_of_range_title)
                    .setMessage(getString(R.string.water_params_out_of_range_message, waterLevelIsSI ? WATER_LEVEL_LOW_RANGE_SI : WATER_LEVEL_LOW_RANGE_US, waterLevelAbbr, waterLevelIsSI ? WATER_LEVEL_HIGH_RANGE_SI : WATER_LEVEL_HIGH_RANGE_US, waterLevelAbbr, waterDensityIsSI ? WATER_DENSITY_LOW_RANGE_SI : WATER_DENSITY_LOW_RANGE_US, waterDensityAbbr, waterDensityIsSI ? WATER_DENSITY_HIGH_RANGE_SI : WATER_DENSITY_HIGH_RANGE_US, waterDensityAbbr))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * Shown instead of the update confirmation when the low battery extra is set; OK only
     * dismisses, so nothing is sent.
     */
    public static final class LowBatteryError extends DialogFragment {
        public static LowBatteryError create() {
            LowBatteryError dialog = new LowBatteryError();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.low_battery_dialog_header)
                    .setMessage(R.string.water_params_update_low_battery_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * Density presets. The constructor takes the US value first, then SI, so FRESH_WATER is 62.428
     * in US and 1000 in SI. FRESH_BY_TEMP and MANUAL_DENSITY carry 0: the first stores 0 as its
     * density, and the second takes its value from manualWaterDensity instead.
     */
    public enum WaterDensityType {
        FRESH_BY_TEMP(0, 0),
        FRESH_WATER(62.428f, 1000),
        SALT_WATER(63.989f, 1025.005f),
        BRACKISH_WATER(63.052f, 1009.996f),
        MANUAL_DENSITY(0, 0);

        private final float usValue;
        private final float siValue;

        private WaterDensityType(float usValue, float siValue) {
            this.usValue = usValue;
            this.siValue = siValue;
        }

        /**
         * Returns the value for the unit, or 0 for a unit other than SI and US.
         */
        public float getValue(ValueUnits units) {
            float value = 0;
            switch (units) {
                case SI:
                    value = siValue;
                    break;
                case US:
                    value = usValue;
                    break;
            }
            return value;
        }
    }
}
