/*
 * Lets the user choose one pressure reading from a single day of a logger data file as a reference
 * point, and returns that choice to the calling activity. onCreate finds the differential pressure
 * channel, takes that day's readings, and works out the starting selection: from the
 * "selected_index" extra, from saved state, or by matching the file's reference time. It then
 * fills the list through the inner adapter. A row click only moves the check mark. The Done button
 * maps the chosen reading back to its position in the full channel, or -1, and sends it as the
 * result.
 */
package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ReferencePointSelectionActivity extends DefaultHoboActivity
{
	
	@Inject
	private LoggerDataManager loggerDataManager;

	@Inject
	private DeviceLaunchPropertyManager propManager;

	@Inject
	private DeviceSensorManager sensorManager;

	@Inject
	private UserPreferences prefManager;
	
	@InjectExtra("serial")
	private String serial;
	
	@InjectExtra("datafile_name")
	private String fileName;
	
	@InjectExtra("data_date")
	private DateTime data_date;
	
	@InjectExtra("selected_index")
	private int selectedIndex;
	
	@InjectView(R.id.reference_point_list)
	private ListView referencePointList;
	
	/**
	 * The first channel whose base short name string equals the differential pressure short name;
	 * the selection and the returned index are positions in this channel's data points.
	 */
	private ChannelData diffPresChannel;
	
	/**
	 * The readings for the day given by data_date; saved-state indexes refer to this list.
	 */
	private List<DataPoint> originalData;
	
	private ReferencePointAdapter adapter;
	
	/**
	 * Same object the adapter checks; compared with equals and located with indexOf.
	 */
	private DataPoint selectedDataPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reference_point_selection);
		
		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

		//title
		TextView activityTitle = (TextView) viewGroup.findViewById(R.id.activity_title);
		activityTitle.setText(R.string.reference_data_points_title);
		
		//back button
		TextView backButtonText = (TextView) viewGroup.findViewById(R.id.back_button_text);
		backButtonText.setText(R.string.cancel);
		backButtonText.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		//done button
		TextView doneButton = (TextView) viewGroup.findViewById(R.id.menu_action);
		doneButton.setText(R.string.done);
		doneButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The time-reference point is told apart by its channel name. Choosing it, or
				// choosing nothing, returns -1; any other reading returns its index in the full
				// channel, not in the day's list.
				String timeRefName = getString(R.string.ref_time_data_point_reference);
				int refIndex = -1;
				if (selectedDataPoint != null &&
						!selectedDataPoint.getChannelName().equals(timeRefName))
				{
					refIndex = diffPresChannel.getDataPoints().indexOf(selectedDataPoint);
				}
				
				Intent data = new Intent();
				data.putExtra("selected_index", refIndex);
				
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(viewGroup);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		

		LoggerData loggerData = this.loggerDataManager.getLoggerData(this.fileName);
		
		diffPresChannel = null;
		for (ChannelData channel : loggerData.getChannels())
		{
			if (getString(channel.getChannelType().getBaseShortName()).equals(getString(R.string.diff_pres_short_name)))
			{
				diffPresChannel = channel;
				break;
			}
		}
		
		SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(serial, SensorType.WATER_DEPTH);
		
		HashMap<DateTime, List<DataPoint>> data = loggerDataManager.splitChannelDataByDay(diffPresChannel);
		originalData = data.get(data_date);

		if (savedInstanceState == null)
		{
			// On a fresh start the incoming index counts from the start of the whole channel. On
			// restore it counts within the day's readings, matching what onSaveInstanceState
			// writes.
			selectedDataPoint = selectedIndex >= 0 ? diffPresChannel.getDataPoints().get(selectedIndex) : null;
		}
		else
		{
			int index = savedInstanceState.getInt("selected_index");
			selectedDataPoint = index >= 0 ? originalData.get(index) : null;
		}
		
		// Copied, so adding the reference point below never changes originalData, and saved
		// indexes stay valid.
		List<DataPoint> listedData = new ArrayList<DataPoint>(originalData);
		
		//if the selected data point is null...
		//check if the reference time set is at the same time as the configure
		//if not, select a data point at that time or add it as a data point to our list
		if (selectedDataPoint == null)
		{
			DateTime configuredTime = propManager.getLaunchProperties(serial).getConfigureDate();
			DataPoint referencePoint = loggerDataManager.getReferenceTime(fileName);
			
			//configure time truncated to the whole second
			long timeSinceSecond = configuredTime.getMillis() - configuredTime.getMillisOfSecond();
			
			boolean useRefPoint = true;
			
			// The configure time is cut to whole seconds before comparing, so 12:00:05.730 matches
			// a reference at 12:00:05.000. When they match, nothing is preselected.
			if (timeSinceSecond != referencePoint.getTime().getMillis())
			{
				//check if a data point at that time exists
				for (DataPoint dataPoint : listedData)
				{
					// When a day's reading has exactly the reference time, it is selected and no
					// extra row is added.
					if (dataPoint.getTime().getMillis() == referencePoint.getTime().getMillis())
					{
						selectedDataPoint = dataPoint;
						useRefPoint = false;
						break;
					}
				}
			}
			else
			{
				useRefPoint = false;
			}
			
			// Otherwise the reference point becomes its own row and is selected. The list is
			// re-sorted by time so that row falls in order among the readings.
			if (useRefPoint)
			{
				selectedDataPoint = referencePoint;
				listedData.add(referencePoint);
				
				Collections.sort(listedData, new Comparator<DataPoint>()
				{

					@Override
					public int compare(DataPoint lhs, DataPoint rhs)
					{
						return lhs.getTime().compareTo(rhs.getTime());
					}
				});
			}
		}
		
		adapter = new ReferencePointAdapter(listedData, this, prefManager, waterDepthSensor);
		adapter.setChecked(selectedDataPoint);
		referencePointList.setAdapter(adapter);
		
		referencePointList.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				DataPoint dataPoint = adapter.getItem(position);
				// Re-tapping the checked row leaves the selection as it is; setChecked then
				// redraws the list either way.
				if (!dataPoint.equals(selectedDataPoint))
				{
					selectedDataPoint = dataPoint;
				}
				
				adapter.setChecked(selectedDataPoint);
			}
		});
		
		if (savedInstanceState == null)
		{
			if (selectedDataPoint != null)
			{
				// Scrolls so the checked row appears about four rows below the top. A point at
				// position 10 gives setSelection(6); one at position 2 clamps to 0.
				int index = listedData.indexOf(selectedDataPoint) - 4;
				referencePointList.setSelection(index < 0 ? 0 : index);
			}
		}
		else
		{
			// After recreation the saved scroll position is reused instead of scrolling to the
			// selection.
			referencePointList.onRestoreInstanceState(savedInstanceState.getParcelable("list_state"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
		{
			onBackPressed();
			// Called after onBackPressed so the slide animation applies to closing this screen.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			
			return true;
		}
		default:
		{
			return super.onOptionsItemSelected(item);
		}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		int selectedIndex = -1;
		if (selectedDataPoint != null)
		{
			// An added reference-point row is not in originalData, so it saves as -1. On restore
			// the selection is then null, and onCreate works it out again from the reference time.
			selectedIndex = originalData.indexOf(selectedDataPoint);
		}
		
		outState.putInt("selected_index", selectedIndex);
		outState.putParcelable("list_state", referencePointList.onSaveInstanceState());
		
	}
	
	/**
	 * Shows each reading's time and value, with a check mark on the one row whose point equals the
	 * selected one.
	 */
	private class ReferencePointAdapter extends BaseAdapter
	{

		private final List<DataPoint> dataPoints;
		private final Context context;
		private final UserPreferences prefManager;
		private final SensorWaterDepth waterDepthSensor;
		
		/**
		 * Set only through setChecked, which also redraws the rows.
		 */
		private DataPoint selectedDataPoint;
		
		public ReferencePointAdapter(List<DataPoint> dataPoints,
				Context context, UserPreferences prefManager,
				SensorWaterDepth waterDepthSensor)
		{
			super();
			this.dataPoints = dataPoints;
			this.context = context;
			this.prefManager = prefManager;
			this.waterDepthSensor = waterDepthSensor;
		}

		@Override
		public int getCount()
		{
			return dataPoints.size();
		}

		@Override
		public DataPoint getItem(int index)
		{
			return dataPoints.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			View currentView = convertView;
			// Recycled row views are reused; a new one is inflated only when none is passed in.
			if (currentView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				currentView = inflater.inflate(R.layout.reference_point_data, parent, false);
			}
			
			DataPoint dataPoint = getItem(index);
			
			//formatted date
			TextView timeTV = (TextView) currentView.findViewById(R.id.reference_point_date);
			// Times are shown in the time zone saved in the user's preferences.
			timeTV.setText(OnsetUtil.getFormattedDateWithPattern(dataPoint.getTime(), TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy HH:mm:ss z"));
			
			//formatted value
			TextView valueTV = (TextView) currentView.findViewById(R.id.reference_point_value);
			// The reference row shows a water level in meters with 4 decimals or feet with 3,
			// depending on the sensor setting. Other rows show pressure in kPa with 3 decimals or
			// psi with 4, depending on the saved units.
			if (dataPoint.getChannelName().equals(context.getString(R.string.ref_time_data_point_reference)))
			{
				String display = context.getString(waterDepthSensor.isReferenceWaterLevelUnitSI() ? R.string.meters_abrv : R.string.feet_abrv);
				String itemValue = String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f" : "%.3f", dataPoint.getResult());
				valueTV.setText(context.getString(R.string.water_params_level_reference_point, itemValue, display));
			}
			else
			{
				String display = context.getString(prefManager.getSavedUnits() == ValueUnits.SI ? R.string.k_pascal : R.string.lbs_per_in);
				String itemValue = String.format(prefManager.getSavedUnits() == ValueUnits.SI ? "%.3f" : "%.4f", dataPoint.getResult());
				valueTV.setText(context.getString(R.string.water_params_pres_reference_point, itemValue, display));
			}
			
			//check mark visibility
			ImageView checkImgView = (ImageView) currentView.findViewById(R.id.reference_point_date_check);
			// Visibility is set on every bind, because a recycled view may still show the check
			// mark from an earlier row.
			checkImgView.setVisibility(dataPoint.equals(selectedDataPoint) ? View.VISIBLE : View.GONE);
			
			return currentView;
		}

		public void setChecked(DataPoint selectedDataPoint)
		{
			this.selectedDataPoint = selectedDataPoint;
			this.notifyDataSetChanged();
		}
		
	}

}
