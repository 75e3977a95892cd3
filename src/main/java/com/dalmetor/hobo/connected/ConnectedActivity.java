package com.dalmetor.hobo.connected;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.inject.Inject;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.LoggerAdvertisement;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.api.APIManager;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.datafiles.ChartCreator;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.device.config.ConfigurationOptions;
import com.dalmetor.hobo.device.config.LoggerUpdateListener;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorReadings;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;
import com.rentavan.charts.ChartView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import rx.subscriptions.CompositeSubscription;

public class ConnectedActivity extends IdleMonitoringActivity {

    public final class UpdateWaterParamsStatus implements LoggerUpdateListener {
        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {
        }

        @Override
        public void onUpdateComplete(boolean successful) {
            // Unsubscribe first so that no later update events reach this listener after the
            // update has finished.
            gattManager.unsubscribeFromUpdate(updateStatus);

            /* make sure not to write water depth parameters again */
            ((SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH))
                .setResetFirmwareParameters(false);

            resumeConnectedBehaviors();

            // The fragment is looked up by the tag it was shown under. It is null if the dialog
            // was never shown or is already gone, so the null check is required.
            UpdateWaterParamsProgress progressDialog =
                (UpdateWaterParamsProgress) getFragmentManager().findFragmentByTag("update_params");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private static final String DFU_RECOVERY_DIALOG = "dfu_recovery_dialog";
    private static final int LOW_BATTERY_LEVEL = 40;
    private static final int WATER_PARAMETERS_ACTIVITY = 0x55;

    private final class DFUScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            // Scan results keep arriving until the scan is stopped. This flag makes sure
            // connectToDFUDevice runs only once, for the first matching result.
            if (mHasDetectedDeviceAfterNordicReboot) {
                getLogger().info("onLeScan has already been stopped.  Ignoring additional results.");
            } else {
                // The target is the device passed to this activity in the "device" extra. It is
                // matched by Bluetooth address only.
                ParcelableHoboDevice deviceParcel = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");

                getLogger().info("onLeScan " + device.getAddress() + " <?> " + deviceParcel.getAddress());

                if (device.getAddress().equals(deviceParcel.getAddress())) {
                    // The flag is set before connecting, so that a result arriving during the
                    // connect attempt is ignored.
                    mHasDetectedDeviceAfterNordicReboot = true;
                    connectToDFUDevice();
                }
            }
        }
    }

    /**
     * This is static so the framework can recreate the fragment without an enclosing activity
     * instance, as DialogFragment requires.
     */
    public static final class LowBatteryDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This cast assumes the fragment is only ever shown from a ConnectedActivity.
            ConnectedActivity activity = (ConnectedActivity) getActivity();

