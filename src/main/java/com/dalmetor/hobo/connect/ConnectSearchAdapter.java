/*
 * Feeds a RecyclerView with a header row, then either the logger list or the gateway list, then a
 * footer, with a single empty-state row when the shown list has no devices. Gateway mode is on
 * only when setGateways has supplied a non-null list and the inherited list type is GATEWAY; every
 * count, type and item lookup checks that mode again at call time. Bluetooth sweeps report devices
 * through updateLastSweep, and updateDeviceStatus then marks those devices active and moves each
 * unseen device one step down, from active to unknown to inactive. Both updateDeviceStatus and
 * setBluetoothDisabled clear the sweep set, so each status pass only sees hits reported since the
 * previous one.
 */
package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GatewaySorter;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerSorter;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectSearchAdapter extends DeviceAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectSearchAdapter.class);

    private List<HoboDevice> results;
    /**
     * Stays null until setGateways gets a non-null list, and while null the adapter stays in
     * logger mode whatever the list type is.
     */
    private List<HoboDevice> gateways;
    /**
     * Holds the devices reported since the last status pass; membership uses the devices' equals
     * and hashCode.
     */
    private final Set<HoboDevice> lastSweep;
    private DeviceAdvertisementManager deviceAdvertisementManager;

    public ConnectSearchAdapter(
            Activity context,
            DeviceAdvertisementManager deviceAdManager,
            List<? extends HoboDevice> initialDevices,
            DeviceStore store,
            UserPreferences prefManager
    ) {
        super(context, deviceAdManager, store, prefManager);
        results = new ArrayList<>(initialDevices);
        lastSweep = new HashSet<>();
        deviceAdvertisementManager = deviceAdManager;
    }

    /**
     * Only the list being shown is sorted. Gateways use GatewaySorter and loggers use
     * LoggerSorter. In gateway mode, results keeps its loggers.
     */
    protected void updateResults(List<HoboDevice> newResults) {
        // Only the list for the current mode is replaced, so the list for the other mode keeps its
        // old contents.
        if(isFilteringGateways()) {
            gateways = new ArrayList<>(newResults);
        } else {
            results = new ArrayList<>(newResults);
        }

        if (isFilteringGateways()) {
            Collections.sort(gateways, new GatewaySorter(deviceAdvertisementManager));
        } else {
            Collections.sort(results, new LoggerSorter((deviceAdvertisementManager)));
        }
    }

    public List<HoboDevice> getResults() {
        return isFilteringGateways() ? this.gateways: this.results;
    }

    /**
     * Adds a device to the results section of the list.
     */
    public void addToResults(@NonNull HoboDevice device) {

        // A gateway never enters results, and in logger mode a new gateway is dropped rather than
        // kept for later; a duplicate, judged by equals, triggers no refresh.
        if (!results.contains(device) && !device.isGateway()) {
            results.add(device);
            dataChanged();
        } else if (device.isGateway() && isFilteringGateways() && !gateways.contains(device)) {
            gateways.add(device);
            dataChanged();
        }
    }

    /**
     * Records a device has been seen during a Bluetooth sweep. Used for UI updating.
     */
    public void updateLastSweep(@Nonnull HoboDevice device) {
        // A sweep hit for a device that is not already listed is ignored, so that device must go
        // through addToResults first or it is never marked active.
        if (results.contains(device) || (isFilteringGateways() && gateways.contains(device))) {
            lastSweep.add(device);
        }
    }

    public void setGateways(List<? extends HoboDevice> gateways) {
        // A null argument leaves any earlier gateway list and the current mode as they are.
        if (gateways != null) {
            this.gateways = new ArrayList<>(gateways);
        }
    }

    private boolean isFilteringGateways() {
        return gateways != null && getListType() == Advertisement.AdvertisementType.GATEWAY;
    }

    @Override
    public void setBluetoothDisabled(boolean bluetoothDisabled) {
        List<HoboDevice> allDevices = new ArrayList<>(results);
        if (isFilteringGateways()) {
            allDevices.addAll(gateways);
        }
        this.bluetoothDisabled = bluetoothDisabled;
        if (bluetoothDisabled) {
            // Bluetooth is disabled, so clear out any ACTIVE devices for now
            for (HoboDevice device : allDevices) {
                switch (device.getState()) {
                    // The missing break is relied on: an ACTIVE device is marked unknown and then
                    // falls into the UNKNOWN case, so it ends inactive too, and devices in any
                    // other state are left alone.
                    case ACTIVE:
                        device.markUnknown();
                    case UNKNOWN://UNKNOWN from ACTIVE on line above, or already unknown
                        device.markInactive();
                        break;
                }
            }
        }
        // Without this, hits recorded before Bluetooth went off would mark those devices active
        // again on the next updateDeviceStatus.
        lastSweep.clear();
    }

    @Override
    public Set<HoboDevice> getAllLoggers() {
        return ImmutableSet.copyOf(results);
    }

    @Override
    public Set<HoboDevice> getAllGateways() {
        // With no gateway list this gives an empty mutable HashSet, while a set list gives an
        // immutable copy.
        return gateways == null ? new HashSet<>(): ImmutableSet.copyOf(gateways);
    }

    @Override
    public void updateDeviceStatus() {
        List<HoboDevice> allDevices = new ArrayList<>(results);
        if (isFilteringGateways()) {
            allDevices.addAll(gateways);
        }

        // For example, a device missing from two sweeps in a row goes from active to unknown on
        // the first pass and to inactive on the second, and one sweep hit makes it active again.
        for (HoboDevice device : allDevices) {
            if (lastSweep.contains(device)) {
                device.markActive();
            } else {
                if (device.getState() == HoboDevice.State.ACTIVE) {
                    device.markUnknown();
                } else if (device.getState() == HoboDevice.State.UNKNOWN) {
                    device.markInactive();
                }
            }
        }
        lastSweep.clear();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id, so an id follows the row slot and not the device
        // in it.
        return position;
    }


    /**
     * The ordinals serve as RecyclerView view types, and onCreateViewHolder maps them back through
     * values(), so the constant order is what links the two.
     */
    private enum SearchListItem {
        DEVICE,
        GATEWAY,
        EMPTY,
        HEADER,
        FOOTER
    }

    @Override
    public int getItemCount() {
        // Plus 2 - Header and Footer views
        if (isFilteringGateways()) {
            // For example, three gateways give 3 + 2 = 5 rows, and an empty list gives 1 + 2 = 3
            // rows: header, empty row and footer.
            return (gateways.isEmpty() ? 1 : gateways.size()) + 2;
        } else {
            return (results.isEmpty() ? 1 : results.size()) + 2;
        }
    }

    /**
     * Returns the item, given the position, including the header.
     */
    @Override
    @NonNull
    public Optional<HoboDevice> getItem(int position) {
        SearchListItem itemType = getItemType(position);
        if (itemType == SearchListItem.DEVICE) {
            // Subtracting one skips the header at position 0, so position 1 maps to list index 0.
            return isFilteringGateways() ? Optional.of(gateways.get(position - 1)) : Optional.of(results.get(position - 1));
        } else if(isFilteringGateways() && getItemType(position) == SearchListItem.GATEWAY) {
            return Optional.of(gateways.get(position - 1));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder ret = null;
        // The viewType passed in is the ordinal produced by getItemViewType.
        switch (SearchListItem.values()[viewType]) {
            case DEVICE:
                View loggerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hobo_list_cell, parent, false);
                ret = new LoggerViewHolder(loggerView);
                break;
            case GATEWAY:
                View gatewayView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hobo_gateway_cell, parent, false);
                ret = new GatewayViewHolder(gatewayView);
                break;
            case EMPTY:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_empty, parent, false);
                ret = new EmptyViewHolder(emptyView);
                break;
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_header, parent, false);
                ret = new ViewHolder(headerView);
                break;
            case FOOTER:
                // The footer reuses the header layout, and only the text bound in onBindViewHolder
                // tells the two apart.
                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_header, parent, false);
                ret = new ViewHolder(footerView);
                break;
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (SearchListItem.values()[holder.getItemViewType()]) {
            case DEVICE:
            case GATEWAY:
                // Logger and gateway rows are bound by the inherited bindView using the raw
                // adapter position, header included.
                super.bindView(holder, position);
                break;
            case EMPTY:
                EmptyViewHolder viewHolder = (EmptyViewHolder)holder;
                viewHolder.bind();
                break;

            case HEADER:
                ((ViewHolder) holder).bind(R.string.search_header);
                break;
            case FOOTER:
                ((ViewHolder) holder).bind(R.string.empty);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    /**
     * For example, with two loggers in logger mode, position 0 is HEADER, 1 and 2 are DEVICE and 3
     * is FOOTER, and with no loggers position 1 is EMPTY and 2 is FOOTER.
     */
    private SearchListItem getItemType(int position) {
        SearchListItem ret;
        if (position == 0) {
            ret = SearchListItem.HEADER;
        } else {
            if (isFilteringGateways()) {
                int size = gateways.isEmpty() ? 1 : gateways.size();
                if (position == 1 && gateways.isEmpty()) {
                    ret = SearchListItem.EMPTY;
                } else if (position > size) {
                    ret = SearchListItem.FOOTER;
                } else {
                    // Gateway mode was already true on entering this branch, so this gives
                    // GATEWAY.
                    ret = isFilteringGateways() ? SearchListItem.GATEWAY : SearchListItem.DEVICE;
                }

            } else {
                int size = results.isEmpty() ? 1 : results.size();
                if (position == 1 && results.isEmpty()) {
                    ret = SearchListItem.EMPTY;
                } else if (position > size) {
                    ret = SearchListItem.FOOTER;
                } else {
                    // This branch is reached only outside gateway mode, so this gives DEVICE.
                    ret = isFilteringGateways() ? SearchListItem.GATEWAY : SearchListItem.DEVICE;
                }
            }
        }

        return ret;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder{

        private TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root view of the inflated header layout to be a TextView,
            // otherwise building a header or footer throws ClassCastException.
            text = (TextView)itemView;
        }

        public void bind(int stringResource) {
            text.setText(stringResource);
        }
    }


}
