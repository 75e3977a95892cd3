/*
 * Feeds a list view with every time-zone ID available to the runtime, one row per ID, and shows a
 * checkmark on the row that equals the stored selection.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.R;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * An adapter class to be used to populate the Time Zone selection list view.
 */
public class TimeZoneAdapter extends BaseAdapter {

    private final UserPreferences prefManager;
    private final Context context;
    private final List<String> timeZones;

    public TimeZoneAdapter(UserPreferences pref, Context context) {
        this.prefManager = pref;
        this.context = context;
        // IDs are captured once at construction, in the order getAvailableIDs returns them, in a
        // fixed-size list.
        this.timeZones = Arrays.asList(TimeZone.getAvailableIDs());
    }
    @Override
    public int getCount() {
        return this.timeZones.size();
    }

    @Override
    public String getItem(int position) {
        return timeZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // A recycled row is reused, so every field on it has to be reset for the new position.
        if (convertView == null) {
            result = LayoutInflater.from(context).inflate(R.layout.time_zone_cell, parent, false);
        } else {
            result = convertView;
        }

        TextView timeZoneId = (TextView)result.findViewById(R.id.time_zone_id);
        timeZoneId.setText(getItem(position));

        ImageView checkmark = (ImageView)result.findViewById(R.id.time_zone_selected);

        // Both visibility states are set because a recycled row could still show an earlier
        // checkmark. The stored selection is read on every row and must be non-null.
        if (prefManager.getTimeZoneSelection().equals(getItem(position))) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }

        return result;
    }
}
