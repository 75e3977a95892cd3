/*
 * Holds one logger status snapshot in plain fields filled through setters, and derives answers
 * from them. Memory use comes from the dtfp counter and the model's memory size. Button, battery
 * and per-channel alarm flags are bits of the eventSTAT_SBCDbits word, and the logging, delaying,
 * waiting and just-powered flags decide the state queries. getLoggerStatus joins those queries
 * into one localised string, so every field it reads should be set before it is called.
 */
package com.dalmetor.hobo;

import android.content.Context;

import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.PhCalibration;

public class LoggerStatus {
	/**
	 * Memory position counter: plus one, divided by the model's memory size, it gives the fraction
	 * used. Zero means full in isFull, and the button-wait checks compare it with a start-of-data
	 * offset.
	 */
	private int dtfp;
	private int memorySize;
	private int intervalTime;
	private int delayTime;
	private boolean wrapped;
	private int blockCount;
	private int blockSize;
	private boolean justPowered;
	private boolean logging, delaying, waiting;
	private boolean notReadout;
	private boolean dtfpOnNybble;
	private boolean alarmChirpOn;
	private boolean usbPowered;
    private int eventSTATbits;
    /**
     * Status bit word read by the button, calibration button, battery and alarm checks: masks
     * 0x010, 0x200 and 0x020, and bits 24, 26, 28 and 30.
     */
    private int eventSTAT_SBCDbits;
    private int eventFIREbits;
    private int eventFIRE_SBCDbits;
	private PhCalibration phCalibration;

