/*
 * Adds group behavior to the shared swipe-to-delete list listener: the "new group" row cannot be
 * swiped, and tapping a swiped row's delete button opens a confirmation dialog. The dialog holds
 * the group name and position taken at tap time. On OK it calls GroupActivity.deleteGroup, then
 * slides the row back and detaches the delete button's listener. The pause, unpause, disable and
 * enable list-update hooks are left empty here.
 */
package com.dalmetor.hobo.device.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalmetor.hobo.GroupAdapter;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupItemSwipeOnTouchListener extends ItemSwipeOnTouchListener {
    protected static final Logger LOG = LoggerFactory.getLogger(GroupItemSwipeOnTouchListener.class);

    @Override
    protected org.slf4j.Logger getLogger() {
        return LOG;
    }

    public GroupItemSwipeOnTouchListener(Activity activity, ListView list) {
        super(activity, list);

    }

    @Override
    protected void setDeleteOnClickListener(final View itemSwipped, final View button) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is resolved from the tapped button, and the name is read now, so
                // the dialog carries the group's name rather than looking it up later.
                int position = list.getPositionForView((View) v);
                GroupAdapter adapter = (GroupAdapter) list.getAdapter();
                GroupDeleteButtonDialog deleteDialog = new GroupDeleteButtonDialog(swippedItem, button,
                        adapter.getItem(position).toString(), position);

                // activity and list are fields of the base listener; the fragment manager shows
                // the dialog under the "delete_items_dialog" tag.
                deleteDialog.show(activity.getFragmentManager(), "delete_items_dialog");
            }
        });
    }

    @Override
    protected boolean isSwipeable(View v) {
        boolean isSwipeable = false;
        // Only rows containing list_item_container can qualify; every other view is never
        // swipeable.
        View container = v.findViewById(R.id.list_item_container);
        if (container != null) {
            int position = list.getPositionForView(v);
            String groupName = list.getAdapter().getItem(position).toString();
            String newGroup = activity.getString(R.string.new_group_option);
            // The "new group" option is a list entry rather than a stored group, so it cannot be
            // swiped toward deletion.
            isSwipeable = !groupName.equals(newGroup);
        }
        return isSwipeable;
    }

    @Override
    protected void pauseListUpdates() {

    }

    @Override
    protected void unPauseListUpdates() {

    }

    @Override
    protected void disableListUpdates() {

    }

    @Override
    protected void enableListUpdates() {

    }

    /**
     * A static nested DialogFragment with a no-argument constructor can be recreated by the
     * framework. After recreation the group name and position come back from saved state, but both
     * views are null, so toggleOffDelete skips them.
     */
    public static final class GroupDeleteButtonDialog extends DialogFragment {
        private final View swippedGroupContainer;
        private final View button;
        private String swippedGroup;
        private int position;

        /**
         * Used when the framework recreates the dialog; onCreate then restores swippedGroup and
         * position.
         */
        public GroupDeleteButtonDialog() {
            this.swippedGroupContainer = null;
            this.button = null;
            this.swippedGroup = null;
            this.position = 0;
        }

        public GroupDeleteButtonDialog(final View swippedGroupContainer, final View button, String swippedGroup,
                int position) {
            this.swippedGroupContainer = swippedGroupContainer;
            this.button = button;
            this.swippedGroup = swippedGroup;
            this.position = position;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (null != savedInstanceState) {
                swippedGroup = savedInstanceState.getString("swipped_group");
                position = savedInstanceState.getInt("swipped_position");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("swipped_group", swippedGroup);
            outState.putInt("swipped_position", position);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.group_delete_title);
            builder.setMessage(R.string.group_delete_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The host activity must be a GroupActivity, otherwise this cast
                            // throws.
                            GroupActivity groupActivity = (GroupActivity) getActivity();
                            groupActivity.deleteGroup(swippedGroup, position);
                            toggleOffDelete();
                        }
                    });
            return builder.create();
        }

        /**
         * Animates the row back to translation 0 over 500 ms and clears the button's click
         * listener, so that button cannot open another dialog for the deleted row.
         */
        private void toggleOffDelete() {

            if (swippedGroupContainer != null) {
                swippedGroupContainer
                        .animate()
                        .setDuration(500)
                        .translationX(0);
            }

            if (button != null) {
                button.setOnClickListener(null);
            }
        }
    }
}
