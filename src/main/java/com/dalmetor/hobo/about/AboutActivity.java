package com.dalmetor.hobo.about;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * The About tab: the app's version and build, and rows that open the contact information,
 * supported devices and version history screens. Each of those returns here.
 */
public class AboutActivity extends DefaultHoboActivity {

	private static final Logger LOG = LoggerFactory.getLogger(AboutActivity.class);

	@InjectView (R.id.about_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;

	@InjectView (R.id.about_version)
	private TextView version;

	@InjectView (R.id.about_build)
	private TextView build;

	@InjectView (R.id.about_contact_info_row)
	private View contactInfo;

	@InjectView (R.id.about_supported_devices_row)
	private View supportedDevices;

	@InjectView (R.id.about_version_history_row)
	private View versionHistory;

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		this.setContentView( R.layout.about );

		final LayoutInflater inflater = this.getLayoutInflater();

		// A tab root: no back text, only the title.
		final ViewGroup layout = (ViewGroup) inflater.inflate( R.layout.default_hobo_action_bar, null );
		layout.findViewById( R.id.back_button_text ).setVisibility( View.GONE );
		final TextView title = (TextView) layout.findViewById( R.id.activity_title );
		title.setText( R.string.about );
		this.getActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
		this.getActionBar().setCustomView( layout );

		// The About button stays put while this tab is shown.
		bottomBar.registerListeners( R.id.about_button, this, true, false );

		// The same "2.0" version text the version history and the launcher name use.
		version.setText( String.format( getString( R.string.current_version ), "2.0", OnsetUtil.getBuildDate( this ) ) );
		build.setText( String.format( getString( R.string.about_build_format ), OnsetUtil.getBuildNumber( this ) ) );

		contactInfo.setOnClickListener( new AboutRowOnClickListener( ContactInfoActivity.class ) );
		supportedDevices.setOnClickListener( new AboutRowOnClickListener( SupportedDevicesActivity.class ) );
		versionHistory.setOnClickListener( new AboutRowOnClickListener( VersionHistoryActivity.class ) );
	}

	/**
	 * Opens one of the About screens with the slide the other tabs use for going deeper; their
	 * back arrow slides back here.
	 */
	private final class AboutRowOnClickListener implements View.OnClickListener {
		private final Class<?> screen;

		private AboutRowOnClickListener( final Class<?> screen ) {
			this.screen = screen;
		}

		@Override
		public void onClick( final View view ) {
			startActivity( new Intent( AboutActivity.this, screen ) );
			overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
		}
	}
}
