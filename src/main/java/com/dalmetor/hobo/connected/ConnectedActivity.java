/*
 * Runs the screen for a logger connected over Bluetooth LE. onCreate and reloadDisplayData build
 * the rows from cached launch properties, the status kept by status64Manager and the last
 * advertisement. Listener objects subscribed to the shared Gatt manager in onResume and removed in
 * onPause bring live values, connect status, readout progress and firmware progress back onto the
 * UI thread. Longer jobs (readout, the MX2001 header fix and restore, water parameter pushes, PIC
 * and radio firmware updates) stop the keep-alive, queue commands on that manager and finish in a
 * listener callback that resumes the connection or ends the session. Flags such as readingOut,
 * updatingFirmware and the *Requested fields carry state between those callbacks and across
 * recreation through onSaveInstanceState. Nested dialog fragments show progress and results and
 * call back into the activity.
 */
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
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.sensors.SensorWaterThermistor;
import com.dalmetor.hobo.utilities.OnsetDialogManager;
import java.util.Locale;
import java.util.TimeZone;
import org.joda.time.DateTime;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.google.common.base.Optional;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import android.app.ProgressDialog;
import com.dalmetor.hobo.commands.CommandEraseHeader;
import com.dalmetor.hobo.commands.CommandSetWaterParams;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.config.WaterParametersActivity;
import com.dalmetor.hobo.device.sensors.Sensor;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import android.util.Pair;
import android.view.MenuItem;
import com.google.common.collect.Lists;
import com.dalmetor.hobo.api.FirmwareFetchType;
import com.dalmetor.hobo.api.FirmwareVersionRequestType;
import com.dalmetor.hobo.api.FirmwareVersionResponse;
import com.dalmetor.hobo.commands.FirmwareModel;
import com.dalmetor.hobo.commands.FirmwareVersion;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import android.content.Context;
import android.content.SharedPreferences;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.ChooseCalibrationActivity;
import com.dalmetor.hobo.device.config.ConfigureDeviceActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import com.dalmetor.hobo.datafiles.LoggerData;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.connect.NoopHoboConnectionListener;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.ShinobiChart;
import java.io.OutputStream;
import android.util.Log;
import com.dalmetor.hobo.commands.ReadoutListener;
import org.joda.time.DateTimeZone;
import android.bluetooth.BluetoothGatt;
import android.widget.Button;
import com.dalmetor.hobo.connect.HoboConnectionListener;
import com.dalmetor.hobo.connect.HoboStatusListener;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType00;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType11;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType13;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2200;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2300;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2500;
import java.util.ArrayList;
import com.dalmetor.hobo.AdPacketHandler;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;

/**
 * Screen for a logger that is currently connected. It rebuilds its rows from stored launch
 * properties and the latest status on every activity result, and it drives the header restore and
 * water parameter updates over the GATT connection.
 *
 * Shows a connected logger's live status, battery, alarm state and readings, and runs requested
 * readouts, parameter updates and header restores.
 *
 * Screen shown while connected to a logger. Its dialog fragments cast getActivity() to this class,
 * so they must only be shown from here.
 *
 * Shows live sensor values for the connected logger in three header channels. Each model-specific
 * method below fills the channels it uses and hides the rest.
 */
public class ConnectedActivity extends IdleMonitoringActivity {

    /**
     * Completion listener for the single CommandSetWaterParams queue sent by
     * startUpdateFirmwareWaterParameters. It is subscribed there and removes itself when the queue
     * finishes. Intermediate steps are ignored, so onNextStep is empty and only the final callback
     * does work.
     */
    public final class UpdateWaterParamsStatus implements LoggerUpdateListener {
        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {
        }

        /**
         * The successful flag is never read, so a failed push and a completed one take the same
         * path: clear the reset flag, resume keep-alive and close the dialog.
         */
        @Override
        public void onUpdateComplete(boolean successful) {
            // Unsubscribes before any other work, so a later update queue on the same manager,
            // such as a header restore, does not also call back into this listener.
            gattManager.unsubscribeFromUpdate(updateStatus);

            /* make sure not to write water depth parameters again */
            ((SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH))
                .setResetFirmwareParameters(false);

            // Keep-alive was stopped before the command queue started. This call restarts it and
            // the idle timer, or only stops the idle timer for a DFU-mode logger.
            resumeConnectedBehaviors();

            // The dialog is found by its tag rather than kept in a field, so a progress dialog
            // that was recreated after rotation is still found and dismissed.
            UpdateWaterParamsProgress progressDialog =
                (UpdateWaterParamsProgress) getFragmentManager().findFragmentByTag("update_params");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Holds the same tag text as the literal used to look up and show DFURecoveryDialog in
     * onCreate.
     */
    private static final String DFU_RECOVERY_DIALOG = "dfu_recovery_dialog";
    /**
     * A battery percentage under this value triggers the one-time low-battery dialog. The literal
     * 40 in the firmware, configure and water-parameter checks has the same value.
     */
    private static final int LOW_BATTERY_LEVEL = 40;
    /**
     * 0x55 equals 85, the request code used when WaterParametersActivity is started and matched in
     * onActivityResult, where the literal 85 is written instead.
     */
    private static final int WATER_PARAMETERS_ACTIVITY = 0x55;

    /**
     * LE scan callback started by ReconnectToDFUDevice after the logger restarts for a radio
     * update. It waits for a scan result whose address matches the device this screen was opened
     * with, then connects to it one time.
     */
    private final class DFUScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            // Scan results can keep arriving until stopLeScan, which is posted to the UI thread,
            // takes effect. This flag makes only the first match act.
            if (mHasDetectedDeviceAfterNordicReboot) {
                getLogger().info("onLeScan has already been stopped.  Ignoring additional results.");
            } else {
                // Reads the same "device" extra that fills the injected hobo field, so both give
                // the same address.
                ParcelableHoboDevice deviceParcel = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");

                getLogger().info("onLeScan " + device.getAddress() + " <?> " + deviceParcel.getAddress());

                // Plain string comparison of the two addresses. The flag is set before connecting,
                // so any further matching result that arrives is ignored.
                if (device.getAddress().equals(deviceParcel.getAddress())) {
                    mHasDetectedDeviceAfterNordicReboot = true;
                    connectToDFUDevice();
                }
            }
        }
    }

    /**
     * One-time warning shown by updateSensorReadingsDisplay when the battery is under
     * LOW_BATTERY_LEVEL. batteryWarningShown, which is saved across recreation, keeps it from
     * appearing again on later refreshes.
     */
    public static final class LowBatteryDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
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

