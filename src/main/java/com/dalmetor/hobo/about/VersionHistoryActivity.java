/*
 * Shows the version history: release strings from a resource array, with the first entry replaced
 * by a line for the current release built from a version string and the app's build date. onCreate
 * sets the layout, builds the custom action bar, wires the bottom bar, then fills the ListView
 * through AboutAdapter. The up arrow and the bottom bar's About button go back with a slide
 * animation.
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
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

public class VersionHistoryActivity extends DefaultHoboActivity {
	
	@InjectView (R.id.version_list)
	private ListView versionList;
	
	@InjectView (R.id.version_history_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		this.setContentView( R.layout.version_history );

		final LayoutInflater inflater = this.getLayoutInflater();

		final ViewGroup layout = (ViewGroup) inflater.inflate( R.layout.default_hobo_action_bar, null );
		final TextView backText = (TextView) layout.findViewById( R.id.back_button_text );
		backText.setText( R.string.about );
		backText.setOnClickListener( new View.OnClickListener() { // Makes up the back button
			public void onClick( View v ) {
				onBackPressed();
			}
		});

		final TextView title = (TextView) layout.findViewById( R.id.activity_title ); // Builds the app bar
		title.setText( R.string.version_history );
		final TextView menuAction = (TextView) layout.findViewById( R.id.menu_action );
		menuAction.setText( R.string.about );
		menuAction.setVisibility( View.INVISIBLE );
		// setDisplayOptions keeps only the custom-view flag, and the home-as-up flag is added back
		// two lines later so the up arrow appears.
		this.getActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM ); 
		this.getActionBar().setCustomView( layout );
		this.getActionBar().setDisplayHomeAsUpEnabled( true );

		
		bottomBar.registerListeners( R.id.about_button, this, false, false );

		// Set after registerListeners, so this listener is the one left on the About button if
		// that call also set one.
		bottomBar.setAboutButtonListener( new BottomBarReturnOnClickListener() );

		// Arrays.asList gives a fixed-size list backed by the array, which allows set but not add
		// or remove. The array must hold at least one entry, or set(0) throws
		// IndexOutOfBoundsException.
		final List<String> versions = Arrays.asList(this.getResources()
				.getStringArray(R.array.all_versions));
		// Replace the first item with the current release:
		final String currentRelease = String.format( getString( R.string.current_version ), "2.0", OnsetUtil.getBuildDate( this ) );
		// The current_version template is filled with the version string and the build date. An
		// array of three releases still yields three rows, with row 0 now showing this text.
		versions.set( 0, currentRelease );
		
		// AboutAdapter colors any row whose text contains First with the alternate color, so that
		// release stands apart from the rest.
		final AboutAdapter adapter = new AboutAdapter( versions, this, R.layout.version_history_item, R.id.version_history_cell );
		versionList.setAdapter( adapter );
		
	}
	
	/**
	 * The up arrow goes back and slides this screen out to the right. Returning true consumes the
	 * item; others go to the superclass.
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
	
	public class BottomBarReturnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( final View view ) {
			onBackPressed();    
			overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
		}
	}
}
