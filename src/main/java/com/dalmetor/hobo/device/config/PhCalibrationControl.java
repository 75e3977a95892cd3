/*
 * Declares the START, STOP and CANCEL control values for pH calibration.
 */
package com.dalmetor.hobo.device.config;

public enum PhCalibrationControl {
    START,
    STOP,
    CANCEL
}
