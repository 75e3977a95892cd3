package com.dalmetor.hobo.connected;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.inject.Inject;
import com.dalmetor.hobo.AdPacketHandler;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connect.HoboStatusListener;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorReadings;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.device.sensors.SensorWaterThermistor;
import com.dalmetor.hobo.settings.UserPreferences;
import java.util.ArrayList;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ConnectedActivity extends IdleMonitoringActivity {
	/**
	 * Looked up by scaled RSSI to pick the signal icon; SparseIntArray.get returns 0 for a level
	 * with no entry.
	 */
	private final static SparseIntArray signalLevels = new SparseIntArray(7);
	
	@InjectExtra("device")
	private ParcelableHoboDevice hobo;
	
	@InjectView(R.id.headerChannelOnetextView)
	private TextView headerChannelOnetextView;
	@InjectView(R.id.headerChannelTwotextView)
	private TextView headerChannelTwotextView;
	@InjectView(R.id.headerChannelThreetextView)
	private TextView headerChannelThreetextView;
	
	@InjectView(R.id.device_signal_strength)
	private ImageView signal;
	private int scaledRSSI;
	private boolean lowSignalStrength = false;
	
	@Inject
	private UserPreferences prefManager;
	@Inject
	private DeviceSensorManager sensorManager;
	@Inject
	private DeviceLaunchPropertyManager propManager;


	private final class UpdateValues implements HoboStatusListener {

		@Override
		public void onRSSIUpdate(HoboDevice device, final int newRSSI) {
			scaledRSSI = AdPacketHandler.getScaledRSSIValue(newRSSI);
			// Views may only be touched on the UI thread, so the icon and firmware-update state
			// change inside runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This reads the field when the Runnable runs, not when it was posted, so it
					// shows the latest scaled level.
					signal.setImageResource(signalLevels.get(scaledRSSI));
					
					// Levels 0 and 1 block firmware updates; 2 and above allow them again.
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
			propManager.addRemoteSensorProperties(device.getSerialNumber(), newStatus);
		}

		/**
		 * Index 0 must hold a Double, or the cast throws ClassCastException. For MX2303, index 1
		 * holds a second temperature.
		 */
		private void updateTemperature(ArrayList<Number> updatedValues, SensorReadings sensorReadings) {
			String tempUnit;
			if (prefManager.getSavedUnits() == ValueUnits.US) {
				tempUnit = getString(R.string.degress_F);
			} else {
				tempUnit = getString(R.string.degress_C);
			}
			double scaledTemp = (Double) updatedValues.get(0);
			headerChannelOnetextView.setText (String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(scaledTemp), tempUnit));
			sensorReadings.setScaledTemp(scaledTemp);
			if (Model.valueOf(hobo.getModelNumber()) == Model.MX2303) {
				scaledTemp = (Double) updatedValues.get(1);
				headerChannelTwotextView.setText (String.format(getString(R.string.temp_display_format), scaledTemperatureInProperUnits(scaledTemp), tempUnit));
				// This overwrites the first temperature, so the readings keep only the second for
				// MX2303.
				sensorReadings.setScaledTemp(scaledTemp);
			}
		}

		private void updateLight(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			String lightUnit = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.lum) : getString(R.string.lux);
					
			// Light is at index 1. In SI it is scaled by 10.76396, square feet per square metre,
			// so 100 shows as 1076. The scaled value is also what gets stored.
			double scaledLight = (Double) updatedValues.get(1);
			if (prefManager.getSavedUnits() == ValueUnits.SI) {
				scaledLight *= 10.76396;
			}
			
			headerChannelTwotextView.setText(String.format(getString(R.string.light_format), Math.round(scaledLight), lightUnit));
			sensorReadings.setScaledLight(scaledLight);
		}


		private void updateHumidity(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledRH = (Double) updatedValues.get(1);
			headerChannelTwotextView.setText(String.format(getString(R.string.rh_display_format), scaledRH));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setScaledHumidity(scaledRH);
		}


		private void updateCO2(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			// Index 2 must be an Integer here, not a Double.
			int headerChannelThreetextViewValue = (Integer) updatedValues.get(2);
			headerChannelThreetextView.setText(String.format(getString(R.string.co2_display_format), headerChannelThreetextViewValue));
			headerChannelThreetextView.setVisibility(View.VISIBLE);
			sensorReadings.setRawCO2(headerChannelThreetextViewValue);
		}


		private void updateDiffPressure(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			// Index 0 is a Float, unlike most other channels.
			float scaledDiffPres = (Float) updatedValues.get(0);
			sensorReadings.setScaledDiffPres(scaledDiffPres);
		}


		private void updateAbsPressure(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledAbsPres = (Double) updatedValues.get(1);
			SensorAbsolutePressure absPresSensor = (SensorAbsolutePressure)sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.ABSOLUTE_PRESSURE);
			// The stored value is converted from the saved units to US, unlike the water
			// temperature and depth, which are stored in SI.
			sensorReadings.setScaledAbsPres(absPresSensor.convertBetweenUnits((float) scaledAbsPres, prefManager.getSavedUnits(), ValueUnits.US));
		}


		private void updateWaterThermistor(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			String tempUnit = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.degress_F) : getString(R.string.degress_C);
			// The display converts from SI to the saved units, but the reading keeps the SI value.
			double scaledTemp = (Double) updatedValues.get(2);
			SensorWaterThermistor waterTempSensor = (SensorWaterThermistor) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_THERMISTOR);
			headerChannelOnetextView.setText (String.format(getString(R.string.temp_display_format), waterTempSensor.convertBetweenUnits((float) scaledTemp, ValueUnits.SI, prefManager.getSavedUnits()), tempUnit));
		
			sensorReadings.setScaledTemp(scaledTemp);
		}


		private void updateWaterDepth(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
					
			String displayUnitWD = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.feet_abrv) : getString(R.string.meters_abrv);
			String DEPTH_DISPLAY_FORMAT = (prefManager.getSavedUnits() == ValueUnits.US) ? 
					getString(R.string.water_depth_display_format_us) : getString(R.string.water_depth_display_format_si);
					
			// Depth is a Float at index 4 and is stored in SI.
			float scaledWaterDepth = (Float) updatedValues.get(4);
			SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.WATER_DEPTH);
			headerChannelTwotextView.setText(String.format(DEPTH_DISPLAY_FORMAT, waterDepthSensor.convertBetweenUnits(scaledWaterDepth, ValueUnits.SI, prefManager.getSavedUnits()), displayUnitWD));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setScaledWaterDepth(scaledWaterDepth);
		}


		private void updateMV(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledMV = (Double) updatedValues.get(1);
			// The temperature format string is reused with a millivolt unit label.
			headerChannelTwotextView.setText(String.format(getString(R.string.temp_display_format), scaledMV, getString(R.string.millivolt_short_name)));
			headerChannelTwotextView.setVisibility(View.VISIBLE);
			sensorReadings.setDeviceScaledMV(scaledMV);
		}


		private void updatePH(ArrayList<Number> updatedValues,
				SensorReadings sensorReadings) {
			double scaledPH = (Double) updatedValues.get(2);
			headerChannelThreetextView.setText(String.format(getString(R.string.temp_display_format), scaledPH, getString(R.string.pH_short_name)));
			headerChannelThreetextView.setVisibility(View.VISIBLE);
			sensorReadings.setDeviceScaledPH(scaledPH);
		}
		
		/**
		 * This feeds the depth sensor, in this order, the differential pressure (index 0, read as
		 * US) and the water temperature (index 2, read as SI). Both are converted to the saved
		 * units first.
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
	
}