            AlertDialog lowBatteryDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.low_battery_dialog_header)
                .setMessage(R.string.low_battery_warning_message)
                .setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
                ).create();

            lowBatteryDialog.setCancelable(false);
            return lowBatteryDialog;
        }
    }

    private final class StartStopResult implements StartStopLoggerResponse {
        @Override
        public void onCommandCompleted(boolean result) {
            // Only success updates the screen. A failed start, stop or pause leaves the display as
            // it was.
            if (result) {
                // Views may only be touched on the UI thread, so the refresh and the success
                // dialog are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resumeConnectedBehaviors();
                        reloadDisplayData();
                        showStartStopPauseSuccessDialog();
                    }
                });
            }
        }
    }

    private final class AlarmChirpResult implements AlarmChirpResponse {
        @Override
        public void onCommandCompleted(boolean result) {
            // Only success disables the clear row and shows the dialog. A failed chirp clear
            // changes nothing on screen.
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setClearRowDisabled();
                        showChirpClearSuccessDialog();
                    }
                });
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

    /**
     * A Handler created here is bound to the main looper, so mPageTask always runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();

    // Repeatedly pages the connected logger while paging is active
    private final Runnable mPageTask = new Runnable() {
        @Override
        public void run() {
            // Clearing isPagingLogger stops the loop. A run already queued still executes but does
            // nothing and does not reschedule itself.
            if (isPagingLogger) {
                pageLogger.setBackgroundColor(Color.LTGRAY);
                gattManager.pageConnectedLogger();
                Model m = Model.valueOf(hobo.getModelNumber());
                // The MX1102 is paged every 1550 ms, and every other model every 1200 ms.
                if (m == Model.MX1102) {
                    mHandler.postDelayed(this, 1550);
                } else {
                    mHandler.postDelayed(this, 1200);
                }
            }
        }
    };

    private static final int CONFIGURE_DEVICE = 1;
    private static final int UPDATE_PASSWORD = 25;
    public static final int UPDATE_FAILED = 10;
    private static final int CONFIG_FAILED = 5;

    private static final int CONFIGURE_PH = 7;

    /**
     * Signal levels 0 through 6 map to bar icons, and level 6 shares the five-bar icon with level
     * 5.
     */
    private final static SparseIntArray signalLevels = new SparseIntArray(7);

    /**
     * Keys are battery levels in steps of ten from 10 to 100. Any other key makes
     * SparseIntArray.get return 0 rather than a drawable.
     */
    private final static SparseIntArray batteryLevels = new SparseIntArray(10);

    static {
        batteryLevels.put(10, R.drawable.battery_10);
        batteryLevels.put(20, R.drawable.battery_20);
        batteryLevels.put(30, R.drawable.battery_30);
        batteryLevels.put(40, R.drawable.battery_40);
        batteryLevels.put(50, R.drawable.battery_50);
        batteryLevels.put(60, R.drawable.battery_60);
        batteryLevels.put(70, R.drawable.battery_70);
        batteryLevels.put(80, R.drawable.battery_80);
        batteryLevels.put(90, R.drawable.battery_90);
        batteryLevels.put(100, R.drawable.battery_100);

        signalLevels.put(0, R.drawable.bt_no_bars);
        signalLevels.put(1, R.drawable.bt_one_bar);
        signalLevels.put(2, R.drawable.bt_two_bars);
        signalLevels.put(3, R.drawable.bt_three_bars);
        signalLevels.put(4, R.drawable.bt_four_bars);
        signalLevels.put(5, R.drawable.bt_five_bars);
        signalLevels.put(6, R.drawable.bt_five_bars);
    }

    @Inject
    private APIManager apiManager;

    @InjectView(R.id.device_battery_level)
    private ImageView battery;

    private int batteryPercentage;

    private boolean batteryWarningShown = false;

    @InjectView(R.id.connected_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    // dependencies
    @Inject
    private ChartCreator chartCreator;

    @InjectView(R.id.clear_alarm_divider)
    private View clearAlarmDivider;

    @InjectView(R.id.clear_audible_alarm_label)
    private TextView clearAudibleAlarmLabel;

    @InjectView(R.id.clear_audible_alarm_row)
    private View clearAudibleAlarmRow;

    @InjectView(R.id.clear_audible_alarm_sublabel)
    private TextView clearAudibleAlarmSubLabel;

    @InjectView(R.id.configure_hobo)
    private View configure;

    private boolean deviceIsLocked;

    @InjectView(R.id.connected_readout_divider)
    private View connectedReadoutDivider;

    @InjectView(R.id.corrupt_header_section)
    private View corruptHeader;

    @InjectView(R.id.corrupt_header_info)
    private ImageView corruptInfoIcon;

    private LoggerStatus latestStatus;

    @Inject
    private DeviceAdvertisementManager adManager;

    @InjectView(R.id.device_alarm_status)
    private ImageView deviceAlarmStatus;

    @InjectView(R.id.details_divider)
    private View detailsDivider;

    // properties
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @Inject
    private DeviceSensorManager sensorManager;

    @InjectView(R.id.device_favorite_status)
    private ImageView favorite;

    @Inject
    private DeviceStatus64Manager status64Manager;

    @Inject
    private DeviceStore deviceStore;

    @InjectView(R.id.device_group)
    private TextView group;

    @Inject
    private GroupStore groupStore;

    private boolean isFavorite;

    private boolean isPagingLogger;

    private boolean isUsbPowered;

    @InjectView(R.id.device_label)
    private TextView label;

    private boolean loggedRangeTime;

    @InjectView(R.id.device_lock_status)
    private ImageView lock;

    @InjectView(R.id.data_file_landscape_mini_chart)
    private ChartView landscapeMiniChartView;

    @InjectView(R.id.data_file_portrait_mini_chart)
    private ChartView portraitMiniChartView;

    @InjectView(R.id.device_memory)
    private TextView memoryUsed;

    @InjectView(R.id.device_model)
    private TextView model;

    @InjectView(R.id.device_serial)
    private TextView serial;

    @Inject
    private ConfigurationOptions options;

    // listeners
    private final UpdateValues statusListener = new UpdateValues(this);

    private final UpdateStatus64 status64listener = new UpdateStatus64();

    private final ReadoutProgressUpdated progressListener = new ReadoutProgressUpdated();

    private final FirmwareProgress firmwareListener = new FirmwareProgress();

    private final AlarmChirpResult acResult = new AlarmChirpResult();

    private final StartStopResult ssResult = new StartStopResult();

    private final ReconnectToDFUDevice fwConnectionListener = new ReconnectToDFUDevice();

    private final DFUScanCallback dfuScanCallback = new DFUScanCallback();

    private String endRange;

    @InjectView(R.id.page_divider)
    private View pageDivider;

    @InjectView(R.id.page_label)
    private TextView pageLabel;

    @InjectView(R.id.page_logger)
    private View pageLogger;

    @InjectView(R.id.page_description)
    private TextView pageLoggerDescription;

    private boolean readoutDueToFirmwareUpdate = false;

    @InjectView(R.id.readout_data)
    private View readoutData;

    @InjectView(R.id.readout_label)
    private TextView readoutLabel;

    private boolean readoutRequested;

    @Inject
    private ReadoutStore readoutStore;

    @InjectView(R.id.readout_sublabel)
    private TextView readoutSublabel;

    private int scaledRSSI;

    @InjectView(R.id.see_details)
    private View showDetails;

    @InjectView(R.id.device_signal_strength)
    private ImageView signal;

    private String startRange;

    @InjectView(R.id.device_status)
    private TextView status;

    private boolean updatingFirmware;

    private final FixHeaderStatus fixHeaderStatus = new FixHeaderStatus();

    @InjectView(R.id.configure_hobo_label)
    private TextView configureLabel;

    @InjectView(R.id.configure_sublabel)
    private TextView configureSublabel;

    @Inject
    private KeepConnectionAlive keepAlive;

    @InjectView(R.id.logger_password)
    private View loggerPasswordRow;

    @InjectView(R.id.logger_password_details)
    private TextView loggerPasswordStatus;

    private boolean storedRangeTime;

    private boolean storedConnectTime;

    private final RestoreConfigStatus restoreStatus = new RestoreConfigStatus();

    private boolean restoreConfigRequested;

    @InjectView(R.id.start_stop_sublabel)
    private TextView startStopDetailsLabel;

    private String startStopPauseMessage;

    @InjectView(R.id.start_stop_divider)
    private View startStopDivider;

    @InjectView(R.id.start_stop_icon)
    private ImageView startStopIcon;

    @InjectView(R.id.start_stop_label)
    private TextView startStopLabel;

    private CompositeSubscription subscriptions;

    @InjectView(R.id.recover_hobo)
    private View recoverHobo;

    @Inject
    private UserPreferences prefManager;

    @Inject
    private FirmwareUtil firmwareUtility;

    @InjectView(R.id.firmware_divider)
    private View firmwareDivider;

    @InjectView(R.id.firmware_update_label)
    private TextView firmwareLabel;

    @InjectView(R.id.firmware_update_row)
    private View firmwareUpdateRow;

    @InjectView(R.id.firmware_update_sublabel)
    private TextView firmwareSublabel;

    private boolean updateWaterParamRequested;

    private final UpdateWaterParamsStatus updateStatus = new UpdateWaterParamsStatus();

    @InjectView(R.id.start_stop_row)
    private View startStopRow;

    @InjectView(R.id.water_details_divider)
    private View waterDetailsDivider;

    @Inject
    private FileLocator fileLocator;

    @Inject
    private Gatt gattManager;

    private ReadoutParser theParser;

    @Inject
    private DialogManager dialogManager;

    @Inject
    private LoggerDataManager loggerDataManager;

    private boolean readingOut;

    private FinalizeDownloadProgress finalizeStepDialog;

    private boolean fromCancel;

    @InjectView(R.id.headerChannelOnetextView)
    private TextView headerChannelOnetextView;

    @InjectView(R.id.headerChannelTwotextView)
    private TextView headerChannelTwotextView;

    @InjectView(R.id.headerChannelThreetextView)
    private TextView headerChannelThreetextView;

    @InjectView(R.id.connected_reference_water_level_divider)
    private View referenceWaterLevelDivider;

    @InjectView(R.id.connected_reference_water_level_row)
    private View referenceWaterLevelRow;

    @InjectView(R.id.connected_reference_water_level_value)
    private TextView referenceWaterLevelValue;

    @InjectView(R.id.connected_water_density_divider)
    private View waterDensityDivider;

    @InjectView(R.id.connected_water_density_row)
    private View waterDensityRow;

    @InjectView(R.id.connected_water_density_value)
    private TextView waterDensityValue;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    private boolean isDFUDevice;

    private boolean mHasDetectedDeviceAfterNordicReboot = false;

    private boolean firmwareUpdateShown = false;

    private boolean recoveryModeShown = false;

    private boolean updatingRadioFW = false;

    private boolean isReadOut;

    private boolean restoringConfig = false;

    private boolean lowSignalStrength = false;

    private boolean alarmDetected = false;

    private LoggerReadoutAction readoutAction;

    private boolean calibrationWarningShown = false;

    private boolean calibrationStarted = false;

    @InjectView(R.id.ph_calibration_data)
    private View pHCalibrationRow;

    @InjectView(R.id.ph_calibration_sublabel)
    private TextView phCalibrationSubLabel;

    @InjectView(R.id.connected_ph_calibration_divider)
    private View phCalibrationDivider;

    private boolean keepAliveCompleted = false;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    private void updateSensorReadingsDisplay() {
        // Nothing below runs unless the advertisement is a LoggerAdvertisement. Without one,
        // neither the readings nor the battery icon change.
        Advertisement adv = adManager.getAdvertisement(hobo);
        SensorReadings readings = sensorManager.getSensorReadings(hobo.getSerialNumber());

        if (adv instanceof LoggerAdvertisement) {
            LoggerAdvertisement loggerAdv = (LoggerAdvertisement) adv;

            // Models not listed here leave the header channel views as they were.
            switch (Model.valueOf(hobo.getModelNumber())) {
                case MX1101:
                case MX2301:
                case MX2301A:
                case MX2302:
                case MX2302A:
                    updateTempRHSensorReadings(loggerAdv, readings);
                    break;
                case MX100:
                case MX2201:
                case MX2203:
                case MX2204:
                case MX2205:
                case MX2304:
                case MX2305:
                    updateTempSensorReadings(loggerAdv, readings);
                    break;
                case MX1102:
                    update1102SensorReadings(loggerAdv, readings);
                    break;
                case MX2001:
                    update2001SensorReadings(loggerAdv, readings);
                    break;
                case MX2202:
                    updateMX2202SensorReadings(loggerAdv, readings);
                    break;
                case MX2303:
                    updateMX2303SensorReadings(loggerAdv, readings);
                    break;
                case MX2501:
                    updateMX2501SensorReadings(loggerAdv, readings);
                    break;
            }

            // Sensor readings take priority over the advertisement. The advertised sensor values
            // are used for the percentage only when there are no readings for this serial number.
            batteryPercentage = readings != null ? readings.getBatteryPercentage() : BasicBattery
                .getBatteryPercentage(adv.getDeviceModel(), loggerAdv.getSensorValues());

            // While the logger is USB powered the battery icon is left alone, but the low-battery
            // check below still runs.
            if(!isUsbPowered) {
                // The percentage is first reduced to an icon level, which must be one of the ten
                // keys in batteryLevels.
                battery.setImageResource(batteryLevels.get(BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage)));
            }

            // The test is strictly less than, so 39% triggers the warning and 40% does not. The
            // flag limits the dialog to once per activity instance.
            if(batteryPercentage < LOW_BATTERY_LEVEL && !batteryWarningShown){
                // The flag is set before the dialog is shown, so a second update arriving quickly
                // cannot open a second dialog.
                batteryWarningShown = true;
                DialogFragment lowBatteryDialog = new LowBatteryDialog();
                lowBatteryDialog.show(getFragmentManager(), "low_battery_dialog");
            }
        }
    }

    /**
     * Shows one temperature in the first header channel and hides the other two.
     */
    private void updateTempSensorReadings(LoggerAdvertisement adv, SensorReadings reading) {
        int primaryColor = getResources().getColor(R.color.active_device);
        // This empty value is always replaced by one of the two branches below.
        String unitString = "";
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            unitString = getString(R.string.degress_F);
        } else {
            unitString = getString(R.string.degress_C);
        }
        // The scaled temperature from the readings is preferred. Otherwise the first advertised
        // sensor value is used, which must exist and be a Number.
        String tempVal = String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits((reading != null?reading.getScaledTemp():((Number) adv.getSensorValues().get(0)).doubleValue())), unitString);
        headerChannelOnetextView.setText(tempVal);
        headerChannelOnetextView.setTextColor(primaryColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);
        // Single-channel models hide the second and third header views, so views left over from
        // another layout do not show.
        headerChannelTwotextView.setVisibility(View.GONE);
        headerChannelThreetextView.setVisibility(View.GONE);
    }

    /**
     * The input is in Celsius and is converted only when US units are selected. For example, 25
     * becomes 25 × 9 / 5 + 32 = 77.
     */
    private double scaledTemperatureInProperUnits(double temperature) {
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            return ((temperature * 9 / 5) + 32);
        } else {
            return temperature;
        }
    }

}
