package com.dalmetor.hobo.connected;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.CommandEraseHeader;
import com.dalmetor.hobo.commands.CommandSetWaterParams;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.config.WaterParametersActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Screen for a logger that is currently connected. It rebuilds its rows from stored launch
 * properties and the latest status on every activity result, and it drives the header restore and
 * water parameter updates over the GATT connection.
 */
public class ConnectedActivity extends IdleMonitoringActivity {

	@InjectView(R.id.clear_audible_alarm_label)
	private TextView clearAudibleAlarmLabel;
	@InjectView(R.id.clear_audible_alarm_sublabel)
	private TextView clearAudibleAlarmSubLabel;
	@InjectView(R.id.clear_audible_alarm_row)
	private View clearAudibleAlarmRow;
	@InjectView(R.id.clear_alarm_divider)
	private View clearAlarmDivider;

	@InjectView(R.id.start_stop_row)
	private View startStopRow;
	@InjectView(R.id.start_stop_divider)
	private View startStopDivider;

	@InjectView(R.id.corrupt_header_section)
	private View corruptHeader;
	
	@InjectView(R.id.readout_label)
	private TextView readoutLabel;
	@InjectView(R.id.readout_sublabel)
	private TextView readoutSublabel;
	@InjectView(R.id.readout_data)
	private View readoutData;

	@InjectView(R.id.connected_reference_water_level_row)
	private View referenceWaterLevelRow;
	@InjectView(R.id.connected_reference_water_level_value)
	private TextView referenceWaterLevelValue;
	@InjectView(R.id.connected_reference_water_level_divider)
	private View referenceWaterLevelDivider;
	
	@InjectView(R.id.connected_water_density_row)
	private View waterDensityRow;
	@InjectView(R.id.connected_water_density_value)
	private TextView waterDensityValue;
	@InjectView(R.id.connected_water_density_divider)
	private View waterDensityDivider;

	@InjectView(R.id.device_favorite_status)
	private ImageView favorite;
	@InjectView(R.id.device_lock_status)
	private ImageView lock;
	@InjectView(R.id.device_label)
	private TextView label;
	@InjectView(R.id.device_group)
	private TextView group;
	@InjectView(R.id.device_status)
	private TextView status;
	@InjectView(R.id.logger_password_details)
	private TextView loggerPasswordStatus;
	@InjectView(R.id.page_logger)
	private View pageLogger;

	@InjectView(R.id.firmware_update_row)
	private View firmwareUpdateRow;
	@InjectView(R.id.firmware_update_sublabel)
	private TextView firmwareSublabel;
	@InjectView(R.id.firmware_divider)
	private View firmwareDivider;
	
	@Inject private DeviceStore deviceStore;
	
	@InjectExtra("device")
    private ParcelableHoboDevice hobo;
	
	@Inject private DeviceLaunchPropertyManager propManager;
	@Inject private DeviceStatus64Manager status64Manager;
	@Inject private DeviceSensorManager sensorManager;

	@Inject private DialogManager dialogManager;
	
	@Inject private LoggerDataManager loggerDataManager;
	@Inject private FirmwareUtil firmwareUtility;
	
	@Inject private KeepConnectionAlive keepAlive;
	
	@Inject private Gatt gattManager;
	
	/**
	 * Listeners passed to gattManager.subscribeToUpdate, one for the header restore and one for
	 * the water parameter update.
	 */
	private final RestoreConfigStatus restoreStatus = new RestoreConfigStatus();
	private final UpdateWaterParamsStatus updateStatus = new UpdateWaterParamsStatus();
	
	private boolean deviceIsLocked;
	private boolean isFavorite;
	private LoggerStatus latestStatus;
	private int batteryPercentage;
	private int scaledRSSI;
	private boolean updatingFirmware;
	/**
	 * Keeps the firmware update prompt to at most once per activity instance.
	 */
	private boolean firmwareUpdateShown = false;
	/**
	 * Set before a header restore starts, so configureWaterParameterRows does not begin a water
	 * parameter update while the header is being rewritten.
	 */
	private boolean restoringConfig = false;
	private boolean updateWaterParamRequested;
	private boolean readingOut;
	private boolean lowSignalStrength = false;
	private boolean fromCancel;
	private boolean isPagingLogger;
	
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

