package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Explains the logging duration estimate shown on the configure screens. It is opened from inside
 * a connected session, so it keeps the idle monitoring of its callers; it only goes back.
 */
public class LoggingDurationExplanationActivity extends IdleMonitoringActivity {
	private static final Logger LOG = LoggerFactory.getLogger(LoggingDurationExplanationActivity.class);

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logging_duration_explanation);

		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.logging_duration);
		// Nothing to save here, so the menu action keeps its space but is not shown.
		actionBarLayout.findViewById(R.id.menu_action).setVisibility(View.INVISIBLE);

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The callers slide this screen in from the right, so it slides back out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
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
