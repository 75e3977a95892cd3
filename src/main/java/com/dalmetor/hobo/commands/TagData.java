/*
 * Carries the values for one tag as plain mutable state, with one getter and setter pair per
 * field. Nothing here computes, checks or copies anything, so each int starts at 0 and the byte
 * array at null until a caller sets it.
 */
package com.dalmetor.hobo.commands;

public class TagData {
	
	private int locationInFile;
	private int instance;
	private int tagID;
	private int tagLength;
	private int nextTagAddress;
	/**
	 * setTagRawData keeps the caller's array and getTagRawData returns that same reference, so
	 * edits made through either one are seen by every holder of this object.
	 */
	private byte[] tagRawData;
	private int timeValue;
	private int dataValue;
	private int nextDataBit;
	private int loggingIntervalSeconds;
	private int numberOfSamples;


	
	public int getLocationInFile() {
		return locationInFile;
	}

	/**
	 * No setter validates its argument, so negative or out-of-range numbers are stored exactly as
	 * passed.
	 */
	public void setLocationInFile(int locationInFile) {
		this.locationInFile = locationInFile;
	}

	public int getInstance() {
		return instance;
	}

	public void setInstance(int instance) {
		this.instance = instance;
	}
	
	public int getTagID() {
		return tagID;
	}

	public void setTagID(int tagID) {
		this.tagID = tagID;
	}

	public int getTagLength() {
		return tagLength;
	}

	public void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	
	public int getNextTagAddress() {
		return nextTagAddress;
	}

	public void setNextTagAddress(int nextTagAddress) {
		this.nextTagAddress = nextTagAddress;
	}

	public byte[] getTagRawData() {
		return tagRawData;
	}

	public void setTagRawData(byte[] tagRawData) {
		this.tagRawData = tagRawData;
	}

	public int getTimeValue() {
		return timeValue;
	}

	public void setTimeValue(int timeValue) {
		this.timeValue = timeValue;
	}

	public int getDataValue() {
		return dataValue;
	}

	public void setDataValue(int dataValue) {
		this.dataValue = dataValue;
	}

	public int getNextDataBit() {
		return nextDataBit;
	}

	public void setNextDataBit(int nextDataBit) {
		this.nextDataBit = nextDataBit;
	}

	public int getLoggingIntervalSeconds() {
		return loggingIntervalSeconds;
	}

	public void setLoggingIntervalSeconds(int loggingIntervalSeconds) {
		this.loggingIntervalSeconds = loggingIntervalSeconds;
	}

	public int getNumberOfSamples() {
		return numberOfSamples;
	}

	public void setNumberOfSamples(int numberOfSamples) {
		this.numberOfSamples = numberOfSamples;
	}

	
}
