/*
 * Builds the rows of a list in which the user picks which logged channels and events are drawn on
 * a graph. The constructor groups the file's channels by sensor type, folding the three pressure
 * types into one group, and collects the distinct logged events; all start unchecked unless
 * setVisibleChannels or setVisibleEvents preload a selection. getCount, getItemType and getItem
 * each work out the same position layout on their own: when a sensor real number repeats, one
 * titled header per non-empty group, otherwise one sensors header, then an events header followed
 * by the events. getView draws each row and toggles the selection on click, and callers read the
 * result back through getVisibleChannels and getVisibleEvents.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.dalmetor.hobo.LoggerEvent;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.EventDataPoint;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@link BaseAdapter} used when the user wants to select which {@link ChannelData} or {@link LoggerEvent}
 * to view on the graph.
 */
public final class DataFileGraphOptionsAdapter extends BaseAdapter {

	/**
	 * Checked state per distinct logged event; the keys are exactly the events in availableEvents,
	 * so lookups for listed rows never return null.
	 */
	private final Map<LoggerEvent, Boolean> eventMap = new HashMap<LoggerEvent, Boolean>();
	/**
	 * Checked channels in the order they were selected; setVisibleChannels appends to it rather
	 * than replacing it.
	 */
	private List<ChannelData> visibleChannels = new ArrayList<ChannelData>();
	/**
	 * Set to true by every row click; callers clear it through setSelectionHasChanged.
	 */
	private boolean selectionChanged = false;

	private final Context context;
	private final UserPreferences prefManager;
	private final LoggerLaunchProperties launchProperties;
	private final List<LoggerEvent> availableEvents;
	/**
	 * Keyed by sensor group in first-seen order, which fixes the order of the channel rows and
	 * sections.
	 */
	private final HashMap<SensorType, List<ChannelData>> allChannels;
	/**
	 * Raw event points from the file, repeats included, kept only when their event is also in
	 * eventMap.
	 */
	private final List<EventDataPoint> allEvents;

	public DataFileGraphOptionsAdapter(Context ctx, LoggerData data, UserPreferences prefManager,
			ArrayList<SensorType> sensorTypeToGraph, LoggerLaunchProperties loggerLaunchProperties) {
		this.context = ctx;
		this.prefManager = prefManager;
		this.launchProperties = loggerLaunchProperties;
		// A linked set drops repeated events and keeps the first-seen order, which becomes the
		// order of the event rows.
		Set<LoggerEvent> loggedEvents = new LinkedHashSet<LoggerEvent>();
		allEvents = new ArrayList<EventDataPoint>();
		for (EventDataPoint each : data.getEvents()) {
			LoggerEvent event = LoggerEvent.fromEventCode(each.getEventCode(), each.getEventSubCode());
			// Points with no known event are skipped, and STARTED is listed only when logging
			// starts on a button push.
			if (event != null && (event != LoggerEvent.STARTED || launchProperties.getStartOptions().equals(LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH))) {
				loggedEvents.add(event);
				allEvents.add(each);
			}

		}
		for (LoggerEvent event : loggedEvents) {
			eventMap.put(event, false);
		}
		this.availableEvents = ImmutableList.copyOf(loggedEvents);
		this.allChannels = new LinkedHashMap<SensorType, List<ChannelData>>();

		// All pressure sensor types share a single group
		for (SensorType sensor : sensorTypeToGraph) {
			// Takes the channels whose type equals this sensor type exactly, through
			// FilterChannels.
			List<ChannelData> channels = ImmutableList.copyOf(Iterables.filter(data.getChannels(), new FilterChannels(sensor)));
			SensorType group = sensor;
			// Absolute, barometric and differential pressure all land under DIFFERENTIAL_PRESSURE,
			// so they share one section and one title.
			if (sensor == SensorType.DIFFERENTIAL_PRESSURE || sensor == SensorType.ABSOLUTE_PRESSURE || sensor == SensorType.BARO_PRES) {
				group = SensorType.DIFFERENTIAL_PRESSURE;
			}
			// The first type of a group creates its list, and later types append; for example
			// ABSOLUTE_PRESSURE then BARO_PRES both fill the DIFFERENTIAL_PRESSURE list in that
			// order. A type listed twice adds its channels twice.
			if (allChannels.get(group) == null) {
				allChannels.put(group, new ArrayList<ChannelData>());
			}
			allChannels.get(group).addAll(channels);
		}
	}

	public boolean isSelectionChanged() {
		return this.selectionChanged;
	}

