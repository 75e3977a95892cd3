/*
 * Shows scanned loggers and gateways for connection. onViewCreated rebuilds both lists from saved
 * state, or starts them empty. When the only-my-devices preference is set it keeps just connected
 * devices, groups the loggers and builds a CombinedDeviceAdapter. onSaveInstanceState writes the
 * adapter's active devices under the same "devices" and "gateways" keys that onViewCreated reads.
 * New scan results reach the adapter through updateAdapter, which posts the change to the handler.
 * onResume refreshes Bluetooth state, the store and the groups, then switches to the list type
 * saved by the activity's toggle.
 */
package com.dalmetor.hobo.connect;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main fragment that show available HOBO devices for connection
 */
public final class ConnectFragment extends HoboConnectFragment {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectFragment.class);

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Builds groups in this order: All, holding every device given; named groups filled through
     * addItemToGroup; then Ungrouped and Favorites. For example, A in group "Lab" and B with no
     * group but starred give All {A, B}, Lab {A}, Ungrouped {B}, Favorites {B}.
     */
    private IGroupList<HoboDevice> populateGroups(final List<? extends HoboDevice> groupDevices) {
        final IGroupList<HoboDevice> initialGroups = new DefaultGroupList<HoboDevice>(getActivity());

        final Group<HoboDevice> allGroup = new Group<HoboDevice>(getString(R.string.all), groupDevices);
        initialGroups.addGroup(allGroup);

        final Group<HoboDevice> unGroupedGroup = new Group<HoboDevice>(getString(R.string.ungrouped_group));
        final Group<HoboDevice> favoritesGroup = new Group<HoboDevice>(getString(R.string.favorites_group));
        final List<HoboDevice> storedFavorites = store.getAllFavorites();

        for (final HoboDevice device : groupDevices) {
            final String groupName = store.getGroupName(device);
            // An empty group name from the store means the device is ungrouped; the name is
            // expected to be non-null.
            if (groupName.isEmpty()) {
                unGroupedGroup.addItem(device);
            } else {
                initialGroups.addItemToGroup(device, groupName);
            }

            // Favorite membership depends on HoboDevice equality.
            if (storedFavorites.contains(device)) {
                favoritesGroup.addItem(device);
            }
        }

        initialGroups.addGroup(unGroupedGroup);
        initialGroups.addGroup(favoritesGroup);

        return initialGroups;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        LOG.trace("onViewCreated() ConnectFragment started");

        final HoboDevice[] initialLoggers;
        final HoboDevice[] initialGateways;
        if (savedInstanceState == null) {
            initialLoggers = new ParcelableHoboDevice[0];
            initialGateways = new ParcelableHoboDevice[0];
        } else {
            // Each saved element must be a ParcelableHoboDevice, as onSaveInstanceState writes
            // them, or arraycopy throws ArrayStoreException.
            final Parcelable[] devices = savedInstanceState.getParcelableArray("devices");
            initialLoggers = new ParcelableHoboDevice[devices.length];
            System.arraycopy(devices, 0, initialLoggers, 0, devices.length);

            final Parcelable[] gateways = savedInstanceState.getParcelableArray("gateways");
            initialGateways = new ParcelableHoboDevice[gateways.length];
            System.arraycopy(gateways, 0, initialGateways, 0, gateways.length);
        }

        assert initialLoggers != null : "Initial device set was not created";
        assert initialGateways != null : "Initial gateway set was not created";

        // The inherited super sets keep the unfiltered lists, while the adapter below may receive
        // a filtered copy.
        superLoggerSet = new ArrayList<HoboDevice>(Arrays.asList(initialLoggers));
        superGatewaySet = new ArrayList<HoboDevice>(Arrays.asList(initialGateways));

        // Groups are built from all restored loggers before filtering; gateways are not grouped.
        IGroupList<HoboDevice> initialGroups = populateGroups(Arrays.asList(initialLoggers));

        final List<HoboDevice> filteredInitialLoggers;
        final List<HoboDevice> filteredInitialGateways;
        // When only my devices are shown, a device is kept only if the store reports it as
        // connected.
        if (prefManager.showOnlyMyDevices()) {

            filteredInitialLoggers = new ArrayList<HoboDevice>();
            filteredInitialGateways = new ArrayList<HoboDevice>();

            for (final HoboDevice device : initialLoggers) {
                if (store.getConnected(device)) filteredInitialLoggers.add(device);
            }

            for (final HoboDevice device : initialGateways) {
                if (store.getConnected(device)) filteredInitialGateways.add(device);
            }
        } else {
            filteredInitialLoggers = new ArrayList<HoboDevice>(superLoggerSet);
            filteredInitialGateways = new ArrayList<HoboDevice>(superGatewaySet);
        }

        deviceAdapter = new CombinedDeviceAdapter(getActivity(), new ActiveDevices(filteredInitialLoggers, adManager,
                Advertisement.AdvertisementType.LOGGER), new ActiveDevices(filteredInitialGateways, adManager,
                Advertisement.AdvertisementType.GATEWAY), initialGroups, store, adManager, prefManager);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void refreshList() {
        // Refreshing the list starts a new scan instead of redrawing the current data.
        runScan();
    }

    @Override
    public void onResume() {
        LOG.trace("onResume() ConnectFragment started");
        // The Bluetooth request prompt is re-enabled whenever Bluetooth is found on.
        if (scanner.isEnabled()) {
            prefManager.setShowRequestBluetoothPrompt(true);
        }
        deviceAdapter.setBluetoothDisabled(!scanner.isEnabled());
        ((CombinedDeviceAdapter) deviceAdapter).checkMyDevices();
        // The store is updated with every logger and gateway before the groups are rebuilt, and
        // the list type is switched last, to the value the activity's toggle saved.
        store.update(deviceAdapter.getAllLoggers());
        store.update(deviceAdapter.getAllGateways());
        ((CombinedDeviceAdapter) deviceAdapter).updateAllGroups();
        switchListType(prefManager.deviceListSelection());
        super.onResume();
        LOG.trace("onResume() ConnectFragment ended");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final List<HoboDevice> activeLoggers = new ArrayList<HoboDevice>();
        final List<HoboDevice> activeGateways = new ArrayList<HoboDevice>();

        // The adapter is null if state is saved before onViewCreated has run; empty arrays are
        // then written.
        if (deviceAdapter != null) {
            activeLoggers.addAll(((CombinedDeviceAdapter) deviceAdapter).getActiveLoggers());
            activeGateways.addAll(((CombinedDeviceAdapter) deviceAdapter).getActiveGateways());
        }

        // When only my devices are shown, also save grouped devices missing from the active loggers.
        if (prefManager.showOnlyMyDevices()) {
            // Without an adapter an empty set is used; the contains check below keeps a device
            // from being saved twice.
            final Set<HoboDevice> groupedLoggers = deviceAdapter == null ? new HashSet<HoboDevice>() :
                    ((CombinedDeviceAdapter) deviceAdapter).getAllGroupDevices();
            for (final HoboDevice groupDevice : groupedLoggers) {
                if (!activeLoggers.contains(groupDevice)) {
                    activeLoggers.add(groupDevice);
                }
            }
        }

        // Each device is wrapped with ParcelableHoboDevice.create so it can go into the bundle.
        final ParcelableHoboDevice[] parcelableLoggers = new ParcelableHoboDevice[activeLoggers.size()];
        for (int i = 0; i < activeLoggers.size(); i++) {
            parcelableLoggers[i] = ParcelableHoboDevice.create(activeLoggers.get(i));
        }

        final ParcelableHoboDevice[] parcelableGateways = new ParcelableHoboDevice[activeGateways.size()];
        for (int i = 0; i < activeGateways.size(); i++) {
            parcelableGateways[i] = ParcelableHoboDevice.create(activeGateways.get(i));
        }

        // These keys must match the ones onViewCreated reads on restore.
        outState.putParcelableArray("devices", parcelableLoggers);
        outState.putParcelableArray("gateways", parcelableGateways);
    }

    @Override
    protected void updateAdapter(final HoboDevice device) {
        // The adapter change is posted to the handler rather than run directly, and the superclass
        // handling follows.
        handler.post(new AddDevice((CombinedDeviceAdapter) deviceAdapter, device));

        super.updateAdapter(device);
    }

    public static final int OPEN_GROUP = 50;

    @Override
    public RecyclerView getRecyclerView() {
        return deviceList;
    }

    /**
     * Adds or updates one device in the adapter and then redraws the whole list with
     * notifyDataSetChanged.
     */
    private final class AddDevice implements Runnable {
        @Nonnull
        private final CombinedDeviceAdapter adapter;
        @Nonnull
        private final HoboDevice device;

        private AddDevice(@Nonnull final CombinedDeviceAdapter adapter, @Nonnull final HoboDevice device) {
            this.adapter = adapter;
            this.device = device;
        }

        @Override
        public void run() {
            adapter.update(device);
            adapter.notifyDataSetChanged();
        }
    }
}
