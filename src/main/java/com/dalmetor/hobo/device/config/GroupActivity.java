/*
 * Lets the user pick at most one group for a connected device's launch properties and toggle a
 * favorites flag, returning the flag as the activity result. onCreate opens the group and device
 * stores, restores the group name and favorite from saved state or from the launching intent, and
 * fills a GroupAdapter with every stored group. List clicks either start NewGroupActivity (handled
 * in onActivityResult), clear the current check, or move it through updateSelection. The swipe
 * listener's delete dialog calls deleteGroup, which removes the group from the adapter and from
 * the group, device and readout stores. saveGroup writes the selection into the launch properties
 * and finishes, and onDestroy closes the stores.
 */
package com.dalmetor.hobo.device.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GroupAdapter;
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class GroupActivity extends IdleMonitoringActivity {

    /**
     * Request code for NewGroupActivity; onActivityResult reacts only to this code together with
     * RESULT_OK.
     */
    protected static final int NEW_GROUP = 0;
    private static final Logger LOG = LoggerFactory.getLogger(GroupActivity.class);

    @InjectView(R.id.group_list)
    private ListView groupList;

    @Inject
    private GroupStore groupStore;
    @Inject
    private DeviceStore deviceStore;
    @Inject
    private ReadoutStore readoutStore;
    @Inject
    private DeviceLaunchPropertyManager propManager;

    private GroupAdapter groupAdapter;
    /**
     * Name of the checked group; the R.string.empty resource marks that no group is selected.
     */
    private String selectedGroupName;
    /**
     * Mirrors the checkmark's visibility and is saved across recreation so a toggle survives it.
     */
    private boolean favorite;
    private ParcelableHoboDevice connectedDevice;
    /**
     * Fetched by device serial number; deleteGroup and saveGroup write the chosen group name into
     * it.
     */
    private LoggerLaunchProperties updatedLaunchProperties;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Handle the action bar back button as well as the system back button
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_activity);

        // Sets up the custom action bar
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater()
                .inflate(
                        R.layout.default_hobo_action_bar,
                        null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.group);

        TextView menuButton = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menuButton.setText(R.string.done);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveGroup();
            }
        });
        // DISPLAY_SHOW_CUSTOM makes the action bar show the inflated layout with its Cancel and
        // Done buttons.
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Both stores must be open before doesGroupExist and getAllGroups below; onDestroy closes
        // them.
        groupStore.open();
        deviceStore.open();
        // The launching intent must carry extras with a "device" parcelable, whose serial number
        // keys the launch properties.
        connectedDevice = getIntent().getExtras().getParcelable("device");
        // Saved state takes priority over the intent, so a favorite toggled before recreation is
        // not reset.
        favorite = null == savedInstanceState
                ? getIntent().getExtras().getBoolean("favorites_flag")
                : savedInstanceState.getBoolean("favorite");
        updatedLaunchProperties = propManager.getLaunchProperties(connectedDevice.getSerialNumber());

        // On first launch the group comes from the launch properties; on recreation it comes from
        // the name saved in onSaveInstanceState.
        String groupName;
        if (null == savedInstanceState) {
            groupName = updatedLaunchProperties.getGroupName();
        } else {
            groupName = savedInstanceState.getString("currentGroupName");
        }

        // Recreate the current group if it is missing from the store.
        if (!groupName.equals(getString(R.string.empty)) &&
                !groupStore.doesGroupExist(groupName)) {
            // This runs before the adapter is filled from getAllGroups, so the restored name is
            // listed and can be checked below.
            groupStore.createNewGroup(groupName);
        }

        // Set the favorites checkbox
        findViewById(R.id.favorite_checkmark).setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.favorite_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView checkMark = (ImageView)(findViewById(R.id.favorite_checkmark));
                if (!favorite) {
                    checkMark.setVisibility(View.VISIBLE);
                    favorite = true;
                } else  {
                    checkMark.setVisibility(View.INVISIBLE);
                    favorite = false;
                }
            }
        });

        Collection<String> startingGroups = groupStore.getAllGroups();
        groupAdapter = new GroupAdapter(startingGroups, this);
        // The swipe listener's delete dialog calls back into deleteGroup on this activity.
        groupAdapter.setOnTouchListener(new GroupItemSwipeOnTouchListener(this, groupList));
        groupList.setAdapter(groupAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String newGroup = getString(R.string.new_group_option);
                String groupName = groupAdapter.getItem(position).toString();
                // Three cases: the "new group" row opens NewGroupActivity, tapping the checked
                // group clears the selection, and any other row becomes the selection.
                if (groupName.equals(newGroup)) {
                    Intent intent = new Intent(GroupActivity.this, NewGroupActivity.class);
                    startActivityForResult(intent, NEW_GROUP);
                } else if (groupName.equals(selectedGroupName)) {
                    groupAdapter.setGroupUnchecked(groupName);
                    selectedGroupName = getString(R.string.empty);
                } else {
                    updateSelection(groupName);
                }
            }
        });
        groupAdapter.setGroupChecked(groupName);
        selectedGroupName = groupName;
    }

    /**
     * When the deleted group is the selected one, the selection is cleared and the cleared name
     * goes into the launch properties at once instead of waiting for saveGroup.
     */
    public void deleteGroup(String group, int position) {
        if (group.equals(selectedGroupName)) {
            groupAdapter.setGroupUnchecked(group);
            selectedGroupName = getString(R.string.empty);
            updatedLaunchProperties.setGroupName(selectedGroupName);
        }
        groupAdapter.removeGroup(group);
        groupStore.removeGroup(group);
        deviceStore.removeGroup(group);
        readoutStore.removeGroup(group);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only currentGroupName and favorite are read back in onCreate.
        outState.putInt("selectedPosition", groupAdapter.getPosition(selectedGroupName));
        outState.putString("currentGroupName", selectedGroupName);
        outState.putBoolean("favorite", favorite);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Triggers when the NewGroupActivity finishes
        if (requestCode == NEW_GROUP && resultCode == RESULT_OK) {
            // NewGroupActivity returns the name under "groupName"; it is added to the list and
            // selected right away.
            String newGroup = data.getStringExtra("groupName");
            groupAdapter.addNewGroup(newGroup);
            updateSelection(newGroup);
        }
    }

    private void updateSelection(String groupName) {
        // Unchecking the old name before checking the new one keeps a single group checked.
        groupAdapter.setGroupUnchecked(selectedGroupName);
        groupAdapter.setGroupChecked(groupName);
        selectedGroupName = groupName;
    }

    /**
     * The group name goes only into the launch properties object; the favorite flag goes back to
     * the caller under the same "favorites_flag" key that onCreate reads.
     */
    private void saveGroup() {
        updatedLaunchProperties.setGroupName(selectedGroupName);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("favorites_flag", favorite);
        setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An IOException here is only printed, so teardown does not fail.
        try {
            groupStore.close();
            deviceStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
