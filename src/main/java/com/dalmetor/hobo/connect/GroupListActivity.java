/*
 * Screen showing the devices of one group. It reads a device array and a group name from the
 * launching Intent, filters the devices into a Group using DeviceStore lookups, and on first
 * creation adds a GroupListFragment under the group_connect tag. The options menu starts a readout
 * of the fragment's devices in MultipleReadoutActivity with a chosen follow-up action. connectTo
 * uses the shared connecting flag to admit one attempt, shows a progress dialog and starts either
 * a DFU or a regular GATT connection. The DeviceStore is opened in onCreate and closed in
 * onDestroy.
 */
package com.dalmetor.hobo.connect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Activity representing the list of devices in a group, shown through {@link GroupListFragment}.
 */
public class GroupListActivity extends HoboConnectActivity {
    private static final Logger LOG = LoggerFactory.getLogger(GroupListActivity.class);
    /**
     * Only its name is read later, when the fragment is built.
     */
    private Group<HoboDevice> group;
    /**
     * Every device from the Intent, members of the group or not; these are what the fragment
     * receives.
     */
    private List<? extends HoboDevice> knownDevices;
    @Inject private DeviceStore store;
    @InjectView(R.id.group_list_bottom_bar_layout) private HoboBottomBar bottomBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the filtering loop, which calls getGroupName and getFavoriteFlag on the
        // store.
        store.open();
        setContentView(R.layout.group_list_activity);

        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry both a devices array and a group_name string; without
        // them the lines below throw NullPointerException.
        Parcelable[] devices = extras.getParcelableArray("devices");
        // A Parcelable[] cannot be cast to ParcelableHoboDevice[], so the elements are copied into
        // a typed array. arraycopy throws ArrayStoreException if an element is of another type.
        ParcelableHoboDevice[] copy = new ParcelableHoboDevice[devices.length];
        System.arraycopy(devices, 0, copy, 0, devices.length);
        knownDevices = Arrays.asList(copy);

        String gName = extras.getString("group_name");

        List<HoboDevice> gDevices = Lists.newArrayList();
        // Checked in order: the All name takes every device, the Ungrouped name takes devices
        // whose stored group name is empty, and the Favorites name takes flagged devices. Any
        // other case takes devices whose stored group name equals gName exactly. For example, with
        // gName Favorites, a device in group Lab with its flag set is included and one without the
        // flag is not.
        for (HoboDevice device : Arrays.asList(copy)) {
            String groupName = store.getGroupName(device);
            if (gName.equals(getString(R.string.all))) {
                gDevices.add(device);
            } else if (gName.equals(getString(R.string.ungrouped_group)) && groupName.isEmpty()) {
                gDevices.add(device);
            } else if (gName.equals(getString(R.string.favorites_group)) && store.getFavoriteFlag(device)) {
                gDevices.add(device);
            } else if (store.getGroupName(device).equals(gName)) {
                gDevices.add(device);
            }
        }
        group = new Group<>(gName,gDevices);
        setTitle(gName);

        // After recreation the fragment manager restores the fragment itself, so only the
        // connecting flag is read back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(getContainerId(), getDeviceFragment(), getTag()).commit();
        } else {
            connecting = savedInstanceState.getBoolean("connecting");
        }

        // Custom action bar whose back text reads the Hobos label and behaves like the system back
        // button; its title repeats the group name.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.hobos);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(gName);

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        bottomBar.registerListeners(R.id.device_list_view_button,this,false,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The resource id lets onOptionsItemSelected recognise this item.
        menu.add(Menu.NONE, R.id.readout_button, Menu.NONE, R.string.readout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.readout_button:
                // The group's loggers in range are read out in turn; the choices follow the order
                // of PostReadoutAction.
                final List<HoboDevice> devices = ((GroupListFragment) getFragmentManager().findFragmentByTag(getTag())).getDevices();
                // With no devices no dialog appears, but the item still reports it was handled.
                if (!devices.isEmpty()) {
                    String[] actions = {getString(R.string.readout_multiple_dailog_and_continue),
                            getString(R.string.readout_multiple_dailog_and_stop), getString(R.string.readout_multiple_dailog_and_restart)};
                    new AlertDialog.Builder(this).setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each device is wrapped with ParcelableHoboDevice.create so the list
                            // can travel in the Intent as a Parcelable array.
                            ParcelableHoboDevice[] selected = new ParcelableHoboDevice[devices.size()];
                            for (int index = 0; index < devices.size(); index++) {
                                selected[index] = ParcelableHoboDevice.create(devices.get(index));
                            }
                            Intent readout = new Intent(GroupListActivity.this, MultipleReadoutActivity.class);
                            // The enum constant's name, not its index, goes into the Intent; for
                            // example, tapping the second row sends the name of values()[1].
                            readout.putExtra("post_action", MultipleReadoutActivity.PostReadoutAction.values()[which].name());
                            readout.putExtra("selected_devices", selected);
                            startActivity(readout);
                        }
                    }).show();
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                // Applied after onBackPressed so the leaving screen slides out to the right.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The store is closed after the superclass teardown, and a failed close is only logged.
        super.onDestroy();
        try {

            store.close();
        } catch (IOException e) {
            LOG.warn("Could not dispose of device store", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag() {
        // The same tag is used to add the fragment in onCreate and to find it again for the
        // readout menu.
        return "group_connect";
    }

    /**
     * Creates a {@link GroupListFragment} for this group and the known devices.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected RoboFragment getDeviceFragment() {
        // The fragment gets the group name plus every known device, not the filtered members held
        // in group.
        GroupListFragment controlFragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString("group_name", group.getName());
        // toArray fills the presized array p, which then becomes the devices argument.
        Parcelable[] p = new Parcelable[knownDevices.size()];
        args.putParcelableArray("devices", knownDevices.toArray(p));
        controlFragment.setArguments(args);
        return controlFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContainerId() {
        return R.id.group_list_view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectTo(HoboDevice device) {
        // A call made while connecting is true does nothing.
        if (!isConnecting()) {
            connecting = true;
            // DFU devices get the firmware listener and others the connection listener, matching
            // the connect call chosen below.
            if (device.isDFUDevice()) {
                gatt.subscribeToFirmware(dfuConnectionListener);
            } else {
                gatt.subscribe(connListener);
            }
            String deviceName;
            // With an empty stored label, the name shown is the serial number formatted by
            // serial_number_format.
            if (store.getLabel(device).isEmpty()) {
                deviceName = String.format(getString(R.string.serial_number_format), device.getSerialNumber());
            } else {
                deviceName = store.getLabel(device);
            }
            ConnectingProgress dialog = ConnectingProgress.create(device, deviceName);
            dialog.show(getFragmentManager(), "progress");
            // The initial sensor collection for this serial is set before connecting, built from
            // the model number and the preferences.
            sensorManager.setInitialSensorCollection(device.getSerialNumber(), OnsetUtil.constructInitialSensorCollection(this, device.getModelNumber(), prefManager));
            // Only the non-DFU branch reads the advertisement, passing its lock state to the GATT
            // connection.
            Advertisement ad = adManager.getAdvertisement(device);
            // Devices in DFU mode connect through the firmware update path
            if (device.isDFUDevice()) {
                gatt.connectToDFUDevice(this, device);
            } else {
                gatt.connectToBluetoothGatt(this, device, ad.isDeviceLocked());
            }
        }
    }
}
