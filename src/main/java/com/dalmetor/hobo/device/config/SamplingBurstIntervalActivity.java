package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Picks the statistics sampling interval or, in burst mode, the burst interval. Both must divide
 * the current logging interval exactly, so the choices are its divisors. A tap returns RESULT_OK
 * with the choice in seconds under "subInterval"; back returns nothing.
 */
public class SamplingBurstIntervalActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(SamplingBurstIntervalActivity.class);

    @InjectExtra("subInterval") private int incomingSubInterval;
    @InjectExtra("loggingMode") private String loggingModeString;
    @InjectView(R.id.sub_interval_list) private ListView subIntervalList;
    @Inject private ConfigurationOptions options;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sampling_burst_interval_activity);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The caller passes the mode, not which interval it asked for: burst mode edits the burst
        // interval, the statistics modes the sampling interval.
        LoggingModeOptions loggingMode = LoggingModeOptions.valueOf(loggingModeString);
        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(loggingMode == LoggingModeOptions.LOG_CURRENT_WITH_BURST
                ? R.string.burst_interval : R.string.statistics_sampling_interval);
        actionBarLayout.findViewById(R.id.menu_action).setVisibility(View.INVISIBLE);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter lists the divisors of the logging interval the options currently hold.
        final SamplingIntervalAdapter adapter = SamplingIntervalAdapter.create(this, options);
        subIntervalList.setAdapter(adapter);
        subIntervalList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        int selectedPosition = adapter.getPositionForItem(incomingSubInterval);
        if (selectedPosition >= 0) {
            subIntervalList.setItemChecked(selectedPosition, true);
            subIntervalList.setSelection(selectedPosition);
        }

        subIntervalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no divisors the only row is the "undefined" placeholder, which has no value.
                if (adapter.getItem(position).equals(getString(R.string.undefined))) {
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("subInterval", adapter.getValueForPosition(position));
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
