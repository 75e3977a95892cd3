/*
 * Feeds a RecyclerView with one of two flat layouts, chosen by the inherited list type. The
 * gateway layout is one header over the gateways. The logger layout has a header, the active
 * loggers, a groups header, the groups and a bottom header. getItemType maps each position to a
 * DeviceListItem from live counts, and its ordinal is the view type. getItem, getGroup and the
 * header binder apply the same header and active-row offsets, so a change to the layout must be
 * made in all of them together. When there are no active devices or Bluetooth is off, one EMPTY
 * row takes the place of the active rows.
 */
package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CombinedDeviceAdapter extends DeviceAdapter {



    private static final Logger LOG = LoggerFactory.getLogger(CombinedDeviceAdapter.class);

    /**
     * These lists are supplied by the caller, and every count and lookup in this class reads them
     * live instead of caching sizes.
     */
    private ActiveDeviceList activeLoggers;
    private ActiveDeviceList activeGateways;
    private IGroupList<HoboDevice> groups;

    /**
     * Row kinds. getItemViewType returns the ordinal and the view-holder methods turn it back with
     * values(), so the constant order is the view-type numbering.
     */
    public enum DeviceListItem
    {
        ACTIVE_DEVICE,
        ACTIVE_GATEWAY,
        HEADER,
        EMPTY,
        GROUP
    }

    public CombinedDeviceAdapter(Activity context, ActiveDeviceList activeLoggers, ActiveDeviceList activeGateways, IGroupList<HoboDevice> groups,
                                 DeviceStore store, DeviceAdvertisementManager manager, UserPreferences pref) {
        super(context, manager, store, pref);
        this.activeLoggers = activeLoggers;
        this.activeGateways = activeGateways;
        this.groups = groups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
        RecyclerView.ViewHolder vh;
        View itemView;

        // itemViewType is an ordinal from getItemViewType; a value outside the enum would throw
        // ArrayIndexOutOfBoundsException here.
        switch(DeviceListItem.values()[itemViewType])
        {
            case ACTIVE_DEVICE:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hobo_list_cell, viewGroup, false);
                vh = new LoggerViewHolder(itemView);
                break;
            case ACTIVE_GATEWAY:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hobo_gateway_cell, viewGroup, false);
                vh = new GatewayViewHolder(itemView);
                break;
            case HEADER:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_list_header, viewGroup, false);
                vh = new HeaderViewHolder(itemView);
                break;
            case GROUP:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_list_cell, viewGroup, false);
                vh = new GroupViewHolder(itemView);
                break;
            case EMPTY:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.active_empty, viewGroup, false);
                vh = new EmptyViewHolder(itemView);
                break;
            default:
                vh = null;
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The row kind is taken from the holder's own view type, so the binding always matches the
        // layout that was inflated for it.
        final DeviceListItem deviceListItem = DeviceListItem.values()[viewHolder.getItemViewType()];
        switch(deviceListItem){
            case EMPTY:
                ((EmptyViewHolder)viewHolder).bind();
                break;
            case GROUP:
                ((GroupViewHolder)viewHolder).bind(i);
                break;
            case HEADER:
                ((HeaderViewHolder)viewHolder).bind(i);
                break;
            case ACTIVE_DEVICE:
            case ACTIVE_GATEWAY:
                // Logger and gateway rows share the base-class binding, which receives the raw
                // adapter position, top header included.
                super.bindView(viewHolder, i);
                break;
        }
    }

    @Override
    public int getItemCount() {
        int totalDevices = 0;
        // The gateway layout is one header plus either every gateway or a single EMPTY row. For
        // example, 3 gateways give 4 rows, and no gateways or Bluetooth off give 2.
        if (getListType() == Advertisement.AdvertisementType.GATEWAY) {
            int activeGW = activeGateways.getCount();
            if (activeGW == 0 || bluetoothDisabled) {
                activeGW = 1;
            }
            int header = 1;
            totalDevices = activeGW + header;
        } else {
            /**
             * +3 accounts for 3 header rows:
             * one above the active loggers, one above the groups and one at the bottom.
             * If there are no active devices (or Bluetooth is off) an empty row takes their place.
             * If there aren't any groups one row is still counted.
             */
            final int activeLoggers = this.activeLoggers.getCount();
            final int groups = this.groups.getCount();
            int activeLoggersRow = activeLoggers;

            if (activeLoggers == 0 || bluetoothDisabled) {
                activeLoggersRow = 1;
            }
            int groupsRow = groups;
            if(groups == 0) {
                groupsRow = 1;
            }

            // For example, 2 active loggers and 3 groups give 2 + 3 + 3 = 8 rows: a header, two
            // loggers, the groups header, three groups and the bottom header.
            totalDevices = activeLoggersRow + groupsRow + 3;
        }
        return totalDevices;
    }

    @Override
    public Optional<HoboDevice> getItem(int position ) {
        Optional<HoboDevice> device;
        // Only active rows map to a device, and position - 1 skips the top header, so row 1 reads
        // list index 0.
        final DeviceListItem itemType = getItemType(position);
        switch(itemType){
            case ACTIVE_DEVICE:
                device = Optional.of(activeLoggers.getItem(position - 1));
                break;
            case ACTIVE_GATEWAY:
                device = Optional.of(activeGateways.getItem(position - 1));
                break;
            case HEADER:
            case GROUP:
            case EMPTY:
                device = Optional.empty();
                break;
            default:
                throw new IllegalArgumentException("No items for type " + itemType + " at position " + position);
        }

        return device;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever rows are inserted or removed
        // above it.
        return position;
    }

    public Group<HoboDevice> getGroup(int position){
        final int activeDevices = this.activeLoggers.getCount();
        final int activeDevicesRow = activeDevices == 0 || bluetoothDisabled ? 1 : activeDevices;
        // This uses the same offsets as getItemType: with 2 active loggers the groups header is
        // row 3, so row 4 maps to group 0 (4 - 2 - 2).
        final int groupPosition = position - 2 /*top & group headers*/ - activeDevicesRow /*active devices by actual visible rows*/;

        return groups.getGroup(groupPosition);
    }

    @Override
    public int getItemViewType(int i) {
        return getItemType(i).ordinal();
    }

    public DeviceListItem getItemType(final int position){
        DeviceListItem deviceListItem;
        if (getListType() == Advertisement.AdvertisementType.GATEWAY) {
            final int activeGWCount = activeGateways.getCount();
            // With no gateways, or with Bluetooth off, row 1 is the EMPTY row and no gateway rows
            // are shown, even if the list has entries.
            boolean showEmpty = activeGWCount == 0 || bluetoothDisabled;
            final int activeInactivePos = showEmpty ? 2 : 1 + activeGWCount;
            if(position == 0 || position == activeInactivePos){
                deviceListItem = DeviceListItem.HEADER;
            } else if(showEmpty && position == 1){
                deviceListItem = DeviceListItem.EMPTY;
            } else {
                deviceListItem = DeviceListItem.ACTIVE_GATEWAY;
            }
        } else {
            final int activeCount = activeLoggers.getCount();
            final int groupCount = groups.getCount();

            // Bluetooth off is treated like an empty list: the active loggers are replaced by one
            // EMPTY row.
            final boolean hideActiveEmpty = activeCount == 0 || bluetoothDisabled;
            final int activeEmptyGroupSize = hideActiveEmpty ? 1 : activeCount;

            // inactiveHeaderPos is the groups header and groupHeaderPos the bottom header after
            // the last group; 2 loggers and 3 groups put them at rows 3 and 7.
            final int inactiveHeaderPos = 1 + activeEmptyGroupSize;
            final int groupHeaderPos = inactiveHeaderPos + 1 + groupCount;

            // Headers are tested first, so in that example rows 0, 3 and 7 never reach the EMPTY,
            // group or active branches.
            if(position == 0 || position == inactiveHeaderPos || position == groupHeaderPos){
                deviceListItem = DeviceListItem.HEADER;
            } else if (hideActiveEmpty && position == 1) {
                deviceListItem = DeviceListItem.EMPTY;
            } else if(position > inactiveHeaderPos){
                deviceListItem = DeviceListItem.GROUP;
            }
            else {
                deviceListItem = DeviceListItem.ACTIVE_DEVICE;
            }
        }

        return deviceListItem;
    }

    @Override
    public void setBluetoothDisabled(boolean disable) {
        // getItemCount and getItemType read this flag, so dataChanged is called straight after it
        // changes.
        bluetoothDisabled = disable;
        dataChanged();
    }

    @Override
    public void updateDeviceStatus() {
        // Both lists are aged by one sweep through their mark calls; no refresh is requested here.
        activeLoggers.mark();
        activeGateways.mark();
    }

    public Set<HoboDevice> getAllLoggers() {
        // Guava's ImmutableSet keeps the snapshot's order and collapses entries that are equal.
        return ImmutableSet.copyOf(activeLoggers.getCopy());
    }

    public Set<HoboDevice> getAllGateways() {
        return ImmutableSet.copyOf(activeGateways.getCopy());
    }

    public Set<HoboDevice> getAllGroupDevices() {

        // A device held by several groups, such as All and Favorites, is added once because the
        // set compares by equals.
        final Set<HoboDevice> allDevices = new HashSet<>();

        for(int x = 0; x < groups.getCount(); x++) {
            final Group<HoboDevice> group = groups.getGroup(x);
            allDevices.addAll(group.getGroupItems());
        }

        return allDevices;
    }

    public void updateAllGroups() {

        final Set<HoboDevice> activeDevices = new HashSet<>();

        // Group members are collected before clearAllGroups empties them; they are only kept when
        // show-only-my-devices is on.
        if(prefManager.showOnlyMyDevices()) {
            activeDevices.addAll(getAllGroupDevices());
        }

        activeDevices.addAll(getAllLoggers());

        // Every group is emptied and then refilled one device at a time by updateDeviceGroup from
        // the collected set.
        groups.clearAllGroups();

        for(final HoboDevice device : activeDevices) {
            updateDeviceGroup(device);
        }
    }

    public void update(@Nonnull HoboDevice device) {
        // The store is opened before getConnected is queried below.
        store.open();
        // A device joins an active list when the filter is off, or when the store reports it as
        // connected.
        if (!prefManager.showOnlyMyDevices() || (prefManager.showOnlyMyDevices() && store.getConnected(device))) {
            if (device.isGateway()) {
                activeGateways.update(device);
            } else {
                activeLoggers.update(device);
            }
        }

        // Loggers are filed into groups even when the filter kept them out of the active list;
        // gateways are never added to groups.
        if(!device.isGateway()) {
            updateDeviceGroup(device);
        }

    }

    private void updateDeviceGroup(HoboDevice device) {
        // Each logger goes into All, into Favorites when the store flags it, and into its stored
        // group, or Ungrouped if that name is empty. Groups are looked up by their resource string
        // names.
        final String allDeviceName = context.getString(R.string.all);
        final Group<HoboDevice> allDeviceGroup = groups.getGroupByName(allDeviceName);
        allDeviceGroup.addItem(device);

        final String favoriteName = context.getString(R.string.favorites_group);
        final Group<HoboDevice> favoriteDeviceGroup = groups.getGroupByName(favoriteName);

        store.open();
        boolean isFavorite = store.getFavoriteFlag(device);

        if (isFavorite) {
            favoriteDeviceGroup.addItem(device);
        }

        store.open();
        final String name = store.getGroupName(device);

        // An empty stored name means the device has no user group, so it goes to Ungrouped;
        // otherwise addItemToGroup receives the name.
        if (name.isEmpty()) {
            Group<HoboDevice> group = groups.getGroupByName(context.getString(R.string.ungrouped_group));
            group.addItem(device);
        } else {
            groups.addItemToGroup(device, name);
        }
    }

    public List<HoboDevice> getActiveLoggers() {
        return activeLoggers.getCopy();
    }

    public List<HoboDevice> getActiveGateways() {
        return activeGateways.getCopy();
    }

    public void checkMyDevices() {
        if(prefManager.showOnlyMyDevices()) {
            // Both loops walk snapshot copies, so removeDevice can change the live lists during
            // the loop. A device is dropped when the store does not report it as connected.
            for (HoboDevice connectedDevice : activeLoggers.getCopy()) {
                if (!store.getConnected(connectedDevice)) {
                    activeLoggers.removeDevice(connectedDevice);
                }
            }

            for (HoboDevice connectedGateway : activeGateways.getCopy()) {
                if (!store.getConnected(connectedGateway)) {
                    activeGateways.removeDevice(connectedGateway);
                }
            }
        }

        // The refresh also runs when the filter is off, so this method always redraws the list.
        dataChanged();
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        private TextView header;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            header = (TextView)itemView;
        }

        public void bind(final int position){
            final int activeDevices = activeLoggers.getCount();
            final int activeDevicesRow = activeDevices == 0 || bluetoothDisabled ? 1 : activeDevices;
            // The groups header comes right after the active or empty rows, for example row 3 with
            // 2 active loggers. Row 0 gets the active label, and every other header, such as the
            // bottom one, gets the empty text.
            final int groupStartingPosition = 1 + activeDevicesRow /*active devices by actual visible rows*/;

            if(position == 0){
                header.setText(R.string.active_devices_label);
            } else if(position == groupStartingPosition){
                header.setText(R.string.groups);
            } else {
                header.setText(R.string.empty);
            }
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView quantity;
        private ImageView arrow;

        public GroupViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.group_item_name);
            quantity = (TextView)itemView.findViewById(R.id.group_item_quantity);
            arrow = (ImageView) itemView.findViewById(R.id.group_list_arrow);
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        }

        public void bind(final int position){
            final Group<HoboDevice> group = getGroup(position);

            name.setText(group.getName());
            // Preset groups are shown in italics and user groups in normal type.
            name.setTypeface(null, /*is a preset group*/ groups.isPresetGroup(group.getName()) ? Typeface.ITALIC : Typeface.NORMAL);

            // The arrow is hidden for empty groups, and the click handler ignores those groups as
            // well.
            arrow.setVisibility(group.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);

            quantity.setText(String.format(context.getString(R.string.group_display_format), group.getItemCount()));
            quantity.setTextColor(Color.BLUE);

            // A new listener is set on every bind, so a recycled holder opens the group it now
            // shows, which the listener captures as a final local.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (group.getItemCount() > 0) {
                        final Intent groupListIntent = new Intent(context, GroupListActivity.class);
                        // The intent carries every active logger as a parcelable, not only this
                        // group's members, together with the group name. Request code 50 tags the
                        // result returned to the activity.
                        final List<HoboDevice> allDevices = new ArrayList<>(getAllLoggers());
                        final ParcelableHoboDevice[] parcelableHoboDevices = new ParcelableHoboDevice[allDevices.size()];
                        for (int index = 0; index < allDevices.size(); index++) {
                            parcelableHoboDevices[index] = ParcelableHoboDevice.create(allDevices.get(index));
                        }
                        groupListIntent.putExtra("devices", parcelableHoboDevices);
                        groupListIntent.putExtra("group_name", group.getName());

                        context.startActivityForResult(groupListIntent, 50);
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
        }
    }
}
