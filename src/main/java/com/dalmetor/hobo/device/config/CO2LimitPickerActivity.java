/*
 * Lets the user edit a logger's CO2 limits in one of two modes, chosen from the logging mode
 * extra. With LOG_CURRENT_WITH_BURST it edits burst high and low limits; in any other mode it
 * edits high and low alarms, the delay before an alarm trips, and a cumulative or consecutive trip
 * rule. onCreate fetches the sensor from the injected sensor manager, keeps a snapshot of it, and
 * wires both limit pickers to listeners that write every toggle and value change into the sensor
 * the manager holds. Done checks that an enabled high limit exceeds an enabled low limit before
 * finishing, while Cancel, Up and Back put the snapshot back into the manager.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LimitPicker.OnCheckedStateChanged;
import com.dalmetor.hobo.device.config.LimitPicker.OnSeekBarValueChanged;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.Sensor.TripAlarmAction;
import com.dalmetor.hobo.device.sensors.SensorType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class CO2LimitPickerActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(CO2LimitPickerActivity.class);

    /**
     * Request code for the duration screen, so that onActivityResult can tell its result apart
     * from any other.
     */
    private static final int UPDATE_DURATION = 42;

    @InjectView(R.id.raise_alarm_co2_options_group) private View co2RaiseAlarmsGroup;
    @InjectView(R.id.consecutive_co2_samples_row) private View consecutiveSamplesRow;
    @InjectView(R.id.consecutive_co2_samples_checkmark) private View consecutiveSamplesCheckmark;
    @InjectView(R.id.co2_low_alarm_picker) private LimitPicker co2LowLimit;
    @InjectView(R.id.co2_high_alarm_picker) private LimitPicker co2HighLimit;
    @InjectView(R.id.raise_alarm_co2_divider) private View alarmDivider;
    @InjectView(R.id.cumulative_co2_samples_row) private View cumulativeSamplesRow;
    @InjectView(R.id.cumulative_co2_samples_checkmark) private View cumulativeSamplesCheckmark;
    @InjectView(R.id.cumulative_co2_samples_divider) private View cumulativeDivider;
    @InjectView(R.id.co2_alarm_group) private View co2AlarmOptions;
    @InjectView(R.id.raise_after_header) private TextView co2RaiseAlarmsHeader;
    @InjectView(R.id.co2_high_limit_header) private TextView highLimitLabel;
    @InjectView(R.id.co2_low_limit_header) private TextView lowLimitLabel;
    @InjectView(R.id.raise_after_duration_label) private TextView raiseAfterDuration;

    @InjectExtra("device") private ParcelableHoboDevice hobo;
    @InjectExtra("loggingMode") private String loggingModeString;

    @Inject private DeviceSensorManager sensorManager;
    @Inject private ConfigurationOptions options;

    /**
     * Snapshot of the sensor as it was before any edit; onBackPressed hands it back to the sensor
     * manager, and it is saved across recreation so that a rotated screen still undoes to the
     * first state rather than an edited one.
     */
    private Sensor originalCO2Sensor;
    /**
     * Sensor used to seed the pickers and checked by validateAndSave; the listeners fetch the
     * sensor again from the manager by serial number and type on every change.
     */
    private Sensor co2Sensor;

    /**
     * Holds the trip delay in seconds and splits it into the hours and minutes shown on screen and
     * passed to AlarmDurationActivity.
     */
    private final SampleDuration co2SampleDuration = new SampleDuration();
    
    private TextView title;

    /**
     * Alarm-mode listeners; one instance per picker, so the HIGH or LOW value fixed here decides
     * which alarm setting a change touches.
     */
    private final AlarmCountListener co2HighListener =
            new AlarmCountListener(SensorType.CARBON_DIOXIDE, Limit.HIGH);

    private final AlarmCountListener co2LowListener =
            new AlarmCountListener(SensorType.CARBON_DIOXIDE, Limit.LOW);
    
    /**
     * Burst-mode counterparts; onCreate subscribes either this pair or the alarm pair, never both.
     */
    private final BurstListener co2BurstHighListener =
            new BurstListener(SensorType.CARBON_DIOXIDE, Limit.HIGH);

    private final BurstListener co2BurstLowListener =
            new BurstListener(SensorType.CARBON_DIOXIDE, Limit.LOW);

    /**
     * Tracks the chosen trip rule across recreation; saving reads the checkmark instead.
     */
    private boolean cumulativeSelected;

    @Override protected Logger getLogger() { return LOG; }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
        // Up takes the same path as Cancel, so it also restores the snapshot.
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("cumulativeSelected", cumulativeSelected);
        // Saving the snapshot here is what lets onCreate pick it up instead of copying the already
        // edited sensor again.
        outState.putParcelable("sensor", originalCO2Sensor);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co2_limit_picker);

        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView)actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        // Cancel runs onBackPressed, which restores the snapshot before closing.
        backButton.setOnClickListener(v -> onBackPressed());

        title = (TextView)actionBarLayout.findViewById(R.id.activity_title);
        TextView saveAndValidate = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        // Done goes through validation, which may keep the screen open behind an error dialog.
        saveAndValidate.setOnClickListener(view -> validateAndSave());

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        co2Sensor = sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.CARBON_DIOXIDE);
        
        // Grouped, no-decimal format plus the units string, so 5000 shows as "5,000" followed by
        // the units.
        String minMaxLabel = "%,.0f" + getString(R.string.co2_units);
        
        // Both pickers span the sensor's range in the saved units; the third argument starts the
        // high picker at the top of the range and the low picker at the bottom.
        co2HighLimit.overrideLimitPickerDefaults(co2Sensor.getRangeLowLimit(prefManager.getSavedUnits()), co2Sensor.getRangeHighLimit(prefManager.getSavedUnits()), co2Sensor.getRangeHighLimit(prefManager.getSavedUnits()), minMaxLabel, minMaxLabel, "%,.0f", false);
        co2LowLimit.overrideLimitPickerDefaults(co2Sensor.getRangeLowLimit(prefManager.getSavedUnits()), co2Sensor.getRangeHighLimit(prefManager.getSavedUnits()), co2Sensor.getRangeLowLimit(prefManager.getSavedUnits()), minMaxLabel, minMaxLabel, "%,.0f", true);

        // Only a fresh start snapshots the live sensor; after recreation the saved snapshot is
        // reused.
        if(savedInstanceState == null) {
            originalCO2Sensor = co2Sensor.copySensor();
        } else {
            originalCO2Sensor = (Sensor)savedInstanceState.getParcelable("sensor");
        }

        // valueOf throws IllegalArgumentException if the extra is not the exact name of a
        // constant, so the extra must hold an enum name.
        LoggingModeOptions loggingMode =
                LoggingModeOptions.valueOf(loggingModeString);

        if (loggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST) {

            co2HighLimit.subscribe(co2BurstHighListener);
            co2LowLimit.subscribe(co2BurstLowListener);
            co2HighLimit.subscribeToValues(co2BurstHighListener);
            co2LowLimit.subscribeToValues(co2BurstLowListener);
            
            title.setText(R.string.co2_limits);
            
            // Burst limits have no trip delay or trip rule, so every alarm-only row and divider is
            // hidden.
            co2RaiseAlarmsHeader.setVisibility(View.GONE);
            co2RaiseAlarmsGroup.setVisibility(View.GONE);
            alarmDivider.setVisibility(View.GONE);
            cumulativeSamplesRow.setVisibility(View.GONE);
            cumulativeDivider.setVisibility(View.GONE);
            consecutiveSamplesRow.setVisibility(View.GONE);

            highLimitLabel.setText(R.string.high_limit);
            lowLimitLabel.setText(R.string.low_limit);
            
            // A disabled sensor leaves the limit options in their layout state; for an enabled one
            // each picker is filled and switched on only when its burst limit is already enabled.
            if (co2Sensor.isSensorEnabled()) {
            	co2AlarmOptions.setVisibility(View.VISIBLE);
            	
                if(co2Sensor.isBurstHighLimitEnabled()) {
                    co2HighLimit.setValue(co2Sensor.getBurstHighLimitRealValue());
                    co2HighLimit.setEnabled(true);
                }

                if(co2Sensor.isBurstLowLimitEnabled()) {
                    co2LowLimit.setValue(co2Sensor.getBurstLowLimitRealValue());
                    co2LowLimit.setEnabled(true);
                }
            }
            
        } else {
        	title.setText(R.string.co2_alarms);
            highLimitLabel.setText(R.string.hi_alarm);
            lowLimitLabel.setText(R.string.lo_alarm);
            
            co2HighLimit.subscribe(co2HighListener);
            co2LowLimit.subscribe(co2LowListener);

            co2HighLimit.subscribeToValues(co2HighListener);
            co2LowLimit.subscribeToValues(co2LowListener);

            // The raise-after row is shown only when the sensor already has alarms; each picker is
            // filled only for the alarm that is enabled.
            if(co2Sensor.hasAlarms()) {
                co2RaiseAlarmsGroup.setVisibility(View.VISIBLE);

                if(co2Sensor.isHighAlarmEnabled()) {
                    co2HighLimit.setValue(co2Sensor.getHighAlarmRealValue());
                    co2HighLimit.setEnabled(true);
                }
                if(co2Sensor.isLowAlarmEnabled()) {
                    co2LowLimit.setValue(co2Sensor.getLowAlarmRealValue());
                    co2LowLimit.setEnabled(true);
                }
            }
            // Seeds the shown delay from the sensor, for example 5400 seconds showing as 1 hour
            // and 30 minutes.
            co2SampleDuration.setSecondsDuration(co2Sensor.getSecondsBeforeAlarmTrips());
            updateAlarmDuration();
            // Sends the current hours and minutes so the duration screen opens on them; the result
            // returns through onActivityResult.
            co2RaiseAlarmsGroup.setOnClickListener(v -> {
                Intent setAlarmDuration = new Intent(this, AlarmDurationActivity.class);
                setAlarmDuration.putExtra("hourDuration", co2SampleDuration.getHoursDuration());
                setAlarmDuration.putExtra("minuteDuration", co2SampleDuration.getMinutesDuration());
                startActivityForResult(setAlarmDuration, UPDATE_DURATION);
            });

            // Rows behave like a radio pair: tapping one shows its checkmark, hides the other and
            // records the choice.
            OnClickListener sampleClickListener = v -> {
                switch(v.getId()) {
                    case R.id.cumulative_co2_samples_row:
                        cumulativeSelected = true;
                        cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                        consecutiveSamplesCheckmark.setVisibility(View.GONE);
                        break;
                    case R.id.consecutive_co2_samples_row:
                        cumulativeSelected = false;
                        cumulativeSamplesCheckmark.setVisibility(View.GONE);
                        consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            };
            cumulativeSamplesRow.setOnClickListener(sampleClickListener);
            consecutiveSamplesRow.setOnClickListener(sampleClickListener);

            // On a fresh start the checkmarks come from the sensor's trip action; with a null
            // action neither is changed, so the layout's default visibility decides
            // cumulativeSelected.
            if(savedInstanceState == null) {
                TripAlarmAction co2TripAction = co2Sensor.getTripAlarmAction();
                if(co2TripAction != null) {
                    switch(co2TripAction) {
                        case TRIP_ALARM_CUMULATIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                            consecutiveSamplesCheckmark.setVisibility(View.GONE);
                            break;
                        case TRIP_ALARM_CONSECUTIVE:
                            cumulativeSamplesCheckmark.setVisibility(View.GONE);
                            consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                cumulativeSelected = cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE;
            } else {
                // After recreation the saved choice redraws the checkmarks, overriding the
                // sensor's trip action.
                cumulativeSelected = savedInstanceState.getBoolean("cumulativeSelected");
                if(cumulativeSelected) {
                    cumulativeSamplesCheckmark.setVisibility(View.VISIBLE);
                    consecutiveSamplesCheckmark.setVisibility(View.GONE);
                } else {
                    cumulativeSamplesCheckmark.setVisibility(View.GONE);
                    consecutiveSamplesCheckmark.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hours are shown only when above zero, so 5400 seconds reads as hours then minutes, while 300
     * seconds shows minutes alone.
     */
    private void updateAlarmDuration() {
        StringBuilder durationSB = new StringBuilder();
        if(co2SampleDuration.getHoursDuration() > 0) {
            durationSB.append(getString(R.string.raise_alarm_duration_hours, co2SampleDuration.getHoursDuration()) + " ");
        }
        durationSB.append(getString(R.string.raise_alarm_duration_minutes, co2SampleDuration.getMinutesDuration()));
        raiseAfterDuration.setText(durationSB.toString());
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case UPDATE_DURATION:
                // A cancelled or empty result leaves the delay unchanged.
                if(data != null && resultCode == RESULT_OK) {
                    int hours = data.getExtras().getInt("hours");
                    int minutes = data.getExtras().getInt("minutes");
                    // Converts back to seconds, for example 1 hour and 30 minutes gives 3600 +
                    // 1800 = 5400.
                    co2SampleDuration.setSecondsDuration((hours * 60 * 60) + (minutes * 60));
                    // The new delay is written to the sensor at once and written again on save.
                    co2Sensor.setSecondsBeforeAlarmTrips(co2SampleDuration.getSecondsDuration());
                    updateAlarmDuration();
                }
                break;
        }
    }

    /**
     * Commits the trip rule and delay in alarm mode, then finishes unless both limits are enabled
     * with the high not strictly above the low; an equal pair, such as 800 and 800, also shows the
     * error and keeps the screen open.
     */
    private void validateAndSave() {
    	
    	
    	// Lets each picker apply its own bounds before the sensor values are compared below.
    	co2HighLimit.checkLimits();
    	co2LowLimit.checkLimits();
    	
        LoggingModeOptions loggingMode =
        		LoggingModeOptions.valueOf(loggingModeString);

        if (loggingMode != LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            // The trip action follows the visible checkmark, not the cumulativeSelected field;
            // anything other than a visible cumulative mark is stored as consecutive. Burst mode
            // hides both rows and leaves the alarm settings alone.
            if(cumulativeSamplesCheckmark.getVisibility() == View.VISIBLE) {
                co2Sensor.setTripAlarmAction(TripAlarmAction.TRIP_ALARM_CUMULATIVE);
            } else {
                co2Sensor.setTripAlarmAction(TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
            }
            co2Sensor.setSecondsBeforeAlarmTrips(co2SampleDuration.getSecondsDuration());
            // With only one or neither alarm enabled there is nothing to compare, so the screen
            // closes; for example high 1000 and low 400 passes, while high 400 and low 1000 raises
            // the alarm-wording dialog.
            if (co2Sensor.isHighAlarmEnabled() && co2Sensor.isLowAlarmEnabled()) {
            	if (co2Sensor.getHighAlarmRealValue() > co2Sensor.getLowAlarmRealValue()) {
            		 hideKeyboard();
                     finish();
            	} else {
                    LimitError dialog = LimitError.create(true);
                    dialog.show(getFragmentManager(), "dialog");
            	}
            } else {
                hideKeyboard();
                finish();
            }
        } else {
        	// Same rule applied to the burst limits, with the non-alarm wording in the dialog.
        	if (co2Sensor.isBurstHighLimitEnabled() && co2Sensor.isBurstLowLimitEnabled()) {
            	if (co2Sensor.getBurstHighLimitRealValue() > co2Sensor.getBurstLowLimitRealValue()) {
            		 hideKeyboard();
                     finish();
            	} else {
                    LimitError dialog = LimitError.create(false);
                    dialog.show(getFragmentManager(), "dialog");
            	}
            } else {
                hideKeyboard();
                finish();
            }
        }
    }

	/**
	 * Putting the snapshot back discards every change the listeners made, including a delay
	 * already written from the duration screen.
	 */
	@Override public void onBackPressed() {
        sensorManager.replaceSensorByType(hobo.getSerialNumber(), originalCO2Sensor, SensorType.CARBON_DIOXIDE);

        hideKeyboard();
        
        super.onBackPressed();
	}
	
	/**
	 * The window token of any view in this window is enough, so the high picker's is used.
	 */
	private void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(co2HighLimit.getWindowToken(), 0);
	}

    /**
     * Error dialog kept as a static fragment with its flag in the arguments, so a recreated dialog
     * still knows which message to show.
     */
    public static final class LimitError extends DialogFragment {
        public static LimitError create(boolean alarms) {
            LimitError rs = new LimitError();

            Bundle args = new Bundle();
            args.putBoolean("alarms", alarms);

            rs.setArguments(args);

            return rs;
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            // true selects the alarm wording, false the limit wording.
            final boolean alarms = getArguments().getBoolean("alarms");

            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invalid_config)
                .setMessage(alarms ? R.string.limit_alarm_error : R.string.limit_error)
                .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
        }
    }

    
    /**
     * Writes burst-limit toggles and values to the sensor fetched fresh from the manager on each
     * event; only the HIGH branch is matched by name, and every other limit falls to the low
     * setters.
     */
    private final class BurstListener implements OnCheckedStateChanged, OnSeekBarValueChanged {

        private final SensorType sensor;

        private final Limit limit;

        private BurstListener(SensorType sensor, Limit limit) {
            this.sensor = sensor;
            this.limit = limit;
        }

        @Override
        public void onChange(boolean checked) {
            Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
        	if (limit.name() == "HIGH") {
        		theSensor.setBurstHighLimitEnabled(checked);
        	} else {
        		theSensor.setBurstLowLimitEnabled(checked);
        	}
        }

        @Override
        public void onValueChange(float newValue) {
            Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
        	if (limit.name() == "HIGH") {
        		theSensor.setBurstHighLimitRealValue(newValue);
        	} else {
        		theSensor.setBurstLowLimitRealValue(newValue);
        	}
        }
    }

    
    /**
     * Writes alarm toggles and values to the sensor fetched on each event, routing through the
     * configuration options as well as the sensor's own flags.
     */
    private final class AlarmCountListener implements OnCheckedStateChanged, OnSeekBarValueChanged {

        private final SensorType sensor;

        private final Limit limit;

        private AlarmCountListener(SensorType sensor, Limit limit) {
            this.sensor = sensor;
            this.limit = limit;
        }

        @Override
        public void onChange(boolean checked) {
            Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
            if(checked) {
            	// Enables the alarm through the configuration options for this limit with a count
            	// of 0 and the device model, then sets the matching enabled flag.
            	options.enableAlarmFor(theSensor, limit, 0, hobo.getModelNumber());
            	if (limit.name() == "HIGH") {
                    theSensor.setHighAlarmEnabled(true);
            	} else {
                    theSensor.setLowAlarmEnabled(true);
            	}
                // A newly enabled alarm with no trip rule defaults to cumulative, so a rule is
                // always set while an alarm is on.
                if(theSensor.getTripAlarmAction() == null) {
                    theSensor.setTripAlarmAction(TripAlarmAction.TRIP_ALARM_CUMULATIVE);
                }
            } else {
            	options.disableAlarmFor(theSensor, limit, hobo.getModelNumber());
            	if (limit.name() == "HIGH") {
                    theSensor.setHighAlarmEnabled(false);
            	} else {
                    theSensor.setLowAlarmEnabled(false);
            	}
                // Turning either alarm off clears the trip rule, even when the other alarm stays
                // enabled.
                theSensor.setTripAlarmAction(null);
            }
        }

        @Override
        public void onValueChange(float newValue) {
            // Value changes only store the number; whether that limit is enabled is set separately
            // by onChange.
            Sensor theSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), sensor);
        	if (limit.name() == "HIGH") {
        		theSensor.setHighAlarmRealValue(newValue);
        	} else {
        		theSensor.setLowAlarmRealValue(newValue);
        	}
        }
    }
}
