/*
 * Builds one device group from the fragment arguments and shows it through a GroupListAdapter.
 * onCreate unpacks the "devices" array into superLoggerSet, then keeps the devices matching
 * "group_name". onViewCreated installs the adapter over that group. Each device passed to
 * updateAdapter is first recorded in the adapter's current sweep, which drives the active, unknown
 * and inactive marking.
 */
package com.dalmetor.hobo.connect;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupListFragment extends HoboConnectFragment {
    private static final Logger LOG = LoggerFactory.getLogger(GroupListFragment.class);

    private Group<HoboDevice> group;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String groupName = this.getArguments().getString("group_name");
        Parcelable[] rawSuperSet = this.getArguments().getParcelableArray("devices");
        // The target array's runtime type is ParcelableHoboDevice, so arraycopy throws
        // ArrayStoreException if any argument element is a different Parcelable type.
        HoboDevice[] superSetArray = new ParcelableHoboDevice[rawSuperSet.length];
        System.arraycopy(rawSuperSet, 0, superSetArray, 0, rawSuperSet.length);
        this.superLoggerSet = new ArrayList<>(Arrays.asList(superSetArray));

        List<HoboDevice> groupList = Lists.newArrayList();
        String deviceGroup;
        for (HoboDevice device : superLoggerSet) {
            deviceGroup = this.store.getGroupName(device);
            // Every device matches the "all" name, "ungrouped" takes devices whose stored group
            // name is empty, "favorites" takes flagged devices, and any other name needs an exact
            // match. The else-if chain adds each device at most once.
            if (groupName.equals(this.getString(R.string.all))) {
                groupList.add(device);
            } else if (groupName.equals(this.getString(R.string.ungrouped_group)) && deviceGroup.isEmpty()) {
                groupList.add(device);
            } else if (groupName.equals(this.getString(R.string.favorites_group)) && this.store.getFavoriteFlag(device)) {
                groupList.add(device);
            } else if(this.store.getGroupName(device).equals(groupName)) {
                groupList.add(device);
            }
        }

        group = new Group<>(groupName, groupList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This uses the group built in onCreate, so onCreate must have run first.
        this.deviceAdapter = new GroupListAdapter(this.getActivity(), this.group, this.adManager, this.store, this.prefManager);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void refreshList() {
        this.runScan();
    }

    @Override
    protected void updateAdapter(HoboDevice device) {
        ((GroupListAdapter) this.deviceAdapter).updateLastSweep(device);
        super.updateAdapter(device);
    }

    public List<HoboDevice> getDevices() {
        // Returns a mutable copy of the adapter's logger set, ordered by that set's iteration
        // order.
        ArrayList<HoboDevice> result = new ArrayList<HoboDevice>(this.deviceAdapter.getAllLoggers());
        return result;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return this.deviceList;
    }
}
