/*
 * Lets the user pick one of three pH calibration choices and then launches PhCalibrationActivity
 * with the matching PhCalibrationChoice. The three buttons in btnList act as a single-select
 * toggle: currentSelection holds the selected button's view id, or 0 when none is selected, and
 * the start button is shown only while a selection exists. Keep-alive is stopped before the
 * calibration screen starts. When that screen reports a non-cancel result, this activity finishes
 * with result PH_CALIBRATION; a cancel restarts keep-alive and the idle timer.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ChooseCalibrationActivity extends IdleMonitoringActivity {
	/**
	 * Used as the request code for the calibration screen and also as the result code returned to
	 * this activity's caller.
	 */
	private static final int PH_CALIBRATION = 999;

	/**
	 * The pH device that will be calibration
	 */
	@InjectExtra("device")
	private ParcelableHoboDevice hobo;

	@InjectView(R.id.ph_7_4_button)
	private View ph74Button;

	@InjectView(R.id.ph_7_10_button)
	private View ph710Button;

	@InjectView(R.id.ph_7_4_10_button)
	private View ph7410Button;

	@InjectView(R.id.start_calibration_button)
	private View startCalibrationButton;

	@Inject
	private Gatt gattManager;

	private List<View> btnList = Lists.newArrayList();

	/**
	 * Starts at 0, which no button id matches, so the first tap on any button selects it.
	 */
	private int currentSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ph_calibration_choose_calibration);
		initializeActionBar();

		btnList.add(ph74Button);
		btnList.add(ph7410Button);
		btnList.add(ph710Button);
		for (View b : btnList) {
			initializeBtn(b);
		}
	}

	protected void unsetBtns() {
		for (View b : btnList)
			b.setBackgroundResource(R.drawable.rectangle_gray);
	}

	protected void initializeBtn(View buttonToClick) {
		// Every tap first clears all highlights. Tapping the selected button again deselects it
		// and hides the start button; tapping a different button highlights it and rebinds the
		// start button.
		buttonToClick.setOnClickListener(v -> {
			unsetBtns();
			int buttonID = buttonToClick.getId();
			if (buttonID != currentSelection) {
				currentSelection = buttonID;
				v.setBackgroundResource(R.drawable.rectangle_gray_selected);
				startCalibrationButton.setVisibility(View.VISIBLE);
				startCalibrationButton.setOnClickListener(v1 -> {
					Intent calibrate = new Intent(ChooseCalibrationActivity.this, PhCalibrationActivity.class);
					// The extra is chosen by the selected view id, so the order of btnList does
					// not affect which choice is sent.
					if (currentSelection == R.id.ph_7_4_button)
						calibrate.putExtra("phCalibrationChoice", PhCalibrationChoice.PH_7_4);
					else if (currentSelection == R.id.ph_7_10_button)
						calibrate.putExtra("phCalibrationChoice", PhCalibrationChoice.PH_7_10);
					else if (currentSelection == R.id.ph_7_4_10_button) {
						calibrate.putExtra("phCalibrationChoice", PhCalibrationChoice.PH_7_4_10);
					}
					// Stop the keep alive behavior while it's in the
					// PhCalibration activity
					keepAlive.stopKeepAlive();
					// The result comes back through onActivityResult with request code
					// PH_CALIBRATION.
					startActivityForResult(calibrate, PH_CALIBRATION);
				});
			} else {
				currentSelection = 0;
				startCalibrationButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	protected void initializeActionBar() {
		// setup template for action bar
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

		// setup cancel button
		TextView cancelButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(v -> onBackPressed());

		// don't need done button, so make it invisible
		TextView saveButton = (TextView) actionBarLayout.findViewById(R.id.menu_action);
		saveButton.setVisibility(View.INVISIBLE);

		// add template to the action bar
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PH_CALIBRATION) {
			// Any result other than the cancel code counts as a completed calibration.
			if (resultCode != OnsetUtil.PH_CALIBRATION_CANCEL_RESULT_CODE) {
				setResult(PH_CALIBRATION);
				finish();
			} else {
				resumeConnectedBehaviors();
			}
		}
	}

	/**
	 * Start the keep alive behavior
	 */
	private void resumeConnectedBehaviors() {
		// Assumes the injected Gatt is a GattManager, so it can pass the connected GATT when
		// restarting keep-alive.
		keepAlive.restartKeepAlive(hobo, ((GattManager) gattManager).getConnectedGatt());
		resetIdleTimer();
	}
}