	/**
	 * Public and static so the framework can recreate the fragment. The dialog cannot be dismissed
	 * by back, by touch outside, or by cancel, so it stays up until code dismisses it.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the rows before any request code is handled, so every branch below sees
		// current properties and status.
		reloadDisplayData();
		// Request code 25 returns from the password screen. A failure dialog appears only if a
		// request was actually sent; otherwise the result is treated as a cancel.
		if (requestCode == 25) {
			if (data != null) {
				boolean didMakeRequest = data.getExtras().getBoolean("didMakeRequest");
				boolean isLocked = data.getExtras().getBoolean("isLocked");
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
			
			if (resultCode == RESULT_OK){
				getLogger().info("Returned from configuring with RESULT_OK");
			    // Grab the remote sensor properties and send them to the logger data manager
			    if(Model.valueOf(hobo.getModelNumber()) == Model.MX2001){
			    	deviceStore.open();
			    	RemoteWaterSensorLoggerProperties properties = propManager.getRemoteSensorProperties(hobo.getSerialNumber());
			    	// The store records the bottom sensor properties only when they exist.
			    	if (properties != null){
			    		deviceStore.recordLaunchedBottomSensorProperties(hobo.getSerialNumber(), properties);
			    	}
					loggerDataManager.addSensorProperties(hobo.getSerialNumber(), properties);
			    }
			} else if (resultCode == 5) {
				getLogger().info("Returned from configuring with Result CONFIG_FAILED");			
				foregroundEndSession(DisconnectReason.LOST_CONNECTION_CONFIGURE_TIMEOUT);
			}
		} else if (requestCode == 7) {
			
			// Flag that we're done configuring.
			gattManager.setIsConfiguring(false);
			
			if (resultCode == RESULT_OK) {
				getLogger().info("Returned from configuring with RESULT_OK");
				// Falls back to the label already on screen when no result data came back.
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
			
			if (resultCode == RESULT_OK) {
				getLogger().info("Returned from update with RESULT_OK");
				// Request code 85 is the water parameters screen started from
				// configureWaterParameterRows.
				UpdateSuccessDialog deleteDialog = UpdateSuccessDialog.create(hobo.getSerialNumber());
				deleteDialog.show(getFragmentManager(), "update_success");
			} else if (resultCode == 10) {
				getLogger().info("Returned from update with Result UPDATE_FAILED");
				foregroundEndSession(DisconnectReason.UPDATE_WATER_PARAM_FAIL);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Can be called from any thread, because both the flag and the views are updated on the UI
	 * thread.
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
		// 0 is Color.TRANSPARENT, which clears the paging highlight.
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
	
	private void reloadDisplayData()
	{
		deviceStore.open();
		LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
		// The versions come from the live connection, not from stored values. The firmware check
		// further down reads them back through these properties.
		properties.setRadioVersion(gattManager.radioVersion());
		properties.setPicsVersion(gattManager.picVersion());

		latestStatus = status64Manager.getStatus(hobo);
		
		String labelString;
		// A label equal to the serial number is shown in the serial number format instead of as
		// plain text.
		if (properties.getLoggerLabel().equals(hobo.getSerialNumber()))
		{
			labelString = String.format(getString(R.string.serial_number_format), hobo.getSerialNumber());
		} else {
			labelString = properties.getLoggerLabel();
		}
		label.setText(labelString);
		
		// A null group name falls back to R.string.empty, and the group line is hidden when the
		// result is empty.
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
			status.setText(latestStatus.getLoggerStatus(this, Model.valueOf(hobo.getModelNumber())));
		}
		isFavorite = deviceStore.getFavoriteFlag(hobo);
		favorite.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);
		
		updateMemoryText(latestStatus, properties.isWrapWhenFull());
		
		//Check for whether these rows show/hide
		if (properties.isChirpOnAlarm())
		{
			clearAudibleAlarmRow.setVisibility(View.VISIBLE);
			clearAlarmDivider.setVisibility(View.VISIBLE);
			// With no status the row is still shown, but its enabled state is left as it was.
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
		// MX2001 shows start/stop only while logging. Other models always show it, so
		// configureStartStopRow can receive a null status.
		if (modelValue == Model.MX2001){
			if (latestStatus != null && latestStatus.isLogging()) {
				//Check for whether this shows/hides
				startStopRow.setVisibility(View.VISIBLE);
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
		configureReadoutRow(properties);
		
		//Configure the water params.
		if (modelValue == Model.MX2001){
			configureWaterParameterRows(latestStatus);
		}
		
		//Check for whether this shows/hides
		short picsVersion = properties.getPicsVersion();
		short fwVersion = properties.getRadioVersion();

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
			// Skipped while a firmware update, a readout or a cancel return is in progress, and
			// after the prompt has already been shown once.
			if (!updatingFirmware && !readingOut && !fromCancel && !firmwareUpdateShown) {
				firmwareUpdateShown = true;
				showFirmwareUpdateDialog();
			}
		} else {
			firmwareUpdateRow.setVisibility(View.GONE);
			firmwareDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * backupHeaderText is a hex string that is converted to the header bytes to write back.
	 */
	private void startRestoreHeaderFromBackup(String backupHeaderText) {
		getLogger().trace("Water level update not completed, restoring header from backup.");
        // Set before anything is queued, so a reload during the restore will not start a water
        // parameter update.
        restoringConfig = true;
		RestoringConfigProgress restoringConfig = new RestoringConfigProgress();
		restoringConfig.show(getFragmentManager(), "restoring_config");
		
		// The keep-alive stops before the command queue takes over the connection.
		keepAlive.stopKeepAlive();
		
		gattManager.setIsUpdating(true);
		gattManager.subscribeToUpdate(restoreStatus);

		Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();

		byte[] updatedHeader = OnsetUtil.hexStringToByteArray(backupHeaderText);

		// The queue is FIFO, so the erase always runs before the header writes.
		CommandEraseHeader eraseHeader = new CommandEraseHeader();
		updateCommands.add(eraseHeader);
		updateCommands.addAll(OnsetUtil.generateHeaderWriteCommands(updatedHeader));

		gattManager.kickoffCommands(updateCommands);
	}

