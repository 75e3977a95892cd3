/*
 * Shows contact details in the About section and makes some rows act: the support and sales rows
 * compose an email through an app chooser, and the website row opens a browser. onCreate sets the
 * layout first, then builds a custom action bar with a back label and title, wires the bottom bar,
 * and attaches click listeners to the injected views. The up arrow and the bottom bar's About
 * button both go back with a slide animation. When no app can handle an intent, a short toast
 * appears instead.
 */
package com.dalmetor.hobo.about;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import roboguice.inject.InjectView;

public class ContactInfoActivity extends DefaultHoboActivity {
	@InjectView (R.id.support_email_link)
	private View supportEmail;
	
	@InjectView (R.id.sales_email_link)
	private View salesEmail;
	
	@InjectView (R.id.call_link)
	private View call;
	
	@InjectView (R.id.fax_link)
	private View fax;
	
	@InjectView (R.id.website_link)
	private View website;
	
	@InjectView (R.id.support_header)
	private TextView supportHeader;
	
	@InjectView (R.id.sales_header)
	private TextView salesHeader;
	
	@InjectView (R.id.call_header)
	private TextView callHeader;
	
	@InjectView (R.id.fax_header)
	private TextView faxHeader;
	
	@InjectView (R.id.website_header)
	private TextView websiteHeader;
	
	@InjectView (R.id.contact_info_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Must run before any injected view is used below, since those views are looked up in this
		// layout.
		super.setContentView( R.layout.contact_info );
		
		final LayoutInflater inflater = this.getLayoutInflater();

		// Inflated with no parent, so the view stays detached until it is handed to the action bar
		// below.
		final ViewGroup layout = (ViewGroup) inflater.inflate( R.layout.default_hobo_action_bar, null );
		final TextView backText = (TextView) layout.findViewById( R.id.back_button_text );
		backText.setText( R.string.about );
		backText.setOnClickListener( new View.OnClickListener() { // Makes up the back button
			public void onClick( View v ) {
				onBackPressed();
			}
		});

		final TextView title = (TextView) layout.findViewById( R.id.activity_title ); // Builds the app bar
		title.setText( R.string.contact_info_support );
		final TextView menuAction = (TextView) layout.findViewById( R.id.menu_action );
		menuAction.setText( R.string.about );
		// INVISIBLE rather than GONE, so the label still takes its space in the bar's layout.
		menuAction.setVisibility( View.INVISIBLE );
		// setDisplayOptions replaces every display flag with just the custom-view flag. The
		// home-as-up flag is turned back on afterwards so the up arrow shows and reaches
		// onOptionsItemSelected.
		this.getActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM ); 
		this.getActionBar().setCustomView( layout );
		this.getActionBar().setDisplayHomeAsUpEnabled( true );

		
		bottomBar.registerListeners( R.id.about_button, this, false, false );

		// Set after registerListeners, so this listener is the one left on the About button if
		// that call also set one.
		bottomBar.setAboutButtonListener( new BottomBarReturnOnClickListener() );

		supportEmail.setOnClickListener( new View.OnClickListener() { // Composes an email to support
			@Override
			public void onClick( View v ) {
				sendEmail( getString( R.string.support_email_address ) );
			}
		} );

		salesEmail.setOnClickListener( new View.OnClickListener() { // Composes an email to sales
			@Override
			public void onClick( View v ) {
				sendEmail( getString( R.string.sales_email_address ) );
			}
		} );

		website.setOnClickListener( new View.OnClickListener() { // Opens websites address
			@Override
			public void onClick( View v ) {
				final String URL = String.format( "http://%s", getString( R.string.websites_address ) );
				
				final Intent browserIntent = new Intent( Intent.ACTION_VIEW );
				browserIntent.setData( Uri.parse( URL ) );
				try {
					startActivity( browserIntent );
				} catch ( final ActivityNotFoundException e ) {
					Toast.makeText( getApplicationContext(), getString( R.string.no_web_app ), Toast.LENGTH_SHORT )
					.show();
				}
			}
		});
	}
	
	/**
	 * Builds an ACTION_SEND intent of type message/rfc822, which mail apps handle, with the single
	 * address wrapped in an array because EXTRA_EMAIL takes one. The chooser lets the user pick an
	 * app, and if none can start, a toast explains it.
	 */
	private void sendEmail( final String toField ) {
		final Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "message/rfc822" );
		emailIntent.putExtra( Intent.EXTRA_EMAIL,
				new String[] { toField }
		);
		
		try {
			startActivity( Intent.createChooser( emailIntent, getString( R.string.send_mail_chooser_title ) ) );
		} catch ( final ActivityNotFoundException e ) {
			Toast.makeText( getApplicationContext(), getString( R.string.support_email_no_email_clients ), Toast.LENGTH_SHORT )
			.show();
		}
	}
	
	/**
	 * android.R.id.home is the up arrow enabled in onCreate. It goes back like the back key, and
	 * the transition set right after makes the closing screen slide out to the right. Returning
	 * true consumes the item; any other item goes to the superclass.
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
	 * Bottom-bar listener that leaves this screen with the same slide animation as the up arrow.
	 */
	public class BottomBarReturnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( final View view ) {
			onBackPressed();    
			overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
		}
	}
}