    /**
     * Result callback shared by issueStopCommand and issueStartStopCommand from
     * performStartStopLoggingAction. On success it restarts keep-alive, reloads the rows to show
     * the new logging state and shows the message chosen before the command was sent. Nothing runs
     * here when the result is false.
     */
    private final class StartStopResult implements StartStopLoggerResponse {
        @Override
        public void onCommandCompleted(boolean result) {
            if (result) {
                // The view updates and the fragment transaction are posted with runOnUiThread, so
                // they run on the main thread whichever thread delivers the command result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resumeConnectedBehaviors();
                        reloadDisplayData();
                        // startStopPauseMessage was set by performStartStopLoggingAction before
                        // the command was issued, so the dialog names the action that was
                        // requested.
                        showStartStopPauseSuccessDialog();
                    }
                });
            }
        }
    }

    /**
     * Result callback for clearAudibleAlarm, sent from the clear-alarm row. On success it greys
     * out the row and confirms the clear.
     */
    private final class AlarmChirpResult implements AlarmChirpResponse {
        @Override
        public void onCommandCompleted(boolean result) {
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is disabled, not hidden. reloadDisplayData or the next connect
                        // status enables it again if the logger reports the chirp as on.
                        setClearRowDisabled();
                        showChirpClearSuccessDialog();
                    }
                });
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

    /**
     * Handler bound to the thread that creates the activity, the main thread. It runs the
     * repeating page task and the DFU reconnect posted by FirmwareProgress.
     */
    private final Handler mHandler = new Handler();

    // Repeatedly pages the connected logger while paging is active
    private final Runnable mPageTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself only while isPagingLogger is true. stopChirping clears
            // the flag and the touch listener removes pending callbacks, which ends the loop after
            // the current run.
            if (isPagingLogger) {
                // The grey background shows the page row is being held. stopChirping resets it to
                // transparent.
                pageLogger.setBackgroundColor(Color.LTGRAY);
                gattManager.pageConnectedLogger();
                // An MX1102 is paged every 1550 ms and every other model every 1200 ms. For
                // example, holding the row for 5 s on an MX1102 sends pages at about 0.1, 1.65,
                // 3.2 and 4.75 s, since the first run is posted 100 ms after the press.
                Model m = Model.valueOf(hobo.getModelNumber());
                if (m == Model.MX1102) {
                    mHandler.postDelayed(this, 1550);
                } else {
                    mHandler.postDelayed(this, 1200);
                }
            }
        }
    };

    /**
     * Request code for ConfigureDeviceActivity. startConfiguration and onActivityResult use the
     * literal 1 instead.
     */
    private static final int CONFIGURE_DEVICE = 1;
    /**
     * Request code for SetLoggerPasswordActivity. The password row listener and onActivityResult
     * use the literal 25.
     */
    private static final int UPDATE_PASSWORD = 25;
    /**
     * Result code that onActivityResult compares as the literal 10 after a water parameter update.
     * It ends the session with UPDATE_WATER_PARAM_FAIL.
     */
    public static final int UPDATE_FAILED = 10;
    /**
     * Result code that onActivityResult compares as the literal 5 for configuration and
     * calibration. It ends the session with a configure-timeout reason.
     */
    private static final int CONFIG_FAILED = 5;

    /**
     * Request code for ChooseCalibrationActivity. startPHCalibration and onActivityResult use the
     * literal 7.
     */
    private static final int CONFIGURE_PH = 7;

    /**
     * Signal levels 0 through 6 map to bar icons, and level 6 shares the five-bar icon with level
     * 5.
     *
	 * Looked up by scaled RSSI to pick the signal icon; SparseIntArray.get returns 0 for a level
	 * with no entry.
     */
    private final static SparseIntArray signalLevels = new SparseIntArray(7);

    /**
     * Maps the ten battery steps 10, 20 … 100 to drawables. Any other key has no entry, so get
     * returns 0 and the icon would get no resource. Callers therefore pass the value from
     * BasicBattery.getBatteryLevelIconFromPercentage.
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

    /**
     * Used only in onResume to ask for the latest firmware versions and download newer files.
     */
    @Inject
    private APIManager apiManager;

    @InjectView(R.id.device_battery_level)
    private ImageView battery;

    /**
     * Stores the percentage of battery currently remaining on the attached
     * device.
     */
    private int batteryPercentage;

    /**
     * Set the first time the low-battery dialog is shown, so later readings under the limit do not
     * show it again. Saved and restored across recreation.
     */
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

    /**
     * Starts from the advertisement in onCreate and is changed by updateLockStatus after a
     * password result. It is sent to SetLoggerPasswordActivity as the wasLocked extra.
     */
    private boolean deviceIsLocked;

    @InjectView(R.id.connected_readout_divider)
    private View connectedReadoutDivider;

    @InjectView(R.id.corrupt_header_section)
    private View corruptHeader;

    @InjectView(R.id.corrupt_header_info)
    private ImageView corruptInfoIcon;

    /**
     * Holds the {@link LoggerStatus} that was retrieved the last time the
     * system read the status register.
     */
    private LoggerStatus latestStatus;

    /**
     * Source of the last advertisement. It gives the first sensor values, lock state, alarm state,
     * USB power and DFU flag before any live status arrives.
     */
    @Inject
    private DeviceAdvertisementManager adManager;

    @InjectView(R.id.device_alarm_status)
    private ImageView deviceAlarmStatus;

    @InjectView(R.id.details_divider)
    private View detailsDivider;

    // properties
    /**
     * The hobo passed to this activity by the device list or advertisements.
     */
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    /**
     * Holds the sensor objects and the last SensorReadings for each serial. Readings stored by
     * UpdateValues are what updateSensorReadingsDisplay prefers over the advertisement values.
     */
    @Inject
    private DeviceSensorManager sensorManager;

    @InjectView(R.id.device_favorite_status)
    private ImageView favorite;

    /**
     * Cache of the latest LoggerStatus per device. UpdateStatus64 writes to it on connect, and
     * onCreate and reloadDisplayData read it into latestStatus.
     */
    @Inject
    private DeviceStatus64Manager status64Manager;

    @Inject
    private DeviceStore deviceStore;

    @InjectView(R.id.device_group)
    private TextView group;

    @Inject
    private GroupStore groupStore;

    /**
     * Read from the device store. It sets the star icon and is also passed to
     * MiniGraphSnapshotListener, which draws a star on the saved chart image.
     */
    private boolean isFavorite;

    /**
     * True while the page row is held down. It gates mPageTask and is cleared by stopChirping.
     */
    private boolean isPagingLogger;

    /**
     * When true, the battery icon shows USB power, and the battery handlers leave the icon alone
     * while still recording the percentage.
     */
    private boolean isUsbPowered = false;

    @InjectView(R.id.device_label)
    private TextView label;

    /**
     * Set by the first CreateMiniGraph run for a readout, so only one of the two charts records
     * the displayed date range.
     */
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

    /**
     * Options shared with configuration. onCreate resets the sensors and loads the logging
     * intervals from the header for a logger that is not in DFU mode.
     */
    @Inject
    private ConfigurationOptions options;

    // listeners
    private final UpdateValues statusListener = new UpdateValues(this);

    private final UpdateStatus64 status64listener = new UpdateStatus64();

    private final ReadoutProgressUpdated progressListener = new ReadoutProgressUpdated();

    private final FirmwareProgress firmwareListener = new FirmwareProgress();

    private final AlarmChirpResult acResult = new AlarmChirpResult();

    private final StartStopResult ssResult = new StartStopResult();

    /**
     * During a radio update, this replaces connListener on the Gatt manager, so disconnects go to
     * the reconnect and scan logic instead.
     */
    private final ReconnectToDFUDevice fwConnectionListener = new ReconnectToDFUDevice();

    private final DFUScanCallback dfuScanCallback = new DFUScanCallback();

    /**
     * End of the chart's displayed date range, filled by CreateMiniGraph and saved by
     * MiniGraphSnapshotListener. It is an empty string until a chart has been drawn.
     */
    private String endRange;

    @InjectView(R.id.page_divider)
    private View pageDivider;

    @InjectView(R.id.page_label)
    private TextView pageLabel;

    @InjectView(R.id.page_logger)
    private View pageLogger;

    @InjectView(R.id.page_description)
    private TextView pageLoggerDescription;

    /**
     * True while a readout is taken only as the first step of a firmware update.
     * saveFileAndShowResultDialog then starts the update instead of showing the readout success
     * dialog, and handleReadoutClick goes straight to the update for corrupt or empty loggers.
     */
    private boolean readoutDueToFirmwareUpdate = false;

    @InjectView(R.id.readout_data)
    private View readoutData;

    @InjectView(R.id.readout_label)
    private TextView readoutLabel;

    /**
     * Set when a readout was asked for while the Gatt manager was busy updating status.
     * UpdateValues.onAlarmStatusUpdate clears it and starts the readout. Saved across recreation.
     */
    private boolean readoutRequested;

    @Inject
    private ReadoutStore readoutStore;

    @InjectView(R.id.readout_sublabel)
    private TextView readoutSublabel;

    /**
     * Signal level from 0 to 6, used as the signalLevels key. A value under 2 disables the
     * firmware update row. It comes from the advertisement at first and from onRSSIUpdate
     * afterwards.
     */
    private int scaledRSSI;

    @InjectView(R.id.see_details)
    private View showDetails;

    @InjectView(R.id.device_signal_strength)
    private ImageView signal;

    /**
     * Start of the chart's displayed date range. It pairs with endRange and is written and read
     * the same way.
     */
    private String startRange;

    @InjectView(R.id.device_status)
    private TextView status;

    /**
     * Indicates that the system is in the process of updating the firmware.
     */
    private boolean updatingFirmware;

    private final FixHeaderStatus fixHeaderStatus = new FixHeaderStatus();

    @InjectView(R.id.configure_hobo_label)
    private TextView configureLabel;

    @InjectView(R.id.configure_sublabel)
    private TextView configureSublabel;

    /**
     * Sends periodic traffic to keep the connection open. It is stopped before readouts, header
     * writes, parameter pushes, start/stop commands and firmware updates, and restarted by
     * resumeConnectedBehaviors.
     */
    @Inject
    private KeepConnectionAlive keepAlive;

    @InjectView(R.id.logger_password)
    private View loggerPasswordRow;

    @InjectView(R.id.logger_password_details)
    private TextView loggerPasswordStatus;

    /**
     * Set after the first snapshot saves the range, so the second chart of the same readout does
     * not save it again. generateMiniGraph resets it for each readout.
     */
    private boolean storedRangeTime;

    /**
     * Saved across recreation, so updateLastConnectTime runs once per connection and not again on
     * every rotation.
     */
    private boolean storedConnectTime;

    private final RestoreConfigStatus restoreStatus = new RestoreConfigStatus();

    /**
     * Header restore put off in onResume because status updates were in progress.
     * onAlarmStatusUpdate clears it and starts the restore from the stored backup.
     */
    private boolean restoreConfigRequested;

    @InjectView(R.id.start_stop_sublabel)
    private TextView startStopDetailsLabel;

    /**
     * Success text for the pending start, stop or pause command. It is chosen before sending and
     * read by showStartStopPauseSuccessDialog.
     */
    private String startStopPauseMessage;

    @InjectView(R.id.start_stop_divider)
    private View startStopDivider;

    @InjectView(R.id.start_stop_icon)
    private ImageView startStopIcon;

    @InjectView(R.id.start_stop_label)
    private TextView startStopLabel;

    /**
     * Created anew in each onResume and unsubscribed in onPause. It holds the firmware check
     * chain, so that work stops when the screen leaves the foreground.
     */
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

    /**
     * Water parameter push put off because status updates were in progress. onAlarmStatusUpdate
     * clears it and starts the push.
     */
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

    /**
     * Parser for the downloaded bytes, created in onByteDownloadComplete. The Gatt manager keeps
     * it across recreation, and it is set to null after the file has been saved.
     */
    private ReadoutParser theParser;

    @Inject
    private DialogManager dialogManager;

    @Inject
    private LoggerDataManager loggerDataManager;

    /**
     * Indicates whether a GATT session is currently downloading data.
     */
    private boolean readingOut;

    /**
     * The verifying dialog shown after the byte download. saveFileAndShowResultDialog dismisses it
     * whether or not the save succeeds.
     */
    private FinalizeDownloadProgress finalizeStepDialog;

    /**
     * Set by onDFUDisconnect when the disconnect came from a cancel. While true, reloadDisplayData
     * does not offer the firmware update prompt again.
     */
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

    /**
     * Indicates whether the connected logger is of a DFU type.
     */
    private boolean isDFUDevice = false;

    // Whether the device has been detected again after the radio reboot
    private boolean mHasDetectedDeviceAfterNordicReboot = false;

    /**
     * Limits the automatic firmware-available prompt to once per screen. Saved across recreation.
     */
    private boolean firmwareUpdateShown = false;

    /**
     * Limits the DFU recovery dialog to once per screen. Saved across recreation, so rotating does
     * not show it again.
     */
    private boolean recoveryModeShown = false;

    /**
     * True from startRadioFirmwareUpdate until onDFUDisconnect. onResume uses it to swap
     * connListener for fwConnectionListener again after a pause.
     */
    private boolean updatingRadioFW = false;

    /**
     * Stores whether the hobo is readout mode or not.
     *
     * Passed to the confirmation dialog along with the battery percentage.
     */
    private boolean isReadOut;

    /**
     * True while the backup header is being written back. configureWaterParameterRows skips the
     * parameter push during this time, and RestoreConfigStatus clears it.
     */
    private boolean restoringConfig = false;

    /**
     * Set by the firmware row checks and onRSSIUpdate. It is passed to the firmware-available
     * dialog so the dialog shows the weak-signal text.
     */
    private boolean lowSignalStrength = false;

    /**
     * Last alarm state from onAlarmStatusUpdate. After recreation it sets the alarm icon instead
     * of the older advertisement value.
     */
    private boolean alarmDetected = false;

    /**
     * The readout action initiated when a readout is in progress. This
     * instance will be {@code null} unless a readout has been started.
     */
    private LoggerReadoutAction readoutAction;

    /**
     * Makes the pH calibration warning show once per screen. Saved across recreation.
     */
    private boolean calibrationWarningShown = false;

    /**
     * Guards against starting ChooseCalibrationActivity twice. onResume clears it when the screen
     * comes back.
     */
    private boolean calibrationStarted = false;

    @InjectView(R.id.ph_calibration_data)
    private View pHCalibrationRow;

    @InjectView(R.id.ph_calibration_sublabel)
    private TextView phCalibrationSubLabel;

    @InjectView(R.id.connected_ph_calibration_divider)
    private View phCalibrationDivider;

    /**
     * Set when the first status arrives on connect. Until then, a readout tap on an MX2001 does
     * nothing.
     */
    private boolean keepAliveCompleted = false;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Fills the header channels and battery icon from the stored SensorReadings once live values
     * have arrived, and from the advertisement values before that. Models not listed in the switch
     * leave the channels as they are. Another advertisement type changes nothing, not even the
     * battery.
     */
    private void updateSensorReadingsDisplay() {
        Advertisement adv = adManager.getAdvertisement(hobo);
        SensorReadings readings = sensorManager.getSensorReadings(hobo.getSerialNumber());

        if (adv instanceof LoggerAdvertisement) {
            LoggerAdvertisement loggerAdv = (LoggerAdvertisement) adv;

            // Model.valueOf throws IllegalArgumentException for a model string with no matching
            // enum constant, as Java enum valueOf does.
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

            // Stored readings carry the percentage worked out from live battery values. Without
            // them, the percentage comes from the advertisement's values for this model.
            batteryPercentage = readings != null ? readings.getBatteryPercentage() : BasicBattery
                .getBatteryPercentage(adv.getDeviceModel(), loggerAdv.getSensorValues());

            // A USB-powered logger keeps the USB icon set in onCreate.
            if(!isUsbPowered) {
                battery.setImageResource(batteryLevels.get(BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage)));
            }

            // Warns once per screen. For example, 35% shows the dialog the first time, and later
            // refreshes at 35% do nothing because batteryWarningShown is now true.
            if(batteryPercentage < LOW_BATTERY_LEVEL && !batteryWarningShown){
                batteryWarningShown = true;
                DialogFragment lowBatteryDialog = new LowBatteryDialog();
                lowBatteryDialog.show(getFragmentManager(), "low_battery_dialog");
            }
        }
    }

    /**
     * Single-channel display for temperature-only models. The value is in Celsius, either stored
     * or advertisement index 0, and is converted when US units are chosen. Channels two and three
     * are hidden.
     */
    private void updateTempSensorReadings(LoggerAdvertisement adv, SensorReadings reading) {
        int primaryColor = getResources().getColor(R.color.active_device);
        String unitString = "";
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            unitString = getString(R.string.degress_F);
        } else {
            unitString = getString(R.string.degress_C);
        }
        // Example: a stored 21.5 with US units becomes 21.5 × 9 / 5 + 32 = 70.7 and is formatted
        // with the Fahrenheit unit string.
        String tempVal = String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits((reading != null?reading.getScaledTemp():((Number) adv.getSensorValues().get(0)).doubleValue())), unitString);
        headerChannelOnetextView.setText(tempVal);
        headerChannelOnetextView.setTextColor(primaryColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);
        headerChannelTwotextView.setVisibility(View.GONE);
        headerChannelThreetextView.setVisibility(View.GONE);
    }

    /**
     * Takes Celsius and returns Fahrenheit for US units, or the value unchanged otherwise.
     * Example: 25 becomes 25 × 9 / 5 + 32 = 77.
     */
    private double scaledTemperatureInProperUnits(double temperature) {
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            return ((temperature * 9 / 5) + 32);
        } else {
            return temperature;
        }
    }

    /**
     * Update TempRH sensor readings
     *
     * @param advData the advertisement data
     * @param readings the sensor readings, or null to use the advertisement values
     */
    private void updateTempRHSensorReadings(final LoggerAdvertisement advData, final SensorReadings readings) {
        int activeTextColor = getResources().getColor(R.color.active_device);
        String degUnitsStr;

        if (prefManager.getSavedUnits() == ValueUnits.US) {
            degUnitsStr = getString(R.string.degress_F);
        } else {
            degUnitsStr = getString(R.string.degress_C);
        }

        // Update the temperature value
        double temp = (readings != null) ? readings.getScaledTemp() : ((Number)advData.getSensorValues().get(0)).doubleValue();
        // For these models, advertisement index 0 holds temperature and index 1 holds relative
        // humidity. Humidity is shown as is, with no unit conversion.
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

        // CO2 is a whole number, either the raw stored value or advertisement index 2. It is
        // formatted without unit conversion.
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
        // Unlike the other models, the water thermistor sensor object does the SI-to-saved-units
        // conversion rather than scaledTemperatureInProperUnits.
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
        if (prefManager.getSavedUnits() == ValueUnits.US) {
            waterDepthDispFormast = getString(R.string.water_depth_display_format_us);
        } else {
            waterDepthDispFormast = getString(R.string.water_depth_display_format_si);
        }

        // Convert depth from SI units
        float depth = (readings != null) ? readings.getScaledWaterDepth() : ((Number)advData.getSensorValues().get(2)).floatValue();
        // Depth comes from advertisement index 2 or the stored reading. Both hold SI, because
        // setScaledWaterDepth receives the raw live value, so both pass through the same
        // conversion into the saved units.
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
        // Light is rounded to a whole number before formatting. For example, 245.6 shows as 246
        // with lum for US units or lux otherwise.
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
        double temp1 = ((Number)advData.getSensorValues().get(0)).doubleValue();
        // The first channel always uses advertisement index 0, even when stored readings exist.
        // SensorReadings holds one temperature, and UpdateValues stores the second channel's value
        // there last.
        headerChannelOnetextView.setText(String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(temp1), degUnitsStr));
        headerChannelOnetextView.setTextColor(activeTextColor);
        headerChannelOnetextView.setVisibility(View.VISIBLE);

        // When readings are available, the secondary temp channel shows the stored scaled temperature, which holds the second sensor's value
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
        // Reuses temp_display_format with the millivolt unit string, so millivolts get the same
        // number format as temperature.
        headerChannelTwotextView.setText(String.format(getString(R.string.temp_display_format), millivoltValue, getString(R.string.millivolt_short_name)));
        headerChannelTwotextView.setTextColor(activeTextColor);
        headerChannelTwotextView.setVisibility(View.VISIBLE);

        // The third channel contains pH data
        double pHVal = (readings != null) ? readings.getDeviceScaledPH() : ((Number)advData.getSensorValues().get(2)).doubleValue();
        // pH comes from index 2 or the stored reading and uses the same number format with the pH
        // unit string.
        headerChannelThreetextView.setText(String.format(getString(R.string.temp_display_format), pHVal, getString(R.string.pH_short_name)));
        headerChannelThreetextView.setTextColor(activeTextColor);
        headerChannelThreetextView.setVisibility(View.VISIBLE);

        // Called on every refresh, so the calibration row and the configure row's enabled state
        // follow the latest status.
        updatePhCalibrationRow();
    }

    /**
     * Updates the pH Calibration row if this is a pH logger
     */
    private void updatePhCalibrationRow() {
        // Does nothing until a status has been read, so the row stays as laid out until the first
        // connect status or reload.
        if (latestStatus != null) {
            boolean shouldWarn = false;

            PhCalibration calibration = latestStatus.getPhCalibration();

            // A calibration date equal to OnsetUtil.REFERENCE_DATE is treated as no calibration
            // stored.
            boolean uncalibrated = calibration.getCalibrationDate().equals(OnsetUtil.REFERENCE_DATE);

            phCalibrationDivider.setVisibility(View.VISIBLE);
            pHCalibrationRow.setVisibility(View.VISIBLE);
            // The listener is set again on each refresh. startPHCalibration's calibrationStarted
            // flag prevents double launches from repeated taps.
            pHCalibrationRow.setOnClickListener((v) -> startPHCalibration());

            // Configuration is blocked until the logger is calibrated. The configure row is
            // disabled and its sublabel explains why.
            if (uncalibrated) {
                phCalibrationSubLabel.setText(R.string.pH_logger_uncalibrated);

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

                // The calibration date is formatted in the user's chosen time zone, followed by
                // slope and offset with the millivolt unit.
                calibrationSubLabel.append(String.format(calibrationSubLabelFormat,
                        OnsetUtil.getFormattedDateWithPattern(calibration.getCalibrationDate(),
                                TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy"),
                        calibration.getSlope(),
                        calibration.getOffset(),
                        getString(R.string.millivolt_short_name)));

                boolean previouspHReadings = false;
                // Appends each calibration point in the device locale. For example, readings 4, 7
                // and 10 become " 4.00 pH, 7.00 pH, 10.00 pH": the first gets a leading space and
                // each later one a comma and space.
                for (PhCalibration.CalibrationReading calibrationReading : calibration.getCalibrationReadings()) {
                    calibrationSubLabel.append(previouspHReadings ? ", " : " " );
                    calibrationSubLabel.append(String.format(Locale.getDefault(), "%1$.2f", calibrationReading.getpHReading()));
                    calibrationSubLabel.append(" ");
                    calibrationSubLabel.append(pHUnit);

                    previouspHReadings = true;
                }

                phCalibrationSubLabel.setText(calibrationSubLabel);
            }

            // Warn once if the calibration is more than 7 days old
            DateTime sevenDaysFromToday = DateTime.now().minusDays(7);
            // Whether to warn depends only on the date being more than seven days old and the
            // warning not shown yet. The uncalibrated flag only chooses the title and message
            // text.
            shouldWarn = !calibrationWarningShown &&
                            sevenDaysFromToday.isAfter(latestStatus.getPhCalibration().getCalibrationDate());

            if (shouldWarn) {
                OnsetDialogManager.DefaultQuestionDialogFragment calDialog = (OnsetDialogManager.DefaultQuestionDialogFragment) dialogManager.getQuestionDialog(
                        getString(uncalibrated ? R.string.pH_logger_uncalibrated_title : R.string.pH_calibration_expired_title),
                        getString(uncalibrated ? R.string.pH_logger_uncalibrated_message : R.string.pH_calibration_expired_warning),
                        getString(R.string.yes),
                        getString(R.string.no));
                // Only a true answer (Yes) starts calibration. No just closes the dialog.
                calDialog.selection().filter((v) -> v).subscribe((v) -> startPHCalibration());
                calDialog.show(getFragmentManager(), "calibrationExpiredWarningDialog");
                // Set after showing, so later status refreshes skip the warning. It is saved
                // across recreation.
                calibrationWarningShown = true;
            }
        }
    }

    /**
     * Builds the screen from the intent's device, cached launch properties and the last
     * advertisement. A saved bundle restores flags, and the Gatt manager gives back the readout
     * objects. A fresh start clears leftover configure and update state on the shared manager. A
     * DFU-mode logger gets a reduced layout with only the recovery row; any other logger gets the
     * full rows and their click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoboGuice fills the @InjectView fields when the content view is set, so the views below
        // are usable only after this call.
        setContentView(R.layout.connected_hobo);

        // Create custom action bar
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        // The custom action bar's back text calls onBackPressed, so it acts like the hardware back
        // key.
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cell_devices);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.connected);

        // The menu slot on the right stays in the layout but is hidden.
        TextView menu = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.cell_devices);
        menu.setVisibility(View.INVISIBLE);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Opened before its first use here and closed in onDestroy. Some later methods call open
        // again before using it.
        deviceStore.open();

        // Registers no remote sensor properties yet. After a successful configuration,
        // onActivityResult passes the real ones for an MX2001.
        loggerDataManager.addSensorProperties(hobo.getSerialNumber(), null);

        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        Advertisement advertisement = adManager.getAdvertisement(hobo);
        // Class.cast returns null for a null advertisement and throws ClassCastException for
        // another type. The null case goes to the forced-readout branch below.
        LoggerAdvertisement loggerAdvertisement = LoggerAdvertisement.class.cast(advertisement);

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
        bottomBar.setDeviceListButtonListener(new BottomBarReturnOnClickListener());

        portraitMiniChartView.setVisibility(View.INVISIBLE);
        landscapeMiniChartView.setVisibility(View.INVISIBLE);

        // Both range strings start empty until a mini graph records a displayed range.
        startRange = getString(R.string.empty);
        endRange = getString(R.string.empty);

        if (savedInstanceState != null) {
            // After recreation, the flags come from the bundle under the keys written in
            // onSaveInstanceState. The readout action and parser are objects, so they come back
            // from the Gatt manager instead.
            storedConnectTime = savedInstanceState.getBoolean("storedConnection");
            readingOut = savedInstanceState.getBoolean("readingOut");
            batteryWarningShown = savedInstanceState.getBoolean("batteryWarningShown");
            firmwareUpdateShown = savedInstanceState.getBoolean("updateFirmwareShown");
            recoveryModeShown = savedInstanceState.getBoolean("recoveryModeShown");
            lowSignalStrength = savedInstanceState.getBoolean("lowSignalStrength");
            updatingFirmware = savedInstanceState.getBoolean("updatingFirmware");
            scaledRSSI = savedInstanceState.getInt("scaledRSSI");
            readoutAction = ((GattManager) gattManager).getReadoutAction();
            theParser = ((GattManager) gattManager).getReadoutParser();
            updatingRadioFW = savedInstanceState.getBoolean("updatingRadioFW");
            alarmDetected = savedInstanceState.getBoolean("alarming");
            readoutRequested = savedInstanceState.getBoolean("readoutRequested");
            updateWaterParamRequested = savedInstanceState.getBoolean("updateWaterRequested");
            restoreConfigRequested = savedInstanceState.getBoolean("restoreConfigRequested");
            keepAliveCompleted = savedInstanceState.getBoolean("keepAliveCompleted");
            isDFUDevice = savedInstanceState.getBoolean("isDFUDevice");
            calibrationWarningShown = savedInstanceState.getBoolean("calibrationWarningShown");
        } else {
            // Fresh start: the signal level comes from the advertisement, the one-time flags start
            // false, and leftover configure, update and subscription state on the shared Gatt
            // manager is cleared.
            scaledRSSI = advertisement.getDeviceScaledSignalStrength();
            storedConnectTime = false;
            readoutRequested = false;
            updateWaterParamRequested = false;
            restoreConfigRequested = false;
            keepAliveCompleted = false;
            gattManager.setIsConfiguring(false);
            gattManager.setIsUpdating(false);
            // Removes every update subscriber, so no listener from an earlier screen receives
            // completions for this connection.
            gattManager.unsubscribeFromAllUpdate();
            isDFUDevice = advertisement.getIsDFUDevice();
        }

        int activeText = getResources().getColor(R.color.active_device);
        String propertiesLabel;

        // DFU-mode logger: every action row is hidden, and the icons get fixed values (unlocked,
        // the lowest battery step, no signal bars). Only the recovery row works.
        if (isDFUDevice) {
            firmwareUpdateRow.setVisibility(View.GONE);
            firmwareDivider.setVisibility(View.GONE);
            loggerPasswordRow.setVisibility(View.GONE);
            clearAlarmDivider.setVisibility(View.GONE);
            clearAudibleAlarmRow.setVisibility(View.GONE);
            pageDivider.setVisibility(View.GONE);
            pageLogger.setVisibility(View.GONE);
            startStopDivider.setVisibility(View.GONE);
            startStopRow.setVisibility(View.GONE);
            readoutData.setVisibility(View.GONE);
            configure.setVisibility(View.GONE);
            showDetails.setVisibility(View.GONE);
            connectedReadoutDivider.setVisibility(View.GONE);
            waterDetailsDivider.setVisibility(View.GONE);
            detailsDivider.setVisibility(View.GONE);
            lock.setImageResource(R.drawable.unlocked);
            // batteryLevels.get(10) is the lowest battery drawable in the map.
            battery.setImageResource(batteryLevels.get(10));
            favorite.setVisibility(View.VISIBLE);
            signal.setImageResource(signalLevels.get(0));
            deviceAlarmStatus.setVisibility(View.VISIBLE);

            recoverHobo.setVisibility(View.VISIBLE);
            recoverHobo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both radio and PIC versions are passed as 0. The radio update starts only
                    // when the check returns true; otherwise the tap does nothing.
                    if (firmwareUtility.isFirmwareUpdateAvailable((short) 0, (short) 0, hobo.getModelNumber())) {
                        startRadioFirmwareUpdate();
                    }
                }
            });

            propertiesLabel = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());

            // Shows the recovery dialog once per screen. recoveryModeShown is saved, so rotating
            // does not show it again.
            if (!recoveryModeShown) {
                recoveryModeShown = true;

                DFURecoveryDialog dfuRecoveryDialog = (DFURecoveryDialog) getFragmentManager().findFragmentByTag("dfu_recovery_dialog");

                if (dfuRecoveryDialog == null) {
                    dfuRecoveryDialog = new DFURecoveryDialog();
                }

                dfuRecoveryDialog.show(getFragmentManager(), "dfu_recovery_dialog");
            }
        } else {
            // Resets the shared configuration options and loads the logging intervals from the
            // header before any configuration can start.
            options.resetSensors();
            options.setIntervals(properties.getLoggingIntervals());

            /** If the device isn't in DFU mode, no recovery needed. Also assigning button now that we know this isn't in DFU mode. */
            recoverHobo.setVisibility(View.GONE);
            // The firmware row gets its click handler only for a logger not in DFU mode.
            // disallowFirmwareUpdate removes it and allowFirmwareUpdate puts it back.
            firmwareUpdateRow.setOnClickListener(getFWUpdateClickListener());

            if (finalizeStepDialog != null) {
                finalizeStepDialog.dismiss();
            }

            if (loggerAdvertisement != null) {
                // isReadOut feeds the confirm dialog text and the configure shortcut check.
                // UpdateStatus64 replaces it with the status value once connected.
                isReadOut = loggerAdvertisement.isReadOut();

                // On a fresh start the alarm icon follows the advertisement. After recreation it
                // follows the last alarm state saved from onAlarmStatusUpdate.
                if (savedInstanceState == null) {
                    if (loggerAdvertisement.isDeviceAlarming()) {
                        deviceAlarmStatus.setVisibility(View.VISIBLE);
                    } else {
                        deviceAlarmStatus.setVisibility(View.GONE);
                    }
                } else {
                    deviceAlarmStatus.setVisibility(alarmDetected ? View.VISIBLE : View.GONE);
                }

                // USB power is taken from the advertisement once. The live battery handlers check
                // it before touching the icon.
                setUsbPowered(loggerAdvertisement.isUsbPowered());

                if (isUsbPowered) {
                    battery.setImageResource(R.drawable.usb_powered);
                }
            } else { //We need to go in readout if there's not a logger advertisement
                // With no logger advertisement, the logger is treated as read out and battery
                // powered.
                isReadOut = true;
                setUsbPowered(false);
            }

            startStopRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleStartStopRowClick();
                }
            });

            // May be null until the first status arrives. The start/stop, configure and
            // calibration paths all check for null.
            latestStatus = status64Manager.getStatus(hobo);

            lock.setImageResource(advertisement.isDeviceLocked() ? R.drawable.locked : R.drawable.unlocked);

            /** Grab the group name from the launch properties */
            String hoboGroup = Optional.fromNullable(properties.getGroupName()).or(getString(R.string.empty));

            /** Save this group name to the datastore */
            deviceStore.updateGroupName(hobo, hoboGroup);

            // The group store is opened here and closed in onDestroy.
            groupStore.open();

            // Creates a group named in the header the first time it is seen, so the name exists in
            // the group store. An empty name creates nothing and hides the group label.
            if (!hoboGroup.isEmpty() && !groupStore.doesGroupExist(hoboGroup)) {
                groupStore.createNewGroup(hoboGroup);
            }

            if (hoboGroup.isEmpty()) {
                group.setVisibility(View.GONE);
            } else {
                group.setVisibility(View.VISIBLE);
                group.setText(hoboGroup);
                group.setTextColor(activeText);
            }

            // A label equal to the serial number is shown through serial_number_format rather than
            // as the bare serial.
            if (properties.getLoggerLabel().equals(hobo.getSerialNumber())) {
                propertiesLabel = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());
            } else {
                propertiesLabel = properties.getLoggerLabel();
            }

            // Missing coordinates arrive as NaN and are stored as 0, so the connection record
            // never holds NaN.
            double locationLat = Double.isNaN(properties.getLocationLatitude()) ? 0 : properties.getLocationLatitude();
            double locationLong = Double.isNaN(properties.getLocationLongitude()) ? 0 : properties.getLocationLongitude();

            // Records the connection with the label, location and firmware string. This runs on
            // every onCreate, including after rotation.
            deviceStore.recordConnection(hobo, propertiesLabel, locationLat, locationLong, properties.getFirmwareVersionString());

            // The last connect time is stamped once per connection. The flag survives rotation, so
            // rotating does not stamp it again.
            if (!storedConnectTime) {
                storedConnectTime = true;
                deviceStore.updateLastConnectTime(hobo);
            }

            status.setText(hobo.getDeviceStatus(this));
            status.setTextColor(activeText);

            // scaledRSSI is a signalLevels key. A value outside 0 to 6 finds no entry and sets
            // resource 0.
            signal.setImageResource(signalLevels.get(scaledRSSI));

            /** update the favorite flag **/
            isFavorite = deviceStore.getFavoriteFlag(hobo);

            /** Set visibility */
            favorite.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);

            // Draws the header channels and battery from stored readings or the advertisement
            // before any live value arrives.
            updateSensorReadingsDisplay();

            memoryUsed.setTextColor(activeText);

            // Clears paging before sending the clear-alarm command, so the page loop stops first.
            // AlarmChirpResult handles the outcome.
            clearAudibleAlarmRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChirping();
                    gattManager.clearAudibleAlarm(acResult);
                }
            });

            // Lock state is read again here for the password row. updateLockStatus changes it
            // later after a password result.
            deviceIsLocked = advertisement.isDeviceLocked();

            if (deviceIsLocked) {
                loggerPasswordStatus.setText(R.string.configured);
            }

            loggerPasswordRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent setPassword = new Intent(ConnectedActivity.this, SetLoggerPasswordActivity.class);

                    setPassword.putExtra("device", hobo);
                    setPassword.putExtra("wasLocked", deviceIsLocked);

                    // 25 is UPDATE_PASSWORD. The result returns to onActivityResult with
                    // didMakeRequest and isLocked extras.
                    startActivityForResult(setPassword, 25);
                }
            });

            corruptHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChirping();
                    // Opens the corrupted-header explanation with a slide animation. The result is
                    // not used.
                    startActivity(new Intent(ConnectedActivity.this, CorruptedHeaderActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            // At tap time, chooses between the sensor-removed warning, a calibration prompt for
            // stale pH loggers, configuring at once, and the confirm dialog.
            configure.setOnClickListener((v) -> {
                // A removed sensor shows placeholder readings
                if (headerChannelTwotextView.getText().toString().contains("-888.888") || headerChannelOnetextView.getText().toString().contains("-888.88")) {
                    // A channel showing the placeholder value blocks configuration with a warning
                    // dialog.
                    SensorRemovedWarning dialog = new SensorRemovedWarning();
                    dialog.show(getFragmentManager(), "sensor_removed");
                } else {
                    stopChirping();

                    // Properties are read again at tap time, because a header download or
                    // configuration may have changed them since onCreate.
                    LoggerLaunchProperties latestProperties = propManager.getLaunchProperties(hobo.getSerialNumber());

                    // An MX2501 whose calibration is more than seven days old gets a choice:
                    // Configure goes on, and the other button starts calibration.
                    if (Model.valueOf(hobo.getModelNumber()) == Model.MX2501 && latestStatus != null
                            && DateTime.now().minusDays(7).isAfter(latestStatus.getPhCalibration().getCalibrationDate())) {
                        OnsetDialogManager.DefaultQuestionDialogFragment calDialog = (OnsetDialogManager.DefaultQuestionDialogFragment)
                                dialogManager.getQuestionDialog(getString(R.string.pH_calibration_expired_title),
                                        getString(R.string.pH_calibration_expired_configuration_confirmation),
                                        getString(R.string.configure),
                                        getString(R.string.ph_calibrate));


                        // Two subscriptions on the same selection stream split the answer. True
                        // configures and false starts calibration, so each answer runs exactly one
                        // action.
                        calDialog.selection().filter((positive) -> {
                            return positive;
                        }).subscribe((positive) -> {
                            startConfiguration();
                        });

                        calDialog.selection().filter((positive) -> {
                            return !positive;
                        }).subscribe((positive) -> {
                            startPHCalibration();
                        });

                        calDialog.show(getFragmentManager(), "calibrationRecommendedWarningDialog");
                    } else if (latestProperties.getHeaderStatus() == LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_DEFAULT ||
                            ((latestStatus == null || !latestStatus.isJustPowered()) && (isReadOut || latestProperties.isHeaderIsCorrupt())) &&
                                    (isReadOut || latestProperties.isDataCorrupt()) && batteryPercentage >= 40) {
                        // Reached when the header is default, or when all of these hold: no fresh
                        // power-up, read out or header corrupt, read out or data corrupt, and
                        // battery at least 40. Example: a read-out logger at 80% configures at
                        // once; the same logger at 30% gets the confirm dialog.
                        startConfiguration();
                    } else {
                        showConfirmDialog();
                    }
                }
            });
            readoutData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /** Never allow readoutAction to start twice */
                    if (!readingOut) {
                        // handleReadoutClick decides whether the readout starts, waits or shows a
                        // dialog first.
                        handleReadoutClick();
                    }
                }
            });
            showDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs an analytics event and stops paging before opening the detailed status
                    // screen for this device.
                    flurry.logBasicEvent(getString(R.string.Event_Full_Status_Details));

                    stopChirping();

                    Intent openDetailsActivity = new Intent(ConnectedActivity.this, DetailedStatusActivity.class);
                    openDetailsActivity.putExtra("device", hobo);
                    startActivity(openDetailsActivity);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            // An MX2001 has no page row. It is hidden instead of getting a touch listener.
            if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
                pageLogger.setVisibility(View.GONE);
                pageDivider.setVisibility(View.GONE);
            } else {
                // Uses a touch listener rather than a click listener, so paging runs for as long
                // as the row is held.
                pageLogger.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int eAction = event.getAction();

                        //on press
                        if (eAction == MotionEvent.ACTION_DOWN && !isPagingLogger) {
                            // On press, any queued page is removed and the loop starts 100 ms
                            // later. The flag check ignores repeated down events while already
                            // paging.
                            mHandler.removeCallbacks(mPageTask);
                            isPagingLogger = true;
                            mHandler.postDelayed(mPageTask, 100L);
                        }
                        //on release
                        if ((eAction == MotionEvent.ACTION_UP || eAction == MotionEvent.ACTION_CANCEL) &&
                                isPagingLogger) {
                            // stopChirping clears isPagingLogger, so a task that is already
                            // running stops rescheduling, and removeCallbacks drops the one that
                            // is pending.
                            stopChirping();
                            mHandler.removeCallbacks(mPageTask);
                        }
                        // Consumes every touch event, so the row never also gets a click.
                        return true;
                    }
                });
            }

            Model model = Model.valueOf(hobo.getModelNumber());

            // Models other than MX2001, MX1101 and MX1102 get the LED page texts instead of the
            // layout's default texts.
            if (model != Model.MX2001 && model != Model.MX1101 && model != Model.MX1102) {
                pageLabel.setText(R.string.page_led);
                pageLoggerDescription.setText(R.string.page_led_details);
            }
        }

        // propertiesLabel is set in both branches: the formatted serial for a DFU-mode logger, and
        // the label or formatted serial otherwise.
        label.setText(propertiesLabel);
        label.setTextColor(activeText);

        serial.setText(String.format(getString(R.string.serial_number_format), hobo.getSerialNumber()));
        serial.setTextColor(activeText);

        model.setText(hobo.getModelNumber());
        model.setTextColor(activeText);
    }

	/**
	 * Blocking progress dialog shown while startRestoreHeaderFromBackup rewrites the header. Back
	 * presses and outside taps are ignored. RestoreConfigStatus handles completion by ending the
	 * session.
	 */
	public static final class RestoringConfigProgress extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    // Do nothing
                }
            };
			dialog.setTitle(getString(R.string.water_params_update_restore_title));
			dialog.setMessage(getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
	}

	/**
	 * Reloads every row first for any result, then handles the password, configuration,
	 * calibration and water-parameter request codes. Other codes go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		reloadDisplayData();
		// 25 is UPDATE_PASSWORD. A null result intent, for example after backing out with no
		// result set, skips all password handling.
		if (requestCode == 25) {
			if (data != null) {
				boolean didMakeRequest = data.getExtras().getBoolean("didMakeRequest");
				boolean isLocked = data.getExtras().getBoolean("isLocked");
				// RESULT_OK updates the lock icon and text. A different result with didMakeRequest
				// means a request was sent but did not succeed, so the failure dialog is shown.
				// Otherwise the user cancelled.
				if (resultCode == RESULT_OK) {
					updateLockStatus(isLocked);
					getLogger().info("PW Update Success");
				} else if (didMakeRequest) {
					showUpdatePWFailureDialog();
					getLogger().info("PW Update Failed");
				} else {
					getLogger().info("User Cancelled PW Update");
				}
			}
		} else if (requestCode == 1) {
			
			// Flag that we're done configuring.
			gattManager.setIsConfiguring(false);
			
			// Any result from configuration clears the configuring flag first. Only RESULT_OK and
			// CONFIG_FAILED lead to further work.
			if (resultCode == RESULT_OK){
				getLogger().info("Returned from configuring with RESULT_OK");
			    // Grab the remote sensor properties and send them to the logger data manager
			    if(Model.valueOf(hobo.getModelNumber()) == Model.MX2001){
			    	// An MX2001's remote sensor properties are saved as the launched bottom sensor
			    	// properties. A later readout attaches them to its data file in
			    	// saveFileAndShowResultDialog.
			    	deviceStore.open();
			    	RemoteWaterSensorLoggerProperties properties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
			    	if (properties != null){
			    		deviceStore.recordLaunchedBottomSensorProperties(hobo.getSerialNumber(), properties);
			    	}
					loggerDataManager.addSensorProperties(hobo.getSerialNumber(), properties);
			    }
			} else if (resultCode == 5) {
				getLogger().info("Returned from configuring with Result CONFIG_FAILED");			
				// 5 is CONFIG_FAILED. The session ends with the configure-timeout reason.
				foregroundEndSession(DisconnectReason.LOST_CONNECTION_CONFIGURE_TIMEOUT);
			}
		} else if (requestCode == 7) {
			
			// Flag that we're done configuring.
			gattManager.setIsConfiguring(false);
			
			// Calibration success shows configure_success with the label returned by
			// ChooseCalibrationActivity, or the label on screen when no intent came back.
			if (resultCode == RESULT_OK) {
				getLogger().info("Returned from configuring with RESULT_OK");
				String newDeviceLabel = (String) label.getText();
				if (data != null){
					newDeviceLabel = data.getExtras().getString("device_label");
				}
				
		    	OnsetDialogManager.DefaultAlertDialogFragment dialog =
                    (OnsetDialogManager.DefaultAlertDialogFragment)dialogManager.getAlertDialog(getString(R.string.configure_success),
                            getString(R.string.configure_message, newDeviceLabel));
		    	dialog.show(getFragmentManager(), "configure_success");
		    	
			} else if (resultCode == 5) {
				getLogger().info("Returned from configuring with Result CONFIG_FAILED");			
				foregroundEndSession(DisconnectReason.LOST_CONNECTION_CONFIGURE_TIMEOUT);
			} 

		} else if (requestCode == 85) {
			
			// Flag that we're done updating.
			gattManager.setIsUpdating(false);
			
			// A result for request code 85 (WATER_PARAMETERS_ACTIVITY) clears the updating flag
			// first. Success reports the serial number in a dialog.
			if (resultCode == RESULT_OK) {
				getLogger().info("Returned from update with RESULT_OK");
				UpdateSuccessDialog deleteDialog = UpdateSuccessDialog.create(hobo.getSerialNumber());
				deleteDialog.show(getFragmentManager(), "update_success");
			} else if (resultCode == 10) {
				getLogger().info("Returned from update with Result UPDATE_FAILED");
				// 10 is UPDATE_FAILED. The session ends with the water-parameter failure reason.
				foregroundEndSession(DisconnectReason.UPDATE_WATER_PARAM_FAIL);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any callback. It sets the field, the lock
	 * icon and the password row text together.
	 */
	private void updateLockStatus(final boolean isLocked) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				deviceIsLocked = isLocked;
				if (isLocked) {
					lock.setImageResource(R.drawable.locked);
					loggerPasswordStatus.setText(R.string.configured);
				} else {
					lock.setImageResource(R.drawable.unlocked);
					loggerPasswordStatus.setText(R.string.not_configured);
				}
			}
		});
	}
	
	/**
     * Sets the view and other parts for the state when a device is not currently playing sound
     *   to provide an audio signal.
     */
	private void stopChirping(){
		// Colour 0 is fully transparent, which removes the grey that mPageTask set while paging.
		pageLogger.setBackgroundColor(0);
		isPagingLogger = false;
	}
	
	/**
     * Sets the color for the row to clear an audible alarm to be disabled. Also disables actions 
     *   on that row so the user can't click it.
     */
	private void setClearRowDisabled(){
		int inactiveDeviceTextColor = getResources().getColor(R.color.inactive_device);
		clearAudibleAlarmRow.setClickable(false);
		clearAudibleAlarmLabel.setTextColor(inactiveDeviceTextColor);
		clearAudibleAlarmSubLabel.setTextColor(inactiveDeviceTextColor);
		clearAudibleAlarmSubLabel.setText(R.string.clear_sub_waiting);
	}
	
	/**
     * Sets the color for the row to clear an audible alarm to be enabled. Also enables actions 
     *   on that row so the user can click it.
     */
	private void setClearRowEnabled(){
		int activeDeviceTextColor = getResources().getColor(R.color.active_device);
		clearAudibleAlarmRow.setClickable(true);
		clearAudibleAlarmLabel.setTextColor(activeDeviceTextColor);
		clearAudibleAlarmSubLabel.setTextColor(activeDeviceTextColor);
		clearAudibleAlarmSubLabel.setText(R.string.clear_sub_active);
	}
	
	/**
	 * Rebuilds every row from freshly read launch properties and status. It runs after activity
	 * results, on resume, after start/stop, after firmware completion and on each connect status,
	 * so repeated calls must leave the same screen. The one exception is the one-time firmware
	 * prompt.
	 */
	private void reloadDisplayData()
	{
		deviceStore.open();
		LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
		// The radio and PIC versions from the current connection are written into the cached
		// properties before the firmware check below reads them.
		properties.setRadioVersion(gattManager.radioVersion());
		properties.setPicsVersion(gattManager.picVersion());

		latestStatus = status64Manager.getStatus(hobo);
		
		String labelString;
		if (properties.getLoggerLabel().equals(hobo.getSerialNumber()))
		{
			labelString = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());
		} else {
			labelString = properties.getLoggerLabel();
		}
		label.setText(labelString);
		
		String groupName = Optional.fromNullable(properties.getGroupName()).or(getString(R.string.empty));
		if (groupName.isEmpty())
		{
			group.setVisibility(View.GONE);
		} else {
			group.setVisibility(View.VISIBLE);
			group.setText(groupName);
		}

		if (latestStatus != null)
		{
			// The status text stays as it was when no status has been read yet.
			status.setText(latestStatus.getLoggerStatus(this, Model.valueOf(hobo.getModelNumber())));
		}
		isFavorite = deviceStore.getFavoriteFlag(hobo);
		favorite.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);
		
		// A log set to wrap when full shows the wrapping text whatever the status is.
		updateMemoryText(latestStatus, properties.isWrapWhenFull());
		
		//Check for whether these rows show/hide
		if (properties.isChirpOnAlarm())
		{
			// With the chirp row visible but no status yet, the row keeps its previous enabled or
			// disabled look.
			clearAudibleAlarmRow.setVisibility(View.VISIBLE);
			clearAlarmDivider.setVisibility(View.VISIBLE);
			if (latestStatus != null)
			{
				if (latestStatus.isAlarmChirpOn()) //Currently paging
				{
					setClearRowEnabled();
				}
				else //not paging
				{	
					setClearRowDisabled();
				}
			}
		}
		else
		{
			clearAudibleAlarmRow.setVisibility(View.GONE);
			clearAlarmDivider.setVisibility(View.GONE);
		}
		
		Model modelValue = Model.valueOf(hobo.getModelNumber());
		if (modelValue == Model.MX2001){
			if (latestStatus != null && latestStatus.isLogging()) {
				//Check for whether this shows/hides
				startStopRow.setVisibility(View.VISIBLE);
				// An MX2001 shows start/stop only while logging, where configureStartStopRow sets
				// Stop. Every other model always shows the row.
				startStopDivider.setVisibility(View.VISIBLE);
				configureStartStopRow(latestStatus);
			} else {
				startStopRow.setVisibility(View.GONE);
				startStopDivider.setVisibility(View.GONE);
			}
		} else {
			startStopRow.setVisibility(View.VISIBLE);
			startStopDivider.setVisibility(View.VISIBLE);
			configureStartStopRow(latestStatus);
		}
		// The readout row follows the header state and data corruption. See configureReadoutRow
		// for the order of the checks.
		configureReadoutRow(properties);
		
		//Configure the water params.
		if (modelValue == Model.MX2001){
			configureWaterParameterRows(latestStatus);
		}
		
		//Check for whether this shows/hides
		short picsVersion = properties.getPicsVersion();
		// These are the versions just copied from the connection, so the check reflects what the
		// logger reported on this connect.
		short fwVersion = properties.getRadioVersion();

		// The update row shows only when the check reports an update for these versions. Low
		// battery (under 40) is checked before weak signal (under 2) for the disabled text.
		// Example: battery 35 and signal 1 show the low-battery text and leave lowSignalStrength
		// as it was.
		if (firmwareUtility.isFirmwareUpdateAvailable(fwVersion, picsVersion, hobo.getModelNumber())) {
			firmwareUpdateRow.setVisibility(View.VISIBLE);
			firmwareDivider.setVisibility(View.VISIBLE);
			firmwareSublabel.setText(String.format(getString(R.string.firmware_update_from),
                    properties.getFirmwareVersionString(),
                    firmwareUtility.getFirmwareVersionString(Model.valueOf(hobo.getModelNumber()))));
			// Disable firmware update if the battery is low or the signal is weak
			if (batteryPercentage < 40) {
				disallowFirmwareUpdate(getString(R.string.low_battery_dialog_header));
			} else if (scaledRSSI < 2) {
				lowSignalStrength = true;
				disallowFirmwareUpdate(getString(R.string.fw_low_signal));
			}
			// Prompts automatically only once, and not during an update, a readout, or right after
			// a cancelled update.
			if (!updatingFirmware && !readingOut && !fromCancel && !firmwareUpdateShown) {
				firmwareUpdateShown = true;
				showFirmwareUpdateDialog();
			}
		} else {
			// Without an available update, the row and its divider are hidden.
			firmwareUpdateRow.setVisibility(View.GONE);
			firmwareDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Rewrites an MX2001 header from the hex backup in the device store. The erase command is
	 * queued first and then the write commands built from the bytes, all on one queue.
	 * RestoreConfigStatus receives the completion and ends the session whatever the result.
	 */
	private void startRestoreHeaderFromBackup(String backupHeaderText) {
		getLogger().trace("Water level update not completed, restoring header from backup.");
        // Set before the dialog and commands, so configureWaterParameterRows, which
        // reloadDisplayData may run meanwhile, does not start a parameter push on top of the
        // restore.
        restoringConfig = true;
		RestoringConfigProgress restoringConfig = new RestoringConfigProgress();
		restoringConfig.show(getFragmentManager(), "restoring_config");
		
		// Keep-alive traffic stops while the header commands run. RestoreConfigStatus ends the
		// session instead of restarting it.
		keepAlive.stopKeepAlive();
		
		// Marks the shared manager as updating. While this stays set, onResume stops keep-alive
		// instead of restarting it.
		gattManager.setIsUpdating(true);
		gattManager.subscribeToUpdate(restoreStatus);

		Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();

		byte[] updatedHeader = OnsetUtil.hexStringToByteArray(backupHeaderText);

		CommandEraseHeader eraseHeader = new CommandEraseHeader();
		updateCommands.add(eraseHeader);
		// The erase must run before the writes. LinkedBlockingQueue is FIFO, so the commands run
		// in the order they were added.
		updateCommands.addAll(OnsetUtil.generateHeaderWriteCommands(updatedHeader));

		gattManager.kickoffCommands(updateCommands);
	}

	/**
	 * The order of checks matters. A corrupt header wins over a default header, which wins over
	 * corrupt data, and only a valid header with clean data enables a normal readout. Example: a
	 * valid header with corrupt data disables the row with the corrupt-data text. A state matching
	 * none of these leaves the row unchanged.
	 */
	private void configureReadoutRow(LoggerLaunchProperties properties){
		if (properties.getHeaderStatus() == LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT) {
			// A corrupt header still allows a forced readout, so the row stays enabled with the
			// force-offload texts.
			corruptHeader.setVisibility(View.VISIBLE);
			readoutData.setEnabled(true);
			readoutLabel.setText(R.string.force_offload);
			readoutLabel.setEnabled(true);
			readoutSublabel.setVisibility(View.VISIBLE);
			readoutSublabel.setText(R.string.force_offload_details);
			readoutSublabel.setEnabled(true);
		} else if (properties.getHeaderStatus() == LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_DEFAULT) {
			corruptHeader.setVisibility(View.GONE);
			readoutData.setEnabled(false);
			readoutLabel.setText(R.string.readout);
			readoutLabel.setEnabled(false);
			readoutSublabel.setVisibility(View.VISIBLE);
			readoutSublabel.setText(R.string.not_configured);
			readoutSublabel.setEnabled(false);
		} else if (properties.isDataCorrupt()) {
			corruptHeader.setVisibility(View.GONE);
			readoutData.setEnabled(false);
			readoutLabel.setText(R.string.readout);
			readoutLabel.setEnabled(false);
			readoutSublabel.setVisibility(View.VISIBLE);
			readoutSublabel.setText(R.string.corrupt_data);
			readoutSublabel.setEnabled(false);
		} else if (properties.getHeaderStatus() == LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_VALID) {
			corruptHeader.setVisibility(View.GONE);
			readoutData.setEnabled(true);
			readoutLabel.setText(R.string.readout);
			readoutLabel.setEnabled(true);
			readoutSublabel.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Shows the reference water level and density rows for an MX2001 while it logs. When the depth
	 * sensor is flagged to reset its parameters, it pushes them to the logger now or after the
	 * pending status update.
	 */
	private void configureWaterParameterRows(LoggerStatus theStatus) {
		// Only show the rows while logging with the differential pressure sensor enabled and the logging mode isn't stats only
		Sensor diffPres = sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE);
		// Properties are read again here so the logging-mode check uses the current header.
		LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
		// The sensor is only used after the status checks pass, since && stops at the first false
		// check.
		if (theStatus != null && theStatus.isLogging() && diffPres.isSensorEnabled() && loggerProperties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
			referenceWaterLevelDivider.setVisibility(View.VISIBLE);
			referenceWaterLevelRow.setVisibility(View.VISIBLE);
			waterDensityDivider.setVisibility(View.VISIBLE);
			waterDensityRow.setVisibility(View.VISIBLE);
			SensorWaterDepth depthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
			// Three decimals with grouping in the device locale. For example, 1234.5 shows as
			// 1,234.500 followed by the metres or feet abbreviation, depending on the unit stored
			// with the value.
			referenceWaterLevelValue.setText(String.format("%,.3f%s" , depthSensor.getReferenceWaterLevel(), depthSensor.isReferenceWaterLevelUnitSI() ? getString(R.string.meters_abrv) : getString(R.string.feet_abrv)));
			// A derived density shows a fixed text. Otherwise the number is shown with three
			// decimals and its SI or US unit text.
			waterDensityValue.setText(depthSensor.hasDerivedWaterDensity() ? getString(R.string.water_density_temp) : String.format("%,.3f%s", depthSensor.getWaterDensity(), depthSensor.isWaterDensityUnitSI() ? getString(R.string.water_density_si_units): getString(R.string.water_density_us_units)));
			// Opens WaterParametersActivity in update mode and passes the low-battery flag. The
			// result comes back to onActivityResult under request code 85.
			View.OnClickListener waterParametersClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(ConnectedActivity.this, WaterParametersActivity.class);
					 intent.putExtra("serial", hobo.getSerialNumber());
					 intent.putExtra("configuring", false);
					 intent.putExtra("updating", true);
					 intent.putExtra("datafile", false);
					 intent.putExtra("low_battery", batteryPercentage < 40);
					 intent.putExtra("datafile_name", "");
					 
					 startActivityForResult(intent, 85);
				}
			};
			referenceWaterLevelRow.setOnClickListener(waterParametersClickListener);
			// The density divider is clickable too, so a tap on it opens the same screen.
			waterDensityDivider.setOnClickListener(waterParametersClickListener);
			waterDensityRow.setOnClickListener(waterParametersClickListener);
			// Pushes parameters only when a reset is flagged, the header is not corrupt and no
			// restore is running. In every other case the flag is cleared, so the push is not
			// tried again on the next reload.
			if (depthSensor.hasResetFirmwareParameters() && !loggerProperties.isHeaderIsCorrupt() && !restoringConfig){
	            // If status updates are in flight, the push is deferred through
	            // updateWaterParamRequested and started from onAlarmStatusUpdate.
	            if (!((GattManager) gattManager).isUpdatingStatus()){
					startUpdateFirmwareWaterParameters();
	            } else {
	            	updateWaterParamRequested = true;
	            }
			} else {
				depthSensor.setResetFirmwareParameters(false);
			}
		} else {
			referenceWaterLevelDivider.setVisibility(View.GONE);
			referenceWaterLevelRow.setVisibility(View.GONE);
			waterDensityDivider.setVisibility(View.GONE);
			waterDensityRow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the progress dialog, stops keep-alive and sends one CommandSetWaterParams built from
	 * the current launch properties. UpdateWaterParamsStatus later closes the dialog and resumes
	 * keep-alive.
	 */
	private void startUpdateFirmwareWaterParameters() {
		UpdateWaterParamsProgress updateWaterParams = new UpdateWaterParamsProgress();
		updateWaterParams.show(getFragmentManager(), "update_params");
		
    	LOG.debug("startUpdateWaterParameters: create and start service to send ref water level and water density from the header to the logger");
		
		keepAlive.stopKeepAlive();
		// Subscribed before kickoffCommands, so the completion cannot arrive before the listener
		// is registered.
		gattManager.subscribeToUpdate(updateStatus);

		Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();

		CommandSetWaterParams setWaterParams = new CommandSetWaterParams(sensorManager, hobo.getSerialNumber(), propManager.getLaunchProperties(hobo.getSerialNumber()), true);
		updateCommands.add(setWaterParams);

		gattManager.kickoffCommands(updateCommands);
	}
	
	/**
	 * Removes the click listener, so taps do nothing, and greys both labels with the given reason
	 * as the sublabel.
	 */
	private void disallowFirmwareUpdate(String subtext) {
		int inactiveDeviceTextColor = getResources().getColor(R.color.inactive_device);
		firmwareUpdateRow.setOnClickListener(null);
		firmwareLabel.setTextColor(inactiveDeviceTextColor);
		firmwareSublabel.setTextColor(inactiveDeviceTextColor);
		firmwareSublabel.setText(subtext);
	}

    /**
     * Enables the row again only at 40% battery or more. With a low battery it stays disabled even
     * after the signal recovers. onRSSIUpdate calls this on every reading of 2 or more, whether or
     * not the row is visible.
     */
    private void allowFirmwareUpdate() {
        if (this.batteryPercentage >= 40) {
            int activeText = getResources().getColor(R.color.active_device);
            LoggerLaunchProperties properties = this.propManager.getLaunchProperties(this.hobo.getSerialNumber());
            String updateSublabelText = String.format(getString(R.string.firmware_update_from), properties.getFirmwareVersionString(), this.firmwareUtility.getFirmwareVersionString(Model.valueOf(this.hobo.getModelNumber())));
            this.firmwareUpdateRow.setOnClickListener(getFWUpdateClickListener());
            this.firmwareLabel.setTextColor(activeText);
            this.firmwareSublabel.setTextColor(activeText);
            this.firmwareSublabel.setText(updateSublabelText);
        }
    }

    /**
     * Every firmware row tap goes through handleFirmwareUpdateClick, which reads the logger out
     * before updating.
     */
    private View.OnClickListener getFWUpdateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectedActivity.this.handleFirmwareUpdateClick();
            }
        };
    }

    /**
     * Subscribes every listener on the shared Gatt manager, resumes an unfinished MX2001 header
     * restore, and fetches newer firmware files when the last successful check is more than a day
     * old. It then refreshes the rows and restarts keep-alive unless a long job is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.gattManager.subscribeToStatus(this.statusListener);
        this.gattManager.subscribe(this.status64listener);
        this.gattManager.subscribeToReadoutProgress(this.progressListener);
        this.gattManager.subscribeToFirmware(this.firmwareListener);
        // theParser exists only after a byte download, so parse progress reaches the dialog again
        // after recreation.
        if (this.theParser != null) {
            this.theParser.subscribeToParsingProgress(this.progressListener);
        }
        if (this.gattManager.isUpdating()) {
            // A header write still in progress gets the fix-header listener back, so its
            // completion still reaches this screen.
            this.gattManager.subscribeToUpdate(this.fixHeaderStatus);
        }
        // During a radio update, the normal connection listener is swapped again for the reconnect
        // listener, so disconnects go to ReconnectToDFUDevice.
        if (this.updatingRadioFW) {
            this.gattManager.unsubscribe(this.connListener);
            this.gattManager.subscribe(this.fwConnectionListener);
        }
        // For an MX2001 not already updating, a backup header still in the store means the last
        // header write did not report success. It is restored now, or later through
        // restoreConfigRequested if status updates are in flight.
        if (Model.valueOf(this.hobo.getModelNumber()) == Model.MX2001 && !this.gattManager.isUpdating()) {
            if (((GattManager) this.gattManager).isUpdatingStatus()) {
                this.restoreConfigRequested = true;
            } else {
                String backupHeader = this.deviceStore.getBackupHeader(this.hobo.getSerialNumber());
                if (!(backupHeader == null || backupHeader.isEmpty())) {
                    startRestoreHeaderFromBackup(backupHeader);
                }
            }
        }
        // A new CompositeSubscription each time. The one from the last resume was unsubscribed in
        // onPause, and an unsubscribed composite immediately cancels anything added to it.
        this.subscriptions = new CompositeSubscription();
        if (this.prefManager.lastFirmwareApiCheck().isBefore(DateTime.now().minusDays(1))) {
            // Builds one RADIO and one PIC request for each locally known model. For example, two
            // models give four entries.
            List<FirmwareVersionRequestType> versions = Lists.newArrayList();
            final Map<FirmwareModel, FirmwareVersion> currentVersions = this.firmwareUtility.currentLocalVersions();
            for (Map.Entry<FirmwareModel, FirmwareVersion> version : currentVersions.entrySet()) {
                versions.add(new FirmwareVersionRequestType(version.getKey().name(), version.getValue().radio(), "RADIO"));
                versions.add(new FirmwareVersionRequestType(version.getKey().name(), version.getValue().pic(), "PIC"));
            }
            // First stage: compares the server versions with the local ones and emits a (type,
            // version) pair for each newer file, or for both files of a model with no local
            // version.
            this.subscriptions.add(this.apiManager.firmwareVersions(versions).flatMap(new Func1<FirmwareVersionResponse, Observable<Pair<FirmwareFetchType, Integer>>>() {
                @Override
                public Observable<Pair<FirmwareFetchType, Integer>> call(FirmwareVersionResponse versions) {
                    ConnectedActivity.this.flurry.logBasicEvent(ConnectedActivity.this.getString(R.string.Event_Query_FW_Files));
                    List<Pair<FirmwareFetchType, Integer>> fwFilesToFetch = Lists.newArrayList();
                    for (Map.Entry<FirmwareModel, FirmwareVersion> version : versions.getVersions().entrySet()) {
                        FirmwareModel model = version.getKey();
                        FirmwareVersion newVersion = version.getValue();
                        FirmwareVersion localVersion = (FirmwareVersion) currentVersions.get(model);
                        // Example: local radio 5 and server radio 6 fetch RADIO version 6. Equal
                        // versions fetch nothing.
                        if (localVersion == null || newVersion.radio() > localVersion.radio()) {
                            fwFilesToFetch.add(new Pair(new FirmwareFetchType(model, "RADIO"), Integer.valueOf(newVersion.radio())));
                        }
                        if (localVersion == null || newVersion.pic() > localVersion.pic()) {
                            fwFilesToFetch.add(new Pair(new FirmwareFetchType(model, "PIC"), Integer.valueOf(newVersion.pic())));
                        }
                    }
                    return Observable.from(fwFilesToFetch);
                }
            }).flatMap(new Func1<Pair<FirmwareFetchType, Integer>, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(Pair<FirmwareFetchType, Integer> firmwareFileToFetch) {
                    final FirmwareFetchType firmwareType = firmwareFileToFetch.first;
                    final Integer firmwareVersion = firmwareFileToFetch.second;
                    return ConnectedActivity.this.apiManager.fetchFirmware(firmwareType).filter(new Func1<java8.util.Optional<byte[]>, Boolean>() {
                        @Override
                        public Boolean call(java8.util.Optional<byte[]> completedFirmware) {
                            // An empty Optional from fetchFirmware is filtered out, so nothing is
                            // saved for it and the next stage never sees it.
                            return completedFirmware.isPresent();
                        }
                    }).map(new Func1<java8.util.Optional<byte[]>, byte[]>() {
                        @Override
                        public byte[] call(java8.util.Optional<byte[]> theData) {
                            return theData.get();
                        }
                    }).doOnNext(new Action1<byte[]>() {
                        @Override
                        public void call(byte[] firmwareData) {
                            ConnectedActivity.this.firmwareUtility.saveUpdatedFirmwareFile(ConnectedActivity.this.fileLocator, firmwareData, firmwareType.type, firmwareVersion, firmwareType.loggerModel);
                            Map<String, String> params = new HashMap<>();
                            params.put(ConnectedActivity.this.getString(R.string.Param_FW_File_Type), firmwareType.type);
                            params.put(ConnectedActivity.this.getString(R.string.Param_FW_File_Version), firmwareVersion.toString());
                            ConnectedActivity.this.flurry.logEventWithParams(ConnectedActivity.this.getString(R.string.Event_Download_FW_File), params);
                        }
                    });
                }
            }).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] fwFile) {
                    ConnectedActivity.LOG.debug("FW file saved.");
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    ConnectedActivity.LOG.error("Error fetching latest FW files:", throwable);
                }
            }, new Action0() {
                @Override
                public void call() {
                    ConnectedActivity.LOG.debug("FW file fetching complete.");
                    // The check time is stored only on completion. An error leaves the date alone,
                    // so the check runs again on the next resume.
                    ConnectedActivity.this.prefManager.setLastFirmwareApiCheck(DateTime.now());
                }
            }));
        }
        // Uses the parcel's DFU flag, not the isDFUDevice field, to decide whether to refresh.
        if (!this.hobo.isDFUDevice()) {
            reloadDisplayData();
            updateSensorReadingsDisplay();
        }
        // Readouts, firmware updates and Gatt updates handle keep-alive themselves, so it is
        // stopped here instead of restarted while any of them runs.
        if (this.readingOut || this.updatingFirmware || this.gattManager.isUpdating()) {
            this.keepAlive.stopKeepAlive();
        } else if (!isActivityEnding()) {
            // A session ended in the background is already closed: the screen is on its way back
            // to the device list and has no connection to keep alive.
            resumeConnectedBehaviors();
        }
        // Coming back to the screen clears the calibration guard, so the calibration screen can be
        // opened again.
        this.calibrationStarted = false;
    }

    /**
     * Empty when there is no status and no wrapping. Shows unknown after a fresh power-up, and
     * otherwise the used percentage; for example, 37 is formatted through mem_used_format.
     */
    private void updateMemoryText(LoggerStatus theStatus, boolean isWrapped) {
        String memoryText = getString(R.string.empty);
        if (isWrapped) {
            memoryText = getString(R.string.mem_used_wrapping);
        } else if (theStatus != null) {
            if (theStatus.isJustPowered()) {
                memoryText = getString(R.string.mem_used_unknown);
            } else {
                memoryText = String.format(getString(R.string.mem_used_format), Integer.valueOf(theStatus.getMemoryUsedAsPercentage(this.hobo.getModelNumber())));
            }
        }
        this.memoryUsed.setText(memoryText);
    }

    /**
     * Two passes. The first chain covers a missing status, unconfigured, full, and waiting for a
     * button start or restart. The second pass then overrides for delaying, stopped without
     * restart, and logging. Example: a logging status that is also full ends up showing a
     * clickable Stop, because the second pass runs last.
     */
    private void configureStartStopRow(LoggerStatus theStatus) {
        int disabledText = getResources().getColor(R.color.inactive_device);
        int activeText = getResources().getColor(R.color.active_device);
        if (theStatus == null) {
            this.startStopLabel.setText(R.string.startstop_dual);
            // setVisibility(0) is View.VISIBLE and setVisibility(8) is View.GONE.
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.startstop_awaiting_status);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (!theStatus.isConfigured()) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.not_configured);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isFull()) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.startstop_full);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isWaitingButtonStart(4096, Model.valueOf(this.hobo.getModelNumber()))) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(8);
            this.startStopLabel.setTextColor(activeText);
            this.startStopDetailsLabel.setTextColor(activeText);
            this.startStopRow.setClickable(true);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isWaitingButtonRestart(4096, Model.valueOf(this.hobo.getModelNumber()))) {
            this.startStopLabel.setText(R.string.startstop_restart);
            this.startStopDetailsLabel.setVisibility(8);
            this.startStopLabel.setTextColor(activeText);
            this.startStopDetailsLabel.setTextColor(activeText);
            this.startStopRow.setClickable(true);
            this.startStopIcon.setImageResource(R.drawable.start);
        }
        // A status matching none of the second checks keeps what the first chain set, or the
        // previous look if neither matched.
        if (theStatus != null) {
            if (theStatus.isDelaying()) {
                this.startStopLabel.setText(R.string.start_label);
                this.startStopDetailsLabel.setVisibility(0);
                this.startStopDetailsLabel.setText(R.string.startstop_awaiting_delayed);
                this.startStopLabel.setTextColor(disabledText);
                this.startStopDetailsLabel.setTextColor(disabledText);
                this.startStopRow.setClickable(false);
                this.startStopIcon.setImageResource(R.drawable.start);
            } else if (theStatus.isStoppedWithNoRestart()) {
                this.startStopLabel.setText(R.string.start_label);
                this.startStopDetailsLabel.setVisibility(0);
                this.startStopDetailsLabel.setText(R.string.startstop_reconfigure);
                this.startStopLabel.setTextColor(disabledText);
                this.startStopDetailsLabel.setTextColor(disabledText);
                this.startStopRow.setClickable(false);
                this.startStopIcon.setImageResource(R.drawable.start);
            } else if (theStatus.isLogging()) {
                this.startStopLabel.setText(R.string.stop_label);
                this.startStopDetailsLabel.setVisibility(8);
                this.startStopLabel.setTextColor(activeText);
                this.startStopDetailsLabel.setTextColor(activeText);
                this.startStopRow.setClickable(true);
                this.startStopIcon.setImageResource(R.drawable.stop_logging);
            }
        }
    }

    /**
     * Stop without button restart asks for confirmation first. Start sends the command at once.
     * Stop with button restart offers stop or pause. A missing status only logs a warning.
     */
    private void handleStartStopRowClick() {
        if (this.latestStatus != null) {
            boolean startLogging;
            if (this.latestStatus.isLogging()) {
                startLogging = false;
            } else {
                startLogging = true;
            }
            // Reads the same device extra as the hobo field, under a local name that hides it.
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            boolean allowButtonRestart = this.propManager.getLaunchProperties(hobo.getSerialNumber()).isRestartWithButton();
            if (!startLogging && !allowButtonRestart) {
                showStopWarningDialog();
            } else if (startLogging || !allowButtonRestart) {
                performStartStopLoggingAction(1);
            } else {
                showStopPauseDialog();
            }
        } else {
            getLogger().warn("latestStatus is null; no action.");
        }
    }

    /**
     * Option 1 is start, 0 is stop, and any other value (2 from StopPauseDialog) is pause. Only 0
     * uses issueStopCommand; start and pause both use issueStartStopCommand and differ only in the
     * success message.
     */
    private void performStartStopLoggingAction(int startLoggerOption) {
        if (startLoggerOption == 1) {
            this.startStopPauseMessage = getString(R.string.startstop_start_success);
        } else if (startLoggerOption == 0) {
            this.startStopPauseMessage = getString(R.string.startstop_stop_success);
        } else {
            this.startStopPauseMessage = getString(R.string.startstop_pause_success);
        }
        // Keep-alive stays off until StartStopResult reports success and calls
        // resumeConnectedBehaviors.
        this.keepAlive.stopKeepAlive();
        if (startLoggerOption == 0) {
            this.gattManager.issueStopCommand(this.ssResult);
        } else {
            this.gattManager.issueStartStopCommand(this.ssResult);
        }
    }

    /**
     * Home (up) acts like back with the reverse slide animation. Other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes onResume, so no listener calls into the paused activity, and cancels the firmware
     * fetch chain.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.gattManager.unsubscribeFromStatus(this.statusListener);
        this.gattManager.unsubscribe(this.status64listener);
        this.gattManager.unsubscribeFromReadoutProgress(this.progressListener);
        this.gattManager.unsubscribeFromFirmware(this.firmwareListener);
        if (this.theParser != null) {
            this.theParser.unsubscribeFromParsingProgress(this.progressListener);
        }
        // Always removed. onResume adds it back only while updatingRadioFW is true.
        this.gattManager.unsubscribe(this.fwConnectionListener);
        if (this.gattManager.isUpdating()) {
            this.gattManager.unsubscribeFromUpdate(this.fixHeaderStatus);
        }
        this.subscriptions.unsubscribe();
    }

    /**
     * Closes the stores opened in onCreate. A close failure is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.deviceStore.close();
            this.groupStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The readout action and parser are objects
        // that cannot go in the bundle, so they are handed to the Gatt manager, and onCreate takes
        // them back from there.
        outState.putBoolean("storedConnection", this.storedConnectTime);
        outState.putBoolean("readingOut", this.readingOut);
        outState.putBoolean("batteryWarningShown", this.batteryWarningShown);
        outState.putBoolean("updateFirmwareShown", this.firmwareUpdateShown);
        outState.putBoolean("recoveryModeShown", this.recoveryModeShown);
        outState.putBoolean("lowSignalStrength", this.lowSignalStrength);
        outState.putBoolean("updatingFirmware", this.updatingFirmware);
        outState.putBoolean("updatingRadioFW", this.updatingRadioFW);
        outState.putInt("scaledRSSI", this.scaledRSSI);
        outState.putBoolean("alarming", this.alarmDetected);
        outState.putBoolean("readoutRequested", this.readoutRequested);
        outState.putBoolean("updateWaterRequested", this.updateWaterParamRequested);
        outState.putBoolean("restoreConfigRequested", this.restoreConfigRequested);
        ((GattManager) this.gattManager).saveReadoutAction(this.readoutAction);
        ((GattManager) this.gattManager).saveReadoutParser(this.theParser);
        outState.putBoolean("keepAliveCompleted", this.keepAliveCompleted);
        outState.putBoolean("isDFUDevice", this.isDFUDevice);
        outState.putBoolean("calibrationWarningShown", this.calibrationWarningShown);
    }

    /**
     * Chooses between a forced offload, the empty-logger notice, a deferred readout, a direct
     * readout and the MX2001 header check. When readoutDueToFirmwareUpdate is set, the corrupt and
     * empty cases skip the readout and go straight to the firmware update.
     */
    private void handleReadoutClick() {
        LoggerLaunchProperties properties = this.propManager.getLaunchProperties(this.hobo.getSerialNumber());
        // Stops paging and subscribes to readout progress before choosing, so a readout started by
        // any branch reports to the dialog.
        stopChirping();
        this.gattManager.subscribeToReadoutProgress(this.progressListener);
        if (properties.isHeaderIsCorrupt() || properties.isDataCorrupt()) {
            if (this.readoutDueToFirmwareUpdate) {
                performFirmwareUpdate();
            } else {
                showForceOffloadDialog();
            }
        } else if (this.latestStatus != null && (this.latestStatus.isDelaying() || this.latestStatus.isWaitingButtonStart(4096, Model.valueOf(this.hobo.getModelNumber())))) {
            // A logger that is delaying or waiting for a button start is treated as having nothing
            // to read out.
            if (this.readoutDueToFirmwareUpdate) {
                performFirmwareUpdate();
            } else {
                showEmptyLoggerDialog();
            }
        } else if (((GattManager) this.gattManager).isUpdatingStatus()) {
            // Status updates are in flight, so the readout is recorded and started later by
            // onAlarmStatusUpdate.
            this.readoutRequested = true;
        } else if (Model.valueOf(this.hobo.getModelNumber()) != Model.MX2001) {
            // Loggers other than MX2001 read out directly.
            startReadout();
        } else if (this.keepAliveCompleted) {
            // An MX2001 waits for the first connect status. Before that, the tap does nothing.
            checkWaterLoggerHeader();
        }
    }

    /**
     * Blocking progress dialog for the MX2001 header fix. FixHeaderStatus finds it by tag and
     * dismisses it when the write ends.
     */
    public static final class FixHeaderConfigProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    // back is ignored while the header is being fixed
                }
            };
            dialog.setTitle(R.string.header_fix_title);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Shown when a password change request was sent but did not return RESULT_OK. Only OK closes
     * it.
     */
    public static final class UpdatePWFailureDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.error)
                .setMessage(R.string.password_error)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Confirms that the audible alarm was cleared. Only OK closes it.
     */
    public static final class ChirpClearSucessDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.success)
                .setMessage(R.string.clear_success)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * The message is passed through the arguments bundle, so it survives when the system recreates
     * the fragment.
     */
    public static final class StartStopPauseSuccessDialog extends DialogFragment {
        public static StartStopPauseSuccessDialog create(String message) {
            StartStopPauseSuccessDialog dialog = new StartStopPauseSuccessDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.success)
                .setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Shown when a logger that is delaying or waiting for a button start is tapped for readout.
     */
    public static final class EmptyLoggerDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.empty_logger_title)
                .setMessage(R.string.empty_logger_msg)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * For an MX2001, compares the header coefficients with the remote sensor properties. A
     * mismatch rewrites the header before reading out; otherwise the update state is cleared and
     * the readout starts.
     */
    private void checkWaterLoggerHeader() {
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        RemoteWaterSensorLoggerProperties remoteSensProperties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
        // check to see if the header requires fixing of the coefficients
        boolean fixHeader = OnsetUtil.headerRequiresCoefficientFix(properties, remoteSensProperties);

        // Example: a header needing the fix leads to submitWaterLoggerHeaderFix, and
        // FixHeaderStatus starts the readout after a successful write.
        if (fixHeader) {
            getLogger().trace("Header of MX2001 logger {} has bad coefficients, starting header fix.", hobo.getSerialNumber());
            submitWaterLoggerHeaderFix();
        } else {
            getLogger().trace("Header of MX2001 logger {} has proper coefficients, continuing with readout.", hobo.getSerialNumber());
            // Clears any fix subscription and updating flag left from an earlier fix, so onResume
            // and onPause stop treating the manager as updating.
            gattManager.unsubscribeFromUpdate(fixHeaderStatus);
            gattManager.setIsUpdating(false);
            startReadout();
        }
    }

    /**
     * Corrects the header from the remote sensor properties, saves the corrected hex, then sends
     * erase and write commands on one queue. FixHeaderStatus starts the readout on success or ends
     * the session on failure.
     */
    private void submitWaterLoggerHeaderFix() {
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        RemoteWaterSensorLoggerProperties remoteSensProperties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
        // The idle timer and keep-alive are off during the write, so neither interrupts the
        // command queue.
        stopSessionIdleTimer();
        keepAlive.stopKeepAlive();
        gattManager.setIsUpdating(true);
        gattManager.subscribeToUpdate(fixHeaderStatus);

        // Reuses a dialog already showing under the tag, for example after rotation, instead of
        // adding a second one.
        FixHeaderConfigProgress dialog = (FixHeaderConfigProgress) getFragmentManager().findFragmentByTag("fixing_header");
        if (dialog == null) {
            FixHeaderConfigProgress dialog1 = new FixHeaderConfigProgress();
            dialog1.show(getFragmentManager(), "fixing_header");
        }
        // update the header with the remote sensor properties
        byte[] updatedHeader = OnsetUtil.updateHeaderWithRemoteSensorProperties(properties.getHeader(), properties, remoteSensProperties);

        // Save the NEW header to the data store in case anything goes wrong
        getLogger().trace("Saving updated header for {} to store.", hobo.getSerialNumber());
        // The backup is written before any command is queued. onResume checks for it after an
        // interrupted write.
        deviceStore.open();
        deviceStore.backupHeader(hobo.getSerialNumber(), OnsetUtil.bytesToHex(updatedHeader));
        try {
            // The store is closed after the backup. Later users call open again before use.
            deviceStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // then write the updated header to the logger
        Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();
        // Erase first, then the writes, in FIFO order on one queue.
        CommandEraseHeader eraseHeader = new CommandEraseHeader();
        updateCommands.add(eraseHeader);
        updateCommands.addAll(OnsetUtil.generateHeaderWriteCommands(updatedHeader));
        gattManager.kickoffCommands(updateCommands);
    }


    /**
     * Executed when the user requests to stop the current datalogging session.
     * This operation will show a dialog that requires some sort of verification
     * before shutting down the logging session.
     */
    private void showStopWarningDialog() {
        // Confirmation for stopping when button restart is off. Yes sends option 0.
        StopWarningDialog dialog = new StopWarningDialog();
        dialog.show(getFragmentManager(), "stop_warning");
    }

    /**
     * Executes a display of the Stop/Pause modes dialog.
     */
    private void showStopPauseDialog() {
        // Stop or pause choice, used when button restart is on.
        StopPauseDialog dialog = new StopPauseDialog();
        dialog.show(getFragmentManager(), "stop_pause");
    }

    /**
     * Handles a click on the firmware update button. The readout is
     * initiated first, flagged so that the firmware update follows it.
     */
    private void handleFirmwareUpdateClick() {
        // The flag is cleared by performFirmwareUpdate or by cancelling the readout dialog.
        readoutDueToFirmwareUpdate = true;
        handleReadoutClick();
    }

    /**
     * Executes the firmware update process. This will subscribe to the firmware
     * status messages, and then start the PIC update if one is available,
     * otherwise the radio update.
     */
    private void performFirmwareUpdate() {
        // Cleared first, so a later readout does not start another update.
        readoutDueToFirmwareUpdate = false;
        gattManager.subscribeToFirmware(firmwareListener);
        // start PIC update before radio update
        if (firmwareUtility.isPICUpdateAvailable()) {
            // A pending radio update follows the PIC one from onPICUpdateComplete.
            startPICFirmwareUpdate();
        } else {
            startRadioFirmwareUpdate();
        }
    }

    /**
     * Shows the confirmation dialog with the current battery and status
     * information.
     */
    private void showConfirmDialog() {
        // powerReset is true only when a status exists and reports a fresh power-up. The dialog
        // uses it to choose the power-reset warning.
        ConfirmDialog dialog = ConfirmDialog.create(batteryPercentage, isReadOut,
            latestStatus != null && latestStatus.isJustPowered());
        dialog.show(getFragmentManager(), "confirm_dialog");
    }

    private void showForceOffloadDialog() {
        ForceOffloadDialog dialog = new ForceOffloadDialog();
        dialog.show(getFragmentManager(), "force_offload");
    }

    private void showEmptyLoggerDialog() {
        EmptyLoggerDialog dialog = new EmptyLoggerDialog();
        dialog.show(getFragmentManager(), "empty_logger");
    }

    private void showStartStopPauseSuccessDialog() {
        StartStopPauseSuccessDialog dialog = StartStopPauseSuccessDialog.create(startStopPauseMessage);
        dialog.show(getFragmentManager(), "start_stop_pause_success");
    }

    private void showChirpClearSuccessDialog() {
        ChirpClearSucessDialog dialog = new ChirpClearSucessDialog();
        dialog.show(getFragmentManager(), "chirp_clear_success");
    }

    private void showUpdatePWFailureDialog() {
        UpdatePWFailureDialog dialog = new UpdatePWFailureDialog();
        dialog.show(getFragmentManager(), "update_pw_failure");
    }

    /**
     * Initiates the configuration activity.
     */
    private void startConfiguration() {
        // Tells the Gatt manager a configuration is in progress. onActivityResult clears it for
        // request codes 1 and 7.
        gattManager.setIsConfiguring(true);
        ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
        Intent configureActivity = new Intent(this, ConfigureDeviceActivity.class);
        configureActivity.putExtra("device", hobo);
        startActivityForResult(configureActivity, 1);
    }

    private void startPHCalibration() {
        // Only allow this to be done once, even if the user presses twice in quick succession.
        if (!calibrationStarted) {
            calibrationStarted = true;
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            Intent calibrationChoiceActivity = new Intent(this, ChooseCalibrationActivity.class);
            calibrationChoiceActivity.putExtra("device", hobo);
            // 7 is CONFIGURE_PH. A RESULT_OK shows the configure success dialog with the returned
            // label.
            startActivityForResult(calibrationChoiceActivity, 7);
        }
    }

    /**
     * Executes the readout process. This will cancel the idle timer, show
     * the readout progress dialog and initiate the readout procedure.
     */
    private void startReadout() {
        // readingOut is set before the dialog, so a second tap on the readout row is ignored.
        stopSessionIdleTimer();
        readingOut = true;
        // The dialog work is posted because startReadout is also called from status and update
        // callbacks, not only from taps.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the readout comes before a firmware update, the dialog text mentions the
                // update.
                ReadoutProgress dialog = ReadoutProgress.create(readoutDueToFirmwareUpdate);
                dialog.show(getFragmentManager(), "readout_progress");
                keepAlive.stopKeepAlive();
            }
        });

        // A new action for each readout. onByteDownloadComplete and saveFileAndShowResultDialog
        // read its bytes, and onSaveInstanceState hands it to the Gatt manager.
        readoutAction = new LoggerReadoutAction(gattManager);
        readoutAction.initiateReadoutProcedure();
        
        Map<String, String> params = new HashMap<String, String>();
        params.put(
            getString(R.string.Param_Serial_Number),
            String.format(getString(R.string.Param_Serial_Number_Format), hobo.getSerialNumber()));
        // Starts a timed analytics event keyed by serial. saveFileAndShowResultDialog or
        // cancelReadout ends it.
        flurry.logTimedEventWithParams(getString(R.string.Event_Readout_Logger), params);
    }

    /**
     * Starts the radio update. It swaps connListener for ReconnectToDFUDevice, shows or reuses the
     * firmware dialog at 0%, then sends the DFU start for a DFU-mode logger or the boot-load
     * command otherwise. Progress and completion arrive at FirmwareProgress.
     */
    private void startRadioFirmwareUpdate() {
        LOG.warn("STARTING Radio Update....");
        updatingFirmware = true;
        gattManager.setIsFWUpdating(true);

        // Reset, so DFUScanCallback accepts the logger when it shows up again after restarting.
        mHasDetectedDeviceAfterNordicReboot = false;

        stopSessionIdleTimer();
        gattManager.unsubscribe(connListener);
        gattManager.subscribe(fwConnectionListener);

        // Saved across recreation, so onResume can swap the listeners again after a pause.
        updatingRadioFW = true;

        // display the radio dialog rather than pic dialog
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.warn("SETTING UP FIRMWARE UPDATE DIALOG FRAGMENT");
                // Looked up by tag, so the dialog from a PIC update that came first is reused for
                // the radio phase.
                FirmwareUpdateDialogFragment dialog = (FirmwareUpdateDialogFragment) getFragmentManager().findFragmentByTag("firmware_update");

                if (dialog == null) {
                    dialog = new FirmwareUpdateDialogFragment();
                    dialog.show(getFragmentManager(), "firmware_update");
                }

                // The manager reference is not kept when the fragment is recreated, so it is set
                // again each time the dialog is touched.
                dialog.setGattManager(gattManager);
                dialog.setRadioUpdateProgress(0.0);

                keepAlive.stopKeepAlive();
            }
        });

        if (isDFUDevice) {
            LOG.warn("IS DFU DEVICE -- STARTING WITH START ARGUMENTS COMMAND");
            gattManager.startDFURecovery(firmwareUtility);
        } else {
            LOG.warn("NOT DFU DEVICE --SENDING BOOTLOAD COMMAND");
            gattManager.sendBootLoadCommand(true, firmwareUtility);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.Param_Serial_Number), hobo.getSerialNumber());
        params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
        params.put(getString(R.string.Param_FW_File_Type), "RADIO");
        params.put(getString(R.string.Param_FW_File_Version), Integer.toString(firmwareUtility.version().radio()));
        // Logs the update start with serial, model, file type and this app's radio version.
        flurry.logEventWithParams(getString(R.string.Event_FW_Update_Started), params);
    }//startRadioFirmwareUpdate

    /**
     * Executes the prompt to the user indicating that there is a firmware
     * update available for the hobo device.
     */
    private void showFirmwareUpdateDialog() {
        // Does nothing if the dialog is already showing. The message is both, PIC-only, or radio
        // otherwise, and an MX2501 gets an extra pH note. Low battery or weak signal make the
        // fragment show its own text instead.
        FirmwareUpdateAvailableDialogFragment dialog = (FirmwareUpdateAvailableDialogFragment) getFragmentManager().findFragmentByTag("firmware_update_available");

        if (dialog == null) {
            String updateMessage = getString(R.string.empty);

            if (firmwareUtility.isPICUpdateAvailable() && firmwareUtility.isRadioUpdateAvailable()) {
                updateMessage = getString(R.string.firmware_update_available_message);
            } else if (firmwareUtility.isPICUpdateAvailable()) {
                updateMessage = getString(R.string.fw_pic_update_available_message);
            } else {
                updateMessage = getString(R.string.fw_radio_update_available_message);
            }

            if (Model.valueOf(hobo.getModelNumber()) == Model.MX2501) {
                updateMessage += getString(R.string.pH_logger_fw_update_message);
            }

            dialog = FirmwareUpdateAvailableDialogFragment.create(updateMessage, batteryPercentage < 40, lowSignalStrength);
            dialog.show(getFragmentManager(), "firmware_update_available");
        }
    }

    /**
     * Starts the PIC update with a four-byte write at address 0. didIssueWriteForPIC then marks
     * the data corrupt and sends the boot-load command. Progress and completion arrive at
     * FirmwareProgress.
     */
    private void startPICFirmwareUpdate() {
        LOG.warn("STARTING PIC Update....");
        updatingFirmware = true;
        gattManager.setIsFWUpdating(true);

        stopSessionIdleTimer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirmwareUpdateDialogFragment dialog = (FirmwareUpdateDialogFragment) getFragmentManager().findFragmentByTag("firmware_update");

                if (dialog == null) {
                    dialog = new FirmwareUpdateDialogFragment();
                    dialog.show(getFragmentManager(), "firmware_update");
                }

                dialog.setGattManager(gattManager);
                dialog.setPicUpdateProgress(0.0);

                keepAlive.stopKeepAlive();
            }
        });

        // Two-byte big-endian address 0x0000; ByteBuffer is big-endian by default.
        byte[] theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0x0000).array();

        // write "FWUP" at address 0
        gattManager.issueWriteCommand(theWriteAddress, new byte[]{(byte) 0x46, (byte) 0x57, (byte) 0x55, (byte) 0x50});

        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.Param_Serial_Number), hobo.getSerialNumber());
        params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
        params.put(getString(R.string.Param_FW_File_Type), "PIC");
        params.put(getString(R.string.Param_FW_File_Version), Integer.toString(firmwareUtility.version().pic()));
        // Logs the update start with this app's PIC version.
        flurry.logEventWithParams(getString(R.string.Event_FW_Update_Started), params);
    }//startPICFirmwareUpdate

    /**
     * Stops the LE scan and connects to the device in DFU mode.
     */
    private void connectToDFUDevice() {
        // Stopping the scan is posted to the UI thread, where the scan was started. The connect
        // call runs on the caller's thread. stopLeScan must receive the same callback object that
        // was passed to startLeScan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLogger().info("Stopping LE Scan");

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                btAdapter.stopLeScan(dfuScanCallback);
            }
        });

        gattManager.connectToDFUDevice(this, hobo);
    }//connectToDFUDevice

    /**
     * Invoked when the readout has finished. Writes the readout data out to a
     * file, stores its meta data, and shows the success or failure dialog
     * before continuing with a firmware update or the connected behaviors.
     */
    private void saveFileAndShowResultDialog(
        DateTime readoutDateTime, boolean hasError, boolean isCorrupt) {
        
        // Reads the device extra again under a local name that hides the hobo field.
        ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());

        String label = OnsetUtil.getFilename(properties);
        String fileReadoutDate = OnsetUtil.getFormattedDate(readoutDateTime,
                                        properties.getTimeZoneOffset());
        String filename;
        // The | on booleans evaluates both sides and gives the same result as ||. A failed or
        // corrupt readout is saved as "<label> <date>.corrupted.hobo", any other as "<label>
        // <date>.hobo".
        if (hasError | isCorrupt) {
            filename = String.format("%s %s.corrupted.hobo", label, fileReadoutDate);
        } else {
            filename = String.format("%s %s.hobo", label, fileReadoutDate);
        }
        
        boolean success;

        try {
        	success = true;

        	// Files go in a datafiles folder under the app's files directory. mkdir returns false
        	// when the folder exists, and that result is ignored.
        	File datafileDir = new File(getApplicationContext().getFilesDir(), "datafiles");
        	datafileDir.mkdir();
        	File fileWithinMyDir = new File(datafileDir, filename);

        	// write the readout bytes to the file before anything refers to it
                try (FileOutputStream outStream = new FileOutputStream(fileWithinMyDir)) {
                    outStream.write(readoutAction.getReadoutDataBytes());
                }

        	// save the file and associated information to the system.
        	String title;
        	// A label equal to the serial is shown through alt_serial_number_format.
        	if (properties.getLoggerLabel().equals(hobo.getSerialNumber())) {
        	    // the label is the serial number, so use the serial number format
        	    title = String.format(
        	        getString(R.string.alt_serial_number_format), hobo.getSerialNumber());
        	} else {
        	    title = properties.getLoggerLabel();
        	}
        	String readoutLabelTime = OnsetUtil.getDateStringForDB(
        	    readoutDateTime.toDate(),
        	    TimeZone.getDefault(),
        	    getString(R.string.readout_time_pattern));
        	// A missing group name is stored as an empty string.
        	String group = (String) Optional.fromNullable(properties.getGroupName()).or("");
        	
        	deviceStore.open();
        	
        	boolean favorite = deviceStore.getFavoriteFlag(hobo);
        	
        	// Failed or corrupt files are marked Finished and are not submitted for upload here.
        	// Gateway loggers get their own state, and every other file waits for upload.
        	UploadState state;
        	if (hasError | isCorrupt) {
        	    state = UploadState.Finished;
        	} else if (properties.isGatewayLogger()) {
        	    state = UploadState.GatewayLogger;
        	} else {
        	    state = UploadState.UploadPending;
        	}
        	
        	ReadoutMetaData readoutMetaData = new ReadoutMetaData(
        	    filename, hobo.getSerialNumber(), readoutLabelTime, title, group,
        		favorite, hobo.getModelNumber(), state, 0, true);
        	readoutStore.saveReadoutMetaData(readoutMetaData);
        	
        	if (!hasError && !isCorrupt) {
                // Only clean readouts are queued for upload.
                OnsetUtil.submitUploadTask(this, readoutMetaData, prefManager);
        	}
        	
        	// also save the remote sensor properties used to launch this
        	if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
        		// For an MX2001, the bottom sensor properties recorded after configuration are
        		// linked to this file.
        		RemoteWaterSensorLoggerProperties launchedSensorProperties
        			= deviceStore.getLaunchedBottomSensorProperties(hobo.getSerialNumber());
        		if (launchedSensorProperties != null) {
        			readoutStore.recordReadoutBottomSensorProperties(filename, launchedSensorProperties);
        		}
        	}
        } catch (FileNotFoundException e) {
            getLogger().error("File could not be found", e);
            success = false;
        } catch (IOException e) {
            getLogger().error("Could not save readout file", e);
            success = false;
        }

        // The verifying dialog closes whether or not the save succeeded.
        if (finalizeStepDialog != null) {
            finalizeStepDialog.dismiss();
        }

        if (!success || hasError) {
            // The save failing or the parse failing both show the failure dialog with the fixed
            // code 1042 in its message.
            ReadoutFailureDialog failureDialog
                = ReadoutFailureDialog.create(properties, 1042);
            failureDialog.show(getFragmentManager(), "failure_dialog");
        } else {
            // Only a clean readout counts as an unseen file. The count is kept in
            // SharedPreferences, and the bottom bar is redrawn.
            if (!isCorrupt) {
                // increment the unseen file count
                SharedPreferences settings = getSharedPreferences(
                    getString(R.string.unseen_file_storage),
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                int currentUnseenCount = settings.getInt(getString(R.string.unseen_file_count), 0);
                editor.putInt(getString(R.string.unseen_file_count), currentUnseenCount + 1);
                // commit writes synchronously, so the new count is stored before the bar redraws.
                editor.commit();
                bottomBar.postInvalidate();
            }
            // A readout taken for a firmware update skips the success dialog and goes on to the
            // update below.
            if (!readoutDueToFirmwareUpdate) {
                ReadoutSuccessDialog successDialog = ReadoutSuccessDialog.create(properties);
                successDialog.show(getFragmentManager(), "success_dialog");
            }
        }

        // Cleared before continuing, so the readout row accepts taps again and onResume no longer
        // stops keep-alive.
        readingOut = false;

        flurry.endTimedEvent(getString(R.string.Event_Readout_Logger));
        // The parser is dropped, so onResume does not subscribe to a finished parse again.
        if (theParser != null) {
            theParser.unsubscribeFromParsingProgress(progressListener);
            theParser = null;
        }

        if (readoutDueToFirmwareUpdate) {
            performFirmwareUpdate();
        } else {
            resumeConnectedBehaviors();
        }
    }


    /**
     * A DFU-mode logger has no normal session to keep alive, so only the idle timer is stopped.
     * Otherwise keep-alive restarts on the currently connected Gatt and the idle timer is reset.
     */
    private void resumeConnectedBehaviors() {
        if(!isDFUDevice) {
            keepAlive.restartKeepAlive(hobo, ((GattManager) gattManager).getConnectedGatt());
            resetIdleTimer();
        } else {
            stopSessionIdleTimer();
        }
    }

    /**
     * Resets both range flags so this readout's pair of charts records and saves the range once,
     * then draws the portrait and landscape charts on the UI thread.
     */
    private void generateMiniGraph(LoggerData chartData, DateTime readoutDateTime) {

        storedRangeTime = false;
        loggedRangeTime = false;
        runOnUiThread(new CreateMiniGraph(portraitMiniChartView, chartData, this, readoutDateTime, true));
        runOnUiThread(new CreateMiniGraph(landscapeMiniChartView, chartData, this, readoutDateTime, false));
    }

    /**
     * Called from the readout progress dialog's Cancel button in this file. readoutAction is set
     * before that dialog is shown. The abort and the cancelled dialog only happen while the
     * progress dialog is still present.
     */
    public void cancelReadout() {
        readingOut = false;
        readoutAction.removeListeners();
        flurry.endTimedEvent(getString(R.string.Event_Readout_Logger));

        DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("readout_progress");

        if (progress != null) {
            progress.dismiss();
            gattManager.abortReadout();

            ReadoutCanceledDialog dialog = new ReadoutCanceledDialog();
            dialog.show(getFragmentManager(), "canceled_dialog");
        }
    }

    /**
     * Tells the user a DFU-mode logger needs recovery. The recover row starts the radio update.
     */
    public static final class DFURecoveryDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dfu_recovery_required_title)
                    .setMessage(R.string.dfu_recovery_required_message)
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
     * Shown instead of opening configuration when a header channel shows the placeholder value.
     */
    public static final class SensorRemovedWarning extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sensor_removed_configure_title)
                    .setMessage(R.string.sensor_removed_configure_message)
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
     * Completion of the backup header restore. Success deletes the backup, so onResume will not
     * restore again. Either way the session ends with RESTORE_CONFIG.
     */
    public final class RestoreConfigStatus implements LoggerUpdateListener {

        @Override
        public void onUpdateComplete(boolean status) {
            gattManager.unsubscribeFromUpdate(restoreStatus);
            // Cleared, so configureWaterParameterRows may push parameters again.
            restoringConfig = false;

            if (status) {
                deviceStore.open();
                deviceStore.removeBackupHeader(hobo.getSerialNumber());
                try {
                    deviceStore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                getLogger().info("Update complete, setting RESTORE_CONFIG");
            } else {
                getLogger().warn("Update Failed, setting Result RESTORE_CONFIG");
            }
            foregroundEndSession(DisconnectReason.RESTORE_CONFIG);
        }

        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {
        }
    }

    /**
     * Completion of the MX2001 header fix. Success removes the backup and starts the readout;
     * failure ends the session as a lost connection.
     */
    public final class FixHeaderStatus implements LoggerUpdateListener {
        @Override
        public void onUpdateComplete(boolean status) {
            // Unsubscribed first, so a later update queue does not call this listener.
            gattManager.unsubscribeFromUpdate(fixHeaderStatus);
            FixHeaderConfigProgress dialog = (FixHeaderConfigProgress) getFragmentManager().findFragmentByTag("fixing_header");

            if(dialog != null) {
                dialog.dismiss();
            }

            if (status) {
                deviceStore.open();
                deviceStore.removeBackupHeader(hobo.getSerialNumber());
                try {
                    deviceStore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                getLogger().info("Header fix complete, starting readout.");

                startReadout();
            } else {
                getLogger().warn("Header fix failed, disconnecting.");
                LOG.info("onUpdateComplete LOST CONNECTION");
                foregroundEndSession(DisconnectReason.LOST_CONNECTION);
            }
        }

        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {

        }
    }

    /**
     * Blocking progress dialog for the water parameter push. UpdateWaterParamsStatus finds it by
     * the "update_params" tag.
     */
    public static final class UpdateWaterParamsProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    //do nothing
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
     * Indeterminate dialog shown while downloaded bytes are parsed and saved. The message goes
     * through arguments so it survives recreation.
     */
    public static final class FinalizeDownloadProgress extends DialogFragment {

        private static FinalizeDownloadProgress create(String message) {
            FinalizeDownloadProgress finalizeProgress = new FinalizeDownloadProgress();
            Bundle args = new Bundle();
            args.putString("dialogMessage", message);

            finalizeProgress.setArguments(args);

            return finalizeProgress;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    //do nothing
                }
            };

            dialog.setIndeterminate(true);
            dialog.setMessage(getArguments().getString("dialogMessage"));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
        
        /**
         * Does nothing before the dialog exists or after it is gone.
         */
        public void setNewTitle(String newTitle) {
            ProgressDialog theDialog = (ProgressDialog) getDialog();

            if(theDialog != null) {
                theDialog.setTitle(newTitle);
            }
        }
    }

    /**
     * Read by the live battery handlers before they change the battery icon.
     */
    public boolean isUsbPowered() {
        return isUsbPowered;
    }

    public void setUsbPowered(boolean usbPowered) {
        isUsbPowered = usbPowered;
    }

    /**
     * Serial and error code go through arguments, so the message can be rebuilt when the fragment
     * is recreated.
     */
    public static final class ReadoutFailureDialog extends DialogFragment {

        public static ReadoutFailureDialog create(LoggerLaunchProperties properties, int errorCode) {
            ReadoutFailureDialog dialog = new ReadoutFailureDialog();

            Bundle args = new Bundle();
            args.putString("deviceSerial", properties.getSerialNumber());
            args.putInt("errorCode", errorCode);

            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String deviceSerial = getArguments().getString("deviceSerial");
            int errorCode = getArguments().getInt("errorCode");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.readout_failure_title)
                    .setMessage(getString(R.string.readout_failure_msg, deviceSerial, errorCode))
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
     * Uses the logger label from the properties, which can equal the serial number.
     */
    public static final class ReadoutSuccessDialog extends DialogFragment {

        public static ReadoutSuccessDialog create(LoggerLaunchProperties properties) {
            ReadoutSuccessDialog dialog = new ReadoutSuccessDialog();

            Bundle args = new Bundle();
            args.putString("deviceName", properties.getLoggerLabel());

            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String deviceName = getArguments().getString("deviceName");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.readout_success_title)
                    .setMessage(getString(R.string.readout_success_msg, deviceName))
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
     * Shown by showSuccessDialog when the logger reports this app's firmware version.
     */
    public static final class FirmwareCompleteSuccessDialog extends DialogFragment {

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.firmware_success_title)
                    .setMessage(R.string.firmware_success_message)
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
     * Shown by showSuccessDialog when the reported firmware string differs from this app's.
     * setMessage must be called before show.
     */
    public final static class FirmwareMismatchDialog extends DialogFragment {

        private String message;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(true);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.firmware_mismatch_title));
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * Shows the cancelled message and restarts keep-alive after a cancelled update.
     */
    public void showCancelCompleteDialog() {
        FirmwareUpdateCanceledDialog dialog = new FirmwareUpdateCanceledDialog();
        dialog.show(getFragmentManager(), "fw_canceled_dialog");
        resumeConnectedBehaviors();
    }

    /**
     * Compares the version string now in the logger's properties with the one this app has for the
     * model. A difference shows the mismatch dialog with both versions. Keep-alive restarts either
     * way.
     */
    public void showSuccessDialog() {

        ParcelableHoboDevice hobo = getIntent().getExtras().getParcelable("device");

        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        if (!firmwareUtility.getFirmwareVersionString(Model.valueOf(hobo.getModelNumber()))
                .equals(properties.getFirmwareVersionString())) {
            getLogger().info("Firmware Mismatch. Alerting User");
            FirmwareMismatchDialog dialog = new FirmwareMismatchDialog();
            dialog.setMessage(String.format(getString(R.string.firmware_mismatch_message),
                            properties.getFirmwareVersionString(),
                            firmwareUtility.getFirmwareVersionString(Model.valueOf(hobo.getModelNumber())))
            );
            dialog.show(getFragmentManager(), "fw_mismatch_dialog");
        } else {
            getLogger().info("Logger is reporting correct updated firmware");
            FirmwareCompleteSuccessDialog dialog = new FirmwareCompleteSuccessDialog();
            dialog.show(getFragmentManager(), "fw_complete_success_dialog");
        }
        resumeConnectedBehaviors();
    }

    /**
     * Shown by showCancelCompleteDialog after a cancelled firmware update.
     */
    public static final class FirmwareUpdateCanceledDialog extends DialogFragment {

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.firmware_canceled_title)
                    .setMessage(R.string.firmware_canceled_message)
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
     * The body is an inflated layout with no parent, which AlertDialog attaches.
     */
    public static final class ReadoutCanceledDialog extends DialogFragment {

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.readout_canceled_title)
                    .setView(getActivity().getLayoutInflater().inflate(R.layout.readout_canceled_dialog, null))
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
     * Keeps the last percentage in a field and saves it, so a recreated dialog reopens at the same
     * value. Cancel calls back into the activity to stop the readout.
     */
    public static final class ReadoutProgress extends DialogFragment {

        private int progress;

        public static ReadoutProgress create(boolean readoutDueToFirmwareUpdate) {
            ReadoutProgress dialog = new ReadoutProgress();

            Bundle args = new Bundle();
            args.putBoolean("readoutDueToFirmwareUpdate", readoutDueToFirmwareUpdate);

            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("progress", progress);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog readoutDialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    //do nothing
                }
            };

            // restore the last reported percentage after a recreation
            int currentProgress;
            // A new dialog starts at 0. A recreated one takes the saved percentage.
            if (savedInstanceState == null) {
                currentProgress = 0;
            } else {
                currentProgress = savedInstanceState.getInt("progress");
            }

            String percentageString = getString(R.string.progress_msg, currentProgress);
            if (getArguments().getBoolean("readoutDueToFirmwareUpdate")) {
                percentageString = getString(R.string.fw_force_readout_message, percentageString);
            }

            readoutDialog.setMessage(percentageString);
            readoutDialog.setTitle(R.string.reading_out_title);
            readoutDialog.setIndeterminate(false);
            readoutDialog.setProgress(currentProgress);
            readoutDialog.setMax(100);
            readoutDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelable is true, but the ProgressDialog subclass ignores back presses, so the
            // Cancel button is the way out.
            readoutDialog.setCancelable(true);
            readoutDialog.setCanceledOnTouchOutside(false);
            readoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectedActivity parent = (ConnectedActivity) getActivity();
                            parent.cancelReadout();
                            // Clearing the flag stops a firmware update from following the
                            // cancelled readout.
                            parent.readoutDueToFirmwareUpdate = false;
                        }
                    });

            return readoutDialog;
        }

        /**
         * Stores the value even with no dialog, so onSaveInstanceState keeps it. Example: 42 sets
         * progress_msg with 42 and moves the bar to 42 of 100.
         */
        public void updateProgress(int percentage) {
            progress = percentage;
            ProgressDialog theDialog = (ProgressDialog) getDialog();

            if (theDialog != null) {
                String percentageString = getString(R.string.progress_msg, percentage);
                if (getArguments().getBoolean("readoutDueToFirmwareUpdate")) {
                    percentageString = getString(R.string.fw_force_readout_message, percentageString);
                }
                theDialog.setMessage(percentageString);
                theDialog.setProgress(percentage);
            }
        }
    }

    /**
     * Argument keys used by ConfirmDialog.create and onCreateDialog.
     */
    private static final String BATTERY_PERCENTAGE = "battery_percentage";
    private static final String START_STOP_MESSAGE = "message";
    private static final String READOUT = "readout";
    private static final String POWER_RESET = "power_reset";

    /**
     * Yes sends the stop command (option 0). No only closes the dialog.
     */
    public static final class StopWarningDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.startstop_stop_warning_title)
                    .setMessage(R.string.startstop_stop_warning_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(0);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Stop sends option 0, Pause sends option 2, and Cancel only closes the dialog.
     */
    public static final class StopPauseDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.startstop_stoppause_warning_title)
                    .setMessage(R.string.startstop_stoppause_warning_message)
                    .setPositiveButton(R.string.startstop_stoppause_stop_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.startstop_stoppause_pause_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(2);
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class ConfirmDialog extends DialogFragment {
        /**
         * Values go through arguments, so the message can be rebuilt when the fragment is
         * recreated.
         */
        public static ConfirmDialog create(int batteryPercentage, boolean readout, boolean powerReset) {
            ConfirmDialog dialog = new ConfirmDialog();
            Bundle args = new Bundle();
            args.putInt(BATTERY_PERCENTAGE, batteryPercentage);
            args.putBoolean(READOUT, readout);
            args.putBoolean(POWER_RESET, powerReset);
            dialog.setArguments(args);
            return dialog;
        }
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            int batteryPercentage = getArguments().getInt(BATTERY_PERCENTAGE);
            boolean readout = getArguments().getBoolean(READOUT);
            boolean powerReset = getArguments().getBoolean(POWER_RESET);
            boolean uberLogger = OnsetUtil.isUberDevice(activity.hobo.getModelNumber());
            // Message priority: power reset first (non-uber models add extra text), then low
            // battery when the logger is not read out, then low battery, then the plain warning.
            // Example: battery 30, not read out, no power reset gives
            // readout_and_low_battery_warning.
            String s = powerReset ?
                    getString(R.string.readout_pwr_rst_base,
                            getString(!uberLogger ? R.string.readout_pwr_rst_non_uber : R.string.empty)) :
                    batteryPercentage < 40 && !readout ?
                            getString(R.string.readout_and_low_battery_warning) :
                                batteryPercentage < 40 ?
                                        getString(R.string.low_battery_readout_warning) :
                                            getString(R.string.readout_warning);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.confirm_configure)
                    .setMessage(s)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Yes starts configuration. No leaves the logger untouched.
                            activity.startConfiguration();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Yes reads out a logger whose header or data is corrupt.
     */
    public static final class ForceOffloadDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.logger_config_error)
                    .setMessage(R.string.force_offload_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.startReadout();
                                }
                            }
                    )
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Connection listener during the radio update. While the Gatt manager reports a reconnect
     * after a firmware restart, it retries up to three times a second apart and then ends the
     * session. Otherwise it starts an LE scan for the restarted logger.
     */
    private final class ReconnectToDFUDevice extends NoopHoboConnectionListener {

        /**
         * Counts reconnect attempts. It is reset when the scan path is taken.
         */
        private int failedAttempts = 0;

        @Override
        public void onDisconnect(HoboDevice device) {
            if ( gattManager.isReconnectFromFWReboot() ) {
                // Example: the first three disconnects each wait one second and reconnect; the
                // fourth ends the session as a lost connection.
                if ( failedAttempts < 3 ) {
                    failedAttempts++;
                    try {
                        // The one-second wait runs on whatever thread delivers the disconnect.
                        Thread.sleep(1000);
                        LOG.info("Attempting connection again");
                        gattManager.reconnectToHoboAfterFirmwareReboot();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LOG.info("Could not reconnect to logger after FW update");
                    foregroundEndSession(IdleMonitoringActivity.DisconnectReason.LOST_CONNECTION);
                }
            }else {
                // Once the logger has been found, another disconnect does not start a new scan.
                if ( mHasDetectedDeviceAfterNordicReboot ) {
                    getLogger().info("Already detected device once since firmware reboot, skipping");
                } else {
                    failedAttempts = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLogger().info("Starting LE Scan");
                            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                            // The scan is started on the UI thread, and connectToDFUDevice stops
                            // it there too.
                            btAdapter.startLeScan(dfuScanCallback);
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(HoboDevice device) {
            // A connection failure ends the session only while a firmware update is running.
            if ( updatingFirmware) {
                LOG.debug("Failure while performing RADIO update, connection failure triggered.");
                foregroundEndSession(DisconnectReason.LOST_CONNECTION);
            }
        }
    }

    /**
     * Sizes and draws one chart from the readout data, then requests a bitmap snapshot that
     * MiniGraphSnapshotListener saves. generateMiniGraph runs two of these, one for each
     * orientation.
     */
    public class CreateMiniGraph implements Runnable {
        final ChartView chartView;
        final LoggerData chartData;
        final Activity parentActivity;
        final DateTime readoutDateTime;
        final boolean drawPortrait;

        public CreateMiniGraph(ChartView chartView, LoggerData chartData, Activity parentActivity, DateTime readoutDateTime, boolean drawPortrait){
            this.chartView = chartView;
            this.chartData = chartData;
            this.parentActivity = parentActivity;
            this.readoutDateTime = readoutDateTime;
            this.drawPortrait = drawPortrait;
        }

        public void run() {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width;
            int height;
            // Height is half the screen's short side in both orientations. The portrait chart is
            // as wide as the short side and the landscape chart as the long side. Example on a
            // 1080×1920 portrait screen: height 540, widths 1080 and 1920.
            if (OnsetUtil.isPortrait(parentActivity)){
                height = size.x / 2;
                if (drawPortrait)
                    width = size.x;
                else
                    width = size.y;
            } else {
                height = size.y / 2;
                if (drawPortrait)
                    width = size.y;
                else
                    width = size.x;
            }

            //Change inner linear layout parameters to expand past static height constraint when new graphs are added
            View ll = findViewById(R.id.connected_activity_inner_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            // Pins the inner layout to its measured height so adding charts does not shrink it.
            params.height = ll.getMeasuredHeight();
            ll.setLayoutParams(params);

            View l = findViewById(R.id.connected_activity_layout);
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) l.getLayoutParams();
            // The outer layout grows by ten chart heights only while it is no taller than the
            // screen. For example, 540-pixel charts add 5400 pixels the first time.
            if (params2.height <= size.y){
                params2.height =  l.getHeight() + (height * 10);
            }
            l.setLayoutParams(params2);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            // The landscape chart is moved down by one chart height.
            if (!drawPortrait)
                lp.topMargin = height;
            chartView.setLayoutParams(lp);

            // Whether any alarm occurred decides if the snapshot gets an alarm badge.
            boolean alarmOccured = chartCreator.hasAlarms(chartData);
            ShinobiChart sc = chartView.getShinobiChart();
            sc.setOnSnapshotDoneListener(new MiniGraphSnapshotListener(chartView, readoutDateTime, alarmOccured, isFavorite, drawPortrait, parentActivity));

            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
            String labelString;
            if (props.getLoggerLabel().equals(hobo.getSerialNumber())) {
                // A label equal to the serial is shown as "(SN <serial>)".
                labelString = String.format("(SN %s)", hobo.getSerialNumber());
            } else {
                labelString = props.getLoggerLabel();
            }
            chartCreator.createMiniChartFromData(sc, chartData, labelString, parentActivity, hobo.getSerialNumber());

            try {
                Thread.sleep(100);
            } catch (Exception e) { /* do nothing */ }
            chartView.setVisibility(View.VISIBLE);
            // Only the first chart drawn records the displayed range. Both orientations share
            // startRange and endRange.
            if (!loggedRangeTime) {
                loggedRangeTime = true;
                startRange = chartCreator.getRangeStringForDB( (DateRange) sc.getXAxis().getCurrentDisplayedRange(), true);
                endRange = chartCreator.getRangeStringForDB( (DateRange) sc.getXAxis().getCurrentDisplayedRange(), false);
            }
            chartView.getShinobiChart().redrawChart();
            // The snapshot request leads to onSnapshotDone on the listener set above.
            chartView.getShinobiChart().requestSnapshot();
        }
    }

    /**
     * Receives the chart bitmap and draws favourite and alarm badges at half size. It writes a PNG
     * to the orientation's directory, saves the range once per readout, then hides the chart and
     * adds it to the layout again.
     */
    public class MiniGraphSnapshotListener implements ShinobiChart.OnSnapshotDoneListener {
        private final DateTime readoutDateTime;
        private final boolean alarmOccured;
        private final boolean isFavorite;
        private final boolean drawPortrait;
        private final ChartView chartView;
        private final Activity parentActivity;

        public MiniGraphSnapshotListener(ChartView chartView, DateTime readoutDateTime, boolean alarmOccurred, boolean favorite, boolean drawPortrait, Activity parentActivity) {
            this.readoutDateTime = readoutDateTime;
            alarmOccured = alarmOccurred;
            isFavorite = favorite;
            this.drawPortrait = drawPortrait;
            this.chartView = chartView;
            this.parentActivity = parentActivity;
        }

        @Override
        public void onSnapshotDone(Bitmap image) {
            if(isFavorite || alarmOccured) {
                Canvas canvas = new Canvas(image);
                if(isFavorite) {
                    Bitmap starImage =  BitmapFactory.decodeResource(getResources(), R.drawable.star);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.5f, 0.5f);
                    // A scaled copy is made and the original recycled to free its pixels.
                    Bitmap starImageScaled = Bitmap.createBitmap(starImage, 0, 0, starImage.getWidth(), starImage.getHeight(), matrix, true);
                    starImage.recycle();
                    // The star is drawn at half its scaled size from the top-left and the alarm
                    // badge at twice its width, so the two sit side by side. For a 32×32 scaled
                    // icon: star at (16, 16), alarm at (64, 16).
                    canvas.drawBitmap(starImageScaled, starImageScaled.getWidth() / 2, starImageScaled.getHeight() / 2, null);
                }
                if(alarmOccured) {
                    Bitmap alarmImage =  BitmapFactory.decodeResource(getResources(), R.drawable.clear_alarms);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.5f, 0.5f);
                    Bitmap alarmImageScaled = Bitmap.createBitmap(alarmImage, 0, 0, alarmImage.getWidth(), alarmImage.getHeight(), matrix, true);
                    alarmImage.recycle();
                    canvas.drawBitmap(alarmImageScaled, 2 * alarmImageScaled.getWidth(), alarmImageScaled.getHeight() / 2, null);
                }
                canvas.save();
            }

            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
            String imageName = OnsetUtil.getFilename(props);
            String readoutString = OnsetUtil.getFormattedDate(readoutDateTime, props.getTimeZoneOffset());
            // The image name uses the same label and date pattern as the data file, with .png.
            String fileName = String.format("%s %s.png", imageName, readoutString);
            String directoryName;
            if (drawPortrait) {
                directoryName = getString(R.string.png_portrait_directory);
            } else {
                directoryName = getString(R.string.png_landscape_directory);
            }
            File dir = new File(getApplicationContext().getFilesDir(), directoryName);
            dir.mkdir();
            File myPNG = new File(dir, fileName);
            try {
                try (OutputStream r = new FileOutputStream(myPNG)) {
                    // PNG is lossless, so the quality value 80 is ignored by compress.
                    image.compress(Bitmap.CompressFormat.PNG, 80, r);
                }
            } catch (IOException ex) {
                getLogger().error("Could not save the mini graph {}", myPNG.getAbsolutePath(), ex);
            }
            // The range is saved with the first snapshot only. The second chart of the same
            // readout skips it.
            if (!storedRangeTime) {
                readoutStore.saveMiniGraphReadout(fileName, startRange, endRange, prefManager.getTimeZoneSelection(), TimeZone.getDefault().getID());
                storedRangeTime = true;
            }
            chartView.setVisibility(View.INVISIBLE);
            LinearLayout linLayout = (LinearLayout) parentActivity.findViewById(R.id.connected_activity_layout);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) chartView.getLayoutParams();
            linLayout.removeView(chartView);
            linLayout.addView(chartView, lp2);
        }
    }

    /**
     * Confirms a water parameter update for the serial in the arguments.
     */
    public static final class UpdateSuccessDialog extends DialogFragment {
        public static UpdateSuccessDialog create(String serialNumber) {
            UpdateSuccessDialog dialog = new UpdateSuccessDialog();

            Bundle args = new Bundle();
            args.putString("serial", serialNumber);
            dialog.setArguments(args);

            return dialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String serialNumber = getArguments().getString("serial");

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.water_params_update_success_title)
                    .setMessage(String.format(getString(R.string.water_params_update_success_message), serialNumber))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);

            return dialog;
        }
    }

    /**
     * Success message built from the label passed in arguments.
     */
    public static final class ConfigureSuccessDialog extends DialogFragment {
        public static ConfigureSuccessDialog create(String labelText) {
            ConfigureSuccessDialog dialog = new ConfigureSuccessDialog();

            Bundle args = new Bundle();
            args.putString("labelText", labelText);
            dialog.setArguments(args);

            return dialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String labelText = getArguments().getString("labelText");

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.configure_success)
                    .setMessage(String.format(getString(R.string.configure_message), labelText))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);

            return dialog;
        }
    }

    /**
     * Low battery or weak signal replaces the message and offers only OK. Otherwise Yes starts the
     * readout-then-update sequence and No only closes the dialog.
     */
    public static final class FirmwareUpdateAvailableDialogFragment extends DialogFragment {


        public static FirmwareUpdateAvailableDialogFragment create(String message, boolean isLowBattery,
                                                                   boolean isLowSignal) {
            FirmwareUpdateAvailableDialogFragment dialog = new FirmwareUpdateAvailableDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            args.putBoolean("low_battery", isLowBattery);
            args.putBoolean("low_signal", isLowSignal);
            dialog.setArguments(args);

            return dialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            boolean isLowBattery = getArguments().getBoolean("low_battery");
            boolean isLowSignal = getArguments().getBoolean("low_signal");

            String message;
            if (isLowBattery) {
                message = getString(R.string.firmware_update_available_low_battery_message);
            } else if (isLowSignal) {
                message = getString(R.string.firmware_update_available_low_signal_message);
            } else {
                message = getArguments().getString("message");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.firmware_update_available_title));
            builder.setMessage(message);
            builder.setCancelable(true);

            if (isLowBattery || isLowSignal) {
                builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    // Yes goes through handleFirmwareUpdateClick, so the logger is read out before
                    // the update starts.
                    public void onClick(DialogInterface dialog, int id) {
                        ((ConnectedActivity) getActivity()).handleFirmwareUpdateClick();
                    }
                });

                builder.setNegativeButton(getString(R.string.no), null);
            }

            return builder.create();
        }
    }

    /**
     * Receives firmware events from the Gatt manager. It sends progress to the shared dialog,
     * chains PIC completion into the radio update, ends the session on radio completion, and
     * retries a failed first DFU connection.
     */
    private final class FirmwareProgress implements FirmwareProcessListener {

        /**
         * Retry count for first-attempt DFU connection failures. It allows two retries.
         */
        private int failedAttempts = 0;

        @Override
        public void onDFUDisconnect(final boolean isCancelling, final boolean fwComplete, final HoboDevice device, final int status, final boolean isFirstAttempt) {

            if (isFirstAttempt) {
                // failed to connect, first. Will retry if possible.
                if (failedAttempts < 2) {
                    // A first-attempt failure retries up to twice, one second apart, with the
                    // connect posted to the main handler. After that, this callback does nothing.
                    failedAttempts++;

                    try {
                        Thread.sleep(1000);

                        LOG.info("Attempting connection again");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectToDFUDevice();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // regular disconnect. Could be part of the update, could be because the update is complete.

                LOG.info("onDFUDisconnect, is cancelling: {}", isCancelling);
                // Not a first-attempt failure, so the radio phase is over for this connection.
                updatingRadioFW = false;
                fromCancel = isCancelling;

                // Cancel and completion are expected disconnects. Any other one is logged as a
                // failure and ends the session with FW_FAILURE.
                if (fromCancel || fwComplete) {
                    // disconnected after a cancel or a completed update
                    if (fwComplete) {
                        // A completed update switches the dialog to the radio-complete text while
                        // the logger restarts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareUpdateDialogFragment firmwareUpdateDialog =
                                        (FirmwareUpdateDialogFragment) getFragmentManager()
                                                .findFragmentByTag("firmware_update");
                                if (firmwareUpdateDialog != null) {
                                    firmwareUpdateDialog.setGattManager(gattManager);
                                    firmwareUpdateDialog.setRadioComplete();
                                }
                            }
                        });

                    }
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(getString(R.string.Param_Serial_Number),
                            hobo.getSerialNumber());
                    params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
                    params.put(getString(R.string.Param_FW_File_Type), "RADIO");

                    flurry.logEventWithParams(getString(R.string.Event_FW_Update_Failed), params);

                    foregroundEndSession(DisconnectReason.FW_FAILURE);
                }
            }

        }

        @Override
        public void onConnect(HoboDevice device) {
            // Not used.
        }

        /**
         * Values are fractions from 0 to 1. The dialog multiplies by 100 to get a percentage.
         */
        @Override
        public void onPICUpdateProgress(double value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirmwareUpdateDialogFragment firmwareUpdateDialog =
                            (FirmwareUpdateDialogFragment) getFragmentManager()
                                    .findFragmentByTag("firmware_update");
                    if (firmwareUpdateDialog != null) {
                        firmwareUpdateDialog.setGattManager(gattManager);
                        firmwareUpdateDialog.setPicUpdateProgress(value);
                    }
                }
            });
        }

        @Override
        public void onRadioUpdateProgress(double value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirmwareUpdateDialogFragment firmwareUpdateDialog =
                            (FirmwareUpdateDialogFragment) getFragmentManager()
                                    .findFragmentByTag("firmware_update");
                    if (firmwareUpdateDialog != null) {
                        firmwareUpdateDialog.setGattManager(gattManager);
                        firmwareUpdateDialog.setRadioUpdateProgress(value);
                    }
                }
            });
        }

        /**
         * A failure runs complete() on a new thread, because complete() sleeps for a second.
         * Success logs the event and ends the session with FW_COMPLETE.
         */
        @Override
        public void onRadioUpdateComplete(final boolean success) {
            LOG.info("onRadioUpdateComplete success: {}", success);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Debug and flurry events
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(getString(R.string.Param_Serial_Number),
                            hobo.getSerialNumber());
                    params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
                    params.put(getString(R.string.Param_FW_File_Type), "RADIO");

                    if (!success) {
                        FirmwareUpdateDialogFragment firmwareUpdateDialog =
                                (FirmwareUpdateDialogFragment) getFragmentManager()
                                        .findFragmentByTag("firmware_update");

                        // The dialog's cancelling flag tells a user cancel apart from a real
                        // failure, so cancels are not logged as failures.
                        boolean isCancelled = false;

                        if (firmwareUpdateDialog != null) {
                            isCancelled = firmwareUpdateDialog.isCancelled();
                        }

                        final boolean cancelledRef = isCancelled;

                        if (!isCancelled) {
                            flurry.logEventWithParams(getString(R.string.Event_FW_Update_Failed), params);
                        }

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                complete(false, cancelledRef);
                            }
                        };

                        Thread t = new Thread(r);
                        t.start();
                    } else {
                        flurry.logEventWithParams(getString(R.string.Event_FW_Update_Completed), params);

                        updatingFirmware = false;
                        gattManager.setIsFWUpdating(false);
                        foregroundEndSession(DisconnectReason.FW_COMPLETE);
                    }
                }
            });
        }

        /**
         * After the PIC phase, a pending radio update starts unless it was cancelled; otherwise
         * complete() runs. Both run on a new thread, so the sleep in complete() does not block the
         * UI.
         */
        @Override
        public void onPICUpdateComplete(final boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirmwareUpdateDialogFragment firmwareUpdateDialog =
                            (FirmwareUpdateDialogFragment) getFragmentManager()
                                    .findFragmentByTag("firmware_update");

                    boolean isCancelled = false;

                    if (firmwareUpdateDialog != null) {
                        isCancelled = firmwareUpdateDialog.isCancelled();
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put(getString(R.string.Param_Serial_Number),
                            hobo.getSerialNumber());
                    params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
                    params.put(getString(R.string.Param_FW_File_Type), "PIC");

                    if (!isCancelled) {
                        flurry.logEventWithParams(getString(success ? R.string.Event_FW_Update_Completed : R.string.Event_FW_Update_Failed), params);
                    }

                    final boolean cancelledRef = isCancelled;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Example: PIC success with a radio update available starts the radio
                            // phase. A PIC failure with a radio update available also starts it,
                            // since success is not checked here.
                            if (firmwareUtility.isRadioUpdateAvailable() && !cancelledRef) {
                                startRadioFirmwareUpdate();
                            } else {
                                complete(success, cancelledRef);
                            }
                        }
                    };
                    Thread t = new Thread(r);
                    t.start();
                }
            });
        }

        /**
         * Clears the firmware flags, reloads the rows and marks the dialog successful. It then
         * waits a second, resumes keep-alive, dismisses the dialog, stores the firmware string and
         * shows the cancel or success result.
         */
        private void complete(final boolean success, final boolean wasCancelled) {
            LOG.info("complete() in connected activity reached, success: {} was cancelled: {}", success, wasCancelled);

            updatingFirmware = false;
            gattManager.setIsFWUpdating(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadDisplayData();

                    FirmwareUpdateDialogFragment firmwareUpdateDialog =
                            (FirmwareUpdateDialogFragment) getFragmentManager()
                                    .findFragmentByTag("firmware_update");
                    if (firmwareUpdateDialog != null && success) {
                        firmwareUpdateDialog.setGattManager(gattManager);
                        firmwareUpdateDialog.setSuccess();
                    }
                }
            });

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            resumeConnectedBehaviors();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirmwareUpdateDialogFragment firmwareUpdateDialog =
                            (FirmwareUpdateDialogFragment) getFragmentManager()
                                    .findFragmentByTag("firmware_update");
                    if (firmwareUpdateDialog != null) {
                        firmwareUpdateDialog.dismiss();
                    }
                }
            });

            // The firmware string now in the properties is saved to the device store for this
            // logger.
            String FWString = propManager.getLaunchProperties(hobo.getSerialNumber()).getFirmwareVersionString();
            getLogger().debug("New FW String: " + FWString);
            deviceStore.updateFirmware(hobo, FWString);

            if (wasCancelled) {
                // firmware update cancelled case
                showCancelCompleteDialog();
            }

            // Shows the success or mismatch dialog, which also resumes keep-alive.
            if (success) {
                showSuccessDialog();
            }
        }

        /**
         * After the PIC marker write, the cached properties are marked corrupt in both flags
         * before the boot-load command is sent.
         */
        @Override
        public void didIssueWriteForPIC() {
            getLogger().debug("WRITE Completed, Marking Data as Corrupt");

            LoggerLaunchProperties theLaunchProperties = propManager.getLaunchProperties(hobo.getSerialNumber());

            theLaunchProperties.setDataIsCorrupt(true);
            theLaunchProperties.setDataStatus(LoggerLaunchProperties.LoggerDataStatus.DATA_IS_CORRUPT);

            gattManager.sendBootLoadCommand(false, firmwareUtility);
        }
    }

    /**
     * The one listener for a readout. It handles download progress, verify progress, completion,
     * cancel and status, and is subscribed to both the Gatt manager and the parser.
     */
    private final class ReadoutProgressUpdated implements ReadoutListener {

        private DateTime readoutDateTime;

        public ReadoutProgressUpdated() {

        }

        @Override
        public void onVerifyProgressUpdated() {
            // Verify progress comes from the parser, and the dialog update is posted to the UI
            // thread.
            final int percentage = theParser.calculateVerifyProgress();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadoutProgress readoutProgress = (ReadoutProgress) getFragmentManager()
                            .findFragmentByTag("readout_progress");
                    if (readoutProgress != null) {
                        readoutProgress.updateProgress(percentage);
                    } else {
                        Log.w("onReadoutProgressUpdate", "NULL dialog");
                    }
                }
            });
        }

        @Override
        public void onByteDownloadComplete() {

            // Closes the download dialog before showing the verifying dialog.
            DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("readout_progress");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // now show the Verifying Download dialog

            finalizeStepDialog = FinalizeDownloadProgress.create(getString(R.string.verifying_data_title));
            // Kept in a field so saveFileAndShowResultDialog can close it.
            finalizeStepDialog.show(getFragmentManager(),
                    "verifying_data");

            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent()
                    .getExtras().getParcelable("device");

            LoggerLaunchProperties theProperties = propManager
                    .getLaunchProperties(hobo.getSerialNumber());

            // The parser is stored in the field, so onResume and onPause can subscribe and
            // unsubscribe it.
            theParser = new ReadoutParser(readoutAction.getReadoutDataBytes(),
                    sensorManager, propManager,
                    hobo.getSerialNumber(), hobo.getModelNumber(), prefManager,
                    deviceStore, loggerDataManager, ConnectedActivity.this);
            theParser.subscribeToParsingProgress(progressListener);

            // The readout time in the device's default zone names both the data file and the chart
            // image.
            readoutDateTime = new DateTime(
                    DateTimeZone.forTimeZone(TimeZone.getDefault()));

            // A corrupt header or corrupt data is saved without parsing and without a chart.
            if (theProperties.isHeaderIsCorrupt()
                    || theProperties.isDataCorrupt()) {
                saveFileAndShowResultDialog(readoutDateTime, false, true);
            } else {
                LoggerData theData =
                        theParser
                                .createRealDeviceData(theProperties
                                        .getModelNameString());

                int retVal = theData.getParsingStatusCode();

                // 0 means the data parsed without errors
                if (retVal == 0) {
                    // Only data that parsed cleanly gets a mini graph before the file is saved.
                    generateMiniGraph(theData, readoutDateTime);

                    saveFileAndShowResultDialog(readoutDateTime, false, false);
                } else {
                    getLogger().error("Encountered error parsing data file: {}"
                                    , retVal);
                    saveFileAndShowResultDialog(readoutDateTime, true, false);
                }
            }
        }

        @Override
        public void onReadoutProgressUpdated() {
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent()
                    .getExtras().getParcelable("device");
            // Download progress is computed from the action for this model.
            final int percentage = readoutAction.calculateProgress(hobo
                    .getModelNumber());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadoutProgress readoutProgress = (ReadoutProgress) getFragmentManager()
                            .findFragmentByTag("readout_progress");
                    if (readoutProgress != null) {
                        readoutProgress.updateProgress(percentage);
                    } else {
                        Log.w("onReadoutProgressUpdate", "NULL dialog");
                    }
                }
            });
        }

        @Override
        public void onBlockComplete(byte[] response) {
            // Required method, but not needed
        }

        /**
         * Unsubscribes from both sources and restarts keep-alive. It does not change readingOut.
         */
        @Override
        public void onReadoutCanceled() {
            gattManager
                    .unsubscribeFromReadoutProgress(ConnectedActivity.this.progressListener);
            if (null != theParser) {
                theParser
                        .unsubscribeFromParsingProgress(ConnectedActivity.this.progressListener);
            }
            resumeConnectedBehaviors();
        }

        @Override
        public void onStatus64Updated(LoggerStatus status, String modelNumber) {
            // Status read during the readout replaces latestStatus, which the start/stop and
            // configure checks use.
            latestStatus = status;
        }
    };

    public class BottomBarReturnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
    }

    /**
     * Non-cancelable progress dialog for both firmware phases. messageId keeps the last text so a
     * recreated dialog shows it, and callers set the Gatt reference each time. Non-uber models get
     * a Cancel button that asks the manager to cancel once and is then hidden.
     */
    public static final class FirmwareUpdateDialogFragment extends DialogFragment {
        private boolean cancelling = false;
        private int messageId = R.string.initializing;
        private Gatt gattManager;

        public FirmwareUpdateDialogFragment() {
        }

        public void setGattManager(Gatt gattManager) {
            this.gattManager = gattManager;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setTitle(getString(R.string.updating_firmware));
            dialog.setMessage(getString(messageId));
            dialog.setIndeterminate(true);
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            ConnectedActivity theActivity = ConnectedActivity.class.cast(getActivity());

            if (!OnsetUtil.isUberDevice(theActivity.hobo.getModelNumber())) {
                // The button is added without a listener, and its click is handled in onShow, so a
                // tap does not close the dialog automatically.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        (DialogInterface.OnClickListener) null);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        final Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // gattManager is null until setGattManager is called, so early
                                // taps do nothing, and cancelling stops a second request.
                                if (gattManager != null && !FirmwareUpdateDialogFragment.this.cancelling) {
                                    gattManager.cancelFirmwareUpdate();
                                    dialog.setProgress(0);
                                    dialog.setMessage(getString(R.string.cancelling));
                                    b.setEnabled(false);
                                    b.setVisibility(View.GONE);
                                    dialog.setIndeterminate(true);
                                    FirmwareUpdateDialogFragment.this.cancelling = true;
                                }
                            }
                        });
                    }
                });
            }

            return dialog;
        }

        /**
         * Sets the bar to full and shows the success text. It does nothing when no dialog exists.
         */
        public void setSuccess() {
            final ProgressDialog dialog = (ProgressDialog) this.getDialog();
            if (dialog != null) {
                dialog.setProgress(100);
                dialog.setMessage(this.getString(R.string.firmware_update_successful));
            }

        }

        public void setPicUpdateProgress(final double percentComplete) {
            this.updateProgress(percentComplete, R.string.writing_sensor_firmware, R.string.preparing_sensor_firmware);
        }

        public void setRadioUpdateProgress(final double percentComplete) {
            this.updateProgress(percentComplete, R.string.writing_radio_firmware, R.string.preparing_radio_firmware);
        }

        public void setRadioComplete() {
            final ProgressDialog dialog = (ProgressDialog) this.getDialog();
            final Activity activity = this.getActivity();
            if (dialog != null && activity != null) {
                dialog.setIndeterminate(true);
                dialog.setProgress(0);
                dialog.setTitle(activity.getString(R.string.radio_update_complete_title));
                dialog.setMessage(activity.getString(R.string.radio_update_complete_message));
            }
        }

        /**
         * Ignored after a cancel. Example: 0.42 gives 42% with the writing text; 0.004 truncates
         * to 0 and shows an indeterminate bar with the preparing text.
         */
        private void updateProgress(final double percentComplete, final int writingTitleId, final int preparingTitleId) {
            if (!this.cancelling) {
                final ProgressDialog dialog = (ProgressDialog) this.getDialog();

                final int percent = (int) (100d * percentComplete);

                if (percent > 0) {
                    messageId = writingTitleId;
                    if (dialog != null) {
                        dialog.setIndeterminate(false);
                        dialog.setProgress(percent);
                    }
                } else {
                    messageId = preparingTitleId;
                    if (dialog != null) {
                        dialog.setProgress(0);
                        dialog.setIndeterminate(true);
                    }
                }

                final Activity activity = this.getActivity();

                if (dialog != null && activity != null) {
                    dialog.setMessage(activity.getString(messageId));
                }

            }
        }

        public boolean isCancelled() {
            return this.cancelling;
        }
    }


    /**
     * Live status listener. It turns each value list into header text and a new SensorReadings for
     * each model, and stores it so updateSensorReadingsDisplay can redraw from it. It also handles
     * the alarm state, deferred jobs, signal strength and remote sensor properties.
     */
    private final class UpdateValues implements HoboStatusListener {
        private final ConnectedActivity parentActivity;

        public UpdateValues(final ConnectedActivity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        public void onStatusUpdate(final HoboDevice device, final ArrayList<Number> updatedValues) {
            // A null list is only logged, and nothing on screen changes.
            if (updatedValues != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ParcelableHoboDevice hobo = (ParcelableHoboDevice)getIntent().getExtras().getParcelable("device");
                        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
                        // A new readings object for each update replaces the stored one for this
                        // serial.
                        final SensorReadings sensorReadings = new SensorReadings();

                        switch (Model.valueOf(hobo.getModelNumber())) {
                            case MX2501:
                                updateMX2501Values(updatedValues, sensorReadings, properties);
                                break;
                            case MX2001:
                                updateMX2001Values(updatedValues, sensorReadings, properties);
                                break;
                            case MX2202:
                                updateMX2202Values(updatedValues, sensorReadings, properties);
                                break;
                            case MX2303:
                                updateMX2303Values(updatedValues, sensorReadings, properties);
                                break;
                            case MX1101:
                                updateTempRHValues(updatedValues, sensorReadings, properties, new SensorBatteryType11());
                                break;
                            case MX1102:
                                updateMX1102Values(updatedValues, sensorReadings, properties);
                                break;
                            case MX2204:
                            case MX2203:
                            case MX2201:
                            case MX2205:
                                updateTempValues(updatedValues, sensorReadings, properties, new SensorBatteryType2200());
                                break;
                            case MX100:
                                updateTempValues(updatedValues, sensorReadings, properties, new SensorBatteryType00());
                                break;
                            case MX2304:
                            case MX2305:
                                updateTempValues(updatedValues, sensorReadings, properties, new SensorBatteryType2300());
                                break;
                            case MX2301:
                            case MX2301A:
                            case MX2302:
                            case MX2302A:
                                updateTempRHValues(updatedValues, sensorReadings, properties, new SensorBatteryType2300());
                                break;
                        }

                        // Stored under the serial of the device that reported, which
                        // updateSensorReadingsDisplay reads back.
                        sensorManager.addSensorReadings(device.getSerialNumber(), sensorReadings);
                    }
                });
            } else {
                LOG.warn("updatedValues are NULL");
            }
        }

        /**
         * Index 0 is temperature and index 1 is battery. Each value must be a Double, or the cast
         * throws ClassCastException.
         */
        void updateTempValues(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                              LoggerLaunchProperties properties, BasicBattery basicBattery) {

            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(1);

            // The battery value is also written into the cached launch properties.
            properties.setStartBatteryValue(batteryValue);

            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            // While USB powered, the percentage keeps its last value and is still stored with the
            // readings.
            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);

            headerChannelTwotextView.setVisibility(View.GONE);
            headerChannelThreetextView.setVisibility(View.GONE);
        }

        /**
         * Index 0 is temperature, 1 is humidity and 2 is battery.
         */
        void updateTempRHValues(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties, BasicBattery basicBattery) {
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(2);

            properties.setStartBatteryValue(batteryValue);
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);
            updateHumidity(updatedValues, sensorReadings);

            headerChannelThreetextView.setVisibility(View.GONE);
        }

        /**
         * Index 0 is temperature, 1 humidity, 2 CO2 (an Integer) and 3 battery.
         */
        void updateMX1102Values(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties) {
            SensorBatteryType13 basicBattery = new SensorBatteryType13();
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(3);

            properties.setStartBatteryValue(batteryValue);
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);
            updateHumidity(updatedValues, sensorReadings);
            updateCO2(updatedValues, sensorReadings);
        }

        /**
         * Index 0 is differential pressure (Float), 1 absolute pressure, 2 water temperature, 3
         * battery and 4 water depth (Float).
         */
        void updateMX2001Values(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties) {
            SensorBatteryType11 basicBattery = new SensorBatteryType11();
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(3);

            properties.setStartBatteryValue(batteryValue);

            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateDiffPressure(updatedValues, sensorReadings);
            updateAbsPressure(updatedValues, sensorReadings);
            updateWaterThermistor(updatedValues, sensorReadings);
            updateWaterDepth(updatedValues, sensorReadings);
            updateExtraValues(updatedValues);

            headerChannelThreetextView.setVisibility(View.GONE);
        }

        /**
         * Index 0 is temperature, 1 light and 2 battery. The second channel is made visible for
         * light.
         */
        void updateMX2202Values(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties) {
            SensorBatteryType2200 basicBattery = new SensorBatteryType2200();
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(2);

            properties.setStartBatteryValue(batteryValue);
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);
            updateLight(updatedValues, sensorReadings);

            headerChannelTwotextView.setVisibility(View.VISIBLE);
            headerChannelThreetextView.setVisibility(View.GONE);
        }

        /**
         * Index 0 and 1 are the two temperatures and 2 is battery. updateTemperature fills both
         * channels for this model.
         */
        void updateMX2303Values(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties) {
            SensorBatteryType2300 basicBattery = new SensorBatteryType2300();
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(2);

            properties.setStartBatteryValue(batteryValue);
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);

            headerChannelThreetextView.setVisibility(View.GONE);
        }

        /**
         * Index 0 is temperature, 1 millivolts, 2 pH and 3 battery.
         */
        void updateMX2501Values(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                                LoggerLaunchProperties properties) {
            SensorBatteryType2500 basicBattery = new SensorBatteryType2500();
            int batteryLevel;
            double batteryValue = (Double) updatedValues.get(3);

            properties.setStartBatteryValue(batteryValue);
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);

            updateTemperature(updatedValues, sensorReadings);
            updateMV(updatedValues, sensorReadings);
            updatePH(updatedValues, sensorReadings);
        }

        /**
         * Besides the alarm icon, this callback is where deferred readout, water-parameter and
         * header-restore jobs start. Each flag is cleared before its job, so the job runs once.
         */
        @Override
        public void onAlarmStatusUpdate(final HoboDevice device, final Boolean alarming) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // alarming is unboxed here, so it must not be null.
                    if (alarming) {
                        deviceAlarmStatus.setVisibility(View.VISIBLE);
                    } else {
                        deviceAlarmStatus.setVisibility(View.GONE);
                    }
                    alarmDetected = alarming;
                }
            });
            //Start readout if requested
            if (readoutRequested) {
                // An MX2001 goes through the header check first; other models read out directly.
                readoutRequested = false;
                LOG.info("We have a pending readout requested. Let's start it!");
                if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
                    checkWaterLoggerHeader();
                } else {
                    startReadout();
                }
            }

            //Start update water parameters if requested
            if (updateWaterParamRequested) {
                // Starts the water parameter push put off in configureWaterParameterRows.
                updateWaterParamRequested = false;
                LOG.info("We have a pending update water parameters requested. Let's start it!");
                startUpdateFirmwareWaterParameters();
            }

            //Start restoring the backup header if requested
            if (restoreConfigRequested) {
                // Restores the header only if a backup is still stored.
                restoreConfigRequested = false;
                LOG.info("We have a pending restore header requested. Let's start it!");
                String backupHeader = deviceStore.getBackupHeader(hobo.getSerialNumber());
                if (backupHeader != null && !backupHeader.isEmpty()) {
                    startRestoreHeaderFromBackup(backupHeader);
                }
            }
        }

		/**
		 * Turns the raw RSSI into a signal level, then on the UI thread updates the icon and
		 * enables or disables the firmware row.
		 */
		@Override
		public void onRSSIUpdate(HoboDevice device, final int newRSSI) {
			scaledRSSI = AdPacketHandler.getScaledRSSIValue(newRSSI);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					signal.setImageResource(signalLevels.get(scaledRSSI));
					
					if (scaledRSSI < 2) {	// First two bars or below are for very weak
						lowSignalStrength = true;
						disallowFirmwareUpdate(getString(R.string.fw_low_signal));
					} else {
						lowSignalStrength = false;
						allowFirmwareUpdate();
					}
				}
			});
		}

		@Override
		public void onRemoteSensorStatusUpdate(HoboDevice device,
				RemoteWaterSensorLoggerProperties newStatus) {
			// Stored in propManager, where checkWaterLoggerHeader and the configuration result
			// read it.
			propManager.addRemoteSensorProperties(device.getSerialNumber(), newStatus);
		}

		/**
		 * For an MX2303, both channels are filled and the second temperature is stored last, so
		 * the readings hold index 1.
		 */
		private void updateTemperature(ArrayList<Number> updatedValues, SensorReadings sensorReadings) {
			String tempUnit;
			if (prefManager.getSavedUnits() == ValueUnits.US) {
				tempUnit = getString(R.string.degress_F);
			} else {
				tempUnit = getString(R.string.degress_C);
			}
			// Example: 20.0 stored as is, shown as 68.0 with the Fahrenheit string for US units.
			double scaledTemp = (Double) updatedValues.get(0);
			headerChannelOnetextView.setText (String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(scaledTemp), tempUnit));
			sensorReadings.setScaledTemp(scaledTemp);
			if (Model.valueOf(hobo.getModelNumber()) == Model.MX2303) {
				scaledTemp = (Double) updatedValues.get(1);
				headerChannelTwotextView.setText (String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(scaledTemp), tempUnit));
				sensorReadings.setScaledTemp(scaledTemp);
			}
		}

		/**
		 * In SI mode the value is multiplied before display and storage. Example: 100 becomes
		 * 1076.396 and shows as 1076 lux.
		 */
		private void updateLight(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			String lightUnit = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.lum) : getString(R.string.lux);
					
			double scaledLight = (Double) updatedValues.get(1);
			if (prefManager.getSavedUnits() == ValueUnits.SI) {
				scaledLight *= 10.76396;
			}
			
			headerChannelTwotextView.setText(String.format(getString(R.string.light_format), Math.round(scaledLight), lightUnit));
			sensorReadings.setScaledLight(scaledLight);
		}


		/**
		 * Humidity is shown and stored unconverted, and channel two is made visible.
		 */
		private void updateHumidity(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledRH = (Double) updatedValues.get(1);
			headerChannelTwotextView.setText(String.format(getString(R.string.rh_display_format), scaledRH));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setScaledHumidity(scaledRH);
		}


		private void updateCO2(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			int headerChannelThreetextViewValue = (Integer) updatedValues.get(2);
			headerChannelThreetextView.setText(String.format(getString(R.string.co2_display_format), headerChannelThreetextViewValue));
			headerChannelThreetextView.setVisibility(View.VISIBLE);
			sensorReadings.setRawCO2(headerChannelThreetextViewValue);
		}


		private void updateDiffPressure(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			// Stored as the Float received, with no conversion.
			float scaledDiffPres = (Float) updatedValues.get(0);
			sensorReadings.setScaledDiffPres(scaledDiffPres);
		}


		private void updateAbsPressure(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			// Converted from the saved units to US before storing.
			double scaledAbsPres = (Double) updatedValues.get(1);
			SensorAbsolutePressure absPresSensor = (SensorAbsolutePressure)sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.ABSOLUTE_PRESSURE);
			sensorReadings.setScaledAbsPres(absPresSensor.convertBetweenUnits((float) scaledAbsPres, prefManager.getSavedUnits(), ValueUnits.US));
		}


		/**
		 * The display converts from SI. The stored reading stays SI, and update2001SensorReadings
		 * converts it the same way.
		 */
		private void updateWaterThermistor(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			String tempUnit = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.degress_F) : getString(R.string.degress_C);
			double scaledTemp = (Double) updatedValues.get(2);
			SensorWaterThermistor waterTempSensor = (SensorWaterThermistor) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_THERMISTOR);
			headerChannelOnetextView.setText (String.format(getString(R.string.temp_display_format), waterTempSensor.convertBetweenUnits((float) scaledTemp, ValueUnits.SI, prefManager.getSavedUnits()), tempUnit));
		
			sensorReadings.setScaledTemp(scaledTemp);
		}


		/**
		 * Depth is index 4 and must be a Float. The display converts from SI, and the stored value
		 * stays SI.
		 */
		private void updateWaterDepth(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
					
			String displayUnitWD = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.feet_abrv) : getString(R.string.meters_abrv);
			String DEPTH_DISPLAY_FORMAT = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.water_depth_display_format_us) : getString(R.string.water_depth_display_format_si);
					
			float scaledWaterDepth = (Float) updatedValues.get(4);
			SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
			headerChannelTwotextView.setText(String.format(DEPTH_DISPLAY_FORMAT, waterDepthSensor.convertBetweenUnits(scaledWaterDepth, ValueUnits.SI, prefManager.getSavedUnits()), displayUnitWD));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setScaledWaterDepth(scaledWaterDepth);
		}


		/**
		 * Millivolts are shown with the temperature number format and the millivolt unit.
		 */
		private void updateMV(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledMV = (Double) updatedValues.get(1);
			headerChannelTwotextView.setText(String.format(getString(R.string.temp_display_format), scaledMV, getString(R.string.millivolt_short_name)));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setDeviceScaledMV(scaledMV);
		}


		/**
		 * pH is shown with the temperature number format and the pH unit.
		 */
		private void updatePH(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledPH = (Double) updatedValues.get(2);
			headerChannelThreetextView.setText(String.format(getString(R.string.temp_display_format), scaledPH, getString(R.string.pH_short_name)));
			headerChannelThreetextView.setVisibility(View.VISIBLE);
			sensorReadings.setDeviceScaledPH(scaledPH);
		}
		
		/**
		 * Gives the depth sensor the differential pressure converted from US to saved units and
		 * the water temperature converted from SI to saved units, as a two-element array in that
		 * order.
		 */
		private void updateExtraValues(ArrayList<Number> updatedValues) {
			SensorWaterThermistor waterTempSensor = (SensorWaterThermistor) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_THERMISTOR);
			double waterTemp = (Double) updatedValues.get(2);
			float scaledTemp = waterTempSensor.convertBetweenUnits((float) waterTemp, ValueUnits.SI, prefManager.getSavedUnits());
			SensorDifferentialPressure diffPresSensor = (SensorDifferentialPressure) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE);
			float diffPress = diffPresSensor.convertBetweenUnits((float) (Float)updatedValues.get(0), ValueUnits.US, prefManager.getSavedUnits());
			SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
			waterDepthSensor.setExtraValues(new float[] {diffPress, scaledTemp});
		}
    }

    /**
     * Connection listener for the status read on connect and the downloaded header. Any connect
     * clears the firmware-update state and closes a firmware dialog. A non-null status is cached,
     * sets keepAliveCompleted and reloads the rows.
     */
    private final class UpdateStatus64 implements HoboConnectionListener {
        @Override
        public void onConnect(final HoboDevice device, final BluetoothGatt btGatt, final LoggerStatus newStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FirmwareUpdateDialogFragment firmwareUpdateDialog = (FirmwareUpdateDialogFragment) getFragmentManager().findFragmentByTag("firmware_update");
                    // A connect means any firmware update is over for this screen, so both flags
                    // are cleared.
                    updatingFirmware = false;
                    gattManager.setIsFWUpdating(false);
                    gattManager.stoppHCalibrationCheck();
                    if (firmwareUpdateDialog != null) {
                        reloadDisplayData();
                        firmwareUpdateDialog.dismiss();
                    }
                }
            });
            if (newStatus != null) {
                status64Manager.addStatus(device, newStatus);
                latestStatus = newStatus;
                // Set here. handleReadoutClick uses it to let MX2001 readouts start.
                keepAliveCompleted = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(newStatus.getLoggerStatus(ConnectedActivity.this, Model.valueOf(hobo.getModelNumber())));
                        // isReadOut now follows the logger's status instead of the advertisement.
                        isReadOut = newStatus.isReadOut();

                        final boolean alarmChirpOn = newStatus.isAlarmChirpOn();

                        if (alarmChirpOn) {
                            setClearRowEnabled();
                        } else {
                            setClearRowDisabled();
                        }
                        reloadDisplayData();

                        // Only MX2501 loggers have the calibration row.
                        if (Model.valueOf(hobo.getModelNumber()) == Model.MX2501) {
                            updatePhCalibrationRow();
                        }

                    }
                });
            }
        }

        @Override
        public void onDisconnect(final HoboDevice device) {

        }

		/**
         * Device does not allow access
		 */
        @Override
        public void onAccessDenied(HoboDevice device) {

        }

        @Override
        public void onFailure(HoboDevice device) {

        }

        @Override
        public void onHeaderDownloaded(final HoboDevice device, final LoggerLaunchProperties properties) {
            // Header properties are cached by serial. Later getLaunchProperties calls in this
            // activity read them.
            propManager.addProperties(device.getSerialNumber(), properties);
        }

        @Override
        public void onGattFailure() {
        }
    }

}
