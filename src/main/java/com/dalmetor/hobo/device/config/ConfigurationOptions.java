/*
 * Declares the operations on a logger's launch configuration: logging intervals and mode, memory
 * mode, stats, enabled sensors, alarms and the current location. Most update and calculation
 * methods take the device serial number. There are three listener interfaces for interval and
 * duration changes, and each subscribe overload takes one listener and returns a value whose type
 * matches what that listener receives.
 */
package com.dalmetor.hobo.device.config;

import android.location.Location;
import android.util.Pair;

import com.google.common.base.Optional;
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.LoggingMode;
import com.dalmetor.hobo.MemoryMode;
import com.dalmetor.hobo.Stats;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import java.util.List;

public interface ConfigurationOptions {

    void updateLoggingInterval(LoggingInterval interval, int index, String serialNumber);

    void updateLoggingMode(LoggingMode mode, String serialNumber);

    void setCurrentLocation(Optional<Location> location);

    Optional<Location> getCurrentLocation();

    void setIntervals(List<LoggingInterval> intervals);

    List<LoggingInterval> getIntervals();

    void addInterval(LoggingInterval interval);

    void updateInterval(int index, int value, String serialNumber);

    long calculateIntervalDuration(int index, String serialNumber);

    void updateSubinterval(int interval, String serialNumber);

    /**
     * Returns two long values, matching the two totals that DurationListener receives.
     */
    Pair<Long, Long> calculateDuration(String serialNumber);

    void updateMemoryMode(MemoryMode mode, String serialNumber);

    void toggleStats(Stats stat, boolean isEnabled, String serialNumber);

    void disableAllStats();

    /**
     * The caller supplies the position and the total sensor count along with the type and the on
     * or off flag.
     */
    void toggleSensor(SensorType type, int position, boolean isEnabled, String serialNumber,
            int sensorCount);

    void enableAlarmFor(Sensor sensor, Limit limit, int position, String serialNumber);

    void disableAlarmFor(Sensor sensor, Limit limit, String serialNumber);

    void toggleNormalMode(boolean isCurrentUserInitiated, String serialNumber);

    void resetSensors();

    int subscribe(IntervalListener listener);

    /**
     * Duration subscriptions are tied to a serial number, unlike interval subscriptions.
     */
    Pair<Long, Long> subscribe(DurationListener listener, String serialNumber);

    long subscribeSingle(SingleDurationListener listener, int position, String serialNumber);

    interface IntervalListener {
        void onIntervalChanged(int currentIndex);
    }

    interface DurationListener {
        void onDurationChanged(long totalMinutes, long totalLoggingMinutes);
    }

    interface SingleDurationListener {
        void onSingleDurationChanged(long durationMinutes);
    }
}
