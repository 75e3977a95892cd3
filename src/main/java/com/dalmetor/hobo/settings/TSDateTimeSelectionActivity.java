/*
 * Lets the user pick a future date and a time of day down to the second, starting from a
 * millisecond timestamp passed in by the caller, and hands the choice back as a "newDate"
 * millisecond extra. onCreate builds a custom action bar with Cancel and Done buttons and turns
 * the incoming instant into a local DateTime. If that instant is already past, the next whole hour
 * is used instead. It then loads the date picker and three number pickers from that value. Hour,
 * minute and second survive recreation through the instance-state bundle. Done reads all four
 * pickers back through DateTimeSelectionActivity.toPickedDateTime and finishes with RESULT_OK;
 * Cancel and the up arrow go back without calling setResult here.
 */
package com.dalmetor.hobo.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.TextView;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.device.config.DateTimeSelectionActivity;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class TSDateTimeSelectionActivity extends DefaultHoboActivity {

	/**
	 * Epoch milliseconds supplied by the caller under the "dateMillis" extra; it seeds the pickers
	 * on first creation.
	 */
	@InjectExtra("dateMillis")
	private long dateMillis;
	@InjectView(R.id.date)
	private DatePicker date;
	@InjectView(R.id.hour)
	private NumberPicker hourPicker;
	@InjectView(R.id.minute)
	private NumberPicker minutePicker;
	@InjectView(R.id.second)
	private NumberPicker secondPicker;
	
	/**
	 * Starting value for the pickers; on recreation it is rebuilt from the pickers' current values
	 * at the end of onCreate.
	 */
	private DateTime incomingDate;
	 @Override
	  protected void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.timesave_date_time_selection_activity);
	    // Inflated with no parent because it is handed to the action bar as its custom view rather
	    // than added to this layout.
	    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}});
	    TextView actionBarTitle = (TextView)actionBarLayout.findViewById(R.id.activity_title);
	    actionBarTitle.setText(R.string.datetime_label);
	    TextView saveAndValidate = (TextView)actionBarLayout.findViewById(R.id.menu_action);
	    saveAndValidate.setText(R.string.done);
	    saveAndValidate.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finishAndReturn();
			}});
	    // setDisplayOptions replaces every display flag with SHOW_CUSTOM alone, so the up-arrow
	    // flag has to be switched back on in a separate call afterwards.
	    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
		getActionBar().setCustomView(actionBarLayout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The stored instant is read in the device's default time zone, so the pickers show local
		// wall-clock fields.
		incomingDate=new DateTime(dateMillis,DateTimeZone.forTimeZone(TimeZone.getDefault()));
		// A past instant is replaced by the next whole hour from now. For example, 14:25:10
		// becomes 15:00:00, while a current time of exactly 14:00:00.000 stays at 14:00.
		if (incomingDate.isBeforeNow()){
			incomingDate= new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy().withMinuteOfHour(0).withSecondOfMinute(0);
		}
		int year=incomingDate.getYear();
		// DatePicker months are zero-based while Joda months run 1 to 12, so March (3) is passed
		// as 2; the reverse +1 appears wherever a picker month is read back.
		int month=incomingDate.getMonthOfYear()-1;
		int day=incomingDate.getDayOfMonth();
		date.init(year, month, day, new OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int dayOfMonth) {
			DateTime newTime= DateTimeSelectionActivity.toPickedDateTime(year,month+1,dayOfMonth,hourPicker.getValue(),minutePicker.getValue(),secondPicker.getValue());
				
			}
		});
		// Limits the date range to between one second before the current moment and 194 days
		// ahead.
		date.setMinDate(new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).getMillis()-1000);
		date.setMaxDate(new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).plusDays(194).getMillis());
		int hour;
		int minute;
		int second;
		// A null bundle means first creation, so the time fields come from incomingDate; otherwise
		// they come from the keys written in onSaveInstanceState.
		if (savedInstanceState==null){
			hour=incomingDate.getHourOfDay();
		}else{
			hour=savedInstanceState.getInt("hour");
		}
		if (savedInstanceState==null){
			minute=incomingDate.getMinuteOfHour();
		}else{
			minute=savedInstanceState.getInt("minute");
		}
		if (savedInstanceState==null){
			second=incomingDate.getSecondOfMinute();
		}else{
			second=savedInstanceState.getInt("second");
		}
	    // The maximums are set before the values because NumberPicker clamps a value above its
	    // maximum, which would otherwise turn an hour of 15 into 0.
	    hourPicker.setMaxValue(23);
	    minutePicker.setMaxValue(59);
	    secondPicker.setMaxValue(59);
	    hourPicker.setValue(hour);
	    minutePicker.setValue(minute);
	    secondPicker.setValue(second);
	    // Zero-pads each wheel entry to two digits, so 7 is shown as "07".
	    hourPicker.setFormatter(new Formatter(){

			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}});
	    minutePicker.setFormatter(new Formatter(){

			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}});
	    secondPicker.setFormatter(new Formatter(){

			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}});
	    if (savedInstanceState!=null){
	    	incomingDate= DateTimeSelectionActivity.toPickedDateTime(date.getYear(),date.getMonth()+1,date.getDayOfMonth(),hourPicker.getValue(),minutePicker.getValue(),secondPicker.getValue());
	    }
	  }

	 
	 /**
	  * The up arrow takes the same path as the Cancel button.
	  */
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
	    boolean result = false;

	    switch (item.getItemId())
	    {
	      case android.R.id.home:
	        onBackPressed();

	        result = true;
	        break;

	      default:
	        result = super.onOptionsItemSelected(item);
	    }

	    return result;
	  }
	 /**
	  * Stores only the three time fields, under the same keys that onCreate reads back.
	  */
	 @Override
	  public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("hour",hourPicker.getValue());
		outState.putInt("minute",minutePicker.getValue());
		outState.putInt("second",secondPicker.getValue());
	}
	 /**
	  * Builds the chosen instant from all four pickers, adding 1 to the zero-based month, and
	  * returns its epoch milliseconds under "newDate" with RESULT_OK before closing.
	  */
	 private void finishAndReturn(){
		 long newDate=DateTimeSelectionActivity.toPickedDateTime(date.getYear(),date.getMonth()+1,date.getDayOfMonth(),hourPicker.getValue(),minutePicker.getValue(),secondPicker.getValue()).getMillis();
		 Intent result = new Intent();
		 result.putExtra("newDate", newDate);
		 setResult(Activity.RESULT_OK, result);
		 finish();
	 }
}
