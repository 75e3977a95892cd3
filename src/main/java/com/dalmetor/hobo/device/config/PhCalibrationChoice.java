/*
 * Names each calibration sequence and the buffer that ends it, which the fragment uses to label
 * the button Save on the last step.
 */
package com.dalmetor.hobo.device.config;

public enum PhCalibrationChoice {
    PH_7_4(PhCalibrationBuffer.PH4),
    PH_7_4_10(PhCalibrationBuffer.PH10),
    PH_7_10(PhCalibrationBuffer.PH10);

    private final PhCalibrationBuffer lastBuffer;

    private PhCalibrationChoice(PhCalibrationBuffer lastBuffer) {
        this.lastBuffer = lastBuffer;
    }

    public PhCalibrationBuffer lastBuffer() {
        return lastBuffer;
    }

}