	public void setSelectionHasChanged(boolean hasChanged) {
		this.selectionChanged = hasChanged;
	}

	/**
	 * Adds channels to the current selection without clearing it, matching by the localized base
	 * short name of the channel type in stats mode and by channel name otherwise.
	 */
	public void setVisibleChannels(ArrayList<String> channelsToMakeVisible, boolean isStats) {
		for (List<ChannelData> sensors : allChannels.values()) {
			for (ChannelData possible : sensors) {
				if (isStats) {
					// Every channel of a type shares this name.
					String sensorName = context.getString(possible.getChannelType().getBaseShortName());
					if (channelsToMakeVisible.contains(sensorName)) {
						visibleChannels.add(possible);
					}
					// The name is removed after the first channel carrying it is checked, so each
					// name selects at most the first such channel in group order; this also
					// changes the caller's list.
					channelsToMakeVisible.remove(sensorName);
				} else {
					if (channelsToMakeVisible.contains(possible.getChannelName())) {
						visibleChannels.add(possible);
					}
				}
			}
		}
	}

	/**
	 * Replaces every event's flag with whether its label is in the list, so events not listed
	 * become unchecked.
	 */
	public void setVisibleEvents(ArrayList<Integer> eventsToMakeVisible) {
		for (Map.Entry<LoggerEvent, Boolean> each : eventMap.entrySet()) {
			// Putting a value for a key already present does not change the map's structure, so
			// updating during the entrySet loop is allowed.
			eventMap.put(each.getKey(), eventsToMakeVisible.contains(each.getKey().getLabel()));
		}
	}

	@Override
	public int getViewTypeCount() {
		// Three row kinds; getItemViewType returns their ordinals, so every value stays within 0
		// to 2 as the adapter contract needs.
		return OptionType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(position).ordinal();
	}

	/**
	 * Here the single sensor case means two channels sharing a sensor real number, as in
	 * getItemType. Example: in that case groups of 2, 0 and 3 channels give 1 + 1 + 1 =
	 * 3 sections.
	 */
	private int calculateNumberOfSections() {
		// One section for events plus one per non-empty sensor group in the single sensor case, otherwise two
		int numberOfSections = 1;
		boolean isSingleSensor = false;
		Set<Integer> seenSensorNumbers = new HashSet<Integer>();
		for (List<ChannelData> sensors : allChannels.values()) {
			for (ChannelData sensor : sensors) {
				// Set.add returns false for a real number already seen.
				if (!seenSensorNumbers.add(sensor.getSensorRealNumber())) {
					isSingleSensor = true;
				}
			}
			numberOfSections += sensors.isEmpty()? 0 : 1;
		}
		if (!isSingleSensor) {
			// Without a repeated real number the layout has only the sensors header and the events
			// header.
			numberOfSections = 2;
		}
		return numberOfSections;
	}

	@Override
	public int getCount() {
		// Example, single sensor case with groups of 2 and 3 channels and 1 event: 3 sections plus
		// 1 event plus 5 channels gives 9 rows.
		int totalCount = calculateNumberOfSections() + availableEvents.size();
		for (List<ChannelData> sensors : allChannels.values()) {
			totalCount += sensors.size();
		}
		return totalCount;
	}