	public int getMemorySize() {
		return memorySize;
	}
	public void setMemorySize(int memorySize) {
		this.memorySize = memorySize;
	}
	public int getDtfp() {
		return dtfp;
	}
	public void setDtfp(
			int dtfp) {
		this.dtfp = dtfp;
	}
	public int getIntervalTime() {
		return intervalTime;
	}
	public void setIntervalTime(
			int intervalTime) {
		this.intervalTime = intervalTime;
	}
	public int getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	public boolean isWrapped() {
		return wrapped;
	}
	public void setWrapped(
			boolean wrapped) {
		this.wrapped = wrapped;
	}
	public int getBlockCount() {
		return blockCount;
	}
	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}
	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	public boolean isJustPowered() {
		return justPowered;
	}
	public void setJustPowered(
			boolean justPowered) {
		this.justPowered = justPowered;
	}
	public boolean isLogging() {
		return logging;
	}
	public void setLogging(boolean logging) {
		this.logging = logging;
	}
	public boolean isDelaying() {
		return delaying;
	}
	public void setDelaying(boolean delaying) {
		this.delaying = delaying;
	}
	public boolean isWaiting() {
		return waiting;
	}
	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}
	public boolean isNotReadout() {
		return notReadout;
	}
	public void setNotReadout(
			boolean notReadout) {
		this.notReadout = notReadout;
	}
	public boolean isDtfpOnNybble() {
		return dtfpOnNybble;
	}
	public void setDtfpOnNybble(
			boolean dtfpOnNybble) {
		this.dtfpOnNybble = dtfpOnNybble;
	}
	public boolean isAlarmChirpOn() {
		return alarmChirpOn;
	}
	public void setAlarmChirpOn(
			boolean alarmChirpOn) {
		this.alarmChirpOn = alarmChirpOn;
	}
	public boolean isUsbPowered() {
		return usbPowered;
	}
	public void setUsbPowered(
			boolean usbPowered) {
		this.usbPowered = usbPowered;
	}
	public int getEventSTATbits() {
		return eventSTATbits;
	}
	public void setEventSTATbits(
			int eventSTATbits) {
		this.eventSTATbits = eventSTATbits;
	}
	public int getEventSTAT_SBCDbits() {
		return eventSTAT_SBCDbits;
	}
	public void setEventSTAT_SBDCbits( int eventSTAT_SBCDbits) {
		this.eventSTAT_SBCDbits = eventSTAT_SBCDbits;
	}
	public int getEventFIREbits() {
		return eventFIREbits;
	}
	public void setEventFIREbits(int eventFIREbits) {
		this.eventFIREbits = eventFIREbits;
	}
	public int getEventFIRE_SBCDbits() {
		return eventFIRE_SBCDbits;
	}
	public void setEventFIRE_SBDCbits(int eventFIRE_SBCDbits) {
		this.eventFIRE_SBCDbits = eventFIRE_SBCDbits;
	}

	/**
	 * The memory size comes from OnsetUtil by model number, not from the memorySize field. Wrapped
	 * or full memory gives 100; otherwise the result is dtfp plus one over that size, rounded to a
	 * whole percent.
	 */
	public int getMemoryUsedAsPercentage(String modelNumber) {
    	double used = 0.0;
    	int memSize = OnsetUtil.getMemorySize(modelNumber);
    	if (wrapped) {
    		// wrapped memory is completely used
    		used = 1.0d;
    	} else {
    		if (isFull()) {
    			used = 1.0d;
    		} else {
    			// Example: dtfp 1023 and a size of 4096 give 1024 / 4096 = 0.25, which is returned
    			// as 25.
    			used = (double)(this.dtfp + 1) / (double)memSize;
    		}
    	}
    	return (int)Math.round(used * 100);
	}
	public boolean isButtonDown() {
		if (0 != (eventSTAT_SBCDbits & 0x010))
			return true;
		else
			return false;
	};
	public boolean isCalButtonDown() {
		if (0 != (eventSTAT_SBCDbits & 0x200))
			return true;
		else
			return false;
	};
	public boolean isBatteryBad() {
		if (0 != (eventSTAT_SBCDbits & 0x020))
			return true;
		else
			return false;
	};
	/**
	 * Only channels 1 to 4 have an alarm bit (bits 24, 26, 28 and 30). Any other channel gets bit
	 * number zero and returns false.
	 */
	public boolean isAlarmTripped( int channelNumber) {
		final short alarmBit = 
				(channelNumber == 1) ? 0x0018 :
				(channelNumber == 2) ? 0x001A :
				(channelNumber == 3) ? 0x001C :
				(channelNumber == 4) ? 0x001E : (short)0;

		// alarmBit is a shift count, not a mask: channel 2 shifts the word right by 26 and tests
		// the lowest bit, and a zero count short-circuits to false.
		return (0 != alarmBit) && (0x0001 == ((eventSTAT_SBCDbits >> alarmBit) & 0x0001));
	}
	public boolean isConfigured() {
	    return (logging || delaying || waiting);
	}
	public boolean isFull() {
    	// A zero dtfp alone is not enough: it counts as full only with a non-zero interval and the
    	// nybble flag clear, and then the percentage reports 100.
    	return (0 == dtfp) && (0 != intervalTime) && (!dtfpOnNybble);
	}
	public boolean isWaitingButtonStart(int startOfData, Model model) {
	    // Models that cannot restart by button treat any waiting as awaiting start; other models
	    // count it only while dtfp still equals startOfData. With restart allowed, this check and
	    // isWaitingButtonRestart exclude each other, and a dtfp below startOfData matches neither.
	    return waiting && (!model.allowsButtonRestart() || dtfp == startOfData);
	}
	public boolean isWaitingButtonRestart(int startOfData, Model model) {
		return model.allowsButtonRestart() && waiting && dtfp > startOfData;
	}
	public boolean isStoppedWithNoRestart() {
		return !waiting && !logging && !delaying;
	}
	/**
	 * True for a just-powered logger even if its logging flag is set.
	 */
	public boolean isStopped() {
	    return !isConfigured() || isJustPowered();
	}
	public boolean isReadOut() {
		return !notReadout && !justPowered;
	}
	/**
	 * Builds the text in order: the configured label, then one state branch, then the wrapped
	 * label. Logging appends to the configured label, while the delaying, waiting, stopped and
	 * power-reset branches replace it. Example: logging and wrapped give the configured, logging
	 * and wrapped labels joined by commas. Both waiting checks get a fixed start-of-data offset of
	 * 4096.
	 */
	public String getLoggerStatus(Context ctx, Model model) {
		String value = ctx.getString(R.string.empty);
		
		if (isConfigured()) { 
			value = ctx.getString(R.string.configured);
		}

		if (isLogging()) {
			if (value.length() > 0) {
				value = value + ", ";					
			}
			value = value + ctx.getString(R.string.status_logging);
		} else if (isDelaying()) {
			value = ctx.getString(R.string.status_awaiting_delayed);
		} else if (isWaitingButtonStart(4096, model)) {
			value = ctx.getString(R.string.status_awaiting_button_start);
		} else if (isWaitingButtonRestart(4096, model)) {
			value = ctx.getString(R.string.status_awaiting_button_restart);
		} else if (isStopped()) {
			if (isJustPowered()) {
				value = ctx.getString(R.string.status_power_reset);
			} else {
				value = ctx.getString(R.string.stopped);
			}
		}
		
		if (wrapped) {
			if (value.length() > 0) {
				value = value + ", ";					
			}
			value = value + ctx.getString(R.string.status_wrapped);
		}
		
		return value;
	}
	public void setPhCalibration(PhCalibration phCalibration) {
		this.phCalibration = phCalibration;
	}
	public PhCalibration getPhCalibration() {
		return phCalibration;
	}
}
