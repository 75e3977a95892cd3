package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StopLoggingOptions;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Screen for choosing how the logger in the "device" extra starts. The choice is written into the
 * launch properties only by the Done action; back and up leave them untouched.
 */
public class StartLoggingActivity extends IdleMonitoringActivity{
	private static final Logger LOG = LoggerFactory.getLogger(StartLoggingActivity.class);
	private static final int START_DATE = 0;
	
	@InjectView(R.id.start_date_row) private View startDateRow;
	@InjectView(R.id.start_now_row) private View startNowRow;
	@InjectView(R.id.start_next_row) private View startNextRow;
	@InjectView(R.id.start_button_row) private View startButtonRow;
	@InjectView(R.id.start_scrollview) private ScrollView startScrollView;
	@InjectView(R.id.start_button_label) private TextView startButtonRowLabel;
	@InjectView(R.id.start_button_divider) private View startButtonDivider;
	@InjectView(R.id.bottom_spacer) private View bottomSpacer;
	
	@InjectView(R.id.start_date_value) private TextView startDate;
	@InjectView(R.id.interval_value) private TextView intervalValue;
	@InjectView(R.id.duration_value_one) private TextView durationValueOne;
	@InjectView(R.id.duration_value_two) private TextView durationValueTwo;
	@InjectView(R.id.duration_info) private ImageView durationIcon;	
		
	@InjectView(R.id.selected_checkmark_now) private ImageView startNowCheckmark;
	@InjectView(R.id.selected_checkmark_date) private ImageView startDateCheckmark;
	@InjectView(R.id.selected_checkmark_next) private ImageView startNextCheckmark;
	@InjectView(R.id.selected_checkmark_button) private ImageView startButtonCheckmark;
	private ImageView previousCheckmark; //Checkmark shown before the current selection

	@Inject private ConfigurationOptions options;
	@Inject private DeviceLaunchPropertyManager propManager;
	
	@InjectExtra(value = "device") private ParcelableHoboDevice hobo;
	private final DurationValueUpdater durationListener = new DurationValueUpdater();

	private LoggerLaunchProperties.StartLoggingOptions selectedStartOption; // The selected start option
	
