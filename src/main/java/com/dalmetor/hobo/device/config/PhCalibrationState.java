/*
 * Lists the stages a buffer step passes through, each pairing a title string with a message string
 * resource. PhCalibrationBufferFragment chooses colours, icons, visibility and button labels by
 * comparing against these constants, so a new constant falls into the fragment's default branches
 * unless those comparisons are updated.
 */
package com.dalmetor.hobo.device.config;

import android.support.annotation.StringRes;

import com.dalmetor.hobo.R;

public enum PhCalibrationState {
    VERIFYING_BUFFER(R.string.pH_calibration_verifying_buffer,
                        R.string.pH_calibration_verifying_buffer_message),
    INCORRECT_BUFFER(R.string.pH_calibration_attention,
                        R.string.pH_calibration_incorrect_ph_value_warning),
    STABILIZING_READINGS(R.string.pH_calibration_stabilizing,
                        R.string.pH_calibration_stabilizing_message),
    READINGS_STABLE(R.string.pH_calibration_reading_is_stable,
                        R.string.pH_calibration_reading_is_stable_subtext),
    READINGS_UNSTABLE(R.string.pH_calibration_unstable,
                        R.string.pH_calibration_unstable_message),
    /**
     * Its message is formatted with the next buffer's pH as an integer, unlike every other state's
     * message.
     */
    BUFFER_ACCEPTED(R.string.pH_calibration_buffer_accepted,
                        R.string.pH_calibration_rinse_electrode_continued),
    CALIBRATION_COMPLETE(R.string.pH_calibration_complete,
                        R.string.pH_calibration_complete_message);



    /**
     * Set once in the constructor and never changed afterwards, though not declared final.
     */
    private int statusTitleStringResource;
    private int statusMessageStringResource;

    private PhCalibrationState(@StringRes int statusTitleStringResource, @StringRes int statusMessageStringResource) {
        this.statusTitleStringResource = statusTitleStringResource;
        this.statusMessageStringResource = statusMessageStringResource;
    }

    @StringRes
    public int getStatusTitleStringResource() {
        return statusTitleStringResource;
    }

    @StringRes
    public int getStatusMessageStringResource() {
        return statusMessageStringResource;
    }
}
