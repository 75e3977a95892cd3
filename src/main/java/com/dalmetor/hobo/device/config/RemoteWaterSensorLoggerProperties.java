/*
 * Holds a remote water sensor's model, firmware revision, serial number, pressure coefficients and
 * calibration time, and carries them between Android components as a Parcelable. The parcel
 * constructor and writeToParcel must handle the fields in the same order. The model number also
 * drives the display helpers. Models 1 to 4 are known, and any other value yields "00",
 * "Undefined" or 0.
 */
package com.dalmetor.hobo.device.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.ValueUnits;

import java.util.Arrays;

public class RemoteWaterSensorLoggerProperties implements Parcelable {
    /**
     * Android requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<RemoteWaterSensorLoggerProperties> CREATOR = new Creator<RemoteWaterSensorLoggerProperties>() {
        @Override
        public RemoteWaterSensorLoggerProperties createFromParcel(Parcel source) {
            return new RemoteWaterSensorLoggerProperties(source);
        }

        @Override
        public RemoteWaterSensorLoggerProperties[] newArray(int size) {
            return new RemoteWaterSensorLoggerProperties[size];
        }
    };
    private short modelNumber;
    private short firmwareRevision;
    private int serialNumber;
    private float[] pressureCoefficients;
    private int calibrationTime;

    /**
     * Reads must follow writeToParcel's order exactly; the shorts travel as ints and are narrowed
     * back here.
     */
    private RemoteWaterSensorLoggerProperties(Parcel in) {
        modelNumber = (short) in.readInt();
        firmwareRevision = (short) in.readInt();
        serialNumber = in.readInt();
        pressureCoefficients = in.createFloatArray();
        calibrationTime = in.readInt();
    }

    public RemoteWaterSensorLoggerProperties(RemoteWaterSensorLoggerProperties src) {
        modelNumber = src.modelNumber;
        firmwareRevision = src.firmwareRevision;
        serialNumber = src.serialNumber;
        // The coefficient array is duplicated so that edits to the copy leave the source
        // unchanged.
        pressureCoefficients = Arrays.copyOf(src.pressureCoefficients, src.pressureCoefficients.length);
        calibrationTime = src.calibrationTime;
    }

    public RemoteWaterSensorLoggerProperties() {
        // Starting with an empty array rather than null lets the copy constructor and length
        // checks work on a fresh instance.
        pressureCoefficients = new float[0];
    }

    public short getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(short modelNumber) {
        this.modelNumber = modelNumber;
    }

    public short getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(short firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the internal array itself, so a caller that edits it changes this object.
     */
    public float[] getPressureCoefficients() {
        return pressureCoefficients;
    }

    public void setPressureCoefficients(float[] pressureCoefficients) {
        this.pressureCoefficients = pressureCoefficients;
    }

    public int getCalibrationTime() {
        return calibrationTime;
    }

    public void setCalibrationTime(int calibrationTime) {
        this.calibrationTime = calibrationTime;
    }

    /**
     * Zero-pads known models, so model 3 gives "03", while an unknown model such as 7 keeps "00".
     */
    public String getPID() {
        String pid = "00";

        switch (modelNumber) {
            case 1:
            case 2:
            case 3:
            case 4:
                pid = String.format("%02d", modelNumber);
                break;
        }

        return pid;
    }

    public String getSensorRange() {
        String sensorRange = "Undefined";

        switch (modelNumber) {
            case 1:
                sensorRange = "9m (30ft)";
                break;

            case 2:
                sensorRange = "30m (100ft)";
                break;

            case 3:
                sensorRange = "76m (250ft)";
                break;

            case 4:
                sensorRange = "4m (13ft)";
                break;
        }

        return sensorRange;
    }

    /**
     * Returns the SI figure only when units is SI; any other value, including null, gets the
     * second figure. For example, model 2 gives 33.6 for SI and 110 otherwise.
     */
    public double getSensorRangeValue(ValueUnits units) {
        double range = 0;

        switch (modelNumber) {
            case 1:
                range = (units == ValueUnits.SI) ? 12 : 40;
                break;

            case 2:
                range = (units == ValueUnits.SI) ? 33.6 : 110;
                break;

            case 3:
                range = (units == ValueUnits.SI) ? 79.5 : 260;
                break;

            case 4:
                range = (units == ValueUnits.SI) ? 7 : 23;
                break;
        }

        return range;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the parcel constructor's reads.
        dest.writeInt(modelNumber);
        dest.writeInt(firmwareRevision);
        dest.writeInt(serialNumber);
        dest.writeFloatArray(pressureCoefficients);
        dest.writeInt(calibrationTime);
    }
}
