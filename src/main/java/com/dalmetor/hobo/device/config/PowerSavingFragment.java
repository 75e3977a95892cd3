/*
 * Shows three mutually exclusive Bluetooth modes for a device's launch properties: always off,
 * always on and water detect. Every time the fragment resumes, it fetches the properties for the
 * device's serial number from the injected manager and renders them through togglePowerSavingMode.
 * It then attaches click listeners that rewrite the powerSaving and waterDetect flags on that same
 * object and render again. For a gateway logger, the off and water-detect rows are greyed and
 * disabled, and only the always-on checkmark shows.
 */
package com.dalmetor.hobo.device.config;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class PowerSavingFragment extends RoboFragment implements Form {
    @InjectView(R.id.bluetooth_always_off_selection) private View bluetoothAlwaysOffRow;
    @InjectView(R.id.bluetooth_always_on_selection) private View bluetoothAlwaysOnRow;
    @InjectView(R.id.bluetooth_water_detect_selection) private View bluetoothWaterDetectRow;
    @InjectView(R.id.bluetooth_always_off_label) private TextView bluetoothAlwaysOffLabel;
    @InjectView(R.id.bluetooth_water_detect_label) private TextView bluetoothWaterDetectLabel;
    @InjectView(R.id.bluetooth_always_off_subtext) private TextView bluetoothAlwaysOffSubtext;
    @InjectView(R.id.bluetooth_water_detect_subtext) private TextView bluetoothWaterDetectSubtext;

    @InjectExtra("device") private ParcelableHoboDevice hobo;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private ConfigurationOptions options;

    @InjectView(R.id.selected_checkmark_bluetooth_off) private ImageView bluetoothAlwaysOffCheckmark;
    @InjectView(R.id.selected_checkmark_bluetooth_on) private ImageView bluetoothAlwaysOnCheckmark;
    @InjectView(R.id.selected_checkmark_water_detect) private ImageView bluetoothWaterDetectCheckmark;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.configure_power_saving, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners below capture this instance and mutate it directly, so a selection is held
        // only in whatever object the manager returned.
        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        togglePowerSavingMode(properties);

        // Each row sets both flags, so after any click at most one of powerSaving and waterDetect
        // is true.
        bluetoothAlwaysOffRow.setOnClickListener(view -> {
            properties.setPowerSaving(true);
            properties.setWaterDetect(false);
            togglePowerSavingMode(properties);
        });

        bluetoothAlwaysOnRow.setOnClickListener(view -> {
            properties.setPowerSaving(false);
            properties.setWaterDetect(false);
            togglePowerSavingMode(properties);
        });

        bluetoothWaterDetectRow.setOnClickListener(view -> {
            properties.setPowerSaving(false);
            properties.setWaterDetect(true);
            togglePowerSavingMode(properties);
        });
    }

    public void togglePowerSavingMode(LoggerLaunchProperties properties) {
        // A gateway logger disables the always-off row and greys its text, leaving always-on as
        // the only usable choice.
        bluetoothAlwaysOffRow.setEnabled(!properties.isGatewayLogger());
        bluetoothAlwaysOffLabel.setTextColor(properties.isGatewayLogger() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
        bluetoothAlwaysOffSubtext.setTextColor(properties.isGatewayLogger() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);

        bluetoothWaterDetectRow.setEnabled(!properties.isGatewayLogger());
        bluetoothWaterDetectLabel.setTextColor(properties.isGatewayLogger() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
        bluetoothWaterDetectSubtext.setTextColor(properties.isGatewayLogger() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);

        // The checkmarks must stay consistent with the flags: always-off shows only for a
        // non-gateway logger with powerSaving set.
        bluetoothAlwaysOffCheckmark.setVisibility(!properties.isGatewayLogger() && properties.isPowerSaving() ? View.VISIBLE : View.GONE);
        // Always-on is the fallback. It shows for any gateway logger, or when neither flag is set,
        // so a gateway logger with powerSaving true still shows only this checkmark.
        bluetoothAlwaysOnCheckmark.setVisibility(!properties.isGatewayLogger() && (properties.isWaterDetect() || properties.isPowerSaving()) ? View.GONE : View.VISIBLE);
        bluetoothWaterDetectCheckmark.setVisibility(!properties.isGatewayLogger() && properties.isWaterDetect() ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes nothing, because the click handlers already changed the properties object.
     */
    @Override
    public void save() {

    }

    /**
     * Any selection is accepted, since the three rows can only produce valid flag combinations.
     */
    @Override
    public boolean validate() {
        return true;
    }
}
