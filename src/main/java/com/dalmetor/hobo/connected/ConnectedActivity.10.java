package com.dalmetor.hobo.connected;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.HoboConnectionListener;
import com.dalmetor.hobo.connect.HoboStatusListener;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorReadings;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType00;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType11;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType13;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2200;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2300;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2500;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Shows a connected logger's live status, battery, alarm state and readings, and runs requested
 * readouts, parameter updates and header restores.
 */
public class ConnectedActivity extends IdleMonitoringActivity {
    private int batteryPercentage;
    private boolean updatingFirmware;

    @InjectView(R.id.device_status) private TextView status;
    @InjectView(R.id.device_alarm_status) private ImageView deviceAlarmStatus;
    @InjectView(R.id.device_battery_level) private ImageView battery;

    @InjectExtra("device") private ParcelableHoboDevice hobo;
    @Inject private Gatt gattManager;
    @Inject private DeviceStatus64Manager status64Manager;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private DeviceSensorManager sensorManager;
    @Inject private DeviceStore deviceStore;

    @InjectView(R.id.headerChannelThreetextView) private TextView headerChannelThreetextView;
    @InjectView(R.id.headerChannelTwotextView) private TextView headerChannelTwotextView;

    private LoggerStatus latestStatus;

    private boolean alarmDetected = false;
    private boolean isReadOut;
    private boolean readoutRequested;
    private boolean updateWaterParamRequested;
    private boolean restoreConfigRequested;
    private boolean keepAliveCompleted = false;

