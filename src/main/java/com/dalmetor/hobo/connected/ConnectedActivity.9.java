package com.dalmetor.hobo.connected;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.ReadoutListener;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.UserPreferences;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;

public class ConnectedActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);
    private final Handler mHandler = new Handler();
    private boolean updatingFirmware;

    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @Inject
    private DeviceStore deviceStore;

    @Inject
    private LoggerDataManager loggerDataManager;

    @Inject
    private DeviceSensorManager sensorManager;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private UserPreferences prefManager;

    @Inject
    private Gatt gattManager;

    @Inject
    private FirmwareUtil firmwareUtility;

    private LoggerStatus latestStatus;
    private LoggerReadoutAction readoutAction;
    private ReadoutParser theParser;

    private final ReadoutProgressUpdated progressListener = new ReadoutProgressUpdated();
    private FinalizeDownloadProgress finalizeStepDialog;
    private boolean updatingRadioFW = false;
    private boolean fromCancel;

    public static final class UpdateSuccessDialog extends DialogFragment {
        public static UpdateSuccessDialog create(String serialNumber) {
            UpdateSuccessDialog dialog = new UpdateSuccessDialog();

            Bundle args = new Bundle();
            args.putString("serial", serialNumber);
            dialog.setArguments(args);

            return dialog;
        }

        /**
         * The serial number comes from the arguments bundle, so it survives the dialog being
         * recreated.
         */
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
            // Not cancelable, so it can only be closed with the OK button.
            dialog.setCancelable(false);

            return dialog;
        }
    }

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

        /**
         * Low battery takes precedence over low signal. Either one replaces the supplied message
         * and leaves only an OK button, so the update cannot be started from this dialog.
         */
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
                // Assumes the host activity is a ConnectedActivity. Any other host fails the cast.
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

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
     * A failed chirp-clear command is ignored. Only success disables the clear row and shows the
     * dialog, and that is done on the UI thread.
     */
    private final class AlarmChirpResult implements AlarmChirpResponse {
        @Override
        public void onCommandCompleted(boolean success) {
            if (success) {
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

    private final class StartStopResult implements StartStopLoggerResponse {
        @Override
        public void onCommandCompleted(boolean success) {
            if (success) {
                // On success, normal behavior is resumed before the data is reloaded and the
                // result dialog is shown. On failure nothing happens.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // update Connected screen
                        resumeConnectedBehaviors();
                        reloadDisplayData();
                        showStartStopPauseSuccessDialog();
                    }
                });
            }

        }

    }

    private final class FirmwareProgress implements FirmwareProcessListener {

        private int failedAttempts = 0;

        @Override
        public void onDFUDisconnect(final boolean isCancelling, final boolean fwComplete, final HoboDevice device, final int status, final boolean isFirstAttempt) {

            // A failure on the first connection attempt is retried at most twice: failedAttempts
            // goes 0 to 1 to 2, and a third first-attempt failure does nothing. The count is never
            // reset, so it covers the whole life of this listener.
            if (isFirstAttempt) {
                // failed to connect, first. Will retry if possible.
                if (failedAttempts < 2) {
                    failedAttempts++;

                    // Waits one second on the calling thread, then posts the reconnect to
                    // mHandler, which belongs to the thread that created the activity. If the
                    // sleep is interrupted, no reconnect is posted, but the attempt has already
                    // been counted.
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
                // Any later disconnect ends the radio update phase. Whether it came from a cancel
                // is kept in fromCancel.
                updatingRadioFW = false;
                fromCancel = isCancelling;

                // A cancel or a finished update is expected here. Only a completed update moves
                // the dialog to its radio-complete state; a plain cancel leaves the dialog alone.
                if (fromCancel || fwComplete) {
                    // disconnected after a cancel or a completed update
                    if (fwComplete) {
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
                    // Neither cancelled nor complete counts as a radio firmware failure. It is
                    // logged with serial, model and file type, and the session ends with
                    // FW_FAILURE.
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

        @Override
        public void onPICUpdateProgress(double value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is looked up by tag on every update, so a recreated dialog still
                    // gets progress. If no dialog is showing, the update is dropped. The gatt
                    // manager is handed over again before each update.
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

                    // On failure, a cancel from the dialog is not logged as a failure. complete()
                    // runs on a new thread because it sleeps and then posts more work to the UI
                    // thread.
                    if (!success) {
                        FirmwareUpdateDialogFragment firmwareUpdateDialog =
                                (FirmwareUpdateDialogFragment) getFragmentManager()
                                        .findFragmentByTag("firmware_update");

                        boolean isCancelled = false;

                        if (firmwareUpdateDialog != null) {
                            isCancelled = firmwareUpdateDialog.isCancelled();
                        }

                        // The anonymous Runnable can only capture an effectively final local,
                        // hence the copy.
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

                    // A cancelled PIC update logs no event. Otherwise the event is Completed or
                    // Failed, depending on success.
                    if (!isCancelled) {
                        flurry.logEventWithParams(getString(success ? R.string.Event_FW_Update_Completed : R.string.Event_FW_Update_Failed), params);
                    }

                    final boolean cancelledRef = isCancelled;

                    // The radio update is chained after the PIC update only when one is available
                    // and the user did not cancel. This happens whether or not the PIC step
                    // succeeded. Otherwise the whole update finishes here. This runs off the UI
                    // thread because complete() blocks for a second.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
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
         * Finishes a firmware update. It must not run on the UI thread: it sleeps, and the UI work
         * it posts would otherwise wait until it returns. The steps run in order: clear the update
         * flags, reload the display and mark the dialog successful, wait a second, resume normal
         * behavior, dismiss the dialog, store the new firmware version, then show the result
         * dialogs.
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

            // Leaves the success state of the dialog on screen for about a second before the
            // dialog is dismissed below.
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

            // The firmware version saved to the device store is read back from the launch
            // properties for this serial number.
            String FWString = propManager.getLaunchProperties(hobo.getSerialNumber()).getFirmwareVersionString();
            getLogger().debug("New FW String: " + FWString);
            deviceStore.updateFirmware(hobo, FWString);

            // These two checks are independent. A cancelled run and a successful run would each
            // show their own dialog.
            if (wasCancelled) {
                // firmware update cancelled case
                showCancelCompleteDialog();
            }

            if (success) {
                showSuccessDialog();
            }
        }

        /**
         * Once the PIC write has been issued, the stored data is marked corrupt before the
         * boot-load command is sent. A later readout then takes the corrupt-data branch in
         * onByteDownloadComplete instead of parsing.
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

    private final class ReadoutProgressUpdated implements ReadoutListener {

        private DateTime readoutDateTime;

        public ReadoutProgressUpdated() {

        }

        @Override
        public void onVerifyProgressUpdated() {
            // Reads theParser, which is only set in onByteDownloadComplete, so verify progress
            // must not arrive before then. The percentage is computed on the calling thread, and
            // only the dialog update is posted to the UI thread.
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

            // The download dialog is replaced by the verifying dialog before parsing begins.
            DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("readout_progress");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // now show the Verifying Download dialog

            finalizeStepDialog = FinalizeDownloadProgress.create(getString(R.string.verifying_data_title));
            finalizeStepDialog.show(getFragmentManager(),
                    "verifying_data");

            // This local shadows the injected field and is read from the same "device" extra.
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent()
                    .getExtras().getParcelable("device");

            LoggerLaunchProperties theProperties = propManager
                    .getLaunchProperties(hobo.getSerialNumber());

            theParser = new ReadoutParser(readoutAction.getReadoutDataBytes(),
                    sensorManager, propManager,
                    hobo.getSerialNumber(), hobo.getModelNumber(), prefManager,
                    deviceStore, loggerDataManager, ConnectedActivity.this);
            // Subscribing the shared progressListener routes parser progress into
            // onVerifyProgressUpdated.
            theParser.subscribeToParsingProgress(progressListener);

            // The readout time uses the device's default time zone and is used for both the saved
            // file and the mini graph.
            readoutDateTime = new DateTime(
                    DateTimeZone.forTimeZone(TimeZone.getDefault()));

            // Corrupt header or data skips parsing entirely. The file is still saved, with the
            // corrupt flag set.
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
                    // The mini graph is only built from data that parsed with status 0.
                    generateMiniGraph(theData, readoutDateTime);

                    saveFileAndShowResultDialog(readoutDateTime, false, false);
                } else {
                    getLogger().error("Encountered error parsing data file: {}"
                                    , retVal);
                    // A nonzero parse status still saves the file, but with the error flag set.
                    saveFileAndShowResultDialog(readoutDateTime, true, false);
                }
            }
        }

        @Override
        public void onReadoutProgressUpdated() {
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent()
                    .getExtras().getParcelable("device");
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

        @Override
        public void onReadoutCanceled() {
            // Unsubscribes from both sources. The parser is null if the cancel comes before the
            // byte download has finished.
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
            // Only the most recent status is kept. Each update replaces the one before.
            latestStatus = status;
        }
    };

    public class BottomBarReturnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The slide transition is applied after the back press so that leaving this screen
            // uses the left-to-right animation.
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
    }

}
