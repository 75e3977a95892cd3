/*
 * Holds a sample duration in seconds, starting at 1, and splits it into whole hours and leftover
 * minutes. For example, 3725 seconds gives 1 hour and 2 minutes.
 */
package com.dalmetor.hobo.device.config;

public final class SampleDuration {
    private int sampleSecondsDuration = 1;

    public void setSecondsDuration(int duration) {
        this.sampleSecondsDuration = duration;
    }

    public int getSecondsDuration() {
        return this.sampleSecondsDuration;
    }

    public int getHoursDuration() {
        return this.sampleSecondsDuration / 3600;
    }

    public int getMinutesDuration() {
        int remainder = this.sampleSecondsDuration % 3600;
        return remainder / 60;
    }
}
