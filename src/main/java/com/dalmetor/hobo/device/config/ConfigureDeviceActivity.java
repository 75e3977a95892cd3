/*
 * Runs the screen where a user edits a connected logger's launch settings and then starts it
 * logging. onCreate takes the device from the intent, keeps a copy of its launch properties and
 * sensors (or restores them after recreation), applies the user's time-saving presets, and pushes
 * the logging mode, sensors, subinterval and statistics into the injected ConfigurationOptions.
 * The Start Logging button, or onResume when auto-start is on, calls validateAndSend, which checks
 * the settings, builds a LoggerLaunchAction and hands its commands to Gatt. Gatt reports back
 * through LaunchStatus, which saves the settings and calls configurationComplete to upload the
 * configuration and show the result dialog. Back restores the kept copies, and the static flags
 * configuringDevice and showingDialog outlive any single instance of the activity.
 */
package com.dalmetor.hobo.device.config;

import static com.dalmetor.hobo.commands.Model.MX1102;
import static com.dalmetor.hobo.commands.Model.MX2001;
import static com.dalmetor.hobo.commands.Model.MX2201;
import static com.dalmetor.hobo.commands.Model.MX2202;
import static com.dalmetor.hobo.commands.Model.MX2203;
import static com.dalmetor.hobo.commands.Model.MX2204;
import static com.dalmetor.hobo.commands.Model.MX2501;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_VALUE;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST;
import static com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.LoggingMode;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.Stats;
import com.dalmetor.hobo.api.APIManager;
import com.dalmetor.hobo.api.LoggerConfigUploadJobService;
import com.dalmetor.hobo.api.LoggerUploadHelper;
import com.dalmetor.hobo.api.pojos.LoggerUpload;
import com.dalmetor.hobo.commands.LoggerLaunchAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.connected.KeepConnectionAlive;
import com.dalmetor.hobo.connected.LaunchListener;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StopLoggingOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.TSLaunchContentsType;
import com.dalmetor.hobo.settings.TSLaunchLabelType;
import com.dalmetor.hobo.settings.TSLaunchSettingType;
import com.dalmetor.hobo.settings.TSLaunchStartType;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager.DefaultAlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.adapter.rxjava.HttpException;

import roboguice.inject.InjectView;

/**
 * Activity that allows a user to configure a specified {@link com.dalmetor.hobo.HoboDevice}
 * based on the specified settings and sensors.
 */
public final class ConfigureDeviceActivity extends IdleMonitoringActivity {

  /**
   * Result code that is returned if configuring a device fails.
   */
  public static final int CONFIG_FAILED = RESULT_FIRST_USER + 4;
  private static final Logger LOG = LoggerFactory.getLogger(ConfigureDeviceActivity.class);
  /**
   * Set when the corrupt-header warning is shown and cleared only by that dialog's OK button.
   * Because it is static, a recreated activity sees it and does not stack a second warning.
   */
  private static boolean showingDialog;
  /**
   * Set true by validateAndSend only after validation passes, and cleared by LaunchStatus when the
   * launch finishes. While it is true, onCreate skips the presets and water recalculation and
   * onResume skips auto-start, so recreating the activity mid-launch neither resets edits nor
   * launches twice.
   */
  private static boolean configuringDevice = false;

  /**
   * Receives logging mode, sensor, subinterval and statistics state in onCreate, each call keyed
   * by the model name string.
   */
  @Inject private ConfigurationOptions options;
  @Inject private DeviceLaunchPropertyManager propManager;
  @Inject private UserPreferences prefManager;
  @Inject private DeviceSensorManager sensorManager;
  @Inject private DeviceStore deviceStore;
  @Inject private KeepConnectionAlive keepAlive;
  @Inject private Gatt gattManager;
  @Inject private DialogManager dialogManager;
  @Inject private DeviceStatus64Manager status64Manager;
  @Inject private FileLocator fileLocator;
  @Inject private APIManager apiManager;

  /**
   * Read from the "device" intent extra in onCreate. Every other method takes its serial number
   * and model from it, so it must be set before any of them run.
   */
  private HoboDevice connectedDevice;
  /**
   * The properties object held by propManager for this serial, edited in place during the session.
   * It is what gets sent at launch and saved when the launch completes.
   */
  private LoggerLaunchProperties updatedLaunchProperties;
  /**
   * A separate LoggerLaunchProperties built on first creation, before any presets are applied. It
   * is restored on Back, passed to LoggerLaunchAction, and is the source of the MX2001's own start
   * settings.
   */
  private LoggerLaunchProperties originalLaunchProperties;
  /**
   * Built with copySensor on first creation so that edits to the manager's sensors don't reach
   * these entries. onBackPressed puts them back.
   */
  private List<Sensor> originalSensors;

  /**
   * Ensures the MX2001 previous-configuration warning appears only once per session. It is kept
   * across recreation through the saved-state bundle.
   */
  private boolean showPreviousConfigDialog = true;
  /**
   * Cleared by recalculateWaterParametersWithLaunchProperties and kept in saved state, so
   * recreation does not shift the MX2001 alarm limits a second time.
   */
  private boolean recalculateReferenceWater = true;

  @InjectView(R.id.previous_config_note) private TextView prevConfigNote;

