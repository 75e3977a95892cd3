package com.dalmetor.hobo.connected;

/**
 * Callback for an asynchronous response to starting and stopping the logger
 *
 */
public interface StartStopLoggerResponse {

    /**
     * This method is called when the callback is triggered
     *
     * @param success flag for if the command was successful
     */
    void onCommandCompleted(boolean success);

}