	/**
	 * Rebuilds the layout on every call rather than caching it, so it always reflects the current
	 * allChannels.
	 */
	private OptionType getItemType(int position) {
		boolean isSingleSensor = false;
		HashMap<Integer, Integer> allRealSensorNumbers = new HashMap<Integer, Integer>();
		for (List<ChannelData> sensors : allChannels.values()) {
			for (ChannelData sensor : sensors) {
				int sensorNumber = sensor.getSensorRealNumber();
				Integer sensorCount = allRealSensorNumbers.get(sensorNumber);
				if (sensorCount == null) {
					sensorCount = 0;
				}
				sensorCount++;
				// The break leaves only the inner loop, but the flag is already true, so the
				// result is the same.
				if (sensorCount > 1) {
					isSingleSensor = true;
					break;
				} else {
					allRealSensorNumbers.put(sensorNumber, sensorCount);
				}
			}
		}
		OptionType type;
		if (isSingleSensor) {
			List<Integer> headersLocations = new ArrayList<Integer>();
			// index 0 will always be the header for sensors
			headersLocations.add(0, 0);
			int eventHeaderPosition = 1;
			int k = 1;
			for (List<ChannelData> sensors : allChannels.values()) {
				// For the last group the running sum gives the events header position instead of
				// another group header. With groups of 2 and 3 channels the headers are at 0 and 3
				// and the events header at 3 + 4 = 7.
				if (k == allChannels.size()) {
					eventHeaderPosition = headersLocations.get(k - 1) + (sensors.isEmpty()? 0 : sensors.size() + 1);
				} else {
					int startingPosition = headersLocations.get(k - 1);
					int nextPosition = sensors.isEmpty() ? startingPosition : startingPosition + sensors.size() + 1;
					headersLocations.add(k, nextPosition);
				}
				k++;
			}
			// Positions after the events header are events; every other position before it is a
			// channel row.
			if (headersLocations.contains(position) || position == eventHeaderPosition) {
				type = OptionType.HEADER;
			} else if (position > eventHeaderPosition) {
				type = OptionType.EVENT;
			} else {
				type = OptionType.SENSOR;
			}
		} else {
			// Single header layout: 0 is the sensors header, then every channel in group order,
			// then the events header at one plus the total channel count.
			int eventHeaderPosition = 1;
			for (List<ChannelData> sensors : allChannels.values()) {
				eventHeaderPosition += sensors.size();
			}
			//Header location is 0 or where the event header is located
			if (position == 0 || position == eventHeaderPosition) {
				type = OptionType.HEADER;
			} else if (position > 0 && position < eventHeaderPosition) {
				type = OptionType.SENSOR;
			} else {
				type = OptionType.EVENT;
			}
		}
		return type;
	}

	@Override
	public Object getItem(int position) {
		boolean isSingleSensor = false;
		HashMap<Integer, Integer> allRealSensorNumbers = new HashMap<Integer, Integer>();
		for (List<ChannelData> sensors : allChannels.values()) {
			for (ChannelData sensor : sensors) {
				int sensorNumber = sensor.getSensorRealNumber();
				Integer sensorCount = allRealSensorNumbers.get(sensorNumber);
				if (sensorCount == null) {
					sensorCount = 0;
				}
				sensorCount++;
				if (sensorCount > 1) {
					isSingleSensor = true;
					break;
				} else {
					allRealSensorNumbers.put(sensorNumber, sensorCount);
				}
			}
		}
		// Walks the groups, each spanning its header plus its channels. With groups of 2 and 3
		// channels: position 0 is the first title, 1 and 2 its channels, 3 the second title, 4 to
		// 6 its channels, 7 the events header, and 8 gives availableEvents index 8 - 7 - 1 = 0.
		if (isSingleSensor) {
			int header = 0;
			int max = 0;
			for (SensorType eachSensorGroup : allChannels.keySet()) {
				List<ChannelData> sensors = allChannels.get(eachSensorGroup);
				max = header + (sensors.isEmpty() ? 0 : sensors.size() + 1);
				if (position > header && position < max) {
					return sensors.get(position - header - 1);
				} else if (position == header && !sensors.isEmpty()) {
					return getSectionTitle(eachSensorGroup);
				}
				header = max;
			}
			// After the loop max is the position just past the last group, which is where the
			// events header sits.
			if (position == max) {
				return context.getString(R.string.dfgoa_events);
			}
			return availableEvents.get(position - max - 1);
		} else {
			// Example with 3 channels and 2 events: 0 is the sensors header, 1 to 3 are channels,
			// 4 is the events header, and 5 and 6 are events.
			int eventHeaderPosition = 1;
			for (List<ChannelData> sensors : allChannels.values()) {
				eventHeaderPosition += sensors.size();
			}
			if (position == 0) {
				return context.getString(R.string.dfgoa_sensors);
			} else if (position == eventHeaderPosition) {
				return context.getString(R.string.dfgoa_events);
			} else if (position < eventHeaderPosition) {
				int pos = 0;
				for (SensorType key : allChannels.keySet()) {
					for (ChannelData channel : allChannels.get(key)) {
						pos++;
						if (position == pos) {
							return channel;
						}
					}
				}
			} else {
				return availableEvents.get(position - eventHeaderPosition - 1);
			}
			// For a position from 1 to the channel count the loop always returns, so null is
			// reached only for a negative position.
			return null;
		}
	}
	
