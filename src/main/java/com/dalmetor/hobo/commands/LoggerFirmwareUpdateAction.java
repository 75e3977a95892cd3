package com.dalmetor.hobo.commands;

/**
 * A logger firmware update procedure, run as a sequence of commands.
 */
public interface LoggerFirmwareUpdateAction {

    /**
     * Used for percent calculation of the update steps.
     *
     * @return Fraction of the Firmware Update procedure completed.
     */
    double getPercentComplete();

    /**
     * Loads the firmware files and builds the update commands.
     *
     * @return true if the initialization completed, false if there was an error
     */
    boolean initialize();

    /**
     * Used to cancel out of the upload process.
     */
    void cancel();

    /**
     * Retrieves whatever has been prepared as the next command.
     *
     * @return the next command to be sent to the device
     */
    OnsetCommandWithCharacteristic getNextCommand();

}
