/*
 * Lists the supported devices from a string array resource in a ListView through AboutAdapter,
 * under a custom action bar and the bottom bar. onCreate sets the layout, builds the bar, wires
 * the bottom bar, then fills the list. The up arrow and the bottom bar's About button go back with
 * a slide animation.
 */
package com.dalmetor.hobo.about;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import java.util.Arrays;

import java8.util.Optional;

import roboguice.inject.InjectView;

public class SupportedDevicesActivity extends DefaultHoboActivity {
	
	@InjectView (R.id.supported_devices_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;
	
	@InjectView (R.id.supported_list)
	private ListView supportedList;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		this.setContentView( R.layout.supported_devices );

		final LayoutInflater inflater = this.getLayoutInflater();

		final ViewGroup layout = (ViewGroup) inflater.inflate( R.layout.default_hobo_action_bar, null );
		final TextView backText = (TextView) layout.findViewById( R.id.back_button_text );
		backText.setText( R.string.about );
		// The back label only calls onBackPressed, with no slide animation, unlike the up arrow.
		backText.setOnClickListener( v -> onBackPressed());

		final TextView title = (TextView) layout.findViewById( R.id.activity_title ); // Builds the app bar
		title.setText( R.string.supported_devices );
		final TextView menuAction = (TextView) layout.findViewById( R.id.menu_action );
		menuAction.setText( R.string.about );
		menuAction.setVisibility( View.INVISIBLE );

		// getActionBar may return null, for example under a theme without an action bar. The
		// Optional then skips the custom bar, and the list below is still filled.
		final Optional<ActionBar> actionBar = Optional.ofNullable(getActionBar());
		actionBar.ifPresent(aBar -> {
			aBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM);
			aBar.setCustomView( layout );
			aBar.setDisplayHomeAsUpEnabled( true );
		});

		bottomBar.registerListeners( R.id.about_button, this, false, false );

		bottomBar.setAboutButtonListener( new BottomBarReturnOnClickListener());
		
		// Actual listData handled here:
		final AboutAdapter adapter = new AboutAdapter(Arrays.asList(this.getResources()
				.getStringArray(R.array.all_devices)), this,
				R.layout.supported_devices_item, R.id.supported_devices_cell );
			// Each array entry becomes one row of supported_devices_item, with its text in the
			// supported_devices_cell view. An entry containing First gets the adapter's alternate
			// color.
			supportedList.setAdapter( adapter );

	}
	
	/**
	 * The up arrow goes back and slides this screen out to the right. Any other item is left to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		switch ( item.getItemId() ) {
		case android.R.id.home:
			this.onBackPressed(); // Allows the back arrow to act as the back button and go back to the about menu
			overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right ); // Animates the back button
			return true;

		default:
			return super.onOptionsItemSelected( item );
		}
	}
	
	/**
	 * Gives the bottom bar's About button the same back-with-slide behaviour as the up arrow.
	 */
	public class BottomBarReturnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( final View view ) {
			onBackPressed();    
			overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
		}
	}
}
