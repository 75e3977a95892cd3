/*
 * Shows the auto-share recipients stored in UserPreferences as a list, with one extra row at the
 * end holding the "add" string, and lets the user switch an edit mode on and off from the action
 * bar's menu text. The edit flag and the id pending deletion are saved in the instance state
 * bundle and read back in onCreate. onResume then builds a new adapter from the current
 * preferences and that id, and re-applies edit mode once the list is laid out. The back text, the
 * home button and the bottom bar's settings button all leave the screen; the last two also play a
 * slide transition.
 */
package com.dalmetor.hobo.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

public class TSAutoShareRecipientActivity extends DefaultHoboActivity {

    @InjectView(R.id.auto_share_recipient_list)
    private ListView recipientList;

    /**
     * Drives both the menu label (edit or done) and the adapter's editing mode; it is saved under
     * "editing".
     */
    private boolean editing;
    /**
     * Set to -1 on a fresh start, otherwise restored from the bundle, and only handed to the
     * adapter in onResume.
     */
    private long idPendingDeletion;

    /**
     * Replaced on every onResume; onSaveInstanceState reads the pending-deletion id from it, so it
     * must have been created by then.
     */
    private AutoShareRecipientAdapter adapter;

    @InjectView(R.id.auto_share_recipient_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    @Inject
    private UserPreferences prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_share_recipients);

        if (savedInstanceState == null) {
            editing = false;
            idPendingDeletion = -1;
        } else {
            editing = savedInstanceState.getBoolean("editing");
            idPendingDeletion = savedInstanceState.getLong("position_id_pending_deletion");
        }

        // Set up the action bar
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        activityTitle.setText(R.string.auto_share_recipients);

        final TextView menuAction = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menuAction.setText(R.string.edit);
        menuAction.setTypeface(null, Typeface.BOLD);

        menuAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode, and the label and the adapter follow it.
                if (!editing) {
                    editing = true;
                    menuAction.setText(R.string.done);

                    adapter.enableEditing();
                } else {
                    editing = false;
                    menuAction.setText(R.string.edit);

                    adapter.disableEditing();
                }
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);

        // Bottom bar
        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        bottomBar.setSettingsButtonListener(new BottomBarReturnOnClickListener());

        // Label 70 always sets "edit", so a restored edit mode needs "done" here; the adapter is
        // switched later, in onResume, because it does not exist yet.
        if (editing) {
            menuAction.setText(R.string.done);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The set is copied into a list so a row can be appended; row order follows the set's
        // iteration order.
        Set<String> recipientSet = prefManager.getReadoutRecipients();
        List<String> recipients = new ArrayList<String>(recipientSet);

        // The last row is always the add entry, so an empty set still gives one row.
        recipients.add(getString(R.string.auto_share_recipients_add));

        // A fresh adapter each time means recipients changed while the screen was away are shown,
        // and the restored pending id is applied.
        adapter = new AutoShareRecipientAdapter(recipients, this, prefManager, idPendingDeletion);
        adapter.setOnTouchListener(new AutoShareRecipientsItemSwipeOnTouchListener(this,
                recipientList));
        recipientList.setAdapter(adapter);

        // If the list is in edit mode, force the edit behavior once laid out
        if (editing) {
            adapter.enableEditing();
            // Rows only exist after layout, so the pending-deletion toggle waits for the first
            // global layout pass.
            final ViewTreeObserver observer = recipientList.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on its first call so the toggle runs once per resume, not on every
                    // later layout.
                    recipientList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    adapter.toggleItemPendingDeletion(true, 0L);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Taken from the adapter, not the field, so a deletion marked during this session is kept.
        savedInstanceState.putLong("position_id_pending_deletion", adapter.getIdPendingDeletion());
        savedInstanceState.putBoolean("editing", editing);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Used for the action bar items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Make the back button on the Action Bar behave like a back button,
            // but appear as a "home" button.
            case android.R.id.home:
                onBackPressed();
                // The slide animation is set right after finishing so it replaces the default exit
                // transition.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * <pre>
     * Class: 
     * BottomBarReturnOnClickListener
     * 
     * Purpose:
     * Handler for return button clicks. Returns to the previous screen with a slide transition.
     * </pre>
     */
    public class BottomBarReturnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
