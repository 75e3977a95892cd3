/*
 * Guides the user through calibrating a pH probe in two or three buffers, always starting with pH
 * 7. Status readings of temperature and mV from gattManager are paired with the expected buffer pH
 * and kept in a ten-slot ring. The spread of the ring decides the stability state that the buffer
 * fragment shows. Each press of the fragment's button does one of three things: it stores the
 * latest reading for the current buffer, moves on to the next buffer, or, after the last buffer,
 * builds a calibration and sends it as a command queue that ends in STOP. The subscriptions share
 * currentState, currentBuffer and the ring; onPause drops them and onResume rebuilds them.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.CommandControlPhCal;
import com.dalmetor.hobo.commands.CommandSetPhBuffer;
import com.dalmetor.hobo.commands.CommandSetPhCal;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.SensorMilliVolts;
import com.dalmetor.hobo.device.sensors.SensorPH;
import com.dalmetor.hobo.device.sensors.SensorThermistor;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class PhCalibrationActivity extends IdleMonitoringActivity {

    private static final Logger LOG = LoggerFactory.getLogger(PhCalibrationActivity.class);
    private static final String CANCEL_DIALOG_TAG = "CANCEL";
    private static final String SAVE_DIALOG_TAG = "SAVING";

    @Inject
    private Gatt gattManager;

    @Inject
    private DialogManager dialogManager;

    @Inject
    private UserPreferences userPreferences;

    /**
     * Set by redraw from the accepted readings and read by saveCalibration. Each button press ends
     * in redraw, so both values already reflect every accepted buffer by the time the completing
     * press saves.
     */
    private double slopePercentage;
    private double offset;

    @InjectView(R.id.pH10_tab) private View pH10Tab;
    @InjectView(R.id.pH10_tab_color) private View pH10TabColor;
    @InjectView(R.id.pH10_layout) private View pH10Layout;
    @InjectView(R.id.pH10_icon) private View pH10Icon;
    @InjectView(R.id.pH10_temp_value) private TextView pH10TempValue;
    @InjectView(R.id.pH10_mV_value) private TextView pH10mVValue;
    @InjectView(R.id.pH10_pH_value) private TextView pH10pHValue;
    @InjectView(R.id.pH10_checkmark) private ImageView pH10Checkmark;

    @InjectView(R.id.pH4_tab) private View pH4Tab;
    @InjectView(R.id.pH4_tab_color) private View pH4TabColor;
    @InjectView(R.id.pH4_layout) private View pH4Layout;
    @InjectView(R.id.pH4_icon) private View pH4Icon;
    @InjectView(R.id.pH4_temp_value) private TextView pH4TempValue;
    @InjectView(R.id.pH4_mV_value) private TextView pH4mVValue;
    @InjectView(R.id.pH4_pH_value) private TextView pH4pHValue;
    @InjectView(R.id.pH4_checkmark) private ImageView pH4Checkmark;

    @InjectView(R.id.pH7_tab) private View pH7Tab;
    @InjectView(R.id.pH7_tab_color) private View pH7TabColor;
    @InjectView(R.id.pH7_layout) private View pH7Layout;
    @InjectView(R.id.pH7_icon) private View pH7Icon;
    @InjectView(R.id.pH7_temp_value) private TextView pH7TempValue;
    @InjectView(R.id.pH7_mV_value) private TextView pH7mVValue;
    @InjectView(R.id.pH7_pH_value) private TextView pH7pHValue;
    @InjectView(R.id.pH7_checkmark) private ImageView pH7Checkmark;

    @InjectView(R.id.pH_offset) private TextView pHOffset;
    @InjectView(R.id.pH_slope) private TextView pHSlope;

    /**
     * Comes from the launching intent. It picks which tabs are shown, the order of buffers and,
     * through lastBuffer(), when calibration is complete.
     */
    @InjectExtra("phCalibrationChoice")
    private PhCalibrationChoice calibType;

    private PhCalibrationBufferFragment bufferFragment;
    /**
     * Null until the first START completion sets VERIFYING_BUFFER. The reading filter and the
     * state machine both compare against it.
     */
    private PhCalibrationState currentState;
    private PhCalibrationBuffer currentBuffer;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Holds at most ten readings, because count % 10 picks the slot to write.
     * transitionToVerifying empties it for each new buffer.
     */
    private final List<PhCalibration.CalibrationReading> receivedStatuses = Lists.newArrayList();
    private PhCalibration.CalibrationReading latestReading;
    /**
     * count is the number of readings since the last transitionToVerifying. unstableCount is the
     * number of consecutive readings whose pH spread was 0.1 or more, and transitionToVerifying
     * does not clear it.
     */
    private int count = 0;
    private int unstableCount = 0;

    /**
     * Each stays empty until acceptBuffer stores the latest reading for that buffer; redraw and
     * saveCalibration test presence.
     */
    private Optional<PhCalibration.CalibrationReading> pH7Reading = Optional.empty();
    private Optional<PhCalibration.CalibrationReading> pH4Reading = Optional.empty();
    private Optional<PhCalibration.CalibrationReading> pH10Reading = Optional.empty();

    /**
     * Maps each buffer to the ranges that lookUpPhValue uses to turn a temperature into that
     * buffer's expected pH.
     */
    private Map<PhCalibrationBuffer, List<PhRange>> pHRangesFull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ph_calibration);
        setupActionBar();
        turnOffIdleMonitor();
        // Must be loaded before the subscriptions are set up, since the map step of the reading
        // pipeline reads it for every reading.
        pHRangesFull = OnsetUtil.loadRanges(this);

        currentBuffer = PhCalibrationBuffer.PH7;
        bufferFragment = new PhCalibrationBufferFragment();
        // Keeps the same fragment instance across configuration changes, so the button observable
        // and state updates keep targeting it.
        bufferFragment.setRetainInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, bufferFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();

        setupBufferButtonPressListener();    //Subscriptions to click events to allow users to accept buffer
        // Wires up readings, state changes and control completions. Nothing arrives until onResume
        // sends START.
        setupCalibrationSubscriptions();
        // First draw: only the pH 7 tab is white, the tabs follow calibType, and no buffer details
        // show yet.
        redraw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once unsubscribed in onPause, a CompositeSubscription cannot hold new subscriptions, so
        // a fresh one is built. On the first resume after onCreate it is still live and is kept.
        if (subscriptions.isUnsubscribed()) {
            subscriptions = new CompositeSubscription();
            setupBufferButtonPressListener();
            setupCalibrationSubscriptions();
        }
        // START is sent on every resume. Its completion resets the ring and starts the periodic
        // check, so verification of the current buffer restarts after each pause.
        gattManager.sendControlPhCalCommand(PhCalibrationControl.START);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the device check before the subscriptions go, so readings are not requested while
        // nothing listens.
        gattManager.stoppHCalibrationCheck();
        subscriptions.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        // Cast to the concrete fragment type to reach selection(), which emits the user's yes/no
        // choice.
        OnsetDialogManager.DefaultQuestionDialogFragment dialog = (OnsetDialogManager.DefaultQuestionDialogFragment) dialogManager.getQuestionDialog(
                getString(R.string.pH_calibration_cancel_title),
                getString(R.string.pH_calibration_cancel_message),
                getString(R.string.yes),
                getString(R.string.no)
        );
        // Only a true selection (yes) cancels; this subscription is not added to subscriptions.
        dialog.selection().filter(selected -> selected).subscribe(cancel -> this.cancelPhCalibration());
        dialog.show(getFragmentManager(), CANCEL_DIALOG_TAG);
    }

    private void setupCalibrationSubscriptions() {
        // Readings are dropped while a buffer is accepted or calibration is complete. This freezes
        // latestReading at the value that was just stored and keeps the state machine from leaving
        // those two states.
        Observable<PhCalibration.CalibrationReading> calibrationStatus = gattManager
                .pHCalibrationStatus()
                .filter(readings -> currentState != PhCalibrationState.BUFFER_ACCEPTED
                        && currentState != PhCalibrationState.CALIBRATION_COMPLETE)
                .filter(readings -> readings != null)
                .map(readings -> {
                    // The status list carries temperature at index 0 and mV at index 1.
                    float temp = readings.get(0).floatValue();
                    float mV = readings.get(1).floatValue();
                    // This pH is the expected pH of the current buffer at the measured
                    // temperature, taken from the ranges. It does not come from the mV value.
                    float ph = (float) OnsetUtil.lookUpPhValue(temp, pHRangesFull.get(currentBuffer));
                    return new PhCalibration.CalibrationReading(mV, temp, ph);
                })
                .doOnNext(status -> {
                    // Ring write: for counts 0 to 9 the list grows by add; from count 10 on, slots
                    // are overwritten, for example count 23 writes slot 3.
                    int index = count%10;
                    if(receivedStatuses.size() > index) {
                        receivedStatuses.set(index, status);
                    } else {
                        receivedStatuses.add(status);
                    }
                    count++;
                })
                .share();

        //Live values
        subscriptions.add(calibrationStatus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(status -> {
                // This is the value that acceptBuffer stores when the user presses the button.
                latestReading = status;
                Optional.ofNullable(bufferFragment)
                        .ifPresent(fragment -> {
                            fragment.updateValues(latestReading.getTempReading(),
                                    latestReading.getmVReading(), latestReading.getpHReading());
                            // Advances the fragment's progress once per reading;
                            // transitionToVerifying resets it.
                            fragment.incrementProgress();
                        });
            }));

        //Calibration state changes
        setupStateChangeSubscriptions(calibrationStatus);
        setupControlCommandSubscriptions();
    }

    /**
     * Three separate filters on the same completion stream react to START, CANCEL and STOP.
     */
    private void setupControlCommandSubscriptions() {
        //Handle on calibration control status values
        subscriptions.add(gattManager
                .phCalibrationControlCompleted()
                .filter(controlType -> controlType == PhCalibrationControl.START)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    LOG.debug("pH Control Command Start completed, starting the check process...");
                    // Resets the ring and state before the check starts, so the stability test
                    // sees only readings taken in the current buffer.
                    transitionToVerifying();
                    bufferFragment.updateCalibrationState(currentState, currentBuffer, calibType);
                    gattManager.startpHCalibrationCheck();
                }));

        subscriptions.add(gattManager
                .phCalibrationControlCompleted()
                .filter(type -> type == PhCalibrationControl.CANCEL)
                .subscribe(v -> {
                    LOG.debug("pH Control Command Cancel completed.");
                    // The result code tells the caller that calibration was cancelled rather than
                    // saved.
                    setResult(OnsetUtil.PH_CALIBRATION_CANCEL_RESULT_CODE, new Intent());
                    finish();
                }));

        // STOP is the last command queued by saveCalibration. Its completion closes the progress
        // dialog opened there and ends the activity without setting a result.
        subscriptions.add(gattManager
                .phCalibrationControlCompleted()
                .filter(type -> type == PhCalibrationControl.STOP)
                .subscribe(v -> {
                    LOG.debug("pH Control Command Stop completed");
                    dialogManager.dismissDialog(this, SAVE_DIALOG_TAG);
                    finish();
                }));
    }

    private void setupStateChangeSubscriptions(Observable<PhCalibration.CalibrationReading> calibrationReading) {
        Observable<PhCalibration.CalibrationReading> maxReadings = calibrationReading
                .observeOn(AndroidSchedulers.mainThread())
                .filter(status -> receivedStatuses.size() >= 10);  //Only start once we have 10 readings

        subscriptions.add(maxReadings.subscribe(status -> {
            // Buffer check on the newest reading's mV, independent of stability.
            boolean incorrectBuffer = !currentBuffer.mVInBufferRange(status.getmVReading());
            double stdDev = calculateStdDev();

            // Any single stable reading resets the streak, so the unstable state needs 15 unstable
            // readings in a row.
            if(stdDev < .1) unstableCount = 0;      //If we are stable, reset the unstable count
            else unstableCount++;                   //Increment unstable count

            PhCalibrationState newState;
            // The fragment is told about INCORRECT_BUFFER once. While the mV stays out of range
            // nothing changes, and once it is back in range the branch below picks a stability
            // state.
            if(incorrectBuffer && currentState != PhCalibrationState.INCORRECT_BUFFER
                    && currentState != PhCalibrationState.BUFFER_ACCEPTED
                    && currentState != PhCalibrationState.CALIBRATION_COMPLETE) {
                currentState = PhCalibrationState.INCORRECT_BUFFER;
                bufferFragment.updateCalibrationState(currentState, currentBuffer, calibType);
            } else if(!incorrectBuffer) {
                // For example, unstableCount 0 gives READINGS_STABLE, 1 to 14 gives
                // STABILIZING_READINGS, and 15 or more gives READINGS_UNSTABLE.
                if (unstableCount == 0)     newState = PhCalibrationState.READINGS_STABLE;
                else if (unstableCount < 15) newState = PhCalibrationState.STABILIZING_READINGS;
                else                        newState = PhCalibrationState.READINGS_UNSTABLE;

                // Only changes are pushed to the fragment, so repeated readings in the same state
                // do not redraw it.
                if(newState != currentState) {
                    currentState = newState;
                    bufferFragment.updateCalibrationState(currentState, currentBuffer, calibType);
                }
            }
        }));
    }

    private void transitionToVerifying() {
        currentState = PhCalibrationState.VERIFYING_BUFFER;
        receivedStatuses.clear();
        count = 0;
        // Clearing count as well makes the next reading start at slot 0 while the list refills by
        // add.
        bufferFragment.resetProgress();
    }

    private void setupBufferButtonPressListener() {
        subscriptions.add(bufferFragment
                .bufferButtonPressed()
                .subscribe(v -> {
                    // Pressing after the last buffer stops the check and sends the calibration;
                    // STOP's completion then closes the screen.
                    if(currentState == PhCalibrationState.CALIBRATION_COMPLETE) {
                        gattManager.stoppHCalibrationCheck();
                        saveCalibration();
                    }
                    else if(currentState == PhCalibrationState.BUFFER_ACCEPTED) {
                        transitionToVerifying();
                        // Next buffer: PH_7_10 goes 7 to 10; otherwise 7 goes to 4 and 4 goes to
                        // 10. So PH_7_4_10 steps 7, 4, 10, and PH_7_4 steps 7, 4.
                        currentBuffer = (calibType == PhCalibrationChoice.PH_7_10 || currentBuffer == PhCalibrationBuffer.PH4) ? PhCalibrationBuffer.PH10 : PhCalibrationBuffer.PH4;
                        bufferFragment.updateCalibrationState(currentState, currentBuffer, calibType);
                    }
                    else {
                        // Every other state reaches this branch, including null, VERIFYING_BUFFER
                        // and INCORRECT_BUFFER.
                        acceptBuffer();
                        currentState = calibType.lastBuffer() == currentBuffer ? PhCalibrationState.CALIBRATION_COMPLETE : PhCalibrationState.BUFFER_ACCEPTED;
                        bufferFragment.updateCalibrationState(currentState, currentBuffer, calibType);
                    }
                    // Recomputes offset and slope from the readings accepted so far;
                    // saveCalibration sends these values.
                    redraw();
                }));
    }

    private void redraw() {
        pH7Tab.setVisibility(View.VISIBLE);
        // The pH 4 tab shows only for choices that use pH 4, and the pH 10 tab only for choices
        // that use pH 10.
        pH4Tab.setVisibility(calibType == PhCalibrationChoice.PH_7_4 || calibType == PhCalibrationChoice.PH_7_4_10 ? View.VISIBLE : View.GONE);
        pH10Tab.setVisibility(calibType == PhCalibrationChoice.PH_7_10 || calibType == PhCalibrationChoice.PH_7_4_10 ? View.VISIBLE : View.GONE);

        redrawBuffer(PhCalibrationBuffer.PH7, pH7Reading);
        redrawBuffer(PhCalibrationBuffer.PH4, pH4Reading);
        redrawBuffer(PhCalibrationBuffer.PH10, pH10Reading);

        //Set offset
        pHOffset.setVisibility(View.VISIBLE);
        // The offset comes only from the pH 7 reading and keeps its last value until that reading
        // exists.
        pH7Reading.ifPresent(reading -> {
            offset = calculateOffset(reading);
            pHOffset.setText(getString(R.string.ph_offset) + ": " + String.format(getString(R.string.temp_display_format), offset, getString(R.string.millivolt_short_name)));
        });

        //Set slope
        Optional<PhCalibration.CalibrationReading> lowRead = pH10Reading.isPresent() && pH4Reading.isPresent() ? pH4Reading : pH7Reading;
        Optional<PhCalibration.CalibrationReading> highRead = pH10Reading.isPresent() ? pH10Reading : pH4Reading;
        if(lowRead.isPresent() && highRead.isPresent()) {
            slopePercentage = calculateSlope(lowRead.get(), highRead.get());
            pHSlope.setVisibility(View.VISIBLE);
            pHSlope.setText(getString(R.string.pH_calibration_slope_display_format, getString(R.string.ph_slope), slopePercentage));
        } else {
            pHSlope.setVisibility(View.GONE);
        }
    }

    /**
     * Text is filled only when a reading exists; visibility is set every time, so unaccepted
     * buffers stay collapsed. The checkmark uses INVISIBLE rather than GONE so it still takes up
     * its space.
     */
    private void redrawBuffer(PhCalibrationBuffer buffer, Optional<PhCalibration.CalibrationReading> reading) {
        reading.ifPresent(r -> {
            TextView pHView = buffer == PhCalibrationBuffer.PH7 ? pH7pHValue : buffer == PhCalibrationBuffer.PH4 ? pH4pHValue : pH10pHValue;
            pHView.setText(String.format(getString(R.string.ph_cal_display_format),
                    getString(R.string.pH_short_name),
                    r.getpHReading()));

            TextView mVView = buffer == PhCalibrationBuffer.PH7 ? pH7mVValue : buffer == PhCalibrationBuffer.PH4 ? pH4mVValue : pH10mVValue;
            mVView.setText(String.format(getString(R.string.temp_display_format),
                    r.getmVReading(),
                    getString(R.string.millivolt_short_name)));


            // Readings are held in SI units and converted to the user's saved units for display,
            // labelled °F for US and °C otherwise.
            float tempCalibration = new SensorThermistor().convertBetweenUnits(r.getTempReading(), ValueUnits.SI, userPreferences.getSavedUnits());
            TextView tempView = buffer == PhCalibrationBuffer.PH7 ? pH7TempValue : buffer == PhCalibrationBuffer.PH4 ? pH4TempValue : pH10TempValue;
            tempView.setText(String.format(getString(R.string.temp_display_format),
                    tempCalibration,
                    userPreferences.getSavedUnits() == ValueUnits.US ? getString(R.string.degress_F) : getString(R.string.degress_C)));
        });

        View tab = buffer == PhCalibrationBuffer.PH7 ? pH7Tab : buffer == PhCalibrationBuffer.PH4 ? pH4Tab : pH10Tab;
        // Only the tab of the buffer now being measured is white.
        tab.setBackgroundColor(ContextCompat.getColor(this, currentBuffer == buffer ? R.color.white : R.color.background_grey));

        View layout = buffer == PhCalibrationBuffer.PH7 ? pH7Layout : buffer == PhCalibrationBuffer.PH4 ? pH4Layout : pH10Layout;
        layout.setVisibility(reading.isPresent() ? View.VISIBLE : View.GONE);

        View icon = buffer == PhCalibrationBuffer.PH7 ? pH7Icon : buffer == PhCalibrationBuffer.PH4 ? pH4Icon : pH10Icon;
        icon.setVisibility(reading.isPresent() ? View.VISIBLE : View.GONE);

        TextView pHView = buffer == PhCalibrationBuffer.PH7 ? pH7pHValue : buffer == PhCalibrationBuffer.PH4 ? pH4pHValue : pH10pHValue;
        pHView.setVisibility(reading.isPresent() ? View.VISIBLE : View.GONE);

        TextView mVView = buffer == PhCalibrationBuffer.PH7 ? pH7mVValue : buffer == PhCalibrationBuffer.PH4 ? pH4mVValue : pH10mVValue;
        mVView.setVisibility(reading.isPresent() ? View.VISIBLE : View.GONE);

        TextView tempView = buffer == PhCalibrationBuffer.PH7 ? pH7TempValue : buffer == PhCalibrationBuffer.PH4 ? pH4TempValue : pH10TempValue;
        tempView.setVisibility(reading.isPresent() ? View.VISIBLE : View.GONE);

        ImageView checkmark = buffer == PhCalibrationBuffer.PH7 ? pH7Checkmark : buffer == PhCalibrationBuffer.PH4 ? pH4Checkmark : pH10Checkmark;
        checkmark.setVisibility(reading.isPresent() ? View.VISIBLE : View.INVISIBLE);

        View color = buffer == PhCalibrationBuffer.PH7 ? pH7TabColor : buffer == PhCalibrationBuffer.PH4 ?  pH4TabColor : pH10TabColor;
        color.setBackgroundColor(ContextCompat.getColor(this, reading.isPresent() ? R.color.ph_success_green : R.color.inactive_device));
    }

    private void setupActionBar() {
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backToSettings = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backToSettings.setText(R.string.cancel);
        // The cancel text goes through onBackPressed, so it gets the same confirmation dialog.
        backToSettings.setOnClickListener(v -> this.onBackPressed());

        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.ph_calibration);

        // getActionBar may return null, so each call is guarded.
        Optional.ofNullable(getActionBar()).ifPresent(actionBar -> actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM));
        Optional.ofNullable(getActionBar()).ifPresent(actionBar -> actionBar.setCustomView(actionBarLayout));
        Optional.ofNullable(getActionBar()).ifPresent(actionBar -> actionBar.setDisplayHomeAsUpEnabled(true));
    }

    /**
     * Population standard deviation of measured pH, which getPH recomputes from temperature and
     * mV. Example: 7.0 and 7.2 average 7.1, the squared displacements sum to 0.02, 0.02 / 2 =
     * 0.01, and its square root is 0.1. That is not below 0.1, so it counts as unstable. The
     * caller runs this only with ten readings, so there is no division by zero.
     */
    private double calculateStdDev() {
        List<Double> pHReadings = StreamSupport.stream(receivedStatuses)
                .map(reading -> SensorPH.getPH(reading.getTempReading(), reading.getmVReading()))
                .collect(Collectors.toList());

        double avg = StreamSupport.stream(pHReadings)
                .collect(Collectors.averagingDouble(val -> val));

        double sumOfDisplacements = 0;
        for (double num : pHReadings) {
            double displacement = num - avg;
            sumOfDisplacements += displacement*displacement;
        }

        double average = sumOfDisplacements / pHReadings.size();
        return Math.sqrt(average);
    }

    private double calculateOffset(PhCalibration.CalibrationReading reading) {
        // Measured mV minus the ideal mV for this temperature and the expected buffer pH.
        return reading.getmVReading() - SensorMilliVolts.idealOffset(reading.getTempReading(), reading.getpHReading());
    }

    private double calculateSlope(PhCalibration.CalibrationReading lowReading, PhCalibration.CalibrationReading highReading) {
        // mV change per pH unit. Example: 0 mV at pH 7 and 171 mV at pH 4 gives -171 / 3 = -57. If
        // idealSlope returned 59, the result would be 57 / 59 × 100 ≈ 96.6 percent. The signs are
        // dropped before the ratio.
        double calculatedSlope = (lowReading.getmVReading() - highReading.getmVReading())/ (lowReading.getpHReading() - highReading.getpHReading());
        double idealSlope = SensorMilliVolts.idealSlope(lowReading.getTempReading(), highReading.getTempReading());
        return (Math.abs(calculatedSlope) / Math.abs(idealSlope)) * 100;
    }

    private void saveCalibration() {
        // The dialog is tagged SAVE_DIALOG_TAG so the STOP completion handler can find and dismiss
        // it.
        dialogManager
                .getProgressDialog(
                        getString(R.string.pH_calibration_sending_calibration),
                        getString(R.string.empty),
                        Optional.empty())
                .show(getFragmentManager(), SAVE_DIALOG_TAG);

        // Buffers that were not used get a reading of 0 mV and 0 temperature with their nominal
        // pH, so the calibration always carries three readings.
        PhCalibration calibration = PhCalibration.builder()
                .slope(slopePercentage)
                .offset(offset)
                .calibrationDate(DateTime.now())
                .addCalibrationReading(pH7Reading.orElse(new PhCalibration.CalibrationReading(0, 0, 7)))
                .addCalibrationReading(pH4Reading.orElse(new PhCalibration.CalibrationReading(0, 0, 4)))
                .addCalibrationReading(pH10Reading.orElse(new PhCalibration.CalibrationReading(0, 0, 10)))
                .build();

        // Order matters: the calibration values go first, then one command per reading indexed
        // from 0 in the order getCalibrationReadings returns them, then STOP, whose completion
        // closes this screen.
        Queue<OnsetCommand> calibrationCommands = new LinkedBlockingQueue<>();
        calibrationCommands.add(new CommandSetPhCal(calibration));
        int bufferIndex = 0;
        for(PhCalibration.CalibrationReading reading : calibration.getCalibrationReadings()) {
            calibrationCommands.add(new CommandSetPhBuffer(bufferIndex, reading));
            bufferIndex++;
        }
        calibrationCommands.add(new CommandControlPhCal(PhCalibrationControl.STOP));
        gattManager.kickoffCommands(calibrationCommands);
    }

    private void cancelPhCalibration() {
        // The check stops first; the CANCEL completion then sets the cancel result and finishes.
        gattManager.stoppHCalibrationCheck();
        gattManager.sendControlPhCalCommand(PhCalibrationControl.CANCEL);
    }

    private void acceptBuffer() {
        // ofNullable leaves the slot empty if no reading has arrived yet, and redraw then shows
        // nothing for that buffer.
        if(currentBuffer == PhCalibrationBuffer.PH7) pH7Reading = Optional.ofNullable(latestReading);
        if(currentBuffer == PhCalibrationBuffer.PH4) pH4Reading = Optional.ofNullable(latestReading);
        if(currentBuffer == PhCalibrationBuffer.PH10) pH10Reading = Optional.ofNullable(latestReading);
    }
}
