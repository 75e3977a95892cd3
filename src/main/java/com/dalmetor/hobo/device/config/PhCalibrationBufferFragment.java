/*
 * Shows one buffer step of the pH calibration: the buffer icon, the live temperature, mV and pH
 * values, a status panel and an action button. A caller feeds it a PhCalibrationState through
 * updateCalibrationState, live readings through updateValues and progress ticks through
 * incrementProgress and resetProgress, and listens on bufferButtonPressed for the button. Every
 * one of those methods uses views looked up in onCreateView, so none of them may run before the
 * view is created.
 */
package com.dalmetor.hobo.device.config;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.OnsetRoboFragment;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.sensors.SensorThermistor;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subjects.PublishSubject;

public class PhCalibrationBufferFragment extends OnsetRoboFragment {
    private static final Logger LOG = LoggerFactory.getLogger(PhCalibrationBufferFragment.class);

    private ImageView phBufferIcon;
    private TextView phBufferValue;
    private LinearLayout bufferStatusLayout;
    private ProgressBar progressBar;
    private ProgressBar processingStatus;
    private ImageView bufferStatusIcon;
    private TextView bufferStatusText;
    private TextView bufferStatusSubText;
    private TextView tempValue;
    private TextView mVValue;
    private Button bufferButton;

    /**
     * Injected; updateValues reads the saved unit system from it to convert and label the
     * temperature.
     */
    @Inject private UserPreferences userPreferences;

