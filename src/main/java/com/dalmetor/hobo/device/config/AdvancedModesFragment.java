/*
 * Builds the advanced-modes section of the device configuration screen and binds its rows directly
 * to the device's LoggerLaunchProperties, looked up by serial number. onViewCreated keeps the
 * logging-mode label in step with a property stream, while onResume shows or hides rows by model
 * and wires click and toggle listeners that write to the properties as the user changes them.
 * updateViews is the one place that applies the choice between gateway upload and phone upload: it
 * switches power saving off and refreshes the dependent rows. Since changes land in the properties
 * at once, the Form methods validate and save have nothing left to do.
 */
package com.dalmetor.hobo.device.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class AdvancedModesFragment extends RoboFragment implements Form {

    private static final Logger LOG = LoggerFactory
            .getLogger(AdvancedModesFragment.class);

    /**
     * Device passed in the "device" intent extra; its serial number selects the launch properties
     * and its model number decides which rows are shown.
     */
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @Inject
    private UserPreferences prefManager;

    @InjectView(R.id.upload_from_gateway_group)
    private View uploadFromGateway;

    @InjectView(R.id.upload_from_gateway_divider)
    private View uploadFromGatewayDivider;

    @InjectView(R.id.upload_from_gateway_label)
    private TextView uploadFromGatewayLabel;

    @InjectView(R.id.upload_from_gateway_subtext)
    private TextView uploadFromGatewaySubtext;

    @InjectView(R.id.upload_from_gateway_checkmark)
    private View uploadFromGatewayCheckmark;

    @InjectView(R.id.upload_from_hobomobile_group)
    private View uploadFromHOBOmobile;

    @InjectView(R.id.upload_data_to_hobolink_header)
    private View uploadFromHOBOmobileDivider;

    @InjectView(R.id.upload_from_hobomobile_checkmark)
    private View uploadFromHOBOmobileCheckmark;

    @InjectView(R.id.power_saving_mode_divider)
    private View powerSavingModeDivider;

    @InjectView(R.id.power_saving_mode_group)
    private View powerSavingModeRow;

    @InjectView(R.id.power_saving_mode_input)
    private Switch powerSavingModeToggle;

    @InjectView(R.id.power_saving_mode_label)
    private TextView powerSavingModeLabel;

    @InjectView(R.id.bluetooth_always_off_subtext)
    private TextView powerSavingModeSubtext;

    @InjectView(R.id.logging_mode_selection)
    private View loggingModeRow;

    @InjectView(R.id.logging_mode_value)
    private TextView loggingModeLabel;

    @InjectView(R.id.show_lcd_label)
    private TextView showLCDLabel;

    @InjectView(R.id.show_lcd_group)
    private View showLCDRow;

    @InjectView(R.id.show_lcd_input)
    private Switch showLCDToggle;

    @InjectView(R.id.show_lcd_divider)
    private View showLCDDivider;

    /**
     * Only read when saving instance state, where its value in seconds is stored under
     * "burstInterval".
     */
    private final Interval burstInterval = new Interval();

    private Bundle savedInstanceState;

    @Inject
    private DeviceLaunchPropertyManager propManager;

    @Inject
    private ConfigurationOptions options;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.configure_advanced_modes, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Logging-mode changes are read on the computation scheduler and delivered on the main
        // thread, because setLoggingModeLabel touches views.
        propManager
                .getLaunchProperties(hobo.getSerialNumber())
                .observeLoggingMode()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mode -> setLoggingModeLabel(mode));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same properties object is captured by every listener below, so each toggle or row
        // click writes straight into it.
        final LoggerLaunchProperties properties = propManager
                .getLaunchProperties(hobo.getSerialNumber());
        setLoggingModeLabel(properties.getLoggingMode());

        ((ConfigureDeviceActivity) getActivity()).reloadFragments();

        loggingModeRow.setOnClickListener(v -> {
            // With more than one logging interval, the single-mode editor is not opened and a
            // warning dialog explains why.
            if (properties.getLoggingIntervals().size() > 1) {
                final MultipleVariableInternalWarning dialog = new MultipleVariableInternalWarning();
                dialog.show(getChildFragmentManager(), "mulitple_interval");
            } else {
                final Intent loggingMode = new Intent(
                        getActivity(), LoggingModeActivity.class);
                loggingMode.putExtra("device", hobo);
                startActivity(loggingMode);
            }
        });

        final Interval interval = new Interval(properties.getLoggingInterval());
        // Passes the current logging interval in seconds, with 0 as the second argument, together
        // with the model number.
        options.updateInterval(interval.toSeconds(), 0, hobo.getModelNumber());

        // On MX100 the logging-mode row and the LCD divider are both hidden.
        if (Model.valueOf(hobo.getModelNumber()) == Model.MX100) {
            loggingModeRow.setVisibility(View.GONE);
            showLCDDivider.setVisibility(View.GONE);
        } else {
            loggingModeRow.setVisibility(View.VISIBLE);
            showLCDDivider.setVisibility(View.VISIBLE);
        }

        // The MX2001 hides the LCD divider again, on top of the MX100 check above, and drops the
        // LCD row.
        if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
            showLCDDivider.setVisibility(View.GONE);
            showLCDRow.setVisibility(View.GONE);
        } else {
            // The switch shows "LCD on", while the property stores "LCD off", hence the negation
            // both here and in setChecked. The listener is attached first, so setChecked writes
            // the same value straight back.
            showLCDToggle.setOnCheckedChangeListener((buttonView, isChecked) -> properties.setLcdIsOff(!isChecked));

            showLCDToggle.setChecked(!properties.isLcdIsOff());
        }

        uploadFromGateway.setOnClickListener(v -> updateViews(properties, true));

        uploadFromHOBOmobile.setOnClickListener(v -> updateViews(properties, false));

        // Applies the stored upload choice once at start-up; later calls come from the two upload
        // row clicks.
        updateViews(properties, properties.isGatewayLogger());

        showLCDLabel.setText(hasLCD() ? R.string.show_lcd_label
                : R.string.show_led_label);

        final Model modelValue = Model.valueOf(hobo.getModelNumber());
        // These models have no power-saving row; every other model gets a switch bound to
        // properties.setPowerSaving.
        if (modelValue == Model.MX2001
                || modelValue == Model.MX1101
                || modelValue == Model.MX1102
                || modelValue == Model.MX2203
                || modelValue == Model.MX2204
                || modelValue == Model.MX2501) {
            powerSavingModeDivider.setVisibility(View.GONE);
            powerSavingModeRow.setVisibility(View.GONE);
        } else {
            powerSavingModeRow.setVisibility(View.VISIBLE);
            powerSavingModeToggle
                    .setOnCheckedChangeListener((buttonView, isChecked) -> properties.setPowerSaving(isChecked));
            powerSavingModeToggle.setChecked(properties.isPowerSaving());
        }

    }

    /**
     * Stores the upload choice and refreshes every view that depends on it. Choosing the gateway
     * (true) also clears power saving and water detect, so the two modes can never both be on.
     */
    private void updateViews(final LoggerLaunchProperties properties,
                             final boolean gatewayLogger) {
        properties.setGatewayLogger(gatewayLogger);
        if (gatewayLogger) {
            properties.setPowerSaving(false);
            properties.setWaterDetect(false);
        }

        // All four upload rows and dividers appear only when the user preferences allow upload.
        uploadFromHOBOmobileDivider
                .setVisibility(prefManager.isUploadEnabled() ? View.VISIBLE
                        : View.GONE);
        uploadFromHOBOmobile
                .setVisibility(prefManager.isUploadEnabled() ? View.VISIBLE
                        : View.GONE);
        uploadFromGatewayDivider
                .setVisibility(prefManager.isUploadEnabled() ? View.VISIBLE
                        : View.GONE);
        uploadFromGateway
                .setVisibility(prefManager.isUploadEnabled() ? View.VISIBLE
                        : View.GONE);

        // When the gateway is not allowed for this logger, its row is disabled and greyed out, and
        // the subtext that explains why is shown.
        uploadFromGateway.setEnabled(properties.isGatewayLoggerAllowed());
        uploadFromGatewayLabel
                .setTextColor(properties.isGatewayLoggerAllowed() ? Color.BLACK
                        : getResources().getColor(R.color.light_grey_color));
        uploadFromGatewaySubtext
                .setVisibility(properties.isGatewayLoggerAllowed() ? View.GONE
                        : View.VISIBLE);

        uploadFromGatewayCheckmark.setVisibility(gatewayLogger ? View.VISIBLE
                : View.GONE);
        uploadFromHOBOmobileCheckmark
                .setVisibility(gatewayLogger ? View.GONE : View.VISIBLE);

        // In gateway mode the power-saving switch is disabled, greyed and unchecked, matching the
        // setPowerSaving(false) call above.
        powerSavingModeToggle.setEnabled(!gatewayLogger);
        powerSavingModeLabel
                .setTextColor(gatewayLogger ? getResources().getColor(
                        R.color.light_grey_color) : Color.BLACK);
        powerSavingModeSubtext
                .setTextColor(gatewayLogger ? getResources().getColor(
                        R.color.light_grey_color) : Color.BLACK);
        if (gatewayLogger) {
            powerSavingModeToggle.setChecked(false);
        }

        // The power-saving fragment is updated only if it is present in the fragment manager under
        // that container id.
        final PowerSavingFragment powerSavingFragment = (PowerSavingFragment) getFragmentManager()
                .findFragmentById(R.id.power_saving_modes_section);
        if (powerSavingFragment != null) {
            powerSavingFragment.togglePowerSavingMode(properties);
        }
    }

    /**
     * Only MX1101 and MX1102 count as having an LCD; every other model gets the LED label text.
     */
    private boolean hasLCD() {
        final Model model = Model.valueOf(hobo.getModelNumber());
        return model == Model.MX1101 || model == Model.MX1102;
    }

    /**
     * Maps each mode to its label text, using 13sp for the two statistics modes and 16sp for the
     * others. A mode outside these four leaves the label unchanged, and a null mode throws
     * NullPointerException from the enum switch.
     */
    final void setLoggingModeLabel(
            final LoggerLaunchProperties.LoggingModeOptions loggingMode) {
        switch (loggingMode) {
            case LOG_CURRENT_VALUE:
                loggingModeLabel.setText(R.string.normal);
                loggingModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case LOG_CURRENT_AND_STATS:
                loggingModeLabel.setText(R.string.mode_stats_normal);
                loggingModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                break;
            case LOG_STATS_ONLY:
                loggingModeLabel.setText(R.string.mode_stats_only);
                loggingModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                break;
            case LOG_CURRENT_WITH_BURST:
                loggingModeLabel.setText(R.string.mode_burst);
                loggingModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the interval in seconds; with the default-constructed Interval this is whatever
        // Interval() yields.
        outState.putInt("burstInterval", burstInterval.toSeconds());
    }

    @Override
    public boolean validate() {
        // Every change is already written to the properties by the listeners, so there is nothing
        // here that can fail.
        return true;
    }

    @Override
    public void save() {
        // no-op
    }

    /**
     * Public and static so the framework can recreate the dialog through its no-argument
     * constructor after a configuration change.
     */
    public static final class MultipleVariableInternalWarning extends
            DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // A message dialog whose single OK button only dismisses it; it makes no change to any
            // property.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.variable_logging_multiple_logging_mode_title)
                    .setMessage(
                            R.string.variable_logging_multiple_logging_mode_message)
                    .setNeutralButton(R.string.ok,
                            (dialog, which) -> dialog.dismiss()).create();
        }
    }
}
