package com.dalmetor.hobo.connected;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.commands.CommandEraseHeader;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.ChooseCalibrationActivity;
import com.dalmetor.hobo.device.config.ConfigureDeviceActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;

public class ConnectedActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

    /**
     * Indicates whether a GATT session is currently downloading data.
     */
    private boolean readingOut;
    /**
     * Indicates that the system is in the process of updating the firmware.
     */
    private boolean updatingFirmware;
    /**
     * Indicates whether the connected logger is of a DFU type.
     */
    private boolean isDFUDevice;

    // Whether the device has been detected again after the radio reboot
    private boolean mHasDetectedDeviceAfterNordicReboot = false;

    /**
     * The readout action initiated when a readout is in progress. This
     * instance will be {@code null} unless a readout has been started.
     */
    private LoggerReadoutAction readoutAction;

    /**
     * Holds the {@link LoggerStatus} that was retrieved the last time the
     * system read the status register.
     */
    private LoggerStatus latestStatus;

    /**
     * Message shown by the start/stop/pause success dialog; null until set.
     */
    private String startStopPauseMessage;

    /**
     * Stores the percentage of battery currently remaining on the attached
     * device.
     */
    private int batteryPercentage;

    /**
     * Passed to the confirmation dialog along with the battery percentage.
     */
    private boolean isReadOut;


    private boolean readoutDueToFirmwareUpdate = false;


    private final FirmwareProgress firmwareListener = new FirmwareProgress();
    private final FixHeaderStatus fixHeaderStatus = new FixHeaderStatus();

    private boolean updatingRadioFW = false;
    /**
     * Passed to the update-available dialog to warn about a weak signal.
     */
    private boolean lowSignalStrength = false;
    @Inject
    private KeepConnectionAlive keepAlive;
    @Inject
    private Gatt gattManager;
    @Inject
    private FirmwareUtil firmwareUtility;
    @Inject
    private DeviceStore deviceStore;
    @Inject
    private DeviceLaunchPropertyManager propManager;
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    private boolean calibrationStarted = false;

    /**
     * The back button, touch-outside and cancel are all disabled, so the dialog cannot be
     * dismissed while the header is erased and rewritten.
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

    public static final class UpdatePWFailureDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host activity must be a ConnectedActivity, otherwise this cast throws.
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
     * The message travels in the fragment arguments, so it survives the fragment being recreated
     * by the framework.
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
            // Null only if the fragment was not built through create.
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
     * Readout starts only when the coefficients need no fix. Otherwise the header fix is submitted
     * and startReadout is not reached from here.
     */
    private void checkWaterLoggerHeader() {
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        RemoteWaterSensorLoggerProperties remoteSensProperties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
        // check to see if the header requires fixing of the coefficients
        boolean fixHeader = OnsetUtil.headerRequiresCoefficientFix(properties, remoteSensProperties);

        if (fixHeader) {
            getLogger().trace("Header of MX2001 logger {} has bad coefficients, starting header fix.", hobo.getSerialNumber());
            submitWaterLoggerHeaderFix();
        } else {
            getLogger().trace("Header of MX2001 logger {} has proper coefficients, continuing with readout.", hobo.getSerialNumber());
            // Undoes the subscription and updating flag set by submitWaterLoggerHeaderFix, so the
            // readout does not run with the session still marked as updating.
            gattManager.unsubscribeFromUpdate(fixHeaderStatus);
            gattManager.setIsUpdating(false);
            startReadout();
        }
    }

    /**
     * Stops the idle timer and keep-alive, then marks the GATT session as updating, before any
     * command is queued. This keeps either of them from interrupting the erase and write sequence.
     */
    private void submitWaterLoggerHeaderFix() {
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        RemoteWaterSensorLoggerProperties remoteSensProperties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
        stopSessionIdleTimer();
        keepAlive.stopKeepAlive();
        gattManager.setIsUpdating(true);
        gattManager.subscribeToUpdate(fixHeaderStatus);

        FixHeaderConfigProgress dialog = (FixHeaderConfigProgress) getFragmentManager().findFragmentByTag("fixing_header");
        if (dialog == null) {
            FixHeaderConfigProgress dialog1 = new FixHeaderConfigProgress();
            dialog1.show(getFragmentManager(), "fixing_header");
        }
        // update the header with the remote sensor properties
        byte[] updatedHeader = OnsetUtil.updateHeaderWithRemoteSensorProperties(properties.getHeader(), properties, remoteSensProperties);

        // Save the NEW header to the data store in case anything goes wrong
        getLogger().trace("Saving updated header for {} to store.", hobo.getSerialNumber());
        // The new header is saved to the store before the logger's header is erased. If the erase
        // or the writes fail partway, a copy still exists off the logger.
        deviceStore.open();
        deviceStore.backupHeader(hobo.getSerialNumber(), OnsetUtil.bytesToHex(updatedHeader));
        try {
            deviceStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // then write the updated header to the logger
        Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();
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
        StopWarningDialog dialog = new StopWarningDialog();
        dialog.show(getFragmentManager(), "stop_warning");
    }

    /**
     * Executes a display of the Stop/Pause modes dialog.
     */
    private void showStopPauseDialog() {
        StopPauseDialog dialog = new StopPauseDialog();
        dialog.show(getFragmentManager(), "stop_pause");
    }

    /**
     * Handles a click on the firmware update button. The readout is
     * initiated first, flagged so that the firmware update follows it.
     */
    private void handleFirmwareUpdateClick() {
        // Read later by startReadout for the dialog mode, and by saveFileAndShowResultDialog to
        // chain into performFirmwareUpdate instead of the normal connected behaviors.
        readoutDueToFirmwareUpdate = true;
        handleReadoutClick();
    }

    /**
     * Executes the firmware update process. This will subscribe to the firmware
     * status messages, and then start the PIC update if one is available,
     * otherwise the radio update.
     */
    private void performFirmwareUpdate() {
        // Cleared first so that a readout started after this update is not treated as part of it.
        readoutDueToFirmwareUpdate = false;
        gattManager.subscribeToFirmware(firmwareListener);
        // start PIC update before radio update
        if (firmwareUtility.isPICUpdateAvailable()) {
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
        // Without any status read yet, the just-powered flag is passed as false.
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
        gattManager.setIsConfiguring(true);
        // Reads the device again from the intent extras under the same "device" key as the
        // injected field.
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
            startActivityForResult(calibrationChoiceActivity, 7);
        }
    }

    /**
     * Executes the readout process. This will cancel the idle timer, show
     * the readout progress dialog and initiate the readout procedure.
     */
    private void startReadout() {
        // Can be called off the UI thread, e.g. from checkWaterLoggerHeader, so the dialog is
        // shown through runOnUiThread. readingOut and readoutAction are set on the calling thread.
        stopSessionIdleTimer();
        readingOut = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadoutProgress dialog = ReadoutProgress.create(readoutDueToFirmwareUpdate);
                dialog.show(getFragmentManager(), "readout_progress");
                keepAlive.stopKeepAlive();
            }
        });

        // From here readoutAction is non-null. saveFileAndShowResultDialog reads its bytes.
        readoutAction = new LoggerReadoutAction(gattManager);
        readoutAction.initiateReadoutProcedure();
        
        Map<String, String> params = new HashMap<String, String>();
        params.put(
            getString(R.string.Param_Serial_Number),
            String.format(getString(R.string.Param_Serial_Number_Format), hobo.getSerialNumber()));
        // Timed event ended in saveFileAndShowResultDialog.
        flurry.logTimedEventWithParams(getString(R.string.Event_Readout_Logger), params);
    }

    private void startRadioFirmwareUpdate() {
        LOG.warn("STARTING Radio Update....");
        updatingFirmware = true;
        gattManager.setIsFWUpdating(true);

        // Reset on every attempt, so a detection from an earlier attempt is not counted for this
        // one.
        mHasDetectedDeviceAfterNordicReboot = false;

        stopSessionIdleTimer();
        // The normal connection listener is swapped for the firmware one, so the disconnect and
        // reconnect during the radio update go to fwConnectionListener.
        gattManager.unsubscribe(connListener);
        gattManager.subscribe(fwConnectionListener);

        updatingRadioFW = true;

        // display the radio dialog rather than pic dialog
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.warn("SETTING UP FIRMWARE UPDATE DIALOG FRAGMENT");
                // A dialog left by a PIC update is reused rather than stacked. Radio progress is
                // reset to zero either way.
                FirmwareUpdateDialogFragment dialog = (FirmwareUpdateDialogFragment) getFragmentManager().findFragmentByTag("firmware_update");

                if (dialog == null) {
                    dialog = new FirmwareUpdateDialogFragment();
                    dialog.show(getFragmentManager(), "firmware_update");
                }

                dialog.setGattManager(gattManager);
                dialog.setRadioUpdateProgress(0.0);

                keepAlive.stopKeepAlive();
            }
        });

        // DFU devices are recovered through startDFURecovery; all others are sent the bootload
        // command.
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
        // Logged version is the radio image version held by firmwareUtility.
        params.put(getString(R.string.Param_FW_File_Version), Integer.toString(firmwareUtility.version().radio()));
        flurry.logEventWithParams(getString(R.string.Event_FW_Update_Started), params);
    }//startRadioFirmwareUpdate

    /**
     * Executes the prompt to the user indicating that there is a firmware
     * update available for the hobo device.
     */
    private void showFirmwareUpdateDialog() {
        // Only one update-available prompt is shown; a repeat call while it is up does nothing.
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

            // The low-battery flag is true below 40 percent, e.g. 39 gives true and 40 gives
            // false.
            dialog = FirmwareUpdateAvailableDialogFragment.create(updateMessage, batteryPercentage < 40, lowSignalStrength);
            dialog.show(getFragmentManager(), "firmware_update_available");
        }
    }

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

        // ByteBuffer is big-endian by default, so this yields the two bytes {0x00, 0x00}.
        byte[] theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0x0000).array();

        // write "FWUP" at address 0
        gattManager.issueWriteCommand(theWriteAddress, new byte[]{(byte) 0x46, (byte) 0x57, (byte) 0x55, (byte) 0x50});

        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.Param_Serial_Number), hobo.getSerialNumber());
        params.put(getString(R.string.Param_Model_Number), hobo.getModelNumber());
        params.put(getString(R.string.Param_FW_File_Type), "PIC");
        params.put(getString(R.string.Param_FW_File_Version), Integer.toString(firmwareUtility.version().pic()));
        flurry.logEventWithParams(getString(R.string.Event_FW_Update_Started), params);
    }//startPICFirmwareUpdate

    /**
     * Stops the LE scan and connects to the device in DFU mode.
     */
    private void connectToDFUDevice() {
        // Stopping the scan is posted to the UI thread. The connect call below runs right away on
        // the calling thread.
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
        
        // Example: label "Pond" and formatted date "D" give "Pond D.hobo", or "Pond
        // D.corrupted.hobo" when hasError or isCorrupt is set.
        ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());

        String label = OnsetUtil.getFilename(properties);
        String fileReadoutDate = OnsetUtil.getFormattedDate(readoutDateTime,
                                        properties.getTimeZoneOffset());
        String filename;
        if (hasError | isCorrupt) {
            filename = String.format("%s %s.corrupted.hobo", label, fileReadoutDate);
        } else {
            filename = String.format("%s %s.hobo", label, fileReadoutDate);
        }
        
        boolean success;

        try {
        	success = true;

        	File datafileDir = new File(getApplicationContext().getFilesDir(), "datafiles");
        	// The result is ignored; mkdir returns false when the directory already exists, which
        	// is the usual case after the first readout.
        	datafileDir.mkdir();
        	File fileWithinMyDir = new File(datafileDir, filename);

        	// save the file and associated information to the system.
        	String title;
        	// A label equal to the serial number is shown through the serial number format rather
        	// than as a bare label.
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
        	// A null group name is stored as an empty string.
        	String group = (String) Optional.fromNullable(properties.getGroupName()).or("");
        	
        	deviceStore.open();
        	
        	boolean favorite = deviceStore.getFavoriteFlag(hobo);
        	
        	// Errored or corrupt readouts are marked Finished so they are never queued for upload.
        	// Gateway loggers get their own state.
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
        	
        	// Only clean readouts are submitted for upload.
        	if (!hasError && !isCorrupt) {
                OnsetUtil.submitUploadTask(this, readoutMetaData, prefManager);
        	}
        	
        	// also save the remote sensor properties used to launch this
        	if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
        		RemoteWaterSensorLoggerProperties launchedSensorProperties
        			= deviceStore.getLaunchedBottomSensorProperties(hobo.getSerialNumber());
        		if (launchedSensorProperties != null) {
        			readoutStore.recordReadoutBottomSensorProperties(filename, launchedSensorProperties);
        		}
        	}
        	
        	// write the readout bytes to the file
                FileOutputStream outStream = new FileOutputStream(fileWithinMyDir);
                outStream.write(readoutAction.getReadoutDataBytes());
                outStream.close();
        } catch (FileNotFoundException e) {
            getLogger().error("File could not be found", e);
            success = false;
        } catch (IOException e) {
            getLogger().error("Could not save readout file", e);
            success = false;
        }

        if (finalizeStepDialog != null) {
            finalizeStepDialog.dismiss();
        }

        // A corrupt readout without an error or save failure still takes the success path. It is
        // just not counted as unseen.
        if (!success || hasError) {
            ReadoutFailureDialog failureDialog
                = ReadoutFailureDialog.create(properties, 1042);
            failureDialog.show(getFragmentManager(), "failure_dialog");
        } else {
            if (!isCorrupt) {
                // increment the unseen file count
                SharedPreferences settings = getSharedPreferences(
                    getString(R.string.unseen_file_storage),
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Defaults to 0 when no count has been stored yet.
                int currentUnseenCount = settings.getInt(getString(R.string.unseen_file_count), 0);
                editor.putInt(getString(R.string.unseen_file_count), currentUnseenCount + 1);
                editor.commit();
                bottomBar.postInvalidate();
            }
            // Skipped when the readout only precedes a firmware update, so no success dialog sits
            // over the update dialog.
            if (!readoutDueToFirmwareUpdate) {
                ReadoutSuccessDialog successDialog = ReadoutSuccessDialog.create(properties);
                successDialog.show(getFragmentManager(), "success_dialog");
            }
        }

        // Cleared before the firmware update or connected behaviors resume, so they do not see a
        // readout in progress.
        readingOut = false;

        flurry.endTimedEvent(getString(R.string.Event_Readout_Logger));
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
}