	/**
	 * The order of these checks matters. A corrupt header offers force offload, and a default
	 * header disables readout. Corrupt data is checked only when the header is neither corrupt nor
	 * default, and it wins over a valid header. Any other state leaves the views unchanged.
	 */
	private void configureReadoutRow(LoggerLaunchProperties properties){
		if (properties.getHeaderStatus() == LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT) {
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
		
	private void configureWaterParameterRows(LoggerStatus theStatus) {
		// Only show the rows while logging with the differential pressure sensor enabled and the logging mode isn't stats only
		Sensor diffPres = sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE);
		LoggerLaunchProperties loggerProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
		if (theStatus != null && theStatus.isLogging() && diffPres.isSensorEnabled() && loggerProperties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
			referenceWaterLevelDivider.setVisibility(View.VISIBLE);
			referenceWaterLevelRow.setVisibility(View.VISIBLE);
			waterDensityDivider.setVisibility(View.VISIBLE);
			waterDensityRow.setVisibility(View.VISIBLE);
			SensorWaterDepth depthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
			// For example, 1234.5 with SI units gives "1,234.500" followed by the meters
			// abbreviation. The grouping separator follows the default locale.
			referenceWaterLevelValue.setText(String.format("%,.3f%s" , depthSensor.getReferenceWaterLevel(), depthSensor.isReferenceWaterLevelUnitSI() ? getString(R.string.meters_abrv) : getString(R.string.feet_abrv)));
			// When the density is derived, a fixed string is shown instead of a number.
			waterDensityValue.setText(depthSensor.hasDerivedWaterDensity() ? getString(R.string.water_density_temp) : String.format("%,.3f%s", depthSensor.getWaterDensity(), depthSensor.isWaterDensityUnitSI() ? getString(R.string.water_density_si_units): getString(R.string.water_density_us_units)));
			View.OnClickListener waterParametersClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(ConnectedActivity.this, WaterParametersActivity.class);
					 intent.putExtra("serial", hobo.getSerialNumber());
					 intent.putExtra("configuring", false);
					 intent.putExtra("updating", true);
					 intent.putExtra("datafile", false);
					 // Uses the same 40% threshold as the firmware update gating.
					 intent.putExtra("low_battery", batteryPercentage < 40);
					 intent.putExtra("datafile_name", "");
					 
					 // Request code 85 is handled in onActivityResult, which clears the updating
					 // flag there.
					 startActivityForResult(intent, 85);
				}
			};
			referenceWaterLevelRow.setOnClickListener(waterParametersClickListener);
			waterDensityDivider.setOnClickListener(waterParametersClickListener);
			waterDensityRow.setOnClickListener(waterParametersClickListener);
			// An update that is pending because of a reset starts only when the header is not
			// corrupt and no restore is running. If the connection is already busy, the update is
			// deferred through updateWaterParamRequested.
			if (depthSensor.hasResetFirmwareParameters() && !loggerProperties.isHeaderIsCorrupt() && !restoringConfig){
	            // The cast requires the injected Gatt to be a GattManager; any other
	            // implementation throws ClassCastException here.
	            if (!((GattManager) gattManager).isUpdatingStatus()){
					startUpdateFirmwareWaterParameters();
	            } else {
	            	updateWaterParamRequested = true;
	            }
			} else {
				// When the conditions fail, the pending reset flag is cleared rather than kept for
				// a later reload.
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
	 * Sends the reference water level and density held in the header to the logger as a single
	 * command. The progress dialog is shown before the command is queued.
	 */
	private void startUpdateFirmwareWaterParameters() {
		UpdateWaterParamsProgress updateWaterParams = new UpdateWaterParamsProgress();
		updateWaterParams.show(getFragmentManager(), "update_params");
		
    	LOG.debug("startUpdateWaterParameters: create and start service to send ref water level and water density from the header to the logger");
		
		keepAlive.stopKeepAlive();
		gattManager.subscribeToUpdate(updateStatus);

		Queue<OnsetCommand> updateCommands = new LinkedBlockingQueue<>();

		CommandSetWaterParams setWaterParams = new CommandSetWaterParams(sensorManager, hobo.getSerialNumber(), propManager.getLaunchProperties(hobo.getSerialNumber()), true);
		updateCommands.add(setWaterParams);

		gattManager.kickoffCommands(updateCommands);
	}
	
	private void disallowFirmwareUpdate(String subtext) {
		int inactiveDeviceTextColor = getResources().getColor(R.color.inactive_device);
		// Removing the listener makes the row inert; the grey color only signals that.
		firmwareUpdateRow.setOnClickListener(null);
		firmwareLabel.setTextColor(inactiveDeviceTextColor);
		firmwareSublabel.setTextColor(inactiveDeviceTextColor);
		firmwareSublabel.setText(subtext);
	}
}