	private LoggerLaunchProperties updatedLaunchProperties; // The updated launch properties
	private Interval interval;
	private DateTime startOn;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The "jj" skeleton
	 * picks the locale's 12- or 24-hour clock, and the pattern is fixed from the default locale
	 * the first time a thread uses it.
	 */
	private final ThreadLocal<SimpleDateFormat> dateFormatter = 
		new ThreadLocal<SimpleDateFormat>()
		{
			@Override public SimpleDateFormat initialValue()
			{
				// Set date format based on Locale.
				String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yyyy jj:mm:ss zz");
				return new SimpleDateFormat(datePattern, Locale.getDefault());
			}
		};

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	  //Inflate the hobo action bar
	    setContentView(R.layout.start_logging_activity);
	    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
	    TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
	    backButton.setText(R.string.configure);
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartLoggingActivity.this.onBackPressed();
			}
	    });
	    
	    TextView mActionBarTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
	    mActionBarTitle.setText(R.string.start_label);
	    
	    TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
	    saveAndValidate.setText(R.string.done);
	    saveAndValidate.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View view){
	    		saveStartOptions();
	    	}
	    });
	    
	    //Set the action bar
	    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getActionBar().setCustomView(actionBarLayout);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    //Get the launch properties
	    updatedLaunchProperties = propManager.getLaunchProperties(hobo.getSerialNumber());
	    
	    //Get the device interval (restore from saved state if it exists)
	    int deviceInterval = (savedInstanceState == null) ? updatedLaunchProperties.getLoggingInterval() : savedInstanceState.getInt("interval");
	    // On restore, this is the toSeconds() value written in onSaveInstanceState, not the
	    // device's stored interval.
	    interval = new Interval(deviceInterval);
	    
	    //Pass the interval on to the configuration options
	    options.updateInterval(interval.toSeconds(), 0, hobo.getModelNumber());
	    intervalValue.setText(interval.toString());
	    
	    durationIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent infoScreen = new Intent(StartLoggingActivity.this, LoggingDurationExplanationActivity.class);
				StartLoggingActivity.this.startActivity(infoScreen);
				StartLoggingActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	    
	    //Subscribe to changes to min/max duration and show the current values
	    Pair<Long, Long> currentDuration = options.subscribe(durationListener, hobo.getModelNumber());
	    DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second, durationValueOne, durationValueTwo, this);
	    
	    //Get the last recorded start date (restore from saved state)
	    startOn = (savedInstanceState==null) ? updatedLaunchProperties.getStartDate() : new DateTime (savedInstanceState.getLong("startOn"), DateTimeZone.forTimeZone(TimeZone.getDefault()));
	    
	    //Set the start date text if a date exists
	    if(startOn != null){
	    	//If the start date is before now (ie, a user sets the date to two hours ago then comes back) round to the next hour
	    	if(startOn.isBeforeNow()){
	    		// This is the next whole hour in the default zone; for example, 14:20 becomes
	    		// 15:00, and exactly 15:00 stays 15:00. A restored state with no saved "startOn"
	    		// reads 0 (the epoch), which is in the past and so also lands here.
	    		startOn = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy();
	    	}
	    	
	    	startDate.setText(dateFormatter.get().format(startOn.toDate()));
	    }
	    
	    //Get the current start option (restore from saved state)
	    int startOptionIndex = (savedInstanceState == null) ? updatedLaunchProperties.getStartOptions().ordinal() : savedInstanceState.getInt("startOption");
	    // The index is always an ordinal, both here and in onSaveInstanceState, so values must be
	    // ordered by ordinal.
	    StartLoggingOptions startOption = StartLoggingOptions.values[startOptionIndex];
	    
	    //Update the display to show what is selected
	    updateSelection(startOption);
	    
	    //When a row is clicked, update the display to show which is selected
	    startNowRow.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		StartLoggingOptions option = StartLoggingOptions.START_NOW;
	    		updateSelection(option);
	    	}
	    });
	    
	    startNextRow.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		StartLoggingOptions option = StartLoggingOptions.START_ON_INTERVAL;
	    		updateSelection(option);
	    	}
	    });
	    
	    //Remove the start on button feature for the MX2001
	    if(Model.valueOf(hobo.getModelNumber()) == Model.MX2001){
	    	startButtonRow.setVisibility(View.GONE);
	    	startButtonDivider.setVisibility(View.GONE);
	    }
	    //Disable the start on button feature if we're stopping on date time
	    else if(updatedLaunchProperties.getStopOptions() == StopLoggingOptions.STOP_ON_DATE_TIME){
	    	startButtonRowLabel.setTextColor(getResources().getColor(R.color.text_grey));
	    }
	    //Otherwise, listen to the button row
	    else{
	    	startButtonRow.setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v){
		    		StartLoggingOptions option = StartLoggingOptions.START_ON_BUTTON_PUSH;
		    		updateSelection(option);
		    	}
		    });
	    }
	    
	    //Open the date time selection when the date row is clicked
	    startDateRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Create a datetime selection activity and start it for result
				Intent createEditActivity = new Intent(StartLoggingActivity.this, DateTimeSelectionActivity.class);

				//Put the current instance of the logger in the intent
				createEditActivity.putExtra("device", hobo);
				
				//Put the date and time in the intent
				//If the date and time isn't set, make it now rounded to the next hour
				if(selectedStartOption != StartLoggingOptions.START_ON_DATE_TIME){
					// The picker opens at the next whole hour rather than at a stale startOn
					// whenever the date option is not the current choice.
					DateTime dateTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy();
					createEditActivity.putExtra("dateMillis", dateTime.getMillis());
				}
		    	//If the date and time is set, grab it
		    	else{
		    		createEditActivity.putExtra("dateMillis", startOn.getMillis());
		    	}
		    	
		    	startActivityForResult(createEditActivity, START_DATE);
			}
    	});
	    
	    // This is checked once per creation of the activity; nothing here updates the spacer when
	    // the display rotates later.
	    if(isLandscape()){
    		bottomSpacer.setVisibility(View.VISIBLE);
    	}
    	else{
    		bottomSpacer.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Check if activity is in landscape mode or reverse landscape mode.
	 * @return true if landscape, false if portrait.
	 */
	private boolean isLandscape(){
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
        int orientation = display.getRotation();
        
        // Rotation is measured from the display's natural orientation, so 90 and 270 count as
        // landscape.
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270 ) {
        	return true;
    	}
    	return false;
	}
	
	/**
	 * Update the selected state of the view
	 * @param option The new selection
	 */
	private void updateSelection(StartLoggingOptions option){
		//Clear the previous check
		if(previousCheckmark != null)
			previousCheckmark.setVisibility(View.GONE);
		
		// At most one checkmark is visible at a time: the old one is hidden above, and the new one
		// is remembered in previousCheckmark. Only the date option shows the start date text.
		switch(option){
			case START_NOW:
				startNowCheckmark.setVisibility(View.VISIBLE);
				startDate.setVisibility(View.GONE);
				previousCheckmark = startNowCheckmark;
				break;
			case START_ON_BUTTON_PUSH:
				startButtonCheckmark.setVisibility(View.VISIBLE);
				startDate.setVisibility(View.GONE);
				previousCheckmark = startButtonCheckmark;
				break;
			case START_ON_DATE_TIME:
				startDateCheckmark.setVisibility(View.VISIBLE);
				startDate.setVisibility(View.VISIBLE);
				previousCheckmark = startDateCheckmark;
				break;
			case START_ON_INTERVAL:
				startNextCheckmark.setVisibility(View.VISIBLE);
				startDate.setVisibility(View.GONE);
				previousCheckmark = startNextCheckmark;
				break;
		}
		
		//Keep track of the new start option
		selectedStartOption = option;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		
		switch (item.getItemId()){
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

	@Override	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == START_DATE){
			// A cancelled picker leaves startOn and the current selection unchanged.
			if(resultCode == RESULT_OK){
				//Pull the date time selected from the date time selection activity
				DateTime userSelectedDate = new DateTime(data.getExtras().getLong("newDate"), DateTimeZone.forTimeZone(TimeZone.getDefault()));
				
				//Update the date time info
				updateStartDateTime(userSelectedDate);
			}
		}
      }
	
	/**
	 * Update the start date time selection
	 * @param datetime The date and time selected by the user
	 */
	public void updateStartDateTime(DateTime datetime){
		// Picking a date always switches the selection to start on date and time.
		startOn = datetime;
		startDate.setText(OnsetUtil.formatRangeDate(dateFormatter.get().format(startOn.toDate())));
		StartLoggingOptions option = StartLoggingOptions.START_ON_DATE_TIME;
		updateSelection(option);
	}
	
    /**
     * Saves the selected start option to the launch properties and finishes
     */
    private void saveStartOptions(){
    	// The start date is written only for the date option; for any other option, the existing
    	// start date in the properties is left as it was.
    	updatedLaunchProperties.setStartOptions(selectedStartOption);
    	//If start on date time is selected, set the start date
    	if(selectedStartOption == StartLoggingOptions.START_ON_DATE_TIME){
    		updatedLaunchProperties.setStartDate(startOn);
    	}
    	
    	finish();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
    	//Always save the interval
    	outState.putInt("interval", interval.toSeconds());
    	// startOn is saved only for the date option. onCreate then reads a missing key as 0 and
    	// rounds it up to the next hour.
    	if(selectedStartOption == StartLoggingOptions.START_ON_DATE_TIME){
    		outState.putLong("startOn", startOn.getMillis());
    	}
    	outState.putInt("startOption", selectedStartOption.ordinal());
    }
    
    private final class DurationValueUpdater implements ConfigurationOptions.DurationListener{
    	@Override
    	public void onDurationChanged(final long minDuration, final long maxDuration) {
    		// Views may only be changed on the UI thread, and posting the update lets durations
    		// change from any thread.
    		runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				DurationUtils.formatDurationValues(minDuration, maxDuration, durationValueOne, durationValueTwo, StartLoggingActivity.this);
    			}
    		});
    	}
    }
}
