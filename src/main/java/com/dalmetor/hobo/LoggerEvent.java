/*
 * Lists the logger event kinds, each with a string resource for its label and a drawable for its
 * icon. fromEventCode turns a major and minor event code into one of these values. Major code 0xF
 * always yields EOF. Any other major code is resolved by looking up the minor code in a static
 * table filled once when the class loads.
 */
package com.dalmetor.hobo;

import android.util.SparseArray;

public enum LoggerEvent {
    CHAN_1_ALARM_TRIPPED(R.string.channel_one_tripped, R.drawable.chan_trip),
    CHAN_1_ALARM_CLEARED(R.string.channel_one_cleared, R.drawable.chan_cleared),
    CHAN_2_ALARM_TRIPPED(R.string.channel_two_tripped, R.drawable.chan_trip),
    CHAN_2_ALARM_CLEARED(R.string.channel_two_cleared, R.drawable.chan_cleared),
    CHAN_3_ALARM_TRIPPED(R.string.channel_three_tripped, R.drawable.chan_trip),
    CHAN_3_ALARM_CLEARED(R.string.channel_three_cleared, R.drawable.chan_cleared),
    HOST_CONNECTED(R.string.host_connected, R.drawable.host_connected),
    STOPPED(R.string.stopped, R.drawable.stopped),
    STARTED(R.string.started, R.drawable.started),
    BUTTON_DOWN(R.string.button_down, R.drawable.btn_dn),
    BUTTON_UP(R.string.button_up, R.drawable.btn_up),
    EOF(R.string.eof, R.drawable.end_of_file),
    NEW_INTERVAL(R.string.new_interval, R.drawable.new_interval),
	CAL_BUTTON_UP(R.string.event_cal_button_up_datafiles, R.drawable.btn_up),
	CAL_BUTTON_DOWN(R.string.event_cal_button_down_datafiles, R.drawable.btn_dn),
	INTERNAL_CALIBRATION(R.string.event_int_cal_datafiles, R.drawable.calibrate),
	HOST_CALIBRATION(R.string.event_host_cal_datafiles, R.drawable.calibrate),
	REFERENCE_WATER_LEVEL(R.string.event_reference_water_level, R.drawable.ref_water_level),
	WATER_DENSITY(R.string.event_water_density, R.drawable.water_density),
    WATER_DETECT(R.string.event_water_detect, R.drawable.new_interval_selection),
    LOW_POWER(R.string.event_low_power, R.drawable.battery_10),
    SAFE_SHUTDOWN(R.string.event_safe_shutdown, R.drawable.safe_shutdown_event_icon),
    START_CALIBRATION(R.string.pH_calibration_start_calibration, R.drawable.new_interval),
    CANCEL_CALIBRATION(R.string.pH_calibration_cancel, R.drawable.new_interval),
    END_CALIBRATION(R.string.pH_calibration_end, R.drawable.new_interval);

    private final int label;
    private final int icon;

    /**
     * Minor event code to event table; the values 5, 6, 12 to 15 and others that are not put here
     * resolve to null.
     */
    private static SparseArray<LoggerEvent> extendedEvents = new SparseArray<>(18);

    static {
        // Several constants share a resource, for example every alarm tripped entry uses the same
        // icon, so UI code must not tell events apart by icon.
        extendedEvents.put(0, LoggerEvent.HOST_CONNECTED);
        extendedEvents.put(1, LoggerEvent.STARTED);
        extendedEvents.put(2, LoggerEvent.STOPPED);
        extendedEvents.put(3, LoggerEvent.BUTTON_UP);
        extendedEvents.put(4, LoggerEvent.BUTTON_DOWN);
        extendedEvents.put(7, LoggerEvent.SAFE_SHUTDOWN);
        extendedEvents.put(8, LoggerEvent.CAL_BUTTON_UP);
        extendedEvents.put(9, LoggerEvent.CAL_BUTTON_DOWN);
        // Codes 8 and 10 both give CAL_BUTTON_UP, and 9 and 11 both give CAL_BUTTON_DOWN, so
        // converting back from an event to a code is ambiguous.
        extendedEvents.put(10, LoggerEvent.CAL_BUTTON_UP);
        extendedEvents.put(11, LoggerEvent.CAL_BUTTON_DOWN);
        extendedEvents.put(16, LoggerEvent.NEW_INTERVAL);
        extendedEvents.put(24, LoggerEvent.CHAN_1_ALARM_TRIPPED);
        extendedEvents.put(25, LoggerEvent.CHAN_1_ALARM_CLEARED);
        extendedEvents.put(26, LoggerEvent.CHAN_2_ALARM_TRIPPED);
        extendedEvents.put(27, LoggerEvent.CHAN_2_ALARM_CLEARED);
        extendedEvents.put(28, LoggerEvent.CHAN_3_ALARM_TRIPPED);
        extendedEvents.put(29, LoggerEvent.CHAN_3_ALARM_CLEARED);
        extendedEvents.put(32, LoggerEvent.INTERNAL_CALIBRATION);
        extendedEvents.put(33, LoggerEvent.HOST_CALIBRATION);
        extendedEvents.put(40, LoggerEvent.REFERENCE_WATER_LEVEL);
        extendedEvents.put(41, LoggerEvent.WATER_DENSITY);
        extendedEvents.put(46, LoggerEvent.WATER_DETECT);
        extendedEvents.put(47, LoggerEvent.LOW_POWER);
        extendedEvents.put(48, LoggerEvent.START_CALIBRATION);
        extendedEvents.put(49, LoggerEvent.END_CALIBRATION);
        extendedEvents.put(50, LoggerEvent.CANCEL_CALIBRATION);
    }

    /**
     * The minor code is ignored when major is 0xF. Otherwise SparseArray.get returns null for an
     * unmapped minor code, so callers must handle null; for example, (0x1, 24) gives
     * CHAN_1_ALARM_TRIPPED and (0x1, 5) gives null.
     */
    public static LoggerEvent fromEventCode(int major, int minor) {
        return major == 0xF ? EOF : extendedEvents.get(minor);
    }

    /**
     * label is a string resource id and icon a drawable resource id, both passed through unchanged
     * by the getters.
     */
    LoggerEvent(int label, int icon) {
        this.label = label;
        this.icon = icon;
    }

    public int getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }

}
