package com.dalmetor.hobo.datafiles;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.EventDataPoint;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.PhCalibration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

/**
 * Class represents the data extracted from the logger, during the readout, 
 * in an organized format.
 * 
 */

public class LoggerData {
    private boolean gatewayLogger;
    private List<ChannelData> channelsList;
    private final List<EventDataPoint> eventsList;
    private int sampleCount;
    private int parsingStatusCode;
	/**
	 * A list of Calibrations taken at the time of a readout.
	 */
	private final List<PhCalibration> calibrations = Lists.newArrayList();

    /**
     * default constructor
     */
    public LoggerData () {
    	channelsList = new ArrayList<ChannelData>();
        eventsList = new ArrayList<EventDataPoint> ();
        parsingStatusCode = 0;
    }
     
     /**
      * at end of readout, generates statistics of data
      */
     public void generateStatistics() {
    	 for (ChannelData theChannelData : channelsList) {
    		 theChannelData.generateStatistics();
    	 }
     }

    /**
     * @param channelList
     */
    public void setChannels(List<ChannelData> channelList) {
        // Stores the given list itself; later changes to it show up here.
        channelsList = channelList;
    }

    /**
     * sets status code concerning whether parsing of logger data was successful
     * @param statusCode
     */
    public void setParsingStatus(int statusCode) {
        parsingStatusCode = statusCode;
    }

    public List<ChannelData> getChannels() {
        return channelsList;
    }
    public List<EventDataPoint> getEvents() {
        return eventsList;
    }
    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * gets status code which indicates whether parsing of logger data was successful
     */
    public int getParsingStatusCode() {
        return parsingStatusCode;
    }

    /**
     * gets number of samples taken
     */
    public int getSampleCount() {
        return sampleCount;
    }

    
    /**
     * Create the merged list of all data in readout
     */
    public List<List<Object>> createMergedRowsAndEvents(Format fileFormat, Model loggerModel)  {
			
		// create the data set list of all of the data 
		List<List<Object>> dataSetRows = new ArrayList<List<Object>>();
		
		// Go through each channel
		for (int i = 0; i < channelsList.size(); i++) {
			ChannelData theChannel = channelsList.get(i);
			// HOBO output leaves data point names empty.
			String sensorName = "";
			switch (fileFormat) {
			case HOBO:
				//Don't resolve sensor name in the case of Hobo
				break;
			default:
				sensorName = theChannel.getChannelNameForExport(loggerModel);
			}
			
			// Go thru each data point
			for (int j = 0; j < theChannel.getDataPoints().size(); j++) {
				final DataPoint theDataPoint = (DataPoint) theChannel.getDataPoints().get(j);
				// This renames the channel's own data point objects.
				theDataPoint.setName(sensorName);
				if (i == 0) {
					// If this is the first channel, create the merged list
					List<Object> dataSetRow = new ArrayList<Object>();
					dataSetRow.add(theDataPoint.getTime());
					dataSetRow.add(theDataPoint);
					dataSetRows.add(dataSetRow);
				}
				else {
					// This is not the first channel, so add the rows to the merged list
					List<Object> currentRow = dataSetRows.get(j);
					currentRow.add(theDataPoint);
				}
			}
		}
		
		// we now have a merged list of data points only.
		// Now go through all of the events and add them.
		for (EventDataPoint eventData : eventsList) {
			// check to skip the mid-point event for now
			if ((eventData.getEventCode() == 14) && (eventData.getEventSubCode() == 1)) {
				// skip this mid-point event for now
				continue;
			}

			// ready to do the comparison.
			
			if (dataSetRows.isEmpty()) {
				// no rows yet: the event starts the list
				final List<Object> newRow = new ArrayList<Object>();
				newRow.add(eventData.getEventTimeStamp());
				newRow.add(eventData);
				dataSetRows.add(newRow);
				continue;
			}
			int rowIndex = Math.max(0, eventData.getSampleCount() - 1);
			rowIndex = Math.min(rowIndex, dataSetRows.size() - 1);
			
			// Scan the rows for the spot where the event's time fits
			for (;;) {				
				final List<Object> currentRow = dataSetRows.get(rowIndex);
				final DateTime rowTimestamp = (DateTime) currentRow.get(0);
				final DateTime eventTimestamp = eventData.getEventTimeStamp();
				final int result = DateTimeComparator.getInstance().compare(eventTimestamp, rowTimestamp);

				// if the event is before this row
				if (result == -1) {
					// insert the event into it's correct spot and break
					final List<Object> newRow = new ArrayList<Object>();
					newRow.add(eventTimestamp);
					newRow.add(eventData);
					dataSetRows.add(rowIndex, newRow);
					break;
				}
				else if (result == 0) {
					// times are equal, just add the event to this spot
					currentRow.add(eventData);
					break;
				}
				else if (dataSetRows.size() > rowIndex + 1) {
					rowIndex++;
					continue;
				}
				else {
					// we have reached the end of the list
					final List<Object> newRow = new ArrayList<Object>();
					newRow.add(eventTimestamp);
					newRow.add(eventData);
					// Later than every row: the event gets a new row appended after the last one.
					dataSetRows.add(++rowIndex, newRow);
					break;
				}
			}
		}
        
		// Return the data set list
		return dataSetRows;	
    }

	/**
	 * Gets the list of calibrations collected during the readout.
	 *
	 * @return a non-null list of calibrations.
	 */
	public List<PhCalibration> getCalibrations() {
		return calibrations;
	}

	public boolean isGatewayLogger() {
		return gatewayLogger;
	}
	
	public void setGatewayLogger(boolean value) {
		this.gatewayLogger = value;
	}
}
