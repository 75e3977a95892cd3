package com.dalmetor.hobo.device.config;

import com.dalmetor.hobo.commands.OnsetCommand;

/**
 * Receives a logger update's progress: each next command, then one final result.
 */
public interface LoggerUpdateListener {

	/**
	 * Presents the next step of an update.
	 * 
	 * @param nextStep The next command
	 */
	public void onNextStep(OnsetCommand.CommandType nextStep);
	
	/** Called when the update has finished or terminated. */
	public void onUpdateComplete(boolean success);
}
