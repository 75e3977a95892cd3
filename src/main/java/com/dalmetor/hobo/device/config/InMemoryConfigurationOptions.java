/*
 * Keeps a logger's launch configuration in memory (logging intervals, sensor channels, statistics,
 * alarms and logging/memory modes) and turns it into estimated logging durations from the device's
 * memory size. Each mutator stores its change and then pushes a fresh estimate to one group of
 * weakly held listeners: interval listeners, whole-configuration duration listeners, or
 * per-interval listeners. calculateDuration picks between calculateSingleInterval and a sum of
 * calculateIntervalDuration results, depending on how many intervals exist. Several entry points
 * read intervals.get(0) or an index into the interval list, so intervals must be populated first.
 */
package com.dalmetor.hobo.device.config;

import android.location.Location;
import android.util.Pair;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.dalmetor.hobo.Limit;
import com.dalmetor.hobo.LoggingMode;
import com.dalmetor.hobo.MemoryMode;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.Stats;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A simple implementation of ConfigurationOptions.  Keeps all state in-memory and won't restore it on process death.
 */
public class InMemoryConfigurationOptions implements ConfigurationOptions {
    /**
     * Listener registries are WeakHashMaps used as sets (values are always null), so a listener
     * that nothing else strongly references can drop out without being unsubscribed.
     */
    private final Map<IntervalListener, Void> listeners = new WeakHashMap<>();
    private final Map<DurationListener, Void> durationListeners = new WeakHashMap<>();
    private final Map<SingleDurationListener, Void> singleDurationListeners = new WeakHashMap<>();
    private final List<SimpleSensorInMemory> sensors = Lists.newArrayList();
    private final Map<Stats, Boolean> stats = new EnumMap<>(Stats.class);
    private final Map<Alarm, Integer> alarms = new HashMap<>();
    /**
     * Replaced wholesale by setIntervals, which stores the caller's list itself, so later changes
     * through either reference are visible to both.
     */
    private List<LoggingInterval> intervals = new ArrayList<>();
    private volatile int subinterval = 1;
    private volatile boolean normalMode = true;
    private volatile LoggingMode loggingMode = LoggingMode.FIXED_INTERVAL;
    private volatile MemoryMode memoryMode = MemoryMode.NO_WRAP;
    private static final int BITS_PER_BYTE = 8;
    /**
     * Fixed per-block header cost subtracted from each 4096-byte storage block in wrap mode.
     */
    private static final int STORAGE_BLOCK_BASIC_HEADER_SIZE_BITS = 208;

    private Optional<Location> currentLocation = Optional.absent();

    @Override
    public int subscribe(IntervalListener listener) {
        listeners.put(listener, null);
        return intervals.get(0).getLoggingInterval();
    }

    @Override
    public void updateInterval(int newInterval, int intervalOrder, String modelNumber) {
        intervals.get(intervalOrder).setLoggingInterval(newInterval);
        for (IntervalListener listener : listeners.keySet()) {
            listener.onIntervalChanged(intervals.get(intervalOrder).getLoggingInterval());
        }
        notifyDurationChanged(modelNumber);
    }

    @Override
    public void updateLoggingInterval(LoggingInterval loggingInterval, int intervalOrder, String modelNumber) {
        LoggingInterval newLoggingInterval = intervals.get(intervalOrder);
        newLoggingInterval.setLoggingInterval(loggingInterval.getLoggingInterval());
        newLoggingInterval.setNumberOfSamples(loggingInterval.getNumberOfSamples());

        notifySingleDurationChanged(intervalOrder, modelNumber);
    }

    @Override
    public void updateSubinterval(int newSubinterval, String modelNumber) {
        subinterval = newSubinterval;
        notifyDurationChanged(modelNumber);
    }

    @Override
    public List<LoggingInterval> getIntervals() {
        return intervals;
    }

    @Override
    public void setIntervals(List<LoggingInterval> intervals) {
        this.intervals = intervals;

    }

