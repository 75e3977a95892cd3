/*
 * Holds a duration split into days, hours, minutes and seconds, built from a total in seconds or
 * set field by field, and converts back with toSeconds. toString joins only the non-zero parts,
 * for example "1d, 1h, 1m, 1s".
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;

final class Interval {

    private static final int ONE_MINUTE = 60;
    private static final int ONE_HOUR = 60 * ONE_MINUTE;
    private static final int ONE_DAY = 24 * ONE_HOUR;

    private int days = 0;
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;

    Interval() {
    }

    /**
     * Greedy split by descending unit; 90061 gives 1 day, 1 hour, 1 minute and 1 second, and the
     * assert (active only when assertions are enabled) checks the round trip.
     */
    Interval(int totalSeconds) {
        int timeLeft = totalSeconds;

        days = timeLeft / ONE_DAY;
        timeLeft -= (days * ONE_DAY);

        hours = timeLeft / ONE_HOUR;
        timeLeft -= (hours * ONE_HOUR);

        minutes = timeLeft / ONE_MINUTE;
        timeLeft -= (minutes * ONE_MINUTE);

        seconds = timeLeft;

        assert this.toSeconds() == totalSeconds;
    }

    void setDays(int days) {
        this.days = days;
    }

    int getDays() {
        return days;
    }

    void setHours(int hours) {
        this.hours = hours;
    }

    int getHours() {
        return hours;
    }

    void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    int getMinutes() {
        return minutes;
    }

    void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    int getSeconds() {
        return seconds;
    }

    int toSeconds() {
        return (ONE_DAY * days) + (ONE_HOUR * hours) + (ONE_MINUTE * minutes) + seconds;
    }

    /**
     * Copies all four fields from another interval in place instead of replacing the reference.
     */
    void match(Interval newInterval) {
        setDays(newInterval.getDays());
        setHours(newInterval.getHours());
        setMinutes(newInterval.getMinutes());
        setSeconds(newInterval.getSeconds());
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Zero parts are skipped and commas go only between parts present, so an all-zero interval
        // yields an empty string.
        String toString = "";
        if (days > 0) {
            toString += String.format("%sd", days);
        }

        if (hours > 0) {
            if (toString.length() > 0) {
                toString += ", ";
            }

            toString += String.format("%sh", hours);
        }

        if (minutes > 0) {
            if (toString.length() > 0) {
                toString += ", ";
            }

            toString += String.format("%sm", minutes);
        }

        if (seconds > 0) {
            if (toString.length() > 0) {
                toString += ", ";
            }

            toString += String.format("%ss", seconds);
        }

        return toString;
    }
}
