/*
 * Builds a scrolling time zone picker: onCreate installs a custom action bar whose back label
 * reads settings, wires the bottom bar, and fills the list from a TimeZoneAdapter built over
 * prefManager. It then scrolls to the stored selection. A tap stores the tapped id, logs an
 * analytics event with flurry and finishes. The back label, the home button and the bottom bar's
 * settings button all leave through onBackPressed with the same slide animation pair.
 */
package com.dalmetor.hobo.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Lists every time zone id and stores the one tapped as the manual time zone selection. Settings
 * rereads the selection when it resumes, so no result is returned.
 */
public final class SelectTimeZone extends DefaultHoboActivity {
    private static final Logger LOG = LoggerFactory.getLogger(SelectTimeZone.class);

    @InjectView(R.id.time_zone_list) private ListView timeZoneList;
    @InjectView(R.id.time_zone_hobo_bottom_bar_layout) private HoboBottomBar bottomBar;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_time_zone);

        // The bar is inflated with no parent and is attached only through setCustomView further
        // down.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                // Called right after leaving, so the slide-left pair replaces the default
                // transition and the exit looks like a return to the previous screen.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        ((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.time_zone);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears every other display flag, so the
        // home-as-up flag must be set again afterwards for android.R.id.home to reach
        // onOptionsItemSelected.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        // The settings button returns to the settings screen instead of opening a new one.
        bottomBar.setSettingsButtonListener(new BottomBarReturnOnClickListener());

        // Final because the item click listener below reads the same adapter to map a position
        // back to its id.
        final TimeZoneAdapter adapter = new TimeZoneAdapter(prefManager, this);
        timeZoneList.setAdapter(adapter);

        // Opens the list at the current selection rather than at the first zone.
        String currentSelection = prefManager.getTimeZoneSelection();
        // Linear scan by equals; if nothing matches, for example when the stored selection is
        // null, no row is selected and the list stays at its top.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(currentSelection)) {
                timeZoneList.setSelection(position);
                break;
            }
        }

        timeZoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String timeZoneId = adapter.getItem(position);
                prefManager.setTimeZoneSelection(timeZoneId);
                LOG.debug("Time zone selection set to {}", timeZoneId);
                Map<String, String> params = new HashMap<String, String>();
                // The value carries a prefix, so an id such as Europe/Paris is sent as
                // "Timezone=Europe/Paris".
                params.put(getString(R.string.Param_Time_Zone), String.format("Timezone=%s", timeZoneId));
                flurry.logEventWithParams(getString(R.string.Event_Time_Zone), params);
                // Finishing only after setTimeZoneSelection means the stored value is already
                // written when the previous screen resumes.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the home button is handled here; every other item id goes to the superclass, whose
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Non-static, so it can call the enclosing activity's onBackPressed and
     * overridePendingTransition.
     */
    public class BottomBarReturnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