    @Override
    public void addInterval(LoggingInterval newInterval) {
        intervals.add(newInterval);
    }

    @Override
    public void resetSensors() {
        sensors.clear();
    }

    @Override
    public void toggleSensor(SensorType sensor, int index, boolean enabled, String modelNumber, int sensorByteSize) {
        Optional<SimpleSensorInMemory> sensorInMemory = findSensor(index);
        if (sensorInMemory.isPresent()) {
            sensorInMemory.get().toggleEnabled(enabled);
        } else {
            sensors.add(new SimpleSensorInMemory(sensor, index, enabled, sensorByteSize));
        }
        notifyDurationChanged(modelNumber);
    }

    private void notifyDurationChanged(String modelNumber) {
        Pair<Long, Long> duration = calculateDuration(modelNumber);
        for (DurationListener listener : durationListeners.keySet()) {
            listener.onDurationChanged(duration.first.longValue(), duration.second.longValue());
        }
    }

    private void notifySingleDurationChanged(int intervalIndex, String modelNumber) {
        long duration = calculateIntervalDuration(intervalIndex, modelNumber);

        for (SingleDurationListener listener : singleDurationListeners.keySet()) {
            listener.onSingleDurationChanged(duration);
        }
    }

    @Override
    public void setCurrentLocation(Optional<Location> location) {
        currentLocation = location;
    }

    @Override
    public Optional<Location> getCurrentLocation() {
        return currentLocation;
    }


    @Override
    public void toggleStats(Stats stat, boolean enabled, String modelNumber) {
        stats.put(stat, Boolean.valueOf(enabled));
        notifyDurationChanged(modelNumber);
    }

    @Override
    public void disableAllStats() {
        // Only resets statistics that were toggled before and does not notify duration listeners.
        for (Stats s : stats.keySet()) {
            stats.put(s, false);
        }
    }

    @Override
    public Pair<Long, Long> calculateDuration(String modelNumber) {
        if (intervals.size() == 1) {
            return calculateSingleInterval(modelNumber);
        } else {
            long totalDuration = 0;
            for (int i = 0; i < intervals.size(); i++) {
                totalDuration += calculateIntervalDuration(i, modelNumber);
            }

            return new Pair<>(totalDuration, totalDuration);
        }

    }

