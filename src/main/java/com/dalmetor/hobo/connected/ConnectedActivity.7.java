package com.dalmetor.hobo.connected;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggerUpdateListener;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.rentavan.charts.ChartView;
import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ConnectedActivity extends IdleMonitoringActivity {

    private final static Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

    @SuppressWarnings("unused")
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @Inject
    private Gatt gattManager;

    @Inject
    private KeepConnectionAlive keepAlive;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private DeviceStore deviceStore;

    @Inject
    private FirmwareUtil firmwareUtility;

    @SuppressWarnings("unused")
    @Inject
    private DeviceSensorManager sensorManager;

    @InjectView(R.id.data_file_portrait_mini_chart)
    private ChartView portraitMiniChartView;

    @InjectView(R.id.data_file_landscape_mini_chart)
    private ChartView landscapeMiniChartView;

    @SuppressWarnings("UnusedDeclaration")
    @InjectView(R.id.device_status)
    private TextView status;

    private boolean isUsbPowered = false;

    private boolean isDFUDevice = false;

    private boolean loggedRangeTime;

    private boolean storedRangeTime;

    private boolean readingOut;

    private LoggerReadoutAction readoutAction;

    //UpdateListeners to handle different GATT callbacks
    private final FixHeaderStatus fixHeaderStatus = new FixHeaderStatus();
    private final RestoreConfigStatus restoreStatus = new RestoreConfigStatus();
    private final UpdateWaterParamsStatus updateStatus = new UpdateWaterParamsStatus();

    private boolean restoringConfig = false;


    /**
     * DFU devices get no keep-alive and no session idle timeout; every other device restarts both.
     * Several completion paths end here, so each resumes the same way.
     */
    private void resumeConnectedBehaviors() {
        if(!isDFUDevice) {
            // The injected Gatt must be a GattManager at runtime, since the keep-alive needs the
            // connected Gatt that only that class exposes here; any other implementation fails
            // this cast.
            keepAlive.restartKeepAlive(hobo, ((GattManager) gattManager).getConnectedGatt());
            resetIdleTimer();
        } else {
            stopSessionIdleTimer();
        }
    }

    /**
     * The range flags are reset before both charts are posted to the UI thread. The final argument
     * is true for the portrait chart and false for the landscape one.
     */
    private void generateMiniGraph(LoggerData chartData, DateTime readoutDateTime) {

        storedRangeTime = false;
        loggedRangeTime = false;
        runOnUiThread(new CreateMiniGraph(portraitMiniChartView, chartData, this, readoutDateTime, true));
        runOnUiThread(new CreateMiniGraph(landscapeMiniChartView, chartData, this, readoutDateTime, false));
    }

    /**
     * readoutAction must already be set, or removeListeners throws. Aborting and the cancelled
     * dialog depend on the "readout_progress" fragment still being attached. A second call after
     * it is gone only clears the flag, listeners and timed event.
     */
    public void cancelReadout() {
        readingOut = false;
        readoutAction.removeListeners();
        flurry.endTimedEvent(getString(R.string.Event_Readout_Logger));

        DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("readout_progress");

        // Dismiss before showing the cancelled dialog, so the two never stack.
        if (progress != null) {
            progress.dismiss();
            gattManager.abortReadout();

            ReadoutCanceledDialog dialog = new ReadoutCanceledDialog();
            dialog.show(getFragmentManager(), "canceled_dialog");
        }
    }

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

    public final class UpdateWaterParamsStatus implements LoggerUpdateListener {

        @Override
        public void onUpdateComplete(boolean status) {
            // Unsubscribe first so no further callbacks reach this listener. The reset-parameters
            // flag is cleared whatever the status is.
            gattManager.unsubscribeFromUpdate(updateStatus);

            // Assumes the device has a water depth sensor registered under its serial. A missing
            // one gives null and the next line throws.
            SensorWaterDepth sensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
            sensor.setResetFirmwareParameters(false);

            resumeConnectedBehaviors();
            // The dialog can be gone, for example after the activity was recreated, so null is
            // tolerated.
            UpdateWaterParamsProgress dialog = (UpdateWaterParamsProgress) getFragmentManager().findFragmentByTag("update_params");

            if(dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onNextStep(OnsetCommand.CommandType completedCommandType) {
            //do nothing.
        }
    }

    public final class RestoreConfigStatus implements LoggerUpdateListener {

        @Override
        public void onUpdateComplete(boolean status) {
            gattManager.unsubscribeFromUpdate(restoreStatus);
            // Cleared before ending the session, so restore is not seen as still running. The
            // session ends with RESTORE_CONFIG on success and on failure.
            restoringConfig = false;

            if (status) {
                // The store is opened only around the single removal. A close failure is only
                // printed and does not stop the session from ending.
                deviceStore.open();
                // After a successful write the backup header is no longer needed for this serial.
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

    public final class FixHeaderStatus implements LoggerUpdateListener {
        @Override
        public void onUpdateComplete(boolean status) {
            // The progress dialog is dismissed before branching, so it is closed on both success
            // and failure.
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

                // Readout starts only after the header fix succeeded and its backup was dropped. A
                // failed fix ends the session as a lost connection.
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

    public static final class FixHeaderConfigProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back is a no-op and cancel is disabled, so only code can close this dialog, looking
            // it up by its tag.
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    //do nothing
                }
            };

            dialog.setTitle(R.string.header_fix_title);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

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

    public static final class RestoringConfigProgress extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()) {
                @Override
                public void onBackPressed() {
                    //do nothing
                }
            };

            dialog.setTitle(getString(R.string.water_params_update_restore_title));
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static final class FinalizeDownloadProgress extends DialogFragment {

        /**
         * The message goes into arguments rather than a field, so it survives the fragment being
         * recreated.
         */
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
         * getDialog() is null before onCreateDialog or after teardown. The title is then silently
         * skipped.
         */
        public void setNewTitle(String newTitle) {
            ProgressDialog theDialog = (ProgressDialog) getDialog();

            if(theDialog != null) {
                theDialog.setTitle(newTitle);
            }
        }
    }

    public boolean isUsbPowered() {
        return isUsbPowered;
    }

    public void setUsbPowered(boolean usbPowered) {
        isUsbPowered = usbPowered;
    }

    public static final class ReadoutFailureDialog extends DialogFragment {

        /**
         * Serial and error code are kept in arguments and formatted into readout_failure_msg in
         * that order.
         */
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

    public static final class ReadoutSuccessDialog extends DialogFragment {

        /**
         * The logger label is kept in arguments so a recreated dialog can still show it.
         */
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

    public final static class FirmwareMismatchDialog extends DialogFragment {

        private String message;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(true);
        }

        /**
         * Must be called before the dialog is created. The message lives only in this field and is
         * not in the arguments bundle.
         */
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

    public void showCancelCompleteDialog() {
        FirmwareUpdateCanceledDialog dialog = new FirmwareUpdateCanceledDialog();
        dialog.show(getFragmentManager(), "fw_canceled_dialog");
        // Resumes keep-alive or idle handling once a firmware update is cancelled, as after a
        // successful one.
        resumeConnectedBehaviors();
    }

    public void showSuccessDialog() {

        // Reads the device from the intent extras. This local hides the injected field of the same
        // name.
        ParcelableHoboDevice hobo = getIntent().getExtras().getParcelable("device");

        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        // Compares the firmware version expected for this model with the one the logger reports.
        // On a mismatch the message shows the reported version first, then the expected one.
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
        // Runs after either dialog, so connected behaviour resumes whichever way the version check
        // went.
        resumeConnectedBehaviors();
    }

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
            // Saves the last percentage so onCreateDialog can restore it after recreation.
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
            // A first creation starts at 0.
            if (savedInstanceState == null) {
                currentProgress = 0;
            } else {
                currentProgress = savedInstanceState.getInt("progress");
            }

            String percentageString = getString(R.string.progress_msg, currentProgress);
            // Same wrapping as updateProgress uses, so a recreated dialog shows the same text as a
            // live one. For example, 40 yields the progress_msg text for 40, inside
            // fw_force_readout_message when forced.
            if (getArguments().getBoolean("readoutDueToFirmwareUpdate")) {
                percentageString = getString(R.string.fw_force_readout_message, percentageString);
            }

            readoutDialog.setMessage(percentageString);
            readoutDialog.setTitle(R.string.reading_out_title);
            readoutDialog.setIndeterminate(false);
            readoutDialog.setProgress(currentProgress);
            // Percentages are expected on a 0 to 100 scale; a value of 40 fills 40% of the bar.
            readoutDialog.setMax(100);
            readoutDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back is swallowed by the onBackPressed override, so the Cancel button is the only
            // way out. It runs cancelReadout rather than a bare dismiss.
            readoutDialog.setCancelable(true);
            readoutDialog.setCanceledOnTouchOutside(false);
            readoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectedActivity parent = (ConnectedActivity) getActivity();
                            parent.cancelReadout();
                            // Cancelling also clears the firmware-forced flag on the activity, so
                            // a later readout is not shown as forced by a firmware update.
                            parent.readoutDueToFirmwareUpdate = false;
                        }
                    });

            return readoutDialog;
        }

        public void updateProgress(int percentage) {
            // Stored even when no dialog exists yet, so onSaveInstanceState still saves the latest
            // percentage and a recreated dialog resumes from it.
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
}
