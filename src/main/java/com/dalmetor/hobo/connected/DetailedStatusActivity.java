/*
 * Each onResume calls showStatus, which clears the row container and adds one label/value row per
 * item through addRow. The label and firmware rows come from the launch properties stored under
 * the logger's serial, and the remaining rows from the last status stored for the device; when no
 * status is stored, the list stops after an "unknown" status row. Values are formatted here:
 * booleans as yes/no strings, times through a seconds format and the event bit fields as hex. The
 * action bar back button, the home item and the system back key all leave through onBackPressed,
 * so each exit plays the same slide animation.
 */
package com.dalmetor.hobo.connected;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Read-only list of everything the last STATUS64 answer of the connected logger holds: the status
 * text, memory use and pointers, timing, power and button state, alarm bits and the raw event
 * bits. The rows are rebuilt on every resume from the latest stored status.
 */
public class DetailedStatusActivity extends IdleMonitoringActivity {
	private static final Logger LOG = LoggerFactory.getLogger(DetailedStatusActivity.class);

	/**
	 * LoggerStatus.isAlarmTripped knows channels 1 to 4.
	 */
	private static final int ALARM_CHANNELS = 4;

	/**
	 * The device from the "device" extra; its serial keys the launch properties and the device
	 * itself keys the stored status.
	 */
	@InjectExtra("device") private ParcelableHoboDevice hobo;

	@InjectView(R.id.detailed_status_rows) private LinearLayout statusRows;
	@InjectView(R.id.detailed_status_hobo_bottom_bar_layout) private HoboBottomBar bottomBar;

	@Inject private DeviceStatus64Manager status64Manager;
	@Inject private DeviceLaunchPropertyManager propManager;

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// statusRows and bottomBar are injected views, filled in once the content view is set, so
		// this call must come before they are used.
		setContentView(R.layout.detailed_status_activity);

		// Inflated without a parent because it becomes the action bar's custom view rather than
		// part of this layout.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.full_status_details);
		// INVISIBLE rather than GONE keeps the space the menu button takes, so the rest of the bar
		// does not shift.
		actionBarLayout.findViewById(R.id.menu_action).setVisibility(View.INVISIBLE);
		// setDisplayOptions replaces every display flag with SHOW_CUSTOM alone; the home-as-up
		// call after it adds that one flag back.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Still inside the device session, so a tab switch asks before disconnecting.
		bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showStatus();
	}

	private void showStatus() {
		// Without clearing, a second resume would append a duplicate set of rows.
		statusRows.removeAllViews();

		LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
		String label = properties != null ? properties.getLoggerLabel() : null;
		// A missing properties record, a null label or an empty label all fall back to the
		// formatted serial.
		addRow(R.string.deployment_label, label == null || label.isEmpty()
				? String.format(getString(R.string.serial_number_format), hobo.getSerialNumber()) : label);
		addRow(R.string.serial, hobo.getSerialNumber());
		addRow(R.string.model_number, hobo.getModelNumber());
		if (properties != null) {
			addRow(R.string.firmware_version, properties.getFirmwareVersionString());
		}

		LoggerStatus status = status64Manager.getStatus(hobo);
		if (status == null) {
			// No status was read from this logger yet.
			addRow(R.string.detailed_status_status, getString(R.string.unknown));
			// Every row after this reads from the status, so nothing more can be shown.
			return;
		}

		Model model = Model.valueOf(hobo.getModelNumber());
		addRow(R.string.detailed_status_status, status.getLoggerStatus(this, model));
		// A wrapping logger shows the wrapping text instead of a percentage.
		addRow(R.string.detailed_status_memory_used, status.isWrapped()
				? getString(R.string.mem_used_wrapping)
				: String.format(getString(R.string.mem_used_format), status.getMemoryUsedAsPercentage(hobo.getModelNumber())));
		// STATUS64 carries no memory size (LoggerStatus.memorySize is never set); it is the model's.
		addRow(R.string.detailed_status_memory_size, String.valueOf(OnsetUtil.getMemorySize(hobo.getModelNumber())));
		addRow(R.string.detailed_status_block_count, String.valueOf(status.getBlockCount()));
		addRow(R.string.detailed_status_block_size, String.valueOf(status.getBlockSize()));
		addRow(R.string.detailed_status_data_pointer, String.valueOf(status.getDtfp()));
		addRow(R.string.detailed_status_pointer_on_nybble, yesNo(status.isDtfpOnNybble()));
		addRow(R.string.detailed_status_interval_time, String.format(getString(R.string.detailed_status_seconds_format), status.getIntervalTime()));
		addRow(R.string.detailed_status_delay_time, String.format(getString(R.string.detailed_status_seconds_format), status.getDelayTime()));
		// The status holds a "not read out" flag, so it is negated to answer whether the logger
		// has been read out.
		addRow(R.string.detailed_status_read_out, yesNo(!status.isNotReadout()));
		addRow(R.string.detailed_status_just_powered, yesNo(status.isJustPowered()));
		addRow(R.string.detailed_status_usb_powered, yesNo(status.isUsbPowered()));
		addRow(R.string.detailed_status_battery_bad, yesNo(status.isBatteryBad()));
		addRow(R.string.detailed_status_button_down, yesNo(status.isButtonDown()));
		addRow(R.string.detailed_status_cal_button_down, yesNo(status.isCalButtonDown()));
		addRow(R.string.detailed_status_alarm_chirp, yesNo(status.isAlarmChirpOn()));
		for (int channel = 1; channel <= ALARM_CHANNELS; channel++) {
			// One row per channel, with the channel number put into the label, e.g. channel 3
			// gives the label for alarm 3.
			addRow(String.format(getString(R.string.detailed_status_alarm_tripped_format), channel),
					yesNo(status.isAlarmTripped(channel)));
		}
		addRow(R.string.detailed_status_event_stat_bits, hex(status.getEventSTATbits()));
		addRow(R.string.detailed_status_event_stat_sbcd_bits, hex(status.getEventSTAT_SBCDbits()));
		addRow(R.string.detailed_status_event_fire_bits, hex(status.getEventFIREbits()));
		addRow(R.string.detailed_status_event_fire_sbcd_bits, hex(status.getEventFIRE_SBCDbits()));
	}

	private void addRow(int labelResource, String value) {
		addRow(getString(labelResource), value);
	}

	private void addRow(String label, String value) {
		// Inflating against statusRows without attaching gives the row LinearLayout layout params;
		// addView then attaches it.
		View row = getLayoutInflater().inflate(R.layout.detailed_status_row, statusRows, false);
		((TextView) row.findViewById(R.id.detailed_status_label)).setText(label);
		((TextView) row.findViewById(R.id.detailed_status_value)).setText(value);
		statusRows.addView(row);
	}

	private String yesNo(boolean value) {
		return getString(value ? R.string.yes : R.string.no);
	}

	private static String hex(int bits) {
		// Gives at least four uppercase hex digits, e.g. 26 becomes "0x001A"; a negative int
		// prints its full 32-bit form, e.g. -1 becomes "0xFFFFFFFF".
		return String.format("0x%04X", bits);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides the other way from the forward transition, so leaving mirrors entering.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The action bar home item goes through onBackPressed so it plays the same back
			// animation.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