    private final static Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);
    private final static SparseIntArray batteryLevels = new SparseIntArray(10);

    private boolean isUsbPowered;

    /**
     * Non-cancelable progress dialog for firmware updates. It tracks the progress and current
     * message, and adds a cancel button only for models that OnsetUtil.isUberDevice rejects.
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
            // Cancelable is turned off on both the fragment and its dialog, so the back key cannot
            // hide the dialog during an update.
            this.setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setTitle(getString(R.string.updating_firmware));
            dialog.setMessage(getString(messageId));
            dialog.setIndeterminate(true);
            // A max of 100 matches the whole-percent values set by updateProgress.
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Throws ClassCastException if the fragment is attached to any other activity.
            ConnectedActivity theActivity = ConnectedActivity.class.cast(getActivity());

            if (!OnsetUtil.isUberDevice(theActivity.hobo.getModelNumber())) {
                // The listener is null here because ProgressDialog dismisses on any button click.
                // The real handler is set on the button itself in onShow, which keeps the dialog
                // open while the cancel runs.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        (DialogInterface.OnClickListener) null);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        // The button only exists once the dialog is shown, so it cannot be fetched
                        // in onCreateDialog.
                        final Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The cancelling flag sends the cancel request at most once. If
                                // setGattManager was never called, the button does nothing.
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

        public void setSuccess() {
            // getDialog is null when the dialog is not showing, which makes this a no-op.
            final ProgressDialog dialog = (ProgressDialog) this.getDialog();
            if (dialog != null) {
                dialog.setProgress(100);
                dialog.setMessage(this.getString(R.string.firmware_update_successful));
            }

        }

        /**
         * Both progress setters share updateProgress and differ only in their writing and
         * preparing messages.
         */
        public void setPicUpdateProgress(final double percentComplete) {
            this.updateProgress(percentComplete, R.string.writing_sensor_firmware, R.string.preparing_sensor_firmware);
        }

        public void setRadioUpdateProgress(final double percentComplete) {
            this.updateProgress(percentComplete, R.string.writing_radio_firmware, R.string.preparing_radio_firmware);
        }

        /**
         * Puts the dialog back into an indeterminate state with the radio-complete title and
         * message. It needs both the dialog and the activity.
         */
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

        private void updateProgress(final double percentComplete, final int writingTitleId, final int preparingTitleId) {
            // Once a cancel is under way, late progress callbacks are dropped so they cannot
            // overwrite the cancelling message or bring the progress bar back.
            if (!this.cancelling) {
                final ProgressDialog dialog = (ProgressDialog) this.getDialog();

                // percentComplete is a fraction from 0 to 1; for example 0.425 gives 42.
                // Truncation turns anything under 0.01 into 0, which is shown as the preparing
                // phase.
                final int percent = (int) (100d * percentComplete);

                if (percent > 0) {
                    // messageId is kept in a field even while no dialog exists, so onCreateDialog
                    // shows the current phase when the dialog is created again.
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
     * Turns live status values into the battery icon, sensor readings and channel headers, and
     * starts actions that were requested while waiting for an alarm update.
     */
    private final class UpdateValues implements HoboStatusListener {
        private final ConnectedActivity parentActivity;

        public UpdateValues(final ConnectedActivity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        public void onStatusUpdate(final HoboDevice device, final ArrayList<Number> updatedValues) {
            if (updatedValues != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device is read again from the intent extras, not from the injected
                        // field.
                        final ParcelableHoboDevice hobo = (ParcelableHoboDevice)getIntent().getExtras().getParcelable("device");
                        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
                        final SensorReadings sensorReadings = new SensorReadings();

                        // valueOf throws IllegalArgumentException for a model number that is not a
                        // Model name. Models missing from this switch still reach
                        // addSensorReadings, with no readings set.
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

                        sensorManager.addSensorReadings(device.getSerialNumber(), sensorReadings);
                    }
                });
            } else {
                LOG.warn("updatedValues are NULL");
            }
        }

        /**
         * Temperature-only models. Both extra channel headers are hidden.
         */
        void updateTempValues(ArrayList<Number> updatedValues, SensorReadings sensorReadings,
                              LoggerLaunchProperties properties, BasicBattery basicBattery) {

            int batteryLevel;
            // Where the battery reading sits depends on the model. It is index 1 for
            // temperature-only loggers, 2 for temperature/RH loggers, MX2202 and MX2303, and 3 for
            // MX1102, MX2001 and MX2501. The cast fails if the element is not a Double.
            double batteryValue = (Double) updatedValues.get(1);

            properties.setStartBatteryValue(batteryValue);

            // On USB power the icon is left alone and batteryPercentage keeps its last value,
            // which is still reported below. The start battery value is stored either way.
            if (!this.parentActivity.isUsbPowered()) {
                batteryPercentage = basicBattery.getScaledBatteryLevelAsPercentage(batteryValue);
                batteryLevel = BasicBattery.getBatteryLevelIconFromPercentage(batteryPercentage);
                // SparseIntArray.get returns 0 for an icon level with no entry.
                battery.setImageResource(batteryLevels.get(batteryLevel));
            }

            sensorReadings.setBatteryPercentage(batteryPercentage);
            updateTemperature(updatedValues, sensorReadings);

            // The same header views serve every model, so each update method sets the channel
            // headers it needs.
            headerChannelTwotextView.setVisibility(View.GONE);
            headerChannelThreetextView.setVisibility(View.GONE);
        }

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
         * MX2001 also reports differential and absolute pressure, water temperature, depth and
         * extra values.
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

            // Channel two is set visible here because the temperature-only path hides it.
            headerChannelTwotextView.setVisibility(View.VISIBLE);
            headerChannelThreetextView.setVisibility(View.GONE);
        }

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
         * MX2501 reports temperature, mV and pH after the battery value at index 3.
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

        @Override
        public void onAlarmStatusUpdate(final HoboDevice device, final Boolean alarming) {
            // Only the icon and alarmDetected are posted to the UI thread. The pending requests
            // below run at once on the calling thread, before that post has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unboxing throws NullPointerException if alarming is null.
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
                // Each flag is cleared before its action starts, so a request runs on one alarm
                // update only.
                readoutRequested = false;
                LOG.info("We have a pending readout requested. Let's start it!");
                // MX2001 readouts go through checkWaterLoggerHeader instead of starting directly.
                if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
                    checkWaterLoggerHeader();
                } else {
                    startReadout();
                }
            }

            //Start update water parameters if requested
            if (updateWaterParamRequested) {
                updateWaterParamRequested = false;
                LOG.info("We have a pending update water parameters requested. Let's start it!");
                startUpdateFirmwareWaterParameters();
            }

            //Start restoring the backup header if requested
            if (restoreConfigRequested) {
                restoreConfigRequested = false;
                LOG.info("We have a pending restore header requested. Let's start it!");
                String backupHeader = deviceStore.getBackupHeader(hobo.getSerialNumber());
                // A missing or empty backup drops the request silently, since the flag is already
                // cleared.
                if (backupHeader != null && !backupHeader.isEmpty()) {
                    startRestoreHeaderFromBackup(backupHeader);
                }
            }
        }
    }

    /**
     * Handles connects: clears firmware-update state, records the new logger status and refreshes
     * the screen.
     */
    private final class UpdateStatus64 implements HoboConnectionListener {
        @Override
        public void onConnect(final HoboDevice device, final BluetoothGatt btGatt, final LoggerStatus newStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs on every connect, even with no status. It clears the
                    // firmware-update state, and an open update dialog is closed after the display
                    // data is reloaded.
                    final FirmwareUpdateDialogFragment firmwareUpdateDialog = (FirmwareUpdateDialogFragment) getFragmentManager().findFragmentByTag("firmware_update");
                    updatingFirmware = false;
                    gattManager.setIsFWUpdating(false);
                    gattManager.stoppHCalibrationCheck();
                    if (firmwareUpdateDialog != null) {
                        reloadDisplayData();
                        firmwareUpdateDialog.dismiss();
                    }
                }
            });
            // latestStatus and keepAliveCompleted are set on the callback thread, before the UI
            // post below runs.
            if (newStatus != null) {
                status64Manager.addStatus(device, newStatus);
                latestStatus = newStatus;
                keepAliveCompleted = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(newStatus.getLoggerStatus(ConnectedActivity.this, Model.valueOf(hobo.getModelNumber())));
                        isReadOut = newStatus.isReadOut();

                        final boolean alarmChirpOn = newStatus.isAlarmChirpOn();

                        // The clear row is only enabled while the alarm chirp is on.
                        if (alarmChirpOn) {
                            setClearRowEnabled();
                        } else {
                            setClearRowDisabled();
                        }
                        reloadDisplayData();

                        // The pH calibration row is only refreshed for MX2501.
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
            // Stored by serial number; onStatusUpdate reads these properties back through
            // getLaunchProperties.
            propManager.addProperties(device.getSerialNumber(), properties);
        }

        @Override
        public void onGattFailure() {
        }
    }
}
