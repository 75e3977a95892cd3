/*
 * Shows a map centred on the stored current location, with a marker at that point, under a custom
 * action bar whose back text and menu items both go back. On creation it may prompt once to turn
 * on GPS and records in the user preferences that the prompt was shown. The connected extra
 * decides whether the screen is kept on, or whether the idle monitor, background disconnect and
 * keep-alive are switched off.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;

public class LocationActivity extends IdleMonitoringActivity {

	private static final Logger LOG = LoggerFactory.getLogger(LocationActivity.class);
	
	@Inject private ConfigurationOptions options;
	@Inject private LocationManager locationManager;
	@Inject protected UserPreferences prefManager;
	/**
	 * Filled from the intent extra named connected.
	 */
	@InjectExtra("connected") private boolean connected;
	/**
	 * Read once in onCreate and reused by onResume to place the marker.
	 */
	private Location location;
	private Marker marker;
	
	@Override 
	protected Logger getLogger() {
		return LOG;
	}
	
	/**
	 * Every menu item, including the home-as-up arrow, acts as back and is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);

		// initialize the action bar
		ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) content.findViewById(R.id.back_button_text);
		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView title = (TextView) content.findViewById(R.id.activity_title);
		title.setText(R.string.location);
		
		TextView menuAction = (TextView) content.findViewById(R.id.menu_action);
		menuAction.setText(com.dalmetor.hobo.R.string.cancel);
		// INVISIBLE hides the menu action but keeps the space it takes in the bar.
		menuAction.setVisibility(View.INVISIBLE);
		
		// Only the custom view is shown, so the title and back text come from the inflated layout.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(content);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Prompt the user once to enable GPS if it is off.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The flag is cleared straight after showing, so later visits do not prompt again,
			// whichever button is pressed.
			if (prefManager.showRequestLocationPrompt() == true) {
				EnableLocationDialog theDialog = new EnableLocationDialog();
				theDialog.show(getFragmentManager(), "enable_settings");
				
				// do not show this to the user again
				prefManager.setShowRequestLocationPrompt(false);
			}
		}
		
		location = options.getCurrentLocation().get();
		
	    GoogleMapOptions fragOptions = new GoogleMapOptions();
	    // The camera starts at zoom level 15 on the stored location.
	    fragOptions.camera(CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
	    MapFragment mapFrag = MapFragment.newInstance(fragOptions);
	    // The tag map lets onResume find this fragment again.
	    getFragmentManager().beginTransaction().replace(R.id.map, mapFrag, "map").commit();
	    
	    if(connected) {
	    	// Keep the screen on while connected
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		// When not connected, the inherited idle monitoring, background disconnect and
    		// keep-alive are all turned off.
    		turnOffIdleMonitor();
    		turnOffBackgroundDisconnect();
    		keepAlive.stopKeepAlive();
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentByTag("map");
		// A marker is added on every resume, replacing the one from the previous resume.
		if (marker != null) {
			marker.remove();
		}
		marker = mapFrag.getMap().addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())));
	}
	
	/**
	 * Static nested so the framework can recreate it; it casts its host to LocationActivity.
	 */
	public static final class EnableLocationDialog extends DialogFragment {
				
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			final LocationActivity activity = (LocationActivity) getActivity();

			AlertDialog dialog = new AlertDialog.Builder(activity)
			.setMessage(R.string.enable_location_title)			
			.setPositiveButton(
					R.string.settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismisses the dialog before leaving for the system location settings
							// screen.
							dialog.dismiss();
							
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} 
					})
					.setNegativeButton(
							R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create();
			
			// don't allow back button or screen touch to dismiss modal dialog
			dialog.setCancelable(false);
			
			return dialog;
		}
	}
}
