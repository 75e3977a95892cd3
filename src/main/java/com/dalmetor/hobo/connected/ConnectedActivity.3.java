package com.dalmetor.hobo.connected;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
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
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.device.config.ConfigurationOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.utilities.OnsetDialogManager;
import com.rentavan.charts.ChartView;

import org.joda.time.DateTime;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ConnectedActivity extends IdleMonitoringActivity {
    /**
     * Drawables for the battery and signal strength levels
     */
    private static final SparseIntArray batteryLevels = new SparseIntArray(10);
    private static final SparseIntArray signalLevels = new SparseIntArray(7);

    private LoggerReadoutAction readoutAction;
    private ReadoutParser theParser;
    private LoggerStatus latestStatus;
    private String startRange;
    private String endRange;

    /**
     * View Objects Linked With XML
     */
    @InjectView(R.id.configure_hobo)
    private View configure;
    @InjectView(R.id.corrupt_header_section)
    private View corruptHeader;

    @InjectView(R.id.connected_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    @InjectView(R.id.device_group)
    private TextView group;

    @InjectView(R.id.firmware_divider)
    private View firmwareDivider;

    @InjectView(R.id.firmware_update_row)
    private View firmwareUpdateRow;

    @InjectView(R.id.clear_alarm_divider)
    private View clearAlarmDivider;

    @InjectView(R.id.logger_password)
    private View loggerPasswordRow;

    @InjectView(R.id.clear_audible_alarm_row)
    private View clearAudibleAlarmRow;

    @InjectView(R.id.page_logger)
    private View pageLogger;

    @InjectView(R.id.page_divider)
    private View pageDivider;

    @InjectView(R.id.page_label)
    private TextView pageLabel;

    @InjectView(R.id.page_description)
    private TextView pageLoggerDescription;

    @InjectView(R.id.device_label)
    private TextView label;

    @InjectView(R.id.device_serial)
    private TextView serial;

    @InjectView(R.id.device_model)
    private TextView model;

    @InjectView(R.id.logger_password_details)
    private TextView loggerPasswordStatus;

    @InjectView(R.id.readout_data)
    private View readoutData;

    @InjectView(R.id.recover_hobo)
    private View recoverHobo;

    @InjectView(R.id.connected_readout_divider)
    private View connectedReadoutDivider;

    @InjectView(R.id.details_divider)
    private View detailsDivider;

    @InjectView(R.id.see_details)
    private View showDetails;
    @InjectView(R.id.start_stop_row)
    private View startStopRow;
    @InjectView(R.id.start_stop_divider)
    private View startStopDivider;
    @InjectView(R.id.device_status)
    private TextView status;

    @InjectView(R.id.device_memory)
    private TextView memoryUsed;

    @Inject
    private LoggerDataManager loggerDataManager;

    /**
     * The hobo passed to this activity by the device list or advertisements.
     */
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @InjectView(R.id.data_file_portrait_mini_chart)
    private ChartView portraitMiniChartView;
    @InjectView(R.id.data_file_landscape_mini_chart)
    private ChartView landscapeMiniChartView;

    private FinalizeDownloadProgress finalizeStepDialog;

    /**
     * Stores whether the hobo is readout mode or not.
     */
    private boolean isReadOut;

    private boolean isPagingLogger;

    private boolean deviceIsLocked;

    @Inject
    private DeviceAdvertisementManager adManager;

    @Inject
    private DeviceStore deviceStore;
    @Inject
    private GroupStore groupStore;
    @Inject
    private DeviceStatus64Manager status64Manager;
    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private FirmwareUtil firmwareUtility;
    @Inject
    private ConfigurationOptions options;
    @Inject
    private Gatt gattManager;

    @InjectView(R.id.device_favorite_status)
    private ImageView favorite;
    @InjectView(R.id.device_lock_status)
    private ImageView lock;
    @InjectView(R.id.device_battery_level)
    private ImageView battery;
    @InjectView(R.id.device_signal_strength)
    private ImageView signal;
    @InjectView(R.id.device_alarm_status)
    private ImageView deviceAlarmStatus;

    private boolean isFavorite;

    private boolean readingOut;
    private boolean storedConnectTime;
    private boolean restoreConfigRequested;
    private boolean readoutRequested;
    private boolean isUsbPowered;
    private boolean isDFUDevice;
    private int scaledRSSI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connected_hobo);

        // Create custom action bar
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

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

        TextView menu = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.cell_devices);
        // INVISIBLE rather than GONE keeps the space of the hidden menu, so the title keeps its
        // place in the bar.
        menu.setVisibility(View.INVISIBLE);

        // DISPLAY_SHOW_CUSTOM replaces the other display flags, so home-as-up is enabled
        // afterwards.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The device store must be open before the group name, connection and favorite flag are
        // read or written below.
        deviceStore.open();

        loggerDataManager.addSensorProperties(hobo.getSerialNumber(), null);

        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        Advertisement advertisement = adManager.getAdvertisement(hobo);
        // Class.cast passes null through as null and throws if the advertisement is some other
        // type.
        LoggerAdvertisement loggerAdvertisement = LoggerAdvertisement.class.cast(advertisement);

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
        bottomBar.setDeviceListButtonListener(new BottomBarReturnOnClickListener());

        portraitMiniChartView.setVisibility(View.INVISIBLE);
        landscapeMiniChartView.setVisibility(View.INVISIBLE);

        // Both ranges start empty until a readout supplies them.
        startRange = getString(R.string.empty);
        endRange = getString(R.string.empty);

        // On recreation the flags are restored so that one-time dialogs, warnings and requests are
        // not repeated. On a fresh start the Gatt flags and subscriptions are reset so that no
        // state carries over from an earlier connection.
        if (savedInstanceState != null) {
            storedConnectTime = savedInstanceState.getBoolean("storedConnection");
            readingOut = savedInstanceState.getBoolean("readingOut");
            batteryWarningShown = savedInstanceState.getBoolean("batteryWarningShown");
            firmwareUpdateShown = savedInstanceState.getBoolean("updateFirmwareShown");
            recoveryModeShown = savedInstanceState.getBoolean("recoveryModeShown");
            lowSignalStrength = savedInstanceState.getBoolean("lowSignalStrength");
            updatingFirmware = savedInstanceState.getBoolean("updatingFirmware");
            scaledRSSI = savedInstanceState.getInt("scaledRSSI");
            // The injected Gatt must be a GattManager, or these casts throw. The readout action
            // and parser are taken from it, so an in-progress readout survives recreating the
            // activity.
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
            scaledRSSI = advertisement.getDeviceScaledSignalStrength();
            storedConnectTime = false;
            readoutRequested = false;
            updateWaterParamRequested = false;
            restoreConfigRequested = false;
            keepAliveCompleted = false;
            gattManager.setIsConfiguring(false);
            gattManager.setIsUpdating(false);
            gattManager.unsubscribeFromAllUpdate();
            isDFUDevice = advertisement.getIsDFUDevice();
        }

        int activeText = getResources().getColor(R.color.active_device);
        String propertiesLabel;

        // A device in DFU mode offers only recovery. Every logger action row is hidden, and the
        // lock, battery and signal icons are set to fixed values.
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
            battery.setImageResource(batteryLevels.get(10));
            favorite.setVisibility(View.VISIBLE);
            signal.setImageResource(signalLevels.get(0));
            deviceAlarmStatus.setVisibility(View.VISIBLE);

            recoverHobo.setVisibility(View.VISIBLE);
            recoverHobo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Radio firmware recovery starts only when the utility reports an update for
                    // this model with both versions passed as zero.
                    if (firmwareUtility.isFirmwareUpdateAvailable((short) 0, (short) 0, hobo.getModelNumber())) {
                        startRadioFirmwareUpdate();
                    }
                }
            });

            propertiesLabel = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());

            // recoveryModeShown is restored from the saved state, so the recovery dialog appears
            // only once per connection and not again after rotation.
            if (!recoveryModeShown) {
                recoveryModeShown = true;

                // An existing fragment with this tag is reused, so a dialog already on screen is
                // not duplicated.
                DFURecoveryDialog dfuRecoveryDialog = (DFURecoveryDialog) getFragmentManager().findFragmentByTag("dfu_recovery_dialog");

                if (dfuRecoveryDialog == null) {
                    dfuRecoveryDialog = new DFURecoveryDialog();
                }

                dfuRecoveryDialog.show(getFragmentManager(), "dfu_recovery_dialog");
            }
        } else {
            // Sensors are reset before the intervals are set, so the options describe this logger
            // and not the previously connected one.
            options.resetSensors();
            options.setIntervals(properties.getLoggingIntervals());

            /** If the device isn't in DFU mode, no recovery needed. Also assigning button now that we know this isn't in DFU mode. */
            recoverHobo.setVisibility(View.GONE);
            firmwareUpdateRow.setOnClickListener(getFWUpdateClickListener());

            if (finalizeStepDialog != null) {
                finalizeStepDialog.dismiss();
            }

            if (loggerAdvertisement != null) {
                isReadOut = loggerAdvertisement.isReadOut();

                // On a fresh start the alarm icon follows the advertisement. After recreation it
                // follows the saved alarmDetected flag.
                if (savedInstanceState == null) {
                    if (loggerAdvertisement.isDeviceAlarming()) {
                        deviceAlarmStatus.setVisibility(View.VISIBLE);
                    } else {
                        deviceAlarmStatus.setVisibility(View.GONE);
                    }
                } else {
                    deviceAlarmStatus.setVisibility(alarmDetected ? View.VISIBLE : View.GONE);
                }

                setUsbPowered(loggerAdvertisement.isUsbPowered());

                // A USB-powered logger shows the USB icon instead of a battery level.
                if (isUsbPowered) {
                    battery.setImageResource(R.drawable.usb_powered);
                }
            } else { //We need to go in readout if there's not a logger advertisement
                isReadOut = true;
                setUsbPowered(false);
            }

            startStopRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleStartStopRowClick();
                }
            });

            latestStatus = status64Manager.getStatus(hobo);

            lock.setImageResource(advertisement.isDeviceLocked() ? R.drawable.locked : R.drawable.unlocked);

            /** Grab the group name from the launch properties */
            String hoboGroup = Optional.fromNullable(properties.getGroupName()).or(getString(R.string.empty));

            /** Save this group name to the datastore */
            deviceStore.updateGroupName(hobo, hoboGroup);

            // The group store must be open before the group lookup.
            groupStore.open();

            // An empty group name never creates a group, and an existing group is not created
            // again.
            if (!hoboGroup.isEmpty() && !groupStore.doesGroupExist(hoboGroup)) {
                groupStore.createNewGroup(hoboGroup);
            }

            // With no group name, the group line is removed from the layout.
            if (hoboGroup.isEmpty()) {
                group.setVisibility(View.GONE);
            } else {
                group.setVisibility(View.VISIBLE);
                group.setText(hoboGroup);
                group.setTextColor(activeText);
            }

            // A label that equals the serial number is shown in the formatted serial style, the
            // same as for DFU devices.
            if (properties.getLoggerLabel().equals(hobo.getSerialNumber())) {
                propertiesLabel = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());
            } else {
                propertiesLabel = properties.getLoggerLabel();
            }

            // A NaN latitude or longitude is recorded as 0.
            double locationLat = Double.isNaN(properties.getLocationLatitude()) ? 0 : properties.getLocationLatitude();
            double locationLong = Double.isNaN(properties.getLocationLongitude()) ? 0 : properties.getLocationLongitude();

            deviceStore.recordConnection(hobo, propertiesLabel, locationLat, locationLong, properties.getFirmwareVersionString());

            // storedConnectTime is also restored, so the last connect time is written once per
            // connection rather than on every recreation.
            if (!storedConnectTime) {
                storedConnectTime = true;
                deviceStore.updateLastConnectTime(hobo);
            }

            status.setText(hobo.getDeviceStatus(this));
            status.setTextColor(activeText);

            // SparseIntArray.get returns 0 for a key that has no entry, so a scaled RSSI outside
            // the filled keys gives resource 0.
            signal.setImageResource(signalLevels.get(scaledRSSI));

            /** update the favorite flag **/
            isFavorite = deviceStore.getFavoriteFlag(hobo);

            /** Set visibility */
            favorite.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);

            updateSensorReadingsDisplay();

            memoryUsed.setTextColor(activeText);

            clearAudibleAlarmRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChirping();
                    gattManager.clearAudibleAlarm(acResult);
                }
            });

            // The lock state is kept so the password screen knows whether the logger was locked.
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

                    // The password screen returns its result under request code 25.
                    startActivityForResult(setPassword, 25);
                }
            });

            corruptHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChirping();
                    startActivity(new Intent(ConnectedActivity.this, CorruptedHeaderActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            configure.setOnClickListener((v) -> {
                // A removed sensor shows placeholder readings
                if (headerChannelTwotextView.getText().toString().contains("-888.888") || headerChannelOnetextView.getText().toString().contains("-888.88")) {
                    SensorRemovedWarning dialog = new SensorRemovedWarning();
                    dialog.show(getFragmentManager(), "sensor_removed");
                } else {
                    stopChirping();

                    LoggerLaunchProperties latestProperties = propManager.getLaunchProperties(hobo.getSerialNumber());

                    // MX2501 loggers whose pH calibration is more than 7 days old are offered
                    // calibration before configuring. For example, a calibration 10 days ago shows
                    // the dialog, and one 3 days ago does not. With no status, this check is
                    // skipped.
                    if (Model.valueOf(hobo.getModelNumber()) == Model.MX2501 && latestStatus != null
                            && DateTime.now().minusDays(7).isAfter(latestStatus.getPhCalibration().getCalibrationDate())) {
                        OnsetDialogManager.DefaultQuestionDialogFragment calDialog = (OnsetDialogManager.DefaultQuestionDialogFragment)
                                dialogManager.getQuestionDialog(getString(R.string.pH_calibration_expired_title),
                                        getString(R.string.pH_calibration_expired_configuration_confirmation),
                                        getString(R.string.configure),
                                        getString(R.string.ph_calibrate));


                        // The two subscriptions split the one selection stream: a positive answer
                        // starts configuration and a negative answer starts pH calibration.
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
                        // Reached when the header is still default, or when all of these hold: the
                        // logger was not just powered (or there is no status), it is in readout or
                        // its header is corrupt, it is in readout or its data is corrupt, and the
                        // battery is at least 40 percent. Because && binds tighter than ||, a
                        // default header skips every other check. Any other case asks for
                        // confirmation first.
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
                        handleReadoutClick();
                    }
                }
            });
            showDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flurry.logBasicEvent(getString(R.string.Event_Full_Status_Details));

                    stopChirping();

                    Intent openDetailsActivity = new Intent(ConnectedActivity.this, DetailedStatusActivity.class);
                    openDetailsActivity.putExtra("device", hobo);
                    startActivity(openDetailsActivity);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            // MX2001 loggers have no paging row.
            if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
                pageLogger.setVisibility(View.GONE);
                pageDivider.setVisibility(View.GONE);
            } else {
                // Press and hold pages the logger. On press, any pending page task is removed
                // before a new one is posted 100 ms later, so at most one is queued. On release or
                // cancel, the pending task is dropped and chirping stops. The listener returns
                // true so that it keeps receiving events after ACTION_DOWN, including the release.
                pageLogger.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int eAction = event.getAction();

                        //on press
                        if (eAction == MotionEvent.ACTION_DOWN && !isPagingLogger) {
                            mHandler.removeCallbacks(mPageTask);
                            isPagingLogger = true;
                            mHandler.postDelayed(mPageTask, 100L);
                        }
                        //on release
                        if ((eAction == MotionEvent.ACTION_UP || eAction == MotionEvent.ACTION_CANCEL) &&
                                isPagingLogger) {
                            stopChirping();
                            mHandler.removeCallbacks(mPageTask);
                        }
                        return true;
                    }
                });
            }

            Model model = Model.valueOf(hobo.getModelNumber());

            // Models other than MX2001, MX1101 and MX1102 relabel the paging row as LED paging.
            if (model != Model.MX2001 && model != Model.MX1101 && model != Model.MX1102) {
                pageLabel.setText(R.string.page_led);
                pageLoggerDescription.setText(R.string.page_led_details);
            }
        }

        // propertiesLabel is set on both the DFU and the normal branch before it is used here.
        label.setText(propertiesLabel);
        label.setTextColor(activeText);

        serial.setText(String.format(getString(R.string.serial_number_format), hobo.getSerialNumber()));
        serial.setTextColor(activeText);

        model.setText(hobo.getModelNumber());
        model.setTextColor(activeText);
    }
}
