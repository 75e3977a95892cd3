/*
 * Holds one logging interval, meaning its time between samples and its sample count, as a
 * Gson-serialisable Parcelable. It also estimates how many more samples fit in a logger's memory,
 * given all the logger's intervals and its enabled sensors.
 */
package com.dalmetor.hobo.device.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;

/** Represents a logging interval, which contains the time interval between samples and the number of samples to be taken. */
public class LoggingInterval implements Parcelable {
	
	@Expose private int loggingInterval;
	@Expose private int numberOfSamples;
	
	public LoggingInterval() {}
	
	public LoggingInterval(int timeInterval) {
		this.loggingInterval = timeInterval;
	}
	
	public LoggingInterval(int timeInterval, int numberOfSamples) {
		this.loggingInterval = timeInterval;
		this.numberOfSamples = numberOfSamples;
	}
	
	public void setLoggingInterval(int theInterval) {
		this.loggingInterval = theInterval; 
	}
	
	public int getLoggingInterval() {
		return this.loggingInterval;
	}
	
	public void setNumberOfSamples(int theNumber) {
		this.numberOfSamples = theNumber;
	}
	
	public int getNumberOfSamples() {
		return this.numberOfSamples;
	}
	
	/**
	 * Returns a new instance with the same two values, so edits to the copy leave this one
	 * unchanged.
	 */
	public LoggingInterval copyOf() {
		LoggingInterval theLoggingInterval = new LoggingInterval();
		theLoggingInterval.setLoggingInterval(loggingInterval);
		theLoggingInterval.setNumberOfSamples(numberOfSamples);
		
		return theLoggingInterval;
	}
	
	/**
	 * Remaining capacity is free bits divided by bits per sample, e.g. 1000 bytes give 8000 bits;
	 * enabled 16-bit and 16-bit sensors take 32 bits per sample; intervals holding 100 and 50
	 * samples use 4800 bits, leaving 3200 / 32 = 100 samples.
	 */
	public int calculateMaximumSamplesForMultipleLoggingIntervals(LoggerLaunchProperties loggerLaunchProperties, DeviceSensorManager deviceSensorManager, int availableBytes) {
		
		/////////////////
		// Get the current number of samples being used by all of the logging intervals
		/////////////////
		
		int currentNumberOfSamplesBeingUsed = 0;
		for (LoggingInterval intervalToCheck : loggerLaunchProperties.getLoggingIntervals()) 
		{
			currentNumberOfSamplesBeingUsed += intervalToCheck.getNumberOfSamples();
		}
					
		/////////////////
		// Calculate how many bits all of the sensors consume per sample
		/////////////////
		int numberOfBitsUsedPerSample = 0;
		// Sensors are looked up by the logger's serial number.
		for (Sensor sensor : deviceSensorManager.getSensorList(loggerLaunchProperties.getSerialNumber()))
		{
			// only count sensors that are enabled...
			if (sensor.isSensorEnabled())
			{
				numberOfBitsUsedPerSample += sensor.getSensorBitSize();
			}
		}
		
		int theNumberOfSamples = 0;
		// No enabled sensors gives 0 instead of dividing by zero.
		if (numberOfBitsUsedPerSample == 0)
		{
			theNumberOfSamples = 0;
		}
		else
		{
			int numberOfBitsCurrentlyUsed = currentNumberOfSamplesBeingUsed * numberOfBitsUsedPerSample;
			int totalNumberOfBits = availableBytes * 8;
			int availableNumberOfBitsLeft = totalNumberOfBits - numberOfBitsCurrentlyUsed;
			// Integer division drops a partial sample, and if the used bits exceed the total, the
			// result comes out negative.
			theNumberOfSamples = availableNumberOfBitsLeft / numberOfBitsUsedPerSample;
		}

		return theNumberOfSamples;
	}
	
	///////////////////
	//////Parcelable//
	/////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int value) {
		// Written in the same order the Parcel constructor reads them; the int parameter is not
		// used.
		dest.writeInt(this.loggingInterval);
		dest.writeInt(this.numberOfSamples);
	}
	
	public static final Parcelable.Creator<LoggingInterval> CREATOR= new Parcelable.Creator<LoggingInterval>() {
		@Override
		public LoggingInterval createFromParcel(Parcel source) {
			return new LoggingInterval(source);
		}

		@Override
		public LoggingInterval[] newArray(int size) {
			return new LoggingInterval[size];
		}
	};
	
	private LoggingInterval(Parcel in) {
		this.loggingInterval = in.readInt();
		this.numberOfSamples = in.readInt();
	}	
}
