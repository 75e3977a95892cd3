/*
 * Backs a ListView of auto-share recipient addresses and drives an edit mode in which rows can be
 * deleted one at a time. Outside edit mode, rows answer swipe touches through the supplied
 * ItemSwipeOnTouchListener. Inside it, every row but the last shows a delete image; tapping it
 * slides that row left to uncover a delete button whose tap calls removeItem. The one pending
 * deletion is held in three fields (row view, item id and delete button), which
 * toggleItemPendingDeletion animates and clears. The last row never offers deletion and, outside
 * edit mode, opens TSAutoShareSetRecipientActivity.
 */
package com.dalmetor.hobo.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This array adapter is designed to be used with a ListView to display the recipients of auto-shared data.
 */
public class AutoShareRecipientAdapter extends BaseAdapter {
    private final List<String> items;
    private final Activity context;
    /**
     * Maps each address to its index at construction time, and getItemId reads from it. The map is
     * not rebuilt when removeItem deletes an entry, so an item keeps the id it was given at
     * construction. An address listed twice maps to its later index.
     */
    private final HashMap<String,Integer> itemIds;
    private static final Logger LOG = LoggerFactory.getLogger(AutoShareRecipientAdapter.class);
    private boolean editing;
    /**
     * Id of the row slid open for deletion, or -1 when none is pending. rowPendingDeletion and
     * pendingDeletionButton hold the views of that same row.
     */
    private long itemIdPendingDeletion;
    private View rowPendingDeletion;
    private static final long ANIMATION_DURATION = 500;
    private final UserPreferences prefManager;
    private TextView pendingDeletionButton;

    /**
     * Public constructor.
     */
    public AutoShareRecipientAdapter(List<String> items, Activity context,
            UserPreferences prefManager) {
        // Starts with no pending deletion (-1).
        this(items, context, prefManager, -1);
    }

    /**
     * Public constructor.
     */
    public AutoShareRecipientAdapter(List<String> items, Activity context,
            UserPreferences prefManager, long itemIdPendingDeletion) {
        // Passing a pending id lets a fresh adapter reopen a row that was slid open, because
        // getView picks up that row's views when it binds the matching id.
        this.items = items;
        this.context = context;
        this.prefManager = prefManager;
        this.editing = false;
        this.itemIdPendingDeletion = itemIdPendingDeletion;
        this.rowPendingDeletion = null;
        this.itemIds = new HashMap<>();
        for(int i = 0; i < items.size(); i++)
            itemIds.put(items.get(i), i);
    }

    protected ItemSwipeOnTouchListener swipeListener;

    public void setOnTouchListener(ItemSwipeOnTouchListener listener) {
        this.swipeListener = listener;
    }
    
    @Override
    public int getCount() { return items.size(); }

