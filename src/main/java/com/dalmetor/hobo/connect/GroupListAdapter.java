/*
 * Shows one group of devices as list rows: a top header, then the group's devices (or a single
 * empty-state row when the group has none), then a bottom header. getItemType maps positions to
 * row types, and getItemCount, getItem, getItemViewType and the header binding all follow that
 * same layout. For liveness, updateLastSweep records group members seen since the last update.
 * updateDeviceStatus then moves each unseen member one step down from ACTIVE to UNKNOWN to
 * INACTIVE, marks seen ones active, and clears the record. setBluetoothDisabled pushes every
 * member straight to inactive.
 */
package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.HashSet;
import java.util.Set;

import java8.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupListAdapter extends DeviceAdapter {
    public enum GroupListItem {
        DEVICE,
        HEADER,
        EMPTY
    }

    private static final Logger LOG = LoggerFactory.getLogger(GroupListAdapter.class);

    private final Group<HoboDevice> group;
    /**
     * Group members reported since the last status update; both updateDeviceStatus and
     * setBluetoothDisabled empty it, so each update judges only fresh reports.
     */
    private final Set<HoboDevice> lastSweep;

    public GroupListAdapter(
            Activity context,
            Group<HoboDevice> group,
            DeviceAdvertisementManager adManager,
            DeviceStore store,
            UserPreferences prefManager) {

        super(context, adManager, store, prefManager);

        this.group = group;
        this.lastSweep = new HashSet<>();
    }

    @Override
    public Set<HoboDevice> getAllLoggers() {
        // An immutable snapshot of the group's members; equal entries in the group list collapse
        // into one.
        return ImmutableSet.copyOf(this.group.getGroupItems());
    }

    @Override
    public Set<HoboDevice> getAllGateways() {
        // This adapter never reports gateways; each call returns a new empty set.
        return new HashSet<>();
    }

    public void updateLastSweep(@Nonnull HoboDevice device) {
        // Devices outside the group are ignored, so the sweep only ever holds members.
        if (this.group.getGroupItems().contains(device)) {
            this.lastSweep.add(device);
        }
    }

    @Override
    public void updateDeviceStatus() {
        for (HoboDevice device : this.group.getGroupItems()) {
            // One missed sweep turns ACTIVE into UNKNOWN, and a second turns UNKNOWN into
            // INACTIVE; a device seen in any sweep goes back to active, and an inactive, unseen
            // device stays as it is.
            if (this.lastSweep.contains(device)) {
                device.markActive();
            } else if (device.getState() == HoboDevice.State.ACTIVE) {
                device.markUnknown();
            } else if (device.getState() == HoboDevice.State.UNKNOWN) {
                device.markInactive();
            }
        }

        this.lastSweep.clear();
    }

    @Override
    public void setBluetoothDisabled(boolean bluetoothDisabled) {
        this.bluetoothDisabled = bluetoothDisabled;
        if (bluetoothDisabled) {
            for (HoboDevice device : this.group.getGroupItems()) {
                switch (device.getState()) {
                    case ACTIVE:
                        // Goes through UNKNOWN on the way to INACTIVE, the same path as two missed
                        // sweeps.
                        device.markUnknown();
                        device.markInactive();
                        break;
                    case UNKNOWN:
                        device.markInactive();
                }
            }
        }

        this.lastSweep.clear();
    }

    @Override
    public int getItemCount() {
        // Rows are max(devices, 1) plus two headers: 3 devices give 5 rows; 0 devices give 3 rows
        // (header, empty, header).
        return (this.group.getItemCount() == 0 ? 1 : this.group.getItemCount()) + 2;
    }

    @Override
    public Optional<HoboDevice> getItem(int position) {
        Optional<HoboDevice> result;
        GroupListItem type = this.getItemType(position);

        switch (type) {
            case HEADER:
            case EMPTY:
                result = Optional.empty();
                break;
            case DEVICE:
                // Subtracting one skips the top header, so position 1 maps to group item 0.
                result = Optional.of(this.group.getGroupItems().get(position - 1));
                break;
            default:
                throw new IllegalArgumentException("No items for type " + type + " at position " + position);
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so it stays with the slot rather than with a device when the
        // group changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum ordinal; onCreateViewHolder and onBindViewHolder decode it
        // with values()[viewType], so both sides read the same mapping.
        return this.getItemType(position).ordinal();
    }

    public GroupListItem getItemType(int position) {
        // The bottom header sits just after the last row: 3 devices put it at position 4, and 0
        // devices put it at 2, after the empty row at 1. Every other position is EMPTY for an
        // empty group and DEVICE otherwise; positions past the count are not checked.
        int bottomHeaderPosition = this.group.getItemCount() == 0 ? 2 : this.group.getItemCount() + 1;

        return position == 0 || position == bottomHeaderPosition ? GroupListItem.HEADER : (this.group.getItemCount() == 0 ? GroupListItem.EMPTY : GroupListItem.DEVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (GroupListItem.values()[viewType]) {
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_header, parent, false);
                holder = new HeaderViewHolder(headerView);
                break;
            case EMPTY:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_empty, parent, false);
                holder = new EmptyViewHolder(emptyView);
                break;
            case DEVICE:
                View loggerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hobo_list_cell, parent, false);
                holder = new LoggerViewHolder(loggerView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupListItem groupListItem = GroupListItem.values()[holder.getItemViewType()];

        switch (groupListItem) {
            case HEADER:
                ((HeaderViewHolder) holder).bind(position);
                break;
            case EMPTY:
                ((EmptyViewHolder) holder).bind();
                break;
            case DEVICE:
                // The base adapter binds device rows using the raw list position.
                super.bindView(holder, position);
                break;
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView header;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.header = (TextView) itemView;
        }

        public void bind(int position) {
            // This must match the bottom-header formula in getItemType, or the wrong header text
            // is shown.
            int bottomHeaderPosition = GroupListAdapter.this.group.getItemCount() == 0 ? 2 : GroupListAdapter.this.group.getItemCount() + 1;

            // The top header shows the group name in capitals; the bottom header shows the
            // R.string.empty resource.
            if (position != bottomHeaderPosition) {
                this.header.setAllCaps(true);
                this.header.setText(GroupListAdapter.this.group.getName());
            } else {
                this.header.setText(R.string.empty);
            }
        }
    }
}