    /**
     * Estimates how long the single configured interval can log before memory fills; returns
     * (turn-on delay, logging time), which are equal unless in burst mode.
     */
    public Pair<Long, Long> calculateSingleInterval(String modelNumber) {
        int numberOfBytesPerSample = 0;

        int intervalTime = intervals.get(0).getLoggingInterval();

        for (SimpleSensorInMemory sensor : sensors) {
            if (sensor.enabled() || sensor.sensorType() == SensorType.PH) {
                Integer bytes = sensor.getBitSize();
                if (normalMode && sensor.sensorType() != SensorType.PH) {
                    numberOfBytesPerSample += bytes.intValue();
                }
                // Each enabled statistic adds one more copy of the sensor's size per sample; for
                // example, a 16-unit sensor with two statistics on in normal mode contributes 48.
                for (Map.Entry<Stats, Boolean> stat : stats.entrySet()) {
                    if (stat.getValue().booleanValue()) {
                        numberOfBytesPerSample += bytes.intValue();
                    }
                }
            }
        }
        if (numberOfBytesPerSample == 0) {
            return new Pair<>(0L, 0L);
        } else {
            // Each alarm costs 32 bits of block payload, but only in wrap mode.
            final int alarmSize = alarms.size() * 32;

            BigInteger numberOfSamples;
            final int memSizeOfDevice = OnsetUtil.getMemorySize(modelNumber);
            if (memoryMode == MemoryMode.NO_WRAP) {
                // No-wrap mode reserves one 4096-byte block; if getMemorySize returned 65536, that
                // gives (65536 - 4096) * 8 = 491520 bits, and a 16-unit sample fits 30720 times.
                final int MEMORY_LEFT = memSizeOfDevice - 1 * 4096;
                final int BITS_LEFT = MEMORY_LEFT * BITS_PER_BYTE;
                numberOfSamples = BigInteger.valueOf(BITS_LEFT).divide(BigInteger.valueOf(numberOfBytesPerSample));
            } else {
                final int STORAGE_BLOCK_MAX_PAYLOAD_SIZE_BITS = 4096 * BITS_PER_BYTE;
                final int STORAGE_BLOCK_MAX_PAYLOAD_SIZE_BYTES = 4096;
                // Each storage block holds its header and the alarm data besides the samples
                final BigInteger SAMPLES_PER_STORAGE_BLOCK = BigInteger.valueOf(STORAGE_BLOCK_MAX_PAYLOAD_SIZE_BITS - STORAGE_BLOCK_BASIC_HEADER_SIZE_BITS - alarmSize)
                        .divide(BigInteger.valueOf(numberOfBytesPerSample));

                final int MEMORY_LEFT = memSizeOfDevice - ( 1 * STORAGE_BLOCK_MAX_PAYLOAD_SIZE_BYTES);

                // Whole blocks only: remaining bytes are divided by 4096 with truncation before
                // multiplying by the per-block sample count.
                numberOfSamples = BigInteger.valueOf(MEMORY_LEFT).divide(BigInteger.valueOf(STORAGE_BLOCK_MAX_PAYLOAD_SIZE_BYTES))
                        .multiply(SAMPLES_PER_STORAGE_BLOCK);

            }

            if (loggingMode == LoggingMode.BURST) {
                // The burst turn-on delay is zero when the interval is 1; otherwise it is samples
                // * subinterval * 1000, while the sequence time uses the main interval.
                final long burstTurnonDelay = (intervalTime == 1) ? 0 : (numberOfSamples.multiply(BigInteger.valueOf(subinterval)).multiply(BigInteger.valueOf(1000))).longValue();
                final long burstLoggingSequenceTime = (numberOfSamples.multiply(BigInteger.valueOf(intervalTime))).multiply(BigInteger.valueOf(1000)).longValue();
                return new Pair<>(burstTurnonDelay, burstLoggingSequenceTime);
            }
            else {
                // For example, 30720 samples at an interval of 60 give 30720 * 60 * 1000 =
                // 1843200000.
                final long value = (numberOfSamples.multiply(BigInteger.valueOf(intervalTime))).multiply(BigInteger.valueOf(1000)).longValue();
                return new Pair<>(value, value);
            }
        }
    }

    @Override
    public long calculateIntervalDuration(int intervalIndex, String modelNumber) {
        LoggingInterval loggingInterval = intervals.get(intervalIndex);

        int numberOfBytesPerSample = 0;

        for (SimpleSensorInMemory sensor : sensors) {
            if (sensor.enabled()) {
                Integer bytes = sensor.getBitSize();
                numberOfBytesPerSample += bytes.intValue();
            }
        }

        if (numberOfBytesPerSample == 0) {
            // no sensors enabled, so the duration is 0
            return 0;
        }


        final int FIXED_VALUE;
        // A sample count of 0 means "fill the rest": fixed counts of all intervals are subtracted
        // first; with 491520 bits, 16-unit samples and another interval fixed at 10000 samples,
        // (491520 - 160000) / 16 = 20720.
        if (loggingInterval.getNumberOfSamples() == 0) {
            int currentNumberOfSamples = 0;

            for (LoggingInterval interval : intervals) {
                currentNumberOfSamples+= interval.getNumberOfSamples();
            }

            final int memSizeOfDevice = OnsetUtil.getMemorySize(modelNumber);
            int MEMORY_LEFT = memSizeOfDevice - 1 * 4096;
            MEMORY_LEFT *= BITS_PER_BYTE;

            MEMORY_LEFT -= currentNumberOfSamples * numberOfBytesPerSample;

            FIXED_VALUE = MEMORY_LEFT/numberOfBytesPerSample;
        } else {
            FIXED_VALUE = loggingInterval.getNumberOfSamples();
        }

        BigDecimal loggingIntervalDuration = BigDecimal.valueOf(FIXED_VALUE).multiply(BigDecimal.valueOf(loggingInterval.getLoggingInterval()));
        loggingIntervalDuration = loggingIntervalDuration.multiply(BigDecimal.valueOf(1000));

        return loggingIntervalDuration.longValue();
    }