    /**
     * Created with the fragment, so subscribers can attach before the view exists; it emits the
     * buffer that was shown when the button was tapped.
     */
    private PublishSubject<PhCalibrationBuffer> bufferButtonPressed = PublishSubject.create();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.buffer_fragment_layout, container, false);

        phBufferIcon = (ImageView) rootView.findViewById(R.id.ph_buffer_icon);
        phBufferValue = (TextView) rootView.findViewById(R.id.ph_buffer_value);
        bufferStatusLayout = (LinearLayout) rootView.findViewById(R.id.buffer_status_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.verify_buffer_progress);
        processingStatus = (ProgressBar)rootView.findViewById(R.id.buffer_status_progress);
        bufferStatusIcon = (ImageView) rootView.findViewById(R.id.buffer_status_icon);
        bufferStatusText = (TextView) rootView.findViewById(R.id.buffer_status_text);
        bufferStatusSubText = (TextView) rootView.findViewById(R.id.buffer_status_subtext);
        tempValue = (TextView) rootView.findViewById(R.id.ph_buffer_temp_value);
        mVValue = (TextView) rootView.findViewById(R.id.ph_buffer_mv_value);
        bufferButton = (Button) rootView.findViewById(R.id.confirm_buffer_button);
        return rootView;
    }


    /**
     * Sets every status view from the state in one pass, so each call fully replaces the previous
     * look; the panel is orange for INCORRECT_BUFFER, blue for VERIFYING_BUFFER,
     * STABILIZING_READINGS and READINGS_UNSTABLE, and green otherwise.
     */
    public void updateCalibrationState(PhCalibrationState state, PhCalibrationBuffer currentBuffer,
            PhCalibrationChoice calibrationChoice) {
        LOG.trace("Updating calibration UI state to: {}", state);
        phBufferIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), currentBuffer.imageResource()));
        bufferStatusLayout.setBackground(ContextCompat.getDrawable(getActivity(),
                state == PhCalibrationState.INCORRECT_BUFFER ? R.drawable.orange_background_with_rounded_corners
                        : (state == PhCalibrationState.VERIFYING_BUFFER ||
                        state == PhCalibrationState.STABILIZING_READINGS ||
                        state ==  PhCalibrationState.READINGS_UNSTABLE) ?
                        R.drawable.blue_background_with_rounded_corners : R.drawable.green_background_with_rounded_corners));
        // The timed bar shows only while verifying; the spinner shows while verifying or
        // stabilizing, and the status icon takes its place in every other state.
        progressBar.setVisibility(state == PhCalibrationState.VERIFYING_BUFFER ?
                View.VISIBLE : View.INVISIBLE);
        processingStatus.setVisibility(state == PhCalibrationState.VERIFYING_BUFFER ||
                state == PhCalibrationState.STABILIZING_READINGS ? View.VISIBLE : View.GONE);
        bufferStatusIcon.setVisibility(state == PhCalibrationState.VERIFYING_BUFFER ||
                state == PhCalibrationState.STABILIZING_READINGS ? View.GONE : View.VISIBLE);

        bufferStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                (state == PhCalibrationState.INCORRECT_BUFFER || state == PhCalibrationState.READINGS_UNSTABLE) ?
                        R.drawable.attention_icon : R.drawable.checkmark_outline));
        bufferStatusText.setText(state.getStatusTitleStringResource());

        // Picks pH 10 when the choice is PH_7_10 or the current buffer is PH4, otherwise pH 4;
        // e.g. PH_7_4_10 on PH7 shows 4 and on PH4 shows 10. The double is cast to int for the
        // message.
        int nextBufferDisplayText = (calibrationChoice == PhCalibrationChoice.PH_7_10 ||
                currentBuffer == PhCalibrationBuffer.PH4) ?
                                    (int) PhCalibrationBuffer.PH10.defaultValue() : (int) PhCalibrationBuffer.PH4.defaultValue();
        // Only BUFFER_ACCEPTED's message is formatted with the next buffer's pH; other states use
        // their message as it is.
        bufferStatusSubText.setText(state == PhCalibrationState.BUFFER_ACCEPTED ? getString(state.getStatusMessageStringResource(),
                nextBufferDisplayText) : getString(state.getStatusMessageStringResource()));
        bufferButton.setVisibility((state == PhCalibrationState.VERIFYING_BUFFER ||
                                    state == PhCalibrationState.STABILIZING_READINGS ||
                                    state == PhCalibrationState.INCORRECT_BUFFER) ?
                                    View.INVISIBLE : View.VISIBLE);
        // Stable or unstable readings ask for confirmation; otherwise the label is Save when this
        // is the choice's last buffer and Next buffer before that.
        bufferButton.setText((state == PhCalibrationState.READINGS_UNSTABLE || state == PhCalibrationState.READINGS_STABLE) ?
                R.string.pH_calibration_confirm_buffer :
                calibrationChoice.lastBuffer() == currentBuffer ? R.string.pH_calibration_save :
                        R.string.pH_calibration_next_buffer);
        // Replaces the listener on each update, so a tap emits the buffer from the latest call.
        bufferButton.setOnClickListener(v -> bufferButtonPressed.onNext(currentBuffer));
    }

    /**
     * rawTemp is taken as SI and converted to the saved units; the mV value reuses the temperature
     * display format with a millivolt label.
     */
    public void updateValues(double rawTemp, double mV, double pHValue) {
        float temperatureReading =
                (float) new SensorThermistor().convertBetweenUnits( (float) rawTemp, ValueUnits.SI, userPreferences.getSavedUnits());
        String degreesUnit = userPreferences.getSavedUnits() == ValueUnits.US ? getString(R.string.degress_F) :
                getString(R.string.degress_C);
        tempValue.setText(String.format(getString(R.string.temp_display_format), temperatureReading, degreesUnit));
        mVValue.setText(String.format(getString(R.string.temp_display_format), mV, getString(R.string.millivolt_short_name)));
        phBufferValue.setText(String.format(getString(R.string.ph_cal_display_format), getString(R.string.pH_short_name), pHValue));
    }

    /**
     * Animates the bar up by 100 over 950 ms with linear pacing, and starts no animation once
     * progress has reached the maximum.
     */
    public void incrementProgress() {
        if (progressBar.getProgress() < progressBar.getMax()) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress() + 100).setDuration(950);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        }
    }

    /**
     * Sets progress straight to zero with no animation.
     */
    public void resetProgress() {
        progressBar.setProgress(0);
    }

    public PublishSubject<PhCalibrationBuffer> bufferButtonPressed() {
        return bufferButtonPressed;
    }
}
