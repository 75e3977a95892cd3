/*
 * Shows the corrupted_header screen and offers two ways out. The action bar's up button goes back
 * as the back key does. The bottom bar's device-list button disconnects GATT and starts
 * ConnectActivity. Both play the slide_in_left/slide_out_right transition. The parent
 * IdleMonitoringActivity gets this class's logger through getLogger.
 */
package com.dalmetor.hobo.connected;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.connect.Gatt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class CorruptedHeaderActivity extends IdleMonitoringActivity {

	private static final Logger LOG = LoggerFactory.getLogger(CorruptedHeaderActivity.class);

    @Inject
    private Gatt gattManager;

	@InjectView(R.id.corrupted_header_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corrupted_header);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// This must come after setContentView, because the bottomBar view is injected from the
		// layout set just above.
		bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
		bottomBar.setDeviceListButtonListener(new BottomBarReturnOnClickListener(this));
	}

	public class BottomBarReturnOnClickListener implements View.OnClickListener {

		private final Context parent;

		public BottomBarReturnOnClickListener(Context parent) {
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(parent, ConnectActivity.class);
            // The GATT link is dropped before the device list is started.
            gattManager.disconnectGatt();
			parent.startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean success;

		switch(item.getItemId()) {

		case android.R.id.home:

			onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			success = true;

			break;

		default:

			// Any other item falls to the parent's handling.
			success = super.onOptionsItemSelected(item);

		}

		return success;
	}
}
