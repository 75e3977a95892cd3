/*
 * Lists the three pH calibration buffers, each with its nominal pH, an inclusive millivolt window,
 * an icon and a range array resource; findBymV maps a measured mV to the buffer whose window holds
 * it.
 */
package com.dalmetor.hobo.device.config;

import android.support.annotation.DrawableRes;

import com.dalmetor.hobo.R;

public enum PhCalibrationBuffer {
    /**
     * The windows do not overlap and leave gaps, e.g. 100 mV or -60 mV match no buffer.
     */
    PH4(4.0, 137.48, 217.48, R.drawable.ph_4_buffer_beaker_icon, R.array.pH4_ranges),
    PH7(7.0, -30d, 30d, R.drawable.ph_7_buffer_beaker_icon, R.array.pH7_ranges),
    PH10(10.0, -217.48, -137.48, R.drawable.ph_10_buffer_beaker_icon, R.array.pH10_ranges);


    private final double defaultValue;
    private final double minMv;
    private final double maxMv;
    private final int imageResource;
    private final int rangeResource;

    private PhCalibrationBuffer(double defaultValue, double minMv, double maxMv,
            @DrawableRes int imageResource, int rangeResource) {
        this.defaultValue = defaultValue;
        this.minMv = minMv;
        this.maxMv = maxMv;
        this.imageResource = imageResource;
        this.rangeResource = rangeResource;
    }

    public boolean mVInBufferRange(double mV) {
        return (mV >= minMv && mV <= maxMv);
    }

    public double defaultValue() {
        return  defaultValue;
    }

    public int imageResource() {
        return imageResource;
    }

    public int rangeResource() {
        return rangeResource;
    }

    /**
     * Checks buffers in declaration order and returns the first match; a value in a gap throws
     * IllegalArgumentException.
     */
    public static PhCalibrationBuffer findBymV(double mV) {
        for (PhCalibrationBuffer buffer : values()) {
            if (buffer.mVInBufferRange(mV)) {
                return buffer;
            }
        }
        throw new IllegalArgumentException("No valid buffer found!");
    }



}
