/*
 * Translates the code and subcode pairs of logged event packets into localized display names, and
 * tells whether a given display name is one of the events shown to users. Every string is resolved
 * once from the supplied Context in the constructor, so the maps and lists stay fixed for the
 * object's lifetime and reflect the locale in effect at construction. findEventName consults one
 * of two code tables, while the two validity checks match by name, so they only recognize strings
 * produced from the same resources, such as those findEventName returned.
 */
package com.dalmetor.hobo.commands;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the Android lint suggestion to replace the Integer-keyed HashMaps below with
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class EventList {
    /**
     * Kept after construction only so findEventName can resolve the fallback empty-name string on
     * each miss.
     */
    private final Context context;
    /**
     * Names for the packet event code itself, keys 0 through 15; consulted for every code other
     * than 14.
     */
    private final Map<Integer, String> basicEvents = new HashMap<>();
    /**
     * Names keyed by subcode, used only when the event code is 14; the keys are not contiguous (43
     * to 45, 52 and 58 to 73 are absent), so lookups of those subcodes return null.
     */
    private final Map<Integer, String> extendedEvents = new HashMap<>();
    /**
     * Display names accepted by isValidEventName; comparison is by exact string equality with the
     * localized text, not by code.
     */
    private final List<String> validEvents = new ArrayList<>();
    /**
     * Extra names accepted only by isValidDetailsListEventName, on top of everything in
     * validEvents.
     */
    private final List<String> validDetailsListEventName = Lists.newArrayList();

    public EventList(Context context) {
        this.context = context;
        //fill basicEvents map
        basicEvents.put(0, context.getString(R.string.event_res0));
        basicEvents.put(1, context.getString(R.string.event_res1));
        basicEvents.put(2, context.getString(R.string.event_res2));
        basicEvents.put(3, context.getString(R.string.event_res3));
        basicEvents.put(4, context.getString(R.string.event_res4));
        basicEvents.put(5, context.getString(R.string.event_res5));
        basicEvents.put(6, context.getString(R.string.event_line1_open));
        basicEvents.put(7, context.getString(R.string.event_line1_closed));
        basicEvents.put(8, context.getString(R.string.event_line2_open));
        basicEvents.put(9, context.getString(R.string.event_line2_closed));
        basicEvents.put(10, context.getString(R.string.event_line3_open));
        basicEvents.put(11, context.getString(R.string.event_line3_closed));
        basicEvents.put(12, context.getString(R.string.event_line4_open));
        basicEvents.put(13, context.getString(R.string.event_line4_closed));
        // Code 14 marks an extended event, but findEventName never reads this entry because it
        // routes code 14 to extendedEvents instead.
        basicEvents.put(14, context.getString(R.string.event_extended));
        basicEvents.put(15, context.getString(R.string.event_eof));
        //fill extendedEvents map
        extendedEvents.put(0, context.getString(R.string.event_host_connect));
        extendedEvents.put(1, context.getString(R.string.event_started));
        extendedEvents.put(2, context.getString(R.string.event_stopped));
        extendedEvents.put(3, context.getString(R.string.event_button_up));
        extendedEvents.put(4, context.getString(R.string.event_button_down));
        extendedEvents.put(5, context.getString(R.string.event_bad_battery));
        extendedEvents.put(6, context.getString(R.string.event_good_battery));
        extendedEvents.put(7, context.getString(R.string.event_safe_shutdown));
        extendedEvents.put(8, context.getString(R.string.event_cal_button_up));
        extendedEvents.put(9, context.getString(R.string.event_cal_button_down));
        extendedEvents.put(10, context.getString(R.string.event_resA));
        extendedEvents.put(11, context.getString(R.string.event_resB));
        extendedEvents.put(12, context.getString(R.string.event_resC));
        extendedEvents.put(13, context.getString(R.string.event_resD));
        extendedEvents.put(14, context.getString(R.string.event_resE));
        extendedEvents.put(15, context.getString(R.string.event_custom));
        extendedEvents.put(16, context.getString(R.string.event_new_interval));
        extendedEvents.put(17, context.getString(R.string.event_block_count));
        extendedEvents.put(18, context.getString(R.string.event_alarm_count));
        extendedEvents.put(19, context.getString(R.string.event_beh_end));
        extendedEvents.put(20, context.getString(R.string.event_res14));
        extendedEvents.put(21, context.getString(R.string.event_res15));
        extendedEvents.put(22, context.getString(R.string.event_res16));
        extendedEvents.put(23, context.getString(R.string.event_res17));
        extendedEvents.put(24, context.getString(R.string.event_chan1_trip));
        extendedEvents.put(25, context.getString(R.string.event_chan1_clear));
        extendedEvents.put(26, context.getString(R.string.event_chan2_trip));
        extendedEvents.put(27, context.getString(R.string.event_chan2_clear));
        extendedEvents.put(28, context.getString(R.string.event_chan3_trip));
        extendedEvents.put(29, context.getString(R.string.event_chan3_clear));
        extendedEvents.put(30, context.getString(R.string.event_chan4_trip));
        extendedEvents.put(31, context.getString(R.string.event_chan4_clear));
        extendedEvents.put(32, context.getString(R.string.event_int_cal));
        extendedEvents.put(33, context.getString(R.string.event_host_cal));
        extendedEvents.put(34, context.getString(R.string.event_cal_failure));
        extendedEvents.put(35, context.getString(R.string.event_out_of_range));
        extendedEvents.put(36, context.getString(R.string.event_button_start_offset));
        extendedEvents.put(37, context.getString(R.string.event_next_sample));
        extendedEvents.put(38, context.getString(R.string.event_line_loss));
        extendedEvents.put(39, context.getString(R.string.event_line_resume));
        extendedEvents.put(40, context.getString(R.string.event_reference_water_level));
        extendedEvents.put(41, context.getString(R.string.event_water_density));
        extendedEvents.put(42, context.getString(R.string.event_reference_time));
        // Subcodes 43 to 45 have no entry, so findEventName falls back to the empty name for them.
        extendedEvents.put(46, context.getString(R.string.event_water_detect));
        extendedEvents.put(47, context.getString(R.string.event_low_power));
        // PH Logger
        extendedEvents.put(48, context.getString(R.string.pH_calibration_start_calibration));
        extendedEvents.put(49, context.getString(R.string.pH_calibration_end));
        extendedEvents.put(50, context.getString(R.string.pH_calibration_cancel));
        extendedEvents.put(51, context.getString(R.string.pH_calibration_values));
        // The same format resource is filled with channel numbers 1 to 4, giving one distinct name
        // per burst channel under subcodes 53 to 56.
        extendedEvents.put(53, context.getString(R.string.channel_burst_value,1));
        extendedEvents.put(54, context.getString(R.string.channel_burst_value,2));
        extendedEvents.put(55, context.getString(R.string.channel_burst_value,3));
        extendedEvents.put(56, context.getString(R.string.channel_burst_value,4));
        extendedEvents.put(57, context.getString(R.string.burst_value_end));
        extendedEvents.put(74, context.getString(R.string.pH_calibration_date));
        extendedEvents.put(75, context.getString(R.string.pH_calibration_buffers));
        //fill valid event names for alarms and events
        validEvents.add(context.getString(R.string.event_chan1_trip));
        validEvents.add(context.getString(R.string.event_chan1_clear));
        validEvents.add(context.getString(R.string.event_chan2_trip));
        validEvents.add(context.getString(R.string.event_chan2_clear));
        validEvents.add(context.getString(R.string.event_chan3_trip));
        validEvents.add(context.getString(R.string.event_chan3_clear));
        validEvents.add(context.getString(R.string.event_host_connect));
        validEvents.add(context.getString(R.string.event_stopped));
        validEvents.add(context.getString(R.string.event_started));
        validEvents.add(context.getString(R.string.event_button_down));
        validEvents.add(context.getString(R.string.event_button_up));
        validEvents.add(context.getString(R.string.event_eof));
        validEvents.add(context.getString(R.string.event_new_interval));
        validEvents.add(context.getString(R.string.event_cal_button_down));
        validEvents.add(context.getString(R.string.event_cal_button_up));
        validEvents.add(context.getString(R.string.event_host_cal));
        validEvents.add(context.getString(R.string.event_int_cal));
        validEvents.add(context.getString(R.string.event_resA));
        validEvents.add(context.getString(R.string.event_resB));
        validEvents.add(context.getString(R.string.event_reference_water_level));
        validEvents.add(context.getString(R.string.event_water_density));
        validEvents.add(context.getString(R.string.event_low_power));
        validEvents.add(context.getString(R.string.event_water_detect));
        validEvents.add(context.getString(R.string.event_safe_shutdown));
        validEvents.add(context.getString(R.string.pH_calibration_start_calibration));
        validEvents.add(context.getString(R.string.pH_calibration_end));
        validEvents.add(context.getString(R.string.pH_calibration_cancel));
        validEvents.add(context.getString(R.string.pH_calibration_values));
        validEvents.add(context.getString(R.string.pH_calibration_buffers));
        // These reads depend on extendedEvents already being filled above; moving this block
        // earlier would store null entries. The list holds the four channel burst names, the burst
        // end and the calibration date, none of which is in validEvents.
        validDetailsListEventName.add(extendedEvents.get(53));
        validDetailsListEventName.add(extendedEvents.get(54));
        validDetailsListEventName.add(extendedEvents.get(55));
        validDetailsListEventName.add(extendedEvents.get(56));
        validDetailsListEventName.add(extendedEvents.get(57));
        validDetailsListEventName.add(extendedEvents.get(74));
    }

    public String findEventName(int eventCode, int eventSubCode) {
        String s;
        if (eventCode == 14) {
            String eventName = this.extendedEvents.get(eventSubCode);
            s = eventName != null ? eventName : context.getString(R.string.empty);
        } else {
            String eventName = this.basicEvents.get(eventCode);
            s = eventName != null ? eventName : context.getString(R.string.empty);
        }

        return s;
    }

    /**
     * Exact, case-sensitive match against the localized names in validEvents; names absent from
     * that list, such as the channel 4 trip and clear names, return false.
     */
    public boolean isValidEventName(String name) {
        return validEvents.contains(name);
    }
    /**
     * Accepts a name if isValidEventName does, and otherwise if it is one of the burst or
     * calibration-date names in validDetailsListEventName, so every name valid here includes all
     * names valid for isValidEventName.
     */
    public boolean isValidDetailsListEventName(String name) {
        return this.isValidEventName(name) ? true : this.validDetailsListEventName.contains(name);
    }


}