  /**
   * A single instance, so the object passed to subscribeToLaunch is the same one that
   * unsubscribeFromLaunch later removes.
   */
  private final LaunchStatus launchStatus = new LaunchStatus();

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home/up item is treated like Cancel, going through onBackPressed so the original
    // properties and sensors are put back before leaving.
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  /**
   * True only for an MX1102 with its CO2 sensor enabled when either the logging interval is under
   * 300 seconds, or the mode is not LOG_CURRENT_VALUE and the sampling interval is under 300
   * seconds; && binds tighter than ||. Example: logging 600 s, sampling 60 s, stats mode gives
   * true, while the same intervals in LOG_CURRENT_VALUE mode give false.
   */
  private boolean showBatteryWarning() {
    return Model.valueOf(connectedDevice.getModelNumber()) == MX1102
        && sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.CARBON_DIOXIDE).isSensorEnabled()
        && (new Interval(updatedLaunchProperties.getLoggingInterval()).toSeconds() < 5 * 60
        || updatedLaunchProperties.getLoggingMode() != LOG_CURRENT_VALUE
        && new Interval(updatedLaunchProperties.getSamplingInterval()).toSeconds() < 5 * 60);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.configure_hobo);

    // Builds a custom action bar whose back text reads Cancel and calls onBackPressed, and whose
    // menu action reads Start Logging.
    ViewGroup actionBarLayout = ViewGroup.class.cast(getLayoutInflater().inflate(R.layout
        .default_hobo_action_bar, null));
    final TextView backButton = TextView.class
        .cast(actionBarLayout.findViewById(R.id.back_button_text));
    backButton.setText(R.string.cancel);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    TextView title = TextView.class.cast(actionBarLayout.findViewById(R.id.activity_title));
    title.setText(R.string.configure);
    final TextView saveAndValidate = TextView.class
        .cast(actionBarLayout.findViewById(R.id.menu_action));
    saveAndValidate.setText(R.string.start_logging);
    // If the MX1102 battery warning applies, the dialog is shown instead, and its Yes button is
    // what calls validateAndSend.
    saveAndValidate.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (showBatteryWarning()) {
          ConfigureBatteryWarningDialog dialog = new ConfigureBatteryWarningDialog();
          dialog.show(getFragmentManager(), "configure-warning-dialog");
        } else {
          validateAndSend();
        }
      }
    });

    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    getActionBar().setCustomView(actionBarLayout);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // Both fields are needed before anything below can run, because the rest of onCreate reads the
    // model and serial from them.
    connectedDevice = ParcelableHoboDevice.class
        .cast(getIntent().getExtras().getParcelable("device"));
    updatedLaunchProperties = propManager
        .getLaunchProperties(connectedDevice.getSerialNumber());

    // On first creation, the originals are captured before any preset is applied, so that Back
    // returns the logger's own settings rather than the presets.
    if (savedInstanceState == null) {
      originalLaunchProperties = new LoggerLaunchProperties(updatedLaunchProperties);
      // Stores the working object back under the serial, so later lookups through propManager
      // return this same edited instance.
      propManager.addProperties(connectedDevice.getSerialNumber(), updatedLaunchProperties);

      originalSensors = new ArrayList<>();
      for (Sensor sensor : sensorManager.getSensorList(connectedDevice.getSerialNumber())) {
        originalSensors.add(sensor.copySensor());
      }
      showPreviousConfigDialog = true;
      recalculateReferenceWater = true;

      Model model = Model.valueOf(connectedDevice.getModelNumber());
      // MX2201 and MX2202 begin every new session with power saving switched on.
      if ((model == MX2201) || (model == MX2202)) {
        updatedLaunchProperties.setPowerSaving(true);
      }

      // Gateway logging starts enabled only when the properties allow it and the user has both
      // uploads and the default upload gateway turned on.
      updatedLaunchProperties
          .setGatewayLogger(updatedLaunchProperties.isGatewayLoggerAllowed()
              && prefManager.isDefaultUploadGateway()
              && prefManager.isUploadEnabled());
    } else {
      // activity was recreated, bring stored data back
      originalLaunchProperties = LoggerLaunchProperties.class
          .cast(savedInstanceState.getParcelable("originalProperties"));
      Parcelable[] sensors = savedInstanceState.getParcelableArray("sensors");
      // System.arraycopy checks element types at runtime, so an entry in the bundle array that is
      // not a Sensor would throw ArrayStoreException. Arrays.asList then gives a fixed-size list
      // backed by that array.
      Sensor[] tempSensors = new Sensor[sensors.length];
      System.arraycopy(sensors, 0, tempSensors, 0, sensors.length);
      originalSensors = Arrays.asList(tempSensors);
      showPreviousConfigDialog = savedInstanceState.getBoolean("show_previous_config_dialog");
      recalculateReferenceWater = savedInstanceState
          .getBoolean("recalculateReferenceWater");
    }

    Model modelValue = Model.valueOf(connectedDevice.getModelNumber());

    // Presets and water recalculation run only when no launch is in progress; see
    // configuringDevice.
    if (!configuringDevice) {

      boolean useTimeSavingOptions = prefManager.isTimeSaveConfigureEnabled();
      if (useTimeSavingOptions) {

        boolean shouldUseSavedProperties
            = prefManager.getLaunchContentsType()
            == TSLaunchContentsType.PREVIOUS_CONFIGURATION;

        boolean shouldUseSerialForLabel
            = prefManager.getLaunchLabelType() == TSLaunchLabelType.SERIAL_NUMBER;
        TSLaunchStartType startType = prefManager.getLaunchStartType();

        if (shouldUseSavedProperties) {
          // Check for saved, then apply
          LoggerLaunchProperties savedProperties = prefManager.getSavedLaunchProperties();
          if (savedProperties != null) {
            // After the saved values are applied, every model but the MX2001 drops its interval
            // list and keeps only the single logging interval, by reading it, clearing the list
            // and setting it again.
            updatedLaunchProperties.applySavedProperties(savedProperties);

            // MX2001 shares logging interval so do not remove any single interval value
            if (modelValue != MX2001) {
              int loggingInterval = updatedLaunchProperties.getLoggingInterval();
              updatedLaunchProperties.setLoggingIntervals(new ArrayList<>());
              updatedLaunchProperties.setLoggingInterval(loggingInterval);
            }
          }
          // MX2001 keeps its own start information instead of the saved one
          if (modelValue == MX2001) {
            updatedLaunchProperties.setStartOptions(originalLaunchProperties.getStartOptions());
            updatedLaunchProperties.setStartDate(originalLaunchProperties.getStartDate());
            if (showPreviousConfigDialog) {
              MX2001PreviousConfigWarning dialog = new MX2001PreviousConfigWarning();
              dialog.show(getFragmentManager(), "previous_config_dialg");
              showPreviousConfigDialog = false;
            }
          } else {
            // Other models also take the sensor set saved for their model number, replacing the
            // current sensors held for this serial.
            List<Sensor> savedSensors = prefManager
                .getSavedSensorCollection(connectedDevice.getModelNumber());
            if (savedSensors != null) {
              sensorManager.replaceSensors(connectedDevice.getSerialNumber(), savedSensors);
            }
          }
          prevConfigNote.setVisibility(View.VISIBLE);
        } else {
          // Without the previous-configuration preset, the gateway flag computed earlier is
          // replaced by the logger's original value.
          updatedLaunchProperties.setGatewayLogger(originalLaunchProperties.isGatewayLogger());
        }

        // The preset start type overrides whatever start option the loaded properties carried.
        // START_BUTTON on an MX2001 again keeps the original start option and date.
        switch (startType) {
          case START_BUTTON:
            if (modelValue == MX2001) {
              updatedLaunchProperties.setStartOptions(originalLaunchProperties.getStartOptions());
              updatedLaunchProperties.setStartDate(originalLaunchProperties.getStartDate());
            } else {
              updatedLaunchProperties
                  .setStartOptions(StartLoggingOptions.START_ON_BUTTON_PUSH);
              updatedLaunchProperties.setStartDate(null);
            }
            break;

          case START_DATE:
            updatedLaunchProperties
                .setStartOptions(StartLoggingOptions.START_ON_DATE_TIME);

            // If date has past, set to the next hour
            DateTime savedStartDate
                = prefManager.getLaunchStartDate();
            // A saved start date already in the past moves to the next whole hour in the device's
            // default zone. Example: at 14:20, hourOfDay().roundCeilingCopy() gives 15:00:00, and
            // the minute and second setters keep it there.
            if (savedStartDate.isBeforeNow()) {
              savedStartDate
                  = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()))
                  .hourOfDay().roundCeilingCopy().withMinuteOfHour(0).withSecondOfMinute(0);
            }

            updatedLaunchProperties.setStartDate(savedStartDate);
            break;

          case START_INTERVAL:
            updatedLaunchProperties.setStartOptions(StartLoggingOptions.START_ON_INTERVAL);
            updatedLaunchProperties.setStartDate(null);
            break;

          case START_NOW:
            updatedLaunchProperties.setStartOptions(StartLoggingOptions.START_NOW);
            updatedLaunchProperties.setStartDate(null);
            break;

          default:
            break;
        }

        // The serial-number label preset sets the label to the properties' serial number, so
        // configurationComplete later shows it with the serial-number format.
        if (shouldUseSerialForLabel) {
          updatedLaunchProperties.setLoggerLabel(updatedLaunchProperties.getSerialNumber());
        }
        String filteredLabel = updatedLaunchProperties.getLoggerLabel();
        updatedLaunchProperties.setLoggerLabel(filteredLabel);

        // Stores the preset-adjusted properties so other readers of propManager see them.
        propManager.addProperties(connectedDevice.getSerialNumber(), updatedLaunchProperties);
      }

      // For the MX2001, recalculate the reference water level and the alarm limits
      // from the current water depth reading.
      if (modelValue == MX2001 && recalculateReferenceWater) {
        // Runs at most once per session; the method clears recalculateReferenceWater at its end.
        recalculateWaterParametersWithLaunchProperties();
      }
    }

    // Burst mode maps to BURST with normal logging on. Every other mode maps to FIXED_INTERVAL,
    // and normal logging is switched off only for stats-only mode.
    LoggerLaunchProperties.LoggingModeOptions propLoggingMode = updatedLaunchProperties
        .getLoggingMode();
    if (propLoggingMode == LOG_CURRENT_WITH_BURST) {
      options.updateLoggingMode(LoggingMode.BURST, updatedLaunchProperties.getModelNameString());
      options.toggleNormalMode(true, updatedLaunchProperties.getModelNameString());
    } else {
      options.updateLoggingMode(LoggingMode.FIXED_INTERVAL,
          updatedLaunchProperties.getModelNameString());
      if (propLoggingMode == LOG_STATS_ONLY) {
        options.toggleNormalMode(false, updatedLaunchProperties.getModelNameString());
      } else {
        options.toggleNormalMode(true, updatedLaunchProperties.getModelNameString());
      }
    }

    // Needs both the corrupt flag and the HEADER_IS_CORRUPT status, and no warning already open.
    // resetDefaults runs after the presets above, so presets applied this session are overwritten
    // too.
    if (updatedLaunchProperties.isHeaderIsCorrupt()
        && updatedLaunchProperties.getHeaderStatus() == HEADER_IS_CORRUPT
        && !showingDialog) {

      updatedLaunchProperties.resetDefaults();

      CorruptHeaderWarningDialog dialog = CorruptHeaderWarningDialog.class.cast(new
          ConfigureDeviceActivity.CorruptHeaderWarningDialog());
      dialog.show(getFragmentManager(), "dialog");
      showingDialog = true;
    }

    // Each sensor is reported with its position in the manager's list, together with its enabled
    // state and bit size.
    List<Sensor> sensorList = sensorManager.getSensorList(connectedDevice.getSerialNumber());

    for (int sensorIndex = 0; sensorIndex < sensorList.size(); sensorIndex++) {
      Sensor theSensor = sensorList.get(sensorIndex);
      options.toggleSensor(theSensor.getSensorType(), sensorIndex,
          theSensor.isSensorEnabled(), updatedLaunchProperties.getModelNameString(),
          theSensor.getSensorBitSize());
    }

    // The sampling interval is converted to seconds before it is handed over as the subinterval.
    Interval subInterval = new Interval(updatedLaunchProperties.getSamplingInterval());
    options.updateSubinterval(subInterval.toSeconds(), updatedLaunchProperties.getModelNameString());
    options
        .toggleStats(Stats.MAX, updatedLaunchProperties.isLogMaximumValue(),
            updatedLaunchProperties.getModelNameString());
    options
        .toggleStats(Stats.MIN, updatedLaunchProperties.isLogMinimumValue(),
            updatedLaunchProperties.getModelNameString());
    options
        .toggleStats(Stats.AVG, updatedLaunchProperties.isLogAverageValue(),
            updatedLaunchProperties.getModelNameString());
    options
        .toggleStats(Stats.STD_DEV, updatedLaunchProperties.isLogStdDevValue(),
            updatedLaunchProperties.getModelNameString());

    // The power-saving section stays visible only for the MX2203, MX2204 and MX2501 and is hidden
    // for every other model.
    if (modelValue != MX2203 && modelValue != MX2204 && modelValue != MX2501) {
      PowerSavingFragment powerSavingFragment = PowerSavingFragment.class.cast
          (getFragmentManager().findFragmentById(R.id.power_saving_modes_section));
      if (powerSavingFragment != null) {
        getFragmentManager().beginTransaction().hide(powerSavingFragment).commit();
      }
    }
  }

  /**
   * Re-bases MX2001 limits when the logger is currently logging. The new reference becomes the
   * live scaled depth (in feet when not SI), and each enabled limit's display value shifts by
   * oldRef − newRef, so display plus reference stays at the same absolute level. Example:
   * reference 10 becoming 8 gives a difference of 2, and a low limit of 1 becomes 3; 3 + 8 = 11
   * equals 1 + 10. The pressure real value is then recomputed from that level.
   */
  private void recalculateWaterParametersWithLaunchProperties() {
    SensorWaterDepth waterDepthSensor = SensorWaterDepth.class
        .cast(sensorManager.getSensorByType(connectedDevice.getSerialNumber(),
            SensorType.WATER_DEPTH));

    SensorDifferentialPressure diffPresSensor = SensorDifferentialPressure.class
        .cast(sensorManager
            .getSensorByType(connectedDevice.getSerialNumber(),
                SensorType.DIFFERENTIAL_PRESSURE));

    double newReferenceWaterLevel = 0;
    double waterLevelDifference;

    LoggerStatus latestStatus = status64Manager.getStatus(connectedDevice);
    // With no status, or a logger that is not logging, the stored reference is kept and the
    // difference is 0, so display values stay put and only the real values are recomputed.
    if (latestStatus != null && latestStatus.isLogging()) {
      newReferenceWaterLevel = scaledWaterDepthInProperUnits
          (sensorManager
                  .getSensorReadings(connectedDevice.getSerialNumber())
                  .getScaledWaterDepth(),
              waterDepthSensor.isReferenceWaterLevelUnitSI());

      waterLevelDifference
          = waterDepthSensor.getReferenceWaterLevel() - newReferenceWaterLevel;
      waterDepthSensor.setReferenceWaterLevel((float) newReferenceWaterLevel);
    } else {
      newReferenceWaterLevel = waterDepthSensor.getReferenceWaterLevel();
      waterLevelDifference = 0;
    }

    float[] extraValues = waterDepthSensor.getExtraValues();

    // Burst mode adjusts the burst limits, and any other mode adjusts the alarm limits; only
    // limits that are enabled are touched.
    if (updatedLaunchProperties.getLoggingMode() == LOG_CURRENT_WITH_BURST) {

      if (diffPresSensor.isBurstLowLimitEnabled()) {
        diffPresSensor.setAlarmLowLimitDisplayValue(
            diffPresSensor.getAlarmLowLimitDisplayValue() + (float) waterLevelDifference);
        double lowLimitPresValue
            = waterDepthSensor.getSensorValueForDependentValue(
            diffPresSensor.getAlarmLowLimitDisplayValue() + newReferenceWaterLevel,
            extraValues, prefManager.getSavedUnits());
        diffPresSensor.setBurstLowLimitRealValue((float) lowLimitPresValue);
      }

      if (diffPresSensor.isBurstHighLimitEnabled()) {
        diffPresSensor.setAlarmHighLimitDisplayValue(
            diffPresSensor.getAlarmHighLimitDisplayValue() + (float) waterLevelDifference);
        double highLimitPresValue
            = waterDepthSensor.getSensorValueForDependentValue(
            diffPresSensor.getAlarmHighLimitDisplayValue() + newReferenceWaterLevel,
            extraValues, prefManager.getSavedUnits());
        diffPresSensor.setBurstHighLimitRealValue((float) highLimitPresValue);
      }

    } else {

      if (diffPresSensor.isLowAlarmEnabled()) {
        diffPresSensor.setAlarmLowLimitDisplayValue(
            diffPresSensor.getAlarmLowLimitDisplayValue() + (float) waterLevelDifference);
        double lowLimitPresValue =
            waterDepthSensor.getSensorValueForDependentValue(
                diffPresSensor.getAlarmLowLimitDisplayValue() + newReferenceWaterLevel,
                extraValues, prefManager.getSavedUnits());
        diffPresSensor.setLowAlarmRealValue((float) lowLimitPresValue);
      }

      if (diffPresSensor.isHighAlarmEnabled()) {
        diffPresSensor.setAlarmHighLimitDisplayValue(
            diffPresSensor.getAlarmHighLimitDisplayValue() + (float) waterLevelDifference);
        double highLimitPresValue =
            waterDepthSensor.getSensorValueForDependentValue(
                diffPresSensor.getAlarmHighLimitDisplayValue() + newReferenceWaterLevel,
                extraValues, prefManager.getSavedUnits());
        diffPresSensor.setHighAlarmRealValue((float) highLimitPresValue);
      }

    }

    // Cleared here and kept in saved state, so a recreated activity does not apply the same shift
    // again.
    recalculateReferenceWater = false;
  }

  @Override
  public void onResume() {
    // Auto-start is checked on every resume while no launch is running. If validation fails,
    // configuringDevice stays false, so a later resume tries again.
    super.onResume();

    if (!configuringDevice) {
      boolean useTimeSavingOptions = prefManager.isTimeSaveConfigureEnabled();
      if (useTimeSavingOptions) {

        boolean shouldAutoStart = (prefManager.getLaunchSettingType() == TSLaunchSettingType
            .AUTOMATICALLY);

        // Do not allow the MX2001 to autoconfig when saved properties are being used
        if (Model.valueOf(connectedDevice.getModelNumber()) == MX2001) {
          // An MX2001 using the previous-configuration preset never auto-starts, which leaves the
          // user to review the applied settings.
          shouldAutoStart &= (prefManager.getLaunchContentsType()
              != TSLaunchContentsType.PREVIOUS_CONFIGURATION);
        }

        if (shouldAutoStart) {
          validateAndSend();
        }
      }
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves only the originals and the two session flags; the edited properties live in
    // propManager.
    super.onSaveInstanceState(outState);

    outState.putParcelable("originalProperties", originalLaunchProperties);
    Sensor[] sensorArray = new Sensor[originalSensors.size()];
    sensorArray = originalSensors.toArray(sensorArray);
    outState.putParcelableArray("sensors", sensorArray);
    outState.putBoolean("show_previous_config_dialog", showPreviousConfigDialog);
    outState.putBoolean("recalculateReferenceWater", recalculateReferenceWater);
  }

  @Override
  public void onBackPressed() {

    // Cancelling puts back the properties and sensor copies captured on first creation, so the
    // edits made here are discarded.
    propManager.addProperties(connectedDevice.getSerialNumber(), originalLaunchProperties);
    sensorManager.replaceSensors(connectedDevice.getSerialNumber(), originalSensors);

    Intent resultIntent = new Intent();
    setResult(RESULT_CANCELED, resultIntent);
    super.onBackPressed();
  }

  @Override public void finish() {
    // If IdleMonitoringActivity is already ending the session, super.finish is skipped so the
    // activity does not finish twice.
    if (!isActivityEnding()) {
      super.finish();
    } else {
      // already exiting from idle monitoring activity
      getLogger().info("Activity is already ending, letting IdleMonitoringActivity handle endSession.");
    }
  }

  /**
   * Called to reload fragment items. For the MX2001, the deployment info section is set up again.
   */
  public void reloadFragments() {
    // Looks up the deployment info section and re-runs its MX2001 setup only when both the
    // fragment exists and the device is an MX2001.
    DeploymentInfoFragment deploymentInfoFragment = DeploymentInfoFragment.class
      .cast(getFragmentManager().findFragmentById(R.id.deployment_info_section));

    if (deploymentInfoFragment != null
      && Model.valueOf(connectedDevice.getModelNumber()) == MX2001) {
      deploymentInfoFragment.setupMX2001();
    }
  }

  /**
   * Launches only when validateLaunchConfig passes; otherwise that method has already shown the
   * error dialog and nothing changes.
   */
  private void validateAndSend() {

    if (validateLaunchConfig()) {

      configuringDevice = true;

      // The header and data are marked valid before sending, so the corrupt-header warning does
      // not return for the properties that get saved.
      updatedLaunchProperties.setHeaderIsCorrupt(false);
      updatedLaunchProperties
          .setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_VALID);
      updatedLaunchProperties.setDataIsCorrupt(false);
      updatedLaunchProperties.setDataStatus(LoggerLaunchProperties.LoggerDataStatus.DATA_IS_VALID);

      // Each section that is present saves its entries before the launch action is built, so
      // LoggerLaunchAction sees the final values.
      DeploymentInfoFragment deploymentInfoFragment = DeploymentInfoFragment.class
          .cast(getFragmentManager().findFragmentById(R.id.deployment_info_section));
      if (deploymentInfoFragment != null) {
        deploymentInfoFragment.save();
      }

      ConfigureAlarmsFragment alarmFragment = ConfigureAlarmsFragment.class
          .cast(getFragmentManager().findFragmentById(R.id.alarm_setup_section));
      if (alarmFragment != null) {
        alarmFragment.save();
      }

      AdvancedModesFragment advancedFragment = AdvancedModesFragment.class
          .cast(getFragmentManager().findFragmentById(R.id.advanced_modes_section));
      if (advancedFragment != null) {
        advancedFragment.save();
      }

      // Keep-alive stops and Gatt is told a launch is underway before the progress dialog appears
      // and any commands are queued.
      keepAlive.stopKeepAlive();
      gattManager.setIsLaunching(true);
      ConfiguringProgress configuringProgress = new ConfiguringProgress();
      configuringProgress.show(getFragmentManager(), "configuring_device");

      // The deployment number goes up by one on each validated call of this method.
      updatedLaunchProperties
          .setDeploymentNumber(updatedLaunchProperties.getDeploymentNumber() + 1);
      // The listener is subscribed before commands start, so the completion report reaches
      // LaunchStatus.
      gattManager.subscribeToLaunch(launchStatus);

      LoggerLaunchAction launchAction = new LoggerLaunchAction(updatedLaunchProperties,
          connectedDevice, sensorManager, prefManager, flurry, this, originalLaunchProperties);

      Model modelValue = Model.valueOf(connectedDevice.getModelNumber());
      if (modelValue == MX2001) {
        // The MX2001 launch also carries the remote sensor properties, and its water depth values
        // are recomputed from the final launch properties.
        launchAction.setRemoteSensorProperties(propManager
            .getRemoteSensorProperties(connectedDevice.getSerialNumber()));

        // Recalculate the water depth and values that is used in the logger commands
        SensorWaterDepth waterDepthSensor = SensorWaterDepth.class.cast(sensorManager
            .getSensorByType(connectedDevice.getSerialNumber(), SensorType.WATER_DEPTH));
        if (waterDepthSensor != null) {
          waterDepthSensor.calculateWaterDepthWithLaunchProperties
            (updatedLaunchProperties, prefManager.getSavedUnits());
        }
      }
      // Add pH calibration information to launch command
      if (modelValue == Model.MX2501) {
        // The MX2501 launch also carries the stored pH calibration.
        launchAction.setpHCalibration(propManager
            .getpHCalibration(connectedDevice.getSerialNumber()));
      }

      launchAction.initiateLaunchProcedure();

      // Commands go to Gatt only when the action queued some. For the MX2001, the stored backup
      // header for this serial is removed first.
      if (!launchAction.isCommandQueueEmpty()) {

        if (modelValue == MX2001) {
          deviceStore.open();
          deviceStore.removeBackupHeader(connectedDevice.getSerialNumber());

          try {
            // A failure to close the store is only printed; the launch goes ahead anyway.
            deviceStore.close();
          } catch (IOException e) {
            e.printStackTrace();
          }

        }

        getLogger().debug("Non-Empty Command Queue. Kicking Off Process...");
        gattManager.kickoffCommands(launchAction.getLaunchCommands());
      } else {
        // With an empty queue nothing is sent to the logger, and only a warning is logged.
        getLogger().warn("Encountered Empty Command Queue.");
      }
    }
  }

  private boolean isStartDateTooSoonForCO2() {
    // Counts the whole seconds from now until the start date; less than 15 counts as too soon.
    // Example: a start 10 s ahead gives 10, which is too soon, and a past date gives a negative
    // count.
    Seconds seconds = Seconds.secondsBetween(DateTime.now(), updatedLaunchProperties.getStartDate());
    getLogger().info("Seconds Between: " + seconds.getSeconds());
    return seconds.getSeconds() < 15;
  }

  private void configurationComplete(boolean success) {
    Intent resultIntent = new Intent();
    String label;
    // A label equal to the serial number is shown through the serial-number format string; any
    // other label is used as it is.
    if (updatedLaunchProperties.getLoggerLabel().equals(connectedDevice.getSerialNumber())) {
      label = String
          .format(getString(R.string.serial_number_format), connectedDevice.getSerialNumber());
    } else {
      label = updatedLaunchProperties.getLoggerLabel();
    }

    resultIntent.putExtra("device_label", label);

    // On failure, the activity returns CONFIG_FAILED with the label and finishes without any
    // dialog.
    if (!success) {
      getLogger().warn("Configuration Failed, setting Result CONFIG_FAILED");
      setResult(CONFIG_FAILED, resultIntent);
      finish();
    } else {
      dialogManager.dismissDialog(this, "configuring_device");

      if (prefManager.isUploadEnabled()) {
        dialogManager
            .getProgressDialog(getString(R.string.upload_started_title),
                getString(R.string.upload_started_message),
                Optional.empty()).show(getFragmentManager(), "uploading_device");
        LoggerUploadHelper loggerUploadHelper = new LoggerUploadHelper(connectedDevice.getSerialNumber(), propManager, sensorManager, prefManager,
                this);
        LoggerUpload loggerUpload = loggerUploadHelper.generateLoggerUpload();
        // Success maps to true. Any error is logged, may queue a background retry, and becomes
        // false, so the subscriber always runs: it closes the upload progress dialog and shows the
        // success or failure message with the label.
        apiManager.uploadLogger(prefManager.getHoboLinkUserId(), loggerUpload)
            .map(v -> true)
            .onErrorReturn(throwable -> {
              LOG.error("Unable to upload logger and/or configuration!", throwable);

              if (retryConfigUpload(throwable)) {
                LOG.debug("Scheduling config upload for retry later.");
                submitConfigUpload(loggerUpload);
              }
              return false;
            })
            .subscribe(on -> {
              dialogManager.dismissDialog(this, "uploading_device");
              String uploadDoneMessage = getString(on ?  R.string.upload_success : R.string.upload_failure, label);
              displayConfigureCompleteDialog(uploadDoneMessage, resultIntent);
            });
      } else {
        String configureDoneMessage = getString(R.string.configure_message, label);
        displayConfigureCompleteDialog(configureDoneMessage, resultIntent);
      }
    }
  }

  private boolean retryConfigUpload(Throwable error) {
    // Retries on a timeout, on an unknown host, or on any HTTP error except 400; the && binds only
    // to the HttpException test. Example: 503 is retried, but 400 is not.
    return error instanceof SocketTimeoutException
        || error instanceof UnknownHostException
        || error instanceof HttpException
          && ((HttpException) HttpException.class.cast(error)).code() != 400;
  }

  /**
   * Writes the upload as JSON to a config file named serial_configureDate.config, then schedules a
   * persisted job that runs on any network and backs off exponentially from 15 seconds. The job
   * carries the file name and the user id.
   */
  private void submitConfigUpload(LoggerUpload loggerUpload) {
    String configFilename =  String
        .format("%s_%s.config",
            connectedDevice.getSerialNumber(),
            OnsetUtil.DATE_UPLOAD_FORMAT.print(updatedLaunchProperties.getConfigureDate()));
    File configFile = fileLocator.getIOFile(new DataFile(configFilename), Format.CONFIG);
    try {
      LOG.debug("Saving configuration to file: {}", configFile);
      String loggerJsonString = new Gson().toJson(loggerUpload);
      // Only a failure to write the file is caught here; in that case no job is scheduled.
      Files.write(loggerJsonString, configFile, Charset.defaultCharset());

      // The serial must parse as a decimal int. The cast keeps only the low 32 bits of the clock,
      // and the int sum wraps on overflow, which spreads ids between calls.
      int jobId = Integer.parseInt(connectedDevice.getSerialNumber())
          + (int) System.currentTimeMillis();
      LOG.info("Submitting LoggerConfigUploadJobService with id {} tag: {}", jobId, configFilename);

      PersistableBundle jobExtras = new PersistableBundle();
      jobExtras.putString("LOGGER_CONFIG_FILE_NAME", configFilename);
      jobExtras.putLong("LOGGER_CONFIG_USER_ID", prefManager.getHoboLinkUserId());

      JobInfo jobInfo = new JobInfo.Builder(jobId,
          new ComponentName(this, LoggerConfigUploadJobService.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setMinimumLatency(0)
          .setBackoffCriteria(DateUtils.SECOND_IN_MILLIS * 15, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .setPersisted(true)
          .setExtras(jobExtras)
          .build();

      // The scheduler's result code is only logged.
      int jobScheduleResult = JobScheduler.class
          .cast(getSystemService(JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
      LOG.info("Schedule result of the job with id {} tag: {} => {}",
          jobId, configFilename, jobScheduleResult);
    } catch (IOException e) {
      LOG.error("Unable to save configuration!", e);
    }
  }

  private void displayConfigureCompleteDialog(String message, Intent resultIntent) {
    // The button click subscription is set before the dialog is shown. Pressing the button returns
    // RESULT_OK with the label and finishes the activity.
    DefaultAlertDialogFragment configureDone = DefaultAlertDialogFragment.class
        .cast(dialogManager.getAlertDialog(getString(R.string.configure_success), message));

      configureDone.buttonClick()
          .subscribe(v -> {
            getLogger().info("Configuration complete, setting RESULT_OK");
            setResult(RESULT_OK, resultIntent);
            finish();
          });
      configureDone.show(getFragmentManager(), "configure_done");
  }

  private boolean validateLaunchConfig() {

    // Every failed rule adds its message. All messages are joined with newlines into one dialog,
    // and the method returns false if any exist.
    List<String> errors = new ArrayList<String>();

    if (updatedLaunchProperties.getLoggerLabel().length() == 0) {
      errors.add(getString(R.string.label_required));
    }
    if (updatedLaunchProperties.getLoggingInterval() == 0) {
      errors.add(getString(R.string.interval_error));
    }

    if (updatedLaunchProperties.getStartOptions() == StartLoggingOptions.START_ON_DATE_TIME
        && updatedLaunchProperties.getStopOptions() == StopLoggingOptions.STOP_ON_DATE_TIME) {
      DateTimeComparator comp = DateTimeComparator.getInstance();
      // The start date must be strictly before the stop date, so any result other than -1,
      // including equal dates, is an error.
      int result = comp.compare(updatedLaunchProperties.getStartDate(), updatedLaunchProperties.getStopDate());

      if (result != -1) {
        errors.add(getString(R.string.stop_date_error_message));
      }
    }

    // A button-push start cannot be combined with a date stop.
    if (updatedLaunchProperties.getStartOptions() == StartLoggingOptions.START_ON_BUTTON_PUSH
        && updatedLaunchProperties.getStopOptions() == StopLoggingOptions.STOP_ON_DATE_TIME) {
      errors.add(getString(R.string.start_button_stop_date_error));
    }

    DateTimeComparator comparator = DateTimeComparator.getInstance();
    // now-versus-start is computed for every start option but is only used when the start is by
    // date. The start date must be strictly after now.
    int startResult = comparator
        .compare(new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())),
            updatedLaunchProperties.getStartDate());

    if (updatedLaunchProperties.getStartOptions() == StartLoggingOptions.START_ON_DATE_TIME
        && startResult != -1) {
      errors.add(getString(R.string.start_date_past_error));
    } else if (updatedLaunchProperties.getStartOptions() == StartLoggingOptions.START_ON_DATE_TIME
        && sensorManager.isCO2SensorEnabled(updatedLaunchProperties.getSerialNumber())
        && isStartDateTooSoonForCO2()) {
      errors.add(getString(R.string.start_date_needs_warmup));
    }

    int stopResult = comparator.compare
        (new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())),
            updatedLaunchProperties.getStopDate());

    // A date stop must be strictly after now, using the same comparison as the start date.
    if (updatedLaunchProperties.getStopOptions() == StopLoggingOptions.STOP_ON_DATE_TIME
        && stopResult != -1) {
      errors.add(getString(R.string.stop_date_past_error));
    }

    // At least one sensor must be enabled; the loop does not stop at the first match, but the
    // result is the same.
    boolean isAnySensorEnabled = false;
    for (Sensor theSensor : sensorManager.getSensorList(connectedDevice.getSerialNumber())) {
      if (theSensor.isSensorEnabled()) {
        isAnySensorEnabled = true;
      }
    }
    if (!isAnySensorEnabled) {
      errors.add(getString(R.string.sensors_disabled_error));
    }

    // Stats-only logging cannot be used on a gateway logger.
    if (updatedLaunchProperties.isGatewayLogger()
        && updatedLaunchProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY
        ) {
      errors.add(getString(R.string.stats_only_gateway_logger_error));
    }

    boolean result = true;

    if (errors.size() > 0) {
      StringBuilder dialogErrorMessage = new StringBuilder();

      for (String message : errors) {
        if (dialogErrorMessage.length() > 0) {
          dialogErrorMessage.append("\n");
        }
        dialogErrorMessage.append(message);
      }

      dialogManager.getAlertDialog(getString(R.string.invalid_config), dialogErrorMessage
          .toString()).show(getFragmentManager(), "dialog");

      result = false;
    }

    return result;
  }

  private float scaledWaterDepthInProperUnits(float scaledWaterDepth, boolean siUnits) {
    float returnValue = scaledWaterDepth;
    // Converts metres to feet when not SI, using 3.28084 ft per metre. Example: 2 m gives 6.56168
    // ft; SI values pass through unchanged.
    if (!siUnits) { // Imperial - Always show water in feet
      returnValue = (3.28084F * scaledWaterDepth);
    }

    return returnValue;
  }

  /**
   * A simple dialog that is used to present an error message about a corrupted header.
   */
  public static final class CorruptHeaderWarningDialog extends DialogFragment {

    /**
     * Builds the corrupt-header warning; its OK button is the only place showingDialog goes back
     * to false.
     */
    @SuppressLint("InflateParams") @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      return new AlertDialog.Builder(getActivity())
          .setTitle(R.string.logger_config_error)
          .setView(getActivity().getLayoutInflater().inflate(R.layout.corrupt_config_warning,
              null))
          .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Clearing the shared flag lets a later corrupt header show the warning again.
              showingDialog = false;
            }
          })
          .create();
    }
  }

  /**
   * A simple dialog that is used to inform users that a previous configuration is applied.
   */
  public static final class MX2001PreviousConfigWarning extends DialogFragment {

    /**
     * An informational dialog only; OK just dismisses it and changes no settings.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      return new AlertDialog.Builder(getActivity())
          .setTitle(R.string.mx2001_time_saving_previous_warning_title)
          .setMessage(R.string.mx2001_time_saving_previous_warning_message)
          .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .create();
    }
  }

  /**
   * Warning that is prompted if the user has a CO2 sensor enabled on a MX1102, and either the
   * logging interval or sampling interval is less than 5 minutes. This gives users the opportunity
   * to reconfigure the logging or sampling interval which will impact the battery life of the
   * device.
   */
  public static final class ConfigureBatteryWarningDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Casts the host to this activity so Yes can call validateAndSend directly, bypassing the
      // battery check. No only dismisses, leaving the settings open for change.
      final ConfigureDeviceActivity activity = ConfigureDeviceActivity.class.cast(getActivity());
      return new AlertDialog.Builder(activity)
          .setTitle(R.string.configure_battery_warning_title)
          .setMessage(R.string.configure_battery_warning_message)
          .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              activity.validateAndSend();
            }
          })
          .create();
    }
  }

  /**
   * A dialog that informs users - graphically - that the logger is being configured.
   */
  public static final class ConfiguringProgress extends DialogFragment {

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

      // The dialog cannot be cancelled by Back or by an outside touch. It is tagged
      // "configuring_device", the tag configurationComplete dismisses on success.
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setTitle(getString(R.string.configuring));
      dialog.setMessage(getString(R.string.please_wait));
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
    }
  }

  /**
   * Callback that is notified when the launch of the {@link #connectedDevice} has finished
   * processing the launch commands.
   */
  public final class LaunchStatus implements LaunchListener {

    /**
     * Runs whether or not the launch succeeded. It unsubscribes, saves the launched properties and
     * sensor list as the user's saved configuration, clears configuringDevice, and then passes the
     * outcome to configurationComplete.
     */
    @Override public void onLaunchComplete(boolean successful) {

      gattManager.unsubscribeFromLaunch(launchStatus);
      prefManager.saveLaunchProperties(updatedLaunchProperties);
      prefManager.saveSensorCollection(sensorManager.getSensorList(connectedDevice
          .getSerialNumber()));
      getLogger().info("Launch Properties Saved");

      configuringDevice = false;
      configurationComplete(successful);
    }
  }
}
