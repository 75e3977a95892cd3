/*
 * Builds the request that controls a pH calibration and keeps the chosen control value. The caller
 * can later read that value through getCalibrationControlType to tell which action a response
 * belongs to. The request is fixed at construction from that value, and the response is stored as
 * given and never parsed here.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.device.config.PhCalibrationControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandControlPhCal implements OnsetCommand {
    private static final Logger LOG = LoggerFactory.getLogger(CommandControlPhCal.class);
    private final CommandType commandType = CommandType.CONTROLPHCALIBRATION;
    private final byte[] commandRequestBytes;
    private final PhCalibrationControl calibrationControl;
    private byte[] commandResponseBytes;

    public CommandControlPhCal(PhCalibrationControl calibrationControl) {
        this.calibrationControl = calibrationControl;
        this.commandRequestBytes = buildRequestCommand(calibrationControl);
    }

    @Override
    public CommandType getCommandType() {
        return this.commandType;
    }

    public PhCalibrationControl getCalibrationControlType() {
        return this.calibrationControl;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(PhCalibrationControl calControl) {
        // Only bytes 0 to 5 are written, so bytes 6 to 10 of the 11-byte packet stay 0.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01; //packet version
        commandBytes[1] = (byte) 0x01; //packet number
        commandBytes[2] = (byte) 0x03; //length
        commandBytes[3] = (byte) 0x05; //checksum
        commandBytes[4] = (byte) 0x25; //command id
        // A null control throws NullPointerException here, because Java cannot switch on a null
        // enum.
        switch (calControl) {
            case STOP:
                commandBytes[5] = (byte) 0x01;
                break;
            case CANCEL:
                commandBytes[5] = (byte) 0x02;
                break;
            // Any control value other than STOP or CANCEL maps to 0x00, so every further constant
            // of the enum also gets that byte.
            default:
                commandBytes[5] = (byte) 0x00;
                break;
        }
        return commandBytes;
    }

}