    @Override
    public String getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) {
        String item = this.getItem(position);
        return itemIds.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public boolean isLastItem(int position) {
        // True when the position equals size - 1; for example, position 2 of 3 items. An empty
        // list treats position 0 as last.
        return ((items.size() == 0 && position == 0) || position == (items.size() - 1));
    }
    
    public void enableEditing() {
        editing = true;
        notifyDataSetChanged();
    }
    
    /**
     * Leaving edit mode also slides any open row back and clears the pending state before
     * redrawing.
     */
    public void disableEditing() {
        editing = false;
        toggleItemPendingDeletion(false, ANIMATION_DURATION);
        notifyDataSetChanged();
    }

    public long getIdPendingDeletion() {
        return itemIdPendingDeletion;
    }

    /**
     * With activateDelete, the pending row moves left by the delete button's width; a 120 px
     * button gives translationX -120. Otherwise the row returns to 0 and the pending state is
     * reset, so the next tap on a delete image starts afresh.
     */
    public void toggleItemPendingDeletion(boolean activateDelete, long duration) {
        if(rowPendingDeletion != null) {
            rowPendingDeletion.animate().setDuration(duration)
            .translationX((activateDelete ? 0 - pendingDeletionButton.getWidth() : 0));
            if(activateDelete == false) {
                rowPendingDeletion = null;
                itemIdPendingDeletion = -1;
            }
        }
        if(pendingDeletionButton != null && activateDelete == false)
            pendingDeletionButton.setOnClickListener(null);
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            row = inflater.inflate(R.layout.auto_share_recipient_item, 
                    parent, false);
        }

        final View recipientRow = row.findViewById(R.id.list_item_container);
        recipientRow.bringToFront();
        TextView recipientName = (TextView)row.findViewById(R.id.recipient_address);
        ImageView arrow = (ImageView) row.findViewById(R.id.nav_deeper_icon_recipient_cell);
        ImageView deleteImage = (ImageView)row.findViewById(R.id.toggle_delete_item_image);
        final TextView deleteText = (TextView)row.findViewById(R.id.delete_item_button);

        // Rows are recycled, so the stored views are refreshed whenever the pending id is bound.
        // They are taken from this row if none are held, and replaced if the held view now shows
        // another address.
        if(getItemId(position) == itemIdPendingDeletion) {
            LOG.info("Item matching item id: {}", this.getItem(position));
            if(rowPendingDeletion == null) {
                rowPendingDeletion = recipientRow;
                pendingDeletionButton = deleteText;
            }
            String pendingAddress = ((TextView) rowPendingDeletion.findViewById(R.id.recipient_address)).getText().toString();
            if(pendingAddress.equals(this.getItem(position)) == false) {
                rowPendingDeletion = recipientRow;
                pendingDeletionButton = deleteText;
            }
        }

        recipientName.setText(this.getItem(position));

        // The last row keeps the arrow. Tapping it opens the recipient activity only outside edit
        // mode; in edit mode it closes any open row.
        if(isLastItem(position)) {
            arrow.setVisibility(View.VISIBLE);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editing == false) {
                        Intent emailRecipients = new Intent(context, TSAutoShareSetRecipientActivity.class);
                        context.startActivity(emailRecipients);
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else
                        toggleItemPendingDeletion(false, ANIMATION_DURATION);
                }
            });
        }
        else {
            arrow.setVisibility(View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editing) {
                        toggleItemPendingDeletion(false, ANIMATION_DURATION);
                    }
                }
            });
        }

        // Rows with no visible delete image get the swipe listener and lose any delete handlers
        // left from a recycled row. Edit-mode rows get the reverse.
        if(editing == false || isLastItem(position)) {
            deleteImage.setVisibility(View.GONE);
            deleteImage.setOnClickListener(null);
            deleteText.setOnClickListener(null);
            row.setOnTouchListener(swipeListener);
        }
        else {
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one row can be pending at a time. A tap while any row is open closes
                    // that row instead of opening this one.
                    if(rowPendingDeletion != null) {
                        toggleItemPendingDeletion(false, ANIMATION_DURATION);
                    }
                    else {
                        rowPendingDeletion = recipientRow;
                        itemIdPendingDeletion = getItemId(position);
                        pendingDeletionButton = deleteText;
                        toggleItemPendingDeletion(true, ANIMATION_DURATION);

                        deleteText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removeItem(position);
                            }
                        });
                    }
                }
            });
            row.setOnTouchListener(null);
        }
        return row;
    }

    /**
     * Removes the item at the given position from the list of items and
     * updates the underlying data structures appropriately.
     */
    public void removeItem(int position) {
        String recipient = this.getItem(position);
        LOG.info("Removing recipient {} from position {}.", recipient, position);
        items.remove(position);
        // The address is also removed from the stored recipients. The pending state is then
        // cleared with no animation, because the list is redrawn right after.
        prefManager.removeReadoutRecipient(recipient);
        toggleItemPendingDeletion(false, 0);
        super.notifyDataSetChanged();
    }
}
