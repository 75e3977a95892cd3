/*
 * Supplies the list-specific hooks for a swipe-to-delete touch listener over a list whose adapter
 * is an AutoShareRecipientAdapter. Tapping the revealed delete button removes the row at the
 * swiped view's position and slides the row back. Rows without list_item_container, or that the
 * adapter reports as its last item, cannot be swiped. The list update hooks are left as no-ops.
 */
package com.dalmetor.hobo.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoShareRecipientsItemSwipeOnTouchListener extends ItemSwipeOnTouchListener {

    protected static final Logger LOG = LoggerFactory.getLogger(AutoShareRecipientsItemSwipeOnTouchListener.class);

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    public AutoShareRecipientsItemSwipeOnTouchListener(Activity activity, ListView list) {
        super(activity, list);
    }

    @Override
    protected void setDeleteOnClickListener(final View itemSwipped, View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up when the button is tapped, not when the listener is
                // set, so it matches the row the swiped view shows at that moment.
                int position = list.getPositionForView(itemSwipped);
                ((AutoShareRecipientAdapter) list.getAdapter()).
                        removeItem(position);
                toggleOffDelete();
            }
        });
    }

    @Override
    protected void disableListUpdates() {
        //Do Nothing.
    }

    @Override
    protected void enableListUpdates() {
        //Do Nothing.
    }

    @Override
    protected boolean isSwipeable(View v) {
        // Views without this container, such as rows of another layout, are never swipeable.
        View listItemContainer = v.findViewById(R.id.list_item_container);
        if (listItemContainer == null) {
            return false;
        } else {
            int position = list.getPositionForView(v);
            AutoShareRecipientAdapter adapter = ((AutoShareRecipientAdapter) list.getAdapter());

            // The row the adapter reports as last cannot be swiped, so it can never be deleted
            // through this listener.
            return !adapter.isLastItem(position);
        }
    }

    private void toggleOffDelete() {
        // Either field may be unset, so each is checked before use; the row slides back to
        // translationX 0 over 500 ms.
        if (swippedItem != null) {
            swippedItem.animate()
                    .setDuration(500)
                    .translationX(0);
        }
        if (swippedButton != null) {
            swippedButton.setOnClickListener(null);
        }
    }

    @Override
    protected boolean performItemClick(View v) {
        // callOnClick returns true only when the view has a click listener, so rows without one
        // report the click as not handled.
        return v.callOnClick();
    }

    @Override
    protected void pauseListUpdates() {
        //Do Nothing.
    }

    @Override
    protected void unPauseListUpdates() {
        //Do Nothing.
    }
}