	/**
	 * Types without a case get an empty title; the pressure group, keyed by DIFFERENTIAL_PRESSURE,
	 * takes the pressure title.
	 */
	private String getSectionTitle(SensorType sensorType){
		String sectionTitle = "";
		switch (sensorType) {
		case SI7051_THERMISTOR:
		case THERMISTOR:
		case CXTRANSPORT_THERMISTOR:
		case WATER_THERMISTOR:
			sectionTitle = context.getString(R.string.temperature_short_name);
			break;
		case GE_CHIPCAP2_RH:
		case RH_SENSIRION_SHT31:
		case RH_SENSIRION_SHT75:
			sectionTitle = context.getString(R.string.humidity);
			break;
		case CARBON_DIOXIDE:
			sectionTitle = context.getString(R.string.co2);
			break;
		case LIGHT:
			sectionTitle = context.getString(R.string.dfgoa_light);
			break;
		case BARO_PRES:
		case ABSOLUTE_PRESSURE:
		case DIFFERENTIAL_PRESSURE:
			sectionTitle = context.getString(R.string.dfgoa_pres);
			break;
		case DEWPOINT:
			sectionTitle = context.getString(R.string.dew_point_short_name).toUpperCase();
			break;
		case WATER_DEPTH:
			sectionTitle = context.getString(R.string.dfgoa_water);
			break;
		case MILLIVOLTS:
			sectionTitle = context.getString(R.string.millivolt_short_name);
			break;
		case PH:
			sectionTitle = context.getString(R.string.pH_short_name);
			break;
		default:
			break;
		}
		return sectionTitle;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Both the item and its type come from full layout passes, and they must agree on which
		// rows are headers for the casts below to hold.
		final Object item = getItem(position);
		final OptionType itemType = getItemType(position);
		switch (itemType) {
		case SENSOR:
		case EVENT:
			// Rows are recycled per view type, so a reused view already has the layout that
			// matches this row's type.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.data_files_menu_item, parent, false);
			} else {
				view = convertView;
			}
			TextView tv1 = (TextView) view.findViewById(R.id.data_files_option_label);
			ImageView iv = (ImageView) view.findViewById(R.id.data_files_option_icon);
			ImageView ivCheck = (ImageView) view.findViewById(R.id.data_files_option_select);
			// Event rows read eventMap, whose keys cover every listed event, so the unboxing gets
			// a value.
			boolean enabled = itemType == OptionType.SENSOR? visibleChannels.contains(item) : eventMap.get(item);

			ivCheck.setVisibility(enabled? View.VISIBLE : View.INVISIBLE);

			if (itemType == OptionType.SENSOR) {
				ChannelData mySensor = (ChannelData) item;
				String channelName = mySensor.getChannelName();
				// Statistics channels are recognized by the localized max, min, avg or std dev
				// text in their names, tested in that order, before the sensor type icon is used.
				if(channelName.contains(context.getString(R.string.max))){
					iv.setImageResource(ICON_MAP.get("MAX"));
				} else if(channelName.contains(context.getString(R.string.min))){
					iv.setImageResource(ICON_MAP.get("MIN"));
				} else if(channelName.contains(context.getString(R.string.avg))){
					iv.setImageResource(ICON_MAP.get("AVG"));
				} else if(channelName.contains(context.getString(R.string.std_dev))){
					iv.setImageResource(ICON_MAP.get("STDDEV"));
				} else {
					iv.setImageResource(ICON_MAP.get(getSensorIconKey(mySensor.getChannelType())));
				}
			} else {
				iv.setImageResource(EVENT_ICON_MAP.get(item));
			}

			if (itemType == OptionType.SENSOR) {
				ChannelData myChannel = (ChannelData) item;
				String sensorType = myChannel.getChannelType().getUnitDescription();
				// Temperature, pressure, water depth and light labels follow the saved unit
				// system; other types keep their own unit description.
				if (myChannel.getChannelType() == SensorType.SI7051_THERMISTOR || myChannel.getChannelType() == SensorType.THERMISTOR || myChannel.getChannelType() == SensorType.CXTRANSPORT_THERMISTOR || myChannel.getChannelType() == SensorType.DEWPOINT
						|| myChannel.getChannelType() == SensorType.WATER_THERMISTOR) {
					if (prefManager.getSavedUnits() == ValueUnits.US) {
						sensorType = context.getString(R.string.degress_F);
					} else {
						sensorType = context.getString(R.string.degress_C);
					}
				} else if (myChannel.getChannelType() == SensorType.ABSOLUTE_PRESSURE || myChannel.getChannelType() == SensorType.DIFFERENTIAL_PRESSURE || myChannel.getChannelType() == SensorType.BARO_PRES) {
					if (prefManager.getSavedUnits() == ValueUnits.US) {
						sensorType = context.getString(R.string.lbs_per_in);
					} else {
						sensorType = context.getString(R.string.k_pascal);
					}
				} else if (myChannel.getChannelType() == SensorType.WATER_DEPTH) {
					if (prefManager.getSavedUnits() == ValueUnits.US) {
						sensorType = context.getString(R.string.feet_abrv);
					} else {
						sensorType = context.getString(R.string.meters_abrv);
					}
				} else if(myChannel.getChannelType() == SensorType.LIGHT) {
					if(prefManager.getSavedUnits() == ValueUnits.US) {
						sensorType = context.getString(R.string.lum);
					} else {
						sensorType = context.getString(R.string.lux);
					}
				}
				// pH and millivolt rows show only the channel name, with no unit suffix.
				if(myChannel.getChannelType() == SensorType.PH ||myChannel.getChannelType() == SensorType.MILLIVOLTS) {
					tv1.setText(myChannel.getChannelName());
				} else {
					tv1.setText(myChannel.getChannelName() + ", " + sensorType);
				}
			} else {
				LoggerEvent myEvent = (LoggerEvent) item;
				tv1.setText(myEvent.getLabel());
			}

			// Captures this row's item and type, so a recycled view gets a new listener on each
			// bind.
			View.OnClickListener setOnclick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelectionHasChanged(true);
					if (itemType == OptionType.SENSOR) {
						if (DataFileGraphOptionsAdapter.this.visibleChannels.contains(item)) {
							DataFileGraphOptionsAdapter.this.visibleChannels.remove(item);
						} else {
							DataFileGraphOptionsAdapter.this.visibleChannels.add((ChannelData) item);
						}
					} else {
						// Flips the event's checked state, which later decides which points
						// getVisibleEvents returns.
						DataFileGraphOptionsAdapter.this.eventMap.put((LoggerEvent) item, !eventMap.get(item));
					}
					// Redraws the list so the check marks match the new selection.
					notifyDataSetChanged();
				}
			};

			view.setOnClickListener(setOnclick);
			break;

		case HEADER:
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.data_files_header_item, parent, false);
			} else {
				view = convertView;
			}
			TextView headerLabel = (TextView) view.findViewById(R.id.header_label);
			// Header items are strings from getItem: a group title or a localized sensors or
			// events label.
			headerLabel.setText(item.toString());
			break;
		default:
			view = null;
			break;
		}
		return view;
	}

	private enum OptionType {
		SENSOR, EVENT, HEADER
	}
	
	/**
	 * Types without a case, such as the thermistors and dew point, fall back to the thermometer
	 * icon.
	 */
	private static String getSensorIconKey(SensorType sensor) {
		String mapKey;
		switch (sensor) {
		case GE_CHIPCAP2_RH:
		case RH_SENSIRION_SHT31:
		case RH_SENSIRION_SHT75:
			mapKey = "RH";
			break;
		case CARBON_DIOXIDE:
			mapKey = "CO2";
			break;
		case ABSOLUTE_PRESSURE:
			mapKey = "SENSOR_ABSOLUTE_PRESSURE";
			break;
		case BARO_PRES:
			mapKey = "BARO_PRES";
			break;
		case DIFFERENTIAL_PRESSURE:
			mapKey = "SENSOR_DIFFERENTIAL_PRESSURE";
			break;
		case WATER_THERMISTOR:
			mapKey = "WATER_THERMISTOR";
			break;
		case WATER_DEPTH:
			mapKey = "WATER_DEPTH";
			break;
		case LIGHT:
			mapKey = "LIGHT";
			break;
		case PH:
			mapKey = "PH";
			break;
		case MILLIVOLTS:
			mapKey = "MV";
			break;
		default:
			mapKey = "TEMP";
			break;
		}
		return mapKey;
	}

	/**
	 * Keys come from getSensorIconKey and from the four statistics checks in getView.
	 */
	private final static Map<String, Integer> ICON_MAP = new ImmutableMap.Builder<String, Integer>()
			.put("MAX", R.drawable.max)
			.put("MIN", R.drawable.min)
			.put("AVG", R.drawable.avg)
			.put("STDDEV", R.drawable.std_dev)
			.put("TEMP", R.drawable.thermometer)
			.put("RH", R.drawable.rh)
			.put("CO2", R.drawable.co2)
			.put("SENSOR_DIFFERENTIAL_PRESSURE", R.drawable.differential_pressure_sensor)
			.put("SENSOR_ABSOLUTE_PRESSURE", R.drawable.absolute_pressure_sensor)
			.put("WATER_THERMISTOR", R.drawable.thermometer)
			.put("WATER_DEPTH", R.drawable.water_level_reading)
			.put("BARO_PRES", R.drawable.barometric_pressure_reading)
			.put("LIGHT", R.drawable.light_icon)
			.put("PH", R.drawable.ph_icon)
			.put("MV", R.drawable.mv_icon)
			.build();

	/**
	 * Icons for event rows, looked up by the event object that getItem returns.
	 */
	private static final Map<LoggerEvent, Integer> EVENT_ICON_MAP = new ImmutableMap.Builder<LoggerEvent, Integer>()
			.put(LoggerEvent.CHAN_1_ALARM_TRIPPED, R.drawable.chan_trip_selection)
			.put(LoggerEvent.CHAN_1_ALARM_CLEARED, R.drawable.chan_cleared_selection)
			.put(LoggerEvent.CHAN_2_ALARM_TRIPPED, R.drawable.chan_trip_selection)
			.put(LoggerEvent.CHAN_2_ALARM_CLEARED, R.drawable.chan_cleared_selection)
			.put(LoggerEvent.CHAN_3_ALARM_TRIPPED, R.drawable.chan_trip_selection)
			.put(LoggerEvent.CHAN_3_ALARM_CLEARED, R.drawable.chan_cleared_selection)
			.put(LoggerEvent.HOST_CONNECTED, R.drawable.host_connected_selection)
			.put(LoggerEvent.STOPPED, R.drawable.stopped_selection)
			.put(LoggerEvent.STARTED, R.drawable.started_selection)
			.put(LoggerEvent.BUTTON_DOWN, R.drawable.btn_dn_selection)
			.put(LoggerEvent.BUTTON_UP, R.drawable.btn_up_selection)
			.put(LoggerEvent.EOF, R.drawable.end_of_file_selection)
			.put(LoggerEvent.NEW_INTERVAL, R.drawable.new_interval_selection)
			.put(LoggerEvent.CAL_BUTTON_UP, R.drawable.btn_up_selection)
			.put(LoggerEvent.CAL_BUTTON_DOWN, R.drawable.btn_dn_selection)
			.put(LoggerEvent.INTERNAL_CALIBRATION, R.drawable.calibrate_selection)
			.put(LoggerEvent.HOST_CALIBRATION, R.drawable.calibrate_selection)
			.put(LoggerEvent.REFERENCE_WATER_LEVEL, R.drawable.ref_water_level)
			.put(LoggerEvent.WATER_DENSITY, R.drawable.water_density)
			.put(LoggerEvent.WATER_DETECT, R.drawable.new_interval_selection)
			.put(LoggerEvent.LOW_POWER, R.drawable.battery_10)
			.put(LoggerEvent.SAFE_SHUTDOWN, R.drawable.safe_shutdown_event_icon)
			.put(LoggerEvent.START_CALIBRATION, R.drawable.start_calibration_event_icon)
			.put(LoggerEvent.END_CALIBRATION, R.drawable.end_calibration_event_icon)
			.put(LoggerEvent.CANCEL_CALIBRATION, R.drawable.cancel_calibration_event_icon)
			.build();

	/**
	 * Guava predicate that keeps the channels whose type is exactly the given sensor type; the
	 * constructor uses it once per requested type.
	 */
	private static final class FilterChannels implements Predicate<ChannelData> {

		private final SensorType filterBy;

		private FilterChannels(SensorType filterBy) {
			this.filterBy = filterBy;
		}

		@Override
		public boolean apply(ChannelData input) {
			return input.getChannelType() == filterBy;
		}

	}

	/**
	 * Determines if an event is plotted.
	 * @param event - to be checked
	 * @return - {@code true} if the event is plotted; {@code false} otherwise
	 */
	public boolean isEventEnabled(LoggerEvent event) {
		// Returns the flag set by setVisibleEvents or by row clicks.
		return eventMap.get(event);
	}

	public Collection<EventDataPoint> getVisibleEvents() {
		// Returns every raw point of a checked event, in file order, as an immutable list.
		return FluentIterable.from(allEvents).filter(new Predicate<EventDataPoint>() {

			@Override
			public boolean apply(EventDataPoint input) {
				// Each point here was kept by the constructor only when its event was added to
				// eventMap, so this lookup finds a value.
				return eventMap.get(LoggerEvent.fromEventCode(input.getEventCode(), input.getEventSubCode()));
			}

		}).toList();
	}

	public Collection<ChannelData> getVisibleChannels() {
		// Returns the adapter's own list, so later clicks also change what the caller holds.
		return visibleChannels;
	}
}
