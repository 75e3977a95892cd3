/*
 * Lets the user turn CO2 altitude compensation on or off for one device's carbon dioxide sensor
 * and enter the altitude in meters or feet, optionally filled in from the phone's GPS location.
 * onCreate fetches the live sensor from DeviceSensorManager and keeps a copy of it. The Done
 * button validates the entry, writes it into the live sensor and finishes, while back, up and
 * Cancel put the copy back through replaceSensorByType. The chosen unit is held only as the
 * visibility of the SI check mark, which validation, location fill-in and state saving all read. A
 * location lookup runs in the background and reaches the UI thread through UiExecutor.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.dalmetor.hobo.NumericalCharacterFilter;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorType;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class CO2AltitudeConfigActivity extends IdleMonitoringActivity {

    private static final Logger LOG = LoggerFactory.getLogger(
        CO2AltitudeConfigActivity.class);

    @InjectView(R.id.co2_altitude_compensation) private EditText co2AltitudeCompensation;
    @InjectView(R.id.co2_altitude_toggle) private Switch co2AltitudeToggle;

    @InjectView(R.id.co2_units_label) private TextView co2UnitsLabel;
    @InjectView(R.id.co2_units_si_row) private View co2SIUnits;
    @InjectView(R.id.co2_units_us_row) private View co2USUnits;
    @InjectView(R.id.co2_units_si_check) private ImageView co2SIUnitsCheck;
    @InjectView(R.id.co2_units_us_check) private ImageView co2USUnitsCheck;
    @InjectView(R.id.co2_use_location) private TextView co2UseLocation;

    @InjectView(R.id.co2_altitude_min_label) private TextView co2MinimumLabel;
    @InjectView(R.id.co2_altitude_max_label) private TextView co2MaximumLabel;

    @Inject private LocationManager locationManager;
    @Inject private Locator locator;

    @InjectExtra("device") private ParcelableHoboDevice hobo;
    @Inject private DeviceSensorManager sensorManager;
    /**
     * The live sensor object held by sensorManager; validateAndSave edits it in place, so the
     * edits reach the manager without being put back.
     */
    private SensorCarbonDioxide co2Sensor;
    /**
     * Snapshot taken before any edit, restored on cancel and carried across recreation in the
     * saved state.
     */
    private SensorCarbonDioxide originalCO2Sensor;

    /**
     * Stays absent until the lookup started in onCreate succeeds; a failed lookup leaves it
     * absent, and the use-location action then shows "N/A".
     */
    private Optional<Location> currentLocation = Optional.absent();

    /**
     * Caps the altitude field at five characters; together with the numeric filter it is the
     * field's normal filter set, reapplied whenever "N/A" is cleared.
     */
    private final InputFilter lengthFilter = new InputFilter.LengthFilter(5);
    private final InputFilter characterFilter = new NumericalCharacterFilter();

    @Override protected Logger getLogger() { return LOG; }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The action bar's up arrow cancels in the same way as the back key, restoring the
            // original sensor.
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

    @Override public void onBackPressed() {
        // Undoes any change by putting the untouched copy back under the same serial number and
        // sensor type before the screen closes.
        sensorManager.replaceSensorByType(hobo.getSerialNumber(), originalCO2Sensor,
            SensorType.CARBON_DIOXIDE);
        super.onBackPressed();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("sensor", originalCO2Sensor);
        // Only the toggle, the unit choice and the original sensor are stored; the live sensor is
        // fetched again from the manager in onCreate.
        outState.putBoolean("altitude_enabled", co2AltitudeToggle.isChecked());
        // The unit has no field of its own, so it is saved as whether the SI check mark is shown.
        outState.putBoolean("use_si", co2SIUnitsCheck.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co2_altitude_config);

        // Build out our custom action bar
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater()
            .inflate(R.layout.default_hobo_action_bar, null);

        // Make the back button "cancel" this screen and not save anything
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        // Cancel simply routes to onBackPressed, so it restores the original sensor just like the
        // hardware back key.
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Set the title appropriately
        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.co2_altitude_title);

        // The done button validates the input and saves it
        final TextView saveAndValidate = (TextView) actionBarLayout.findViewById(
            R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSave();
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The lookup result is only stored here; nothing is filled in until the user taps the
        // use-location text.
        final ListenableFuture<Location> userLocation = locator.lookupLocation();
        Futures.addCallback(userLocation, new FutureCallback<Location>() {
            @Override
            public void onSuccess(Location result) {
                // Runs through UiExecutor, so the field is written on the UI thread and is skipped
                // if the activity has already been collected.
                currentLocation = Optional.of(result);
            }

            @Override
            public void onFailure(Throwable t) {}
        }, new UiExecutor(this));

        co2Sensor = (SensorCarbonDioxide) sensorManager.getSensorByType(hobo.getSerialNumber(),
            SensorType.CARBON_DIOXIDE);

        if (savedInstanceState == null) {
            // First launch: the copy is taken from the live sensor before anything can change it,
            // and the UI is seeded from the sensor's stored values. The altitude text is set only
            // when compensation is enabled, rounded to a whole number, so 1523.6 shows as 1524.
            originalCO2Sensor = co2Sensor.copySensor();
            toggleAltitudeUnits(co2Sensor.getAltitudeCompensationUnits());
            co2AltitudeToggle.setChecked(co2Sensor.isAltitudeCompensationEnabled());
            if (co2Sensor.isAltitudeCompensationEnabled()) {
                co2AltitudeCompensation.setText(Long.toString(
                    Math.round(co2Sensor.getAltitudeCompensation())));
            }
        } else {
            // Recreated: the original comes from the bundle rather than from the live sensor,
            // because a fresh copy could already carry edits.
            originalCO2Sensor = (SensorCarbonDioxide) savedInstanceState.getParcelable("sensor");
            toggleAltitudeUnits(savedInstanceState.getBoolean("use_si") ? ValueUnits.SI :
                ValueUnits.US);
            co2AltitudeToggle.setChecked(savedInstanceState.getBoolean("altitude_enabled"));
        }

        // The checked state is set before the listener below is attached, so this explicit call is
        // what applies the enabled or disabled layout on startup.
        toggleAltitudeCompensation(co2AltitudeToggle.isChecked());

        co2AltitudeToggle.setOnCheckedChangeListener(new CompoundButton
            .OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleAltitudeCompensation(isChecked);
            }
        });

        co2AltitudeCompensation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "N/A" is the marker left by a failed location fill-in; tapping the field clears
                // it so the user can type a number.
                if (co2AltitudeCompensation.getText().toString().equals("N/A")) {
                    co2AltitudeCompensation.setText("");
                }
                // Restores the numeric filter that was dropped so "N/A" could be shown.
                co2AltitudeCompensation.setFilters(new InputFilter[] { lengthFilter,
                    characterFilter });
            }
        });

        co2AltitudeCompensation.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, hiding the keyboard; any other action returns
                // false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(co2AltitudeCompensation.getWindowToken(), 0);
    }

    private void validateAndSave() {
        // With compensation off, no value is read or checked; only the disabled flag is written
        // below.
        if (co2AltitudeToggle.isChecked()) {
            String altitudeCompensationString = co2AltitudeCompensation.getText().toString();

            int altitudeCompensation = 0;
            try {
                // An empty field, "N/A", or any other non-integer text ends up in the catch and
                // shows the invalid-altitude dialog, leaving the screen open.
                altitudeCompensation = Integer.parseInt(altitudeCompensationString);
            } catch (NumberFormatException e) {
                InvalidAltitudeError dialog = new InvalidAltitudeError();
                dialog.show(getFragmentManager(), "invalid_altitude");
                return;
            }

            OutOfRangeAltitudeError dialog = null;
            // Limits come from integer resources chosen by the displayed unit; below the minimum
            // gives create(si, false) and above the maximum gives create(si, true), so 20000 in
            // feet over the US maximum yields create(false, true).
            if (co2SIUnitsCheck.getVisibility() == View.VISIBLE) {
                if (altitudeCompensation < getResources().getInteger(
                    R.integer.co2_min_si_altitude)) {
                    dialog = OutOfRangeAltitudeError.create(true, false);
                } else if (altitudeCompensation > getResources().getInteger(
                    R.integer.co2_max_si_altitude)) {
                    dialog = OutOfRangeAltitudeError.create(true, true);
                }
            } else if (altitudeCompensation < getResources().getInteger(
                R.integer.co2_min_us_altitude)) {
                dialog = OutOfRangeAltitudeError.create(false, false);
            } else if (altitudeCompensation > getResources().getInteger(
                R.integer.co2_max_us_altitude)) {
                dialog = OutOfRangeAltitudeError.create(false, true);
            }

            // An out-of-range value leaves the sensor untouched and keeps the screen open for
            // correction.
            if (dialog != null) {
                dialog.show(getFragmentManager(), "invalid_altitude");
                return;
            }

            // The value and its unit are saved together, so a number typed in feet is never stored
            // as meters.
            co2Sensor.setAltitudeCompensation(altitudeCompensation);
            co2Sensor.setAltitudeCompensationUnits(co2SIUnitsCheck.getVisibility() == View.VISIBLE
                ? ValueUnits.SI : ValueUnits.US);
        }
        co2Sensor.setAltitudeCompensationEnabled(co2AltitudeToggle.isChecked());

        hideKeyboard();
        // Finishing here skips onBackPressed, so the edited live sensor is kept instead of being
        // replaced by the original.
        finish();
    }

    private void toggleAltitudeCompensation(boolean enabled) {
        // Every call first resets the filters and hides the use-location action, so repeated
        // toggling never stacks listeners or leaves "N/A" filtering behind.
        co2AltitudeCompensation.setFilters(new InputFilter[] { lengthFilter, characterFilter });
        co2UseLocation.setVisibility(View.GONE);
        co2UseLocation.setOnClickListener(null);
        if (enabled) {
            // The use-location shortcut is offered only when the GPS provider is enabled at the
            // moment compensation is switched on.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                co2UseLocation.setVisibility(View.VISIBLE);
                co2UseLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (currentLocation.isPresent()) {
                            setAltitudeValue();
                        } else {
                            // No fix has arrived yet, so the numeric filter is dropped first;
                            // otherwise it would not let "N/A" through.
                            co2AltitudeCompensation.setFilters(new InputFilter[] { lengthFilter });
                            co2AltitudeCompensation.setText("N/A");
                        }
                    }
                });
            }
            co2AltitudeCompensation.setEnabled(true);
            co2AltitudeCompensation.setBackgroundResource(
                R.drawable.edit_text_enabled_rounded_background);
            // The unit rows react to taps only while compensation is enabled; the disabled branch
            // removes these listeners.
            co2SIUnits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAltitudeUnits(ValueUnits.SI);
                }
            });
            co2USUnits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAltitudeUnits(ValueUnits.US);
                }
            });
        } else {
            // Turning compensation off discards the typed value, so switching it back on starts
            // from an empty field.
            co2AltitudeCompensation.setText("");
            co2AltitudeCompensation.setEnabled(false);
            co2AltitudeCompensation.setBackgroundResource(
                R.drawable.edit_text_disabled_rounded_background);
            co2SIUnits.setOnClickListener(null);
            co2USUnits.setOnClickListener(null);
        }
    }

    private void setAltitudeValue() {
        // Called only after isPresent was checked, so get() has a value here.
        Location location = currentLocation.get();

        if (location.hasAltitude()) {
            // Location altitude is in meters; convert to feet when US units are selected
            double altitudeInMeters = location.getAltitude();
            if (co2SIUnitsCheck.getVisibility() == View.VISIBLE) {
                co2AltitudeCompensation.setText(Long.toString(Math.round(altitudeInMeters)));
            } else {
                // Uses 3.28084 feet per meter, rounded: an altitude of 1000 m shows as 3281 ft.
                co2AltitudeCompensation.setText(Long.toString(Math.round(
                    altitudeInMeters * 3.28084)));
            }
        } else {
            // A fix without altitude data is treated the same as having no fix: the field shows
            // "N/A".
            co2AltitudeCompensation.setFilters(new InputFilter[] { lengthFilter });
            co2AltitudeCompensation.setText("N/A");
        }
    }

    /**
     * Switches the visible check mark, the unit label and the range labels together; the check
     * mark visibility set here is what the rest of the class reads as the current unit. The number
     * already typed is not converted.
     */
    private void toggleAltitudeUnits(ValueUnits units) {
        if (units == ValueUnits.SI) {
            co2SIUnitsCheck.setVisibility(View.VISIBLE);
            co2USUnitsCheck.setVisibility(View.GONE);
            co2UnitsLabel.setText(R.string.meters);
            co2MinimumLabel.setText(R.string.co2_altitude_min_si);
            co2MaximumLabel.setText(R.string.co2_altitude_max_si);
        } else {
            co2SIUnitsCheck.setVisibility(View.GONE);
            co2USUnitsCheck.setVisibility(View.VISIBLE);
            co2UnitsLabel.setText(R.string.feet);
            co2MinimumLabel.setText(R.string.co2_altitude_min_us);
            co2MaximumLabel.setText(R.string.co2_altitude_max_us);
        }
    }

    public static final class OutOfRangeAltitudeError extends DialogFragment {

        /**
         * The unit and direction go into the fragment arguments, so the dialog can be rebuilt from
         * them when the fragment is recreated.
         */
        public static OutOfRangeAltitudeError create(boolean siUnits, boolean greaterThan) {
            OutOfRangeAltitudeError dialog = new OutOfRangeAltitudeError();

            Bundle args = new Bundle();
            args.putBoolean("si_units", siUnits);
            args.putBoolean("greater_than", greaterThan);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean siUnits = getArguments().getBoolean("si_units");
            boolean greaterThan = getArguments().getBoolean("greater_than");
            // The message names the violated limit, the maximum when greaterThan is true and
            // otherwise the minimum, together with the unit word for meters or feet.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.co2_invalid_altitude_title)
                .setMessage(greaterThan ?
                    getString(R.string.co2_out_of_range_altitude_max_message,
                        siUnits ? getString(R.integer.co2_max_si_altitude) :
                            getString(R.integer.co2_max_us_altitude),
                        siUnits ? getString(R.string.meters) : getString(R.string.feet))
                    : getString(R.string.co2_out_of_range_altitude_min_message,
                        siUnits ? getString(R.integer.co2_min_si_altitude) :
                            getString(R.integer.co2_min_us_altitude),
                        siUnits ? getString(R.string.meters) : getString(R.string.feet))
                )
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
            return dialog;
        }
    }

    /**
     * Shown when the altitude text cannot be parsed as an integer, including when it is empty or
     * shows "N/A".
     */
    public static final class InvalidAltitudeError extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.co2_invalid_altitude_title)
                .setMessage(R.string.co2_invalid_altitude_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        }
    }

    /**
     * Delivers future callbacks on the UI thread while holding the activity only weakly, so a
     * pending location lookup does not keep a closed screen in memory.
     */
    private static final class UiExecutor implements Executor {

        private final WeakReference<Activity> activity;

        private UiExecutor(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        public void execute(Runnable command) {
            Activity hostActivity = activity.get();
            // Once the activity has been collected the command is dropped, so currentLocation is
            // never set on a dead screen.
            if (hostActivity != null) {
                hostActivity.runOnUiThread(command);
            }
        }
    }
}