    @Override
    public void updateLoggingMode(LoggingMode mode, String modelNumber) {
        loggingMode = mode;
        notifyDurationChanged(modelNumber);
    }

    @Override
    public void updateMemoryMode(MemoryMode mode, String modelNumber) {
        memoryMode = mode;
        notifyDurationChanged(modelNumber);
    }

    @Override
    public void toggleNormalMode(boolean isNormalMode, String modelNumber) {
        normalMode = isNormalMode;
        notifyDurationChanged(modelNumber);
    }

    /**
     * Alarms are keyed by sensor type and limit, so enabling the same pair again only replaces its
     * value and does not change the alarm count used in wrap-mode sizing.
     */
    @Override
    public void enableAlarmFor(Sensor sensor, Limit limit, int value, String modelNumber) {
        alarms.put(new Alarm(sensor.getSensorType(), limit), value);
        notifyDurationChanged(modelNumber);
    }

    @Override
    public void disableAlarmFor(Sensor sensor, Limit limit, String modelNumber) {
        alarms.remove(new Alarm(sensor.getSensorType(), limit));
        notifyDurationChanged(modelNumber);
    }

    @Override
    public Pair<Long, Long> subscribe(DurationListener listener, String modelNumber) {
        durationListeners.put(listener, null);
        return calculateDuration(modelNumber);
    }

    @Override
    public long subscribeSingle(SingleDurationListener listener, int loggingIntervalIndex, String modelNumber) {
        singleDurationListeners.put(listener, null);
        return calculateIntervalDuration(loggingIntervalIndex, modelNumber);
    }

    /**
     * Inner per-channel record; bitSize is whatever size the caller passed and is summed directly
     * into per-sample totals.
     */
    private class SimpleSensorInMemory {
        private final SensorType sensorType;
        private final int channelNumber;
        private boolean enabled;

        private final int bitSize;

        /**
         * Convenience form that creates the channel disabled.
         */
        private SimpleSensorInMemory(SensorType type, int channelNumber, int sensorByteSize) {
            this(type, channelNumber, false, sensorByteSize);
        }

        private SimpleSensorInMemory(SensorType type, int channelNumber, boolean enabled, int bitSize) {
            this.sensorType = type;
            this.channelNumber = channelNumber;
            this.enabled = enabled;
            this.bitSize = bitSize;
        }

        public SensorType sensorType() {
            return sensorType;
        }

        public int channelNumber() {
            return channelNumber;
        }

        public int getBitSize() { return bitSize; }

        public boolean enabled() {
            return enabled;
        }

        public void toggleEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Value key for the alarms map; equality compares enum constants by identity.
     */
    private static final class Alarm {
        private final SensorType sensor;
        private final Limit limit;

        private Alarm(SensorType sensor, Limit limit) {
            this.sensor = sensor;
            this.limit = limit;
        }

        @Override
        public int hashCode() {
            // Product of the two hashes; it stays consistent with equals because equal alarms
            // share both hashes.
            return sensor.hashCode() * limit.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Alarm) {
                Alarm otherAlarm = (Alarm) o;
                return otherAlarm.sensor == sensor && otherAlarm.limit == limit;
            } else {
                return false;
            }
        }
    }

    /**
     * Linear scan returning the first sensor on the given channel; absent when none matches.
     */
    private Optional<SimpleSensorInMemory> findSensor(int index) {
        for (SimpleSensorInMemory sensor : sensors) {
            if (sensor.channelNumber() == index) {
                return Optional.of(sensor);
            }
        }
        return Optional.absent();
    }
}
