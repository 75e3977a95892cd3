/*
 * Holds a pH calibration (slope, offset, date and the mV/temperature/pH readings behind it), built
 * through Builder or rebuilt from a Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order, and each reading travels as three floats. calibrateMilliVolts applies slope
 * and offset to a raw millivolt value, and the static parsers turn two-byte big-endian fields into
 * slope and offset.
 */
package com.dalmetor.hobo.device.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.OnsetUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import java8.util.Comparators;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;

public class PhCalibration implements Parcelable{
    private final double slope;
    private final double offset;
    private final DateTime calibrationDate;
    private final List<CalibrationReading> calibrationReadings;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double slope;
        private double offset;
        private DateTime calibrationDate;
        private List<PhCalibration.CalibrationReading> calibrationReadings;

        private Builder() {
            // Unset builders yield OnsetUtil.REFERENCE_DATE and an empty mutable list rather than
            // nulls; slope and offset default to 0.0.
            calibrationDate  = OnsetUtil.REFERENCE_DATE;
            calibrationReadings = Lists.newArrayList();
        }

        public Builder slope(double slope) {
            this.slope = slope;
            return this;
        }

        public Builder offset(double offset) {
            this.offset = offset;
            return this;
        }

        public Builder calibrationDate(DateTime calibrationDate) {
            this.calibrationDate = calibrationDate;
            return this;
        }

        public Builder addCalibrationReading(PhCalibration.CalibrationReading calibrationReading) {
            this.calibrationReadings.add(calibrationReading);
            return this;
        }

        /**
         * Stores the caller's list itself, so later addCalibrationReading calls append to that
         * list, and build hands the same list to the instance.
         */
        public Builder calibrationReadings(List<PhCalibration.CalibrationReading> calibrationReadings) {
            this.calibrationReadings = calibrationReadings;
            return this;
        }

        public PhCalibration build() {return new PhCalibration(slope, offset, calibrationDate, calibrationReadings);}
    }

    public static final Parcelable.Creator<PhCalibration> CREATOR = new Creator<PhCalibration>() {
        @Override
        public PhCalibration createFromParcel(Parcel source) {
            return new PhCalibration(source);
        }

        @Override
        public PhCalibration[] newArray(int size) {
            return new PhCalibration[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes: slope, offset, serialized date, count,
     * then the readings.
     */
    private PhCalibration(Parcel in) {
        slope = in.readDouble();
        offset = in.readDouble();
        calibrationDate = (DateTime) in.readSerializable();
        calibrationReadings = Lists.newArrayList();

        int calibrationCount = in.readInt();
        // Each reading is read back as mV, temperature, pH, the order writeToParcel uses.
        for (int i = 0; i < calibrationCount; i++) {
            float mVReading =  in.readFloat();
            float tempReading = in.readFloat();
            float pHReading = in.readFloat();
            calibrationReadings.add(new CalibrationReading(mVReading, tempReading, pHReading));
        }
    }

    private PhCalibration(double slope, double offset, DateTime calibrationDate,
            List<CalibrationReading> calibrationReadings) {
        this.slope = slope;
        this.offset = offset;
        this.calibrationDate = calibrationDate;
        this.calibrationReadings = calibrationReadings;
    }

    public double getSlope() {
        return slope;
    }

    public double getOffset() {
        return offset;
    }

    public DateTime getCalibrationDate() {
        return calibrationDate;
    }

    /**
     * Builds a new list on each call: readings whose pH is exactly 0 are dropped and the rest are
     * sorted by ascending pH; the stored list is left as it was.
     */
    public List<CalibrationReading> getCalibrationReadings() {
        return StreamSupport.stream(calibrationReadings)
               .filter((CalibrationReading r) -> r.getpHReading() != 0)
               .sorted(Comparators.comparing(CalibrationReading::getpHReading))
               .collect(Collectors.toList());
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(slope);
        dest.writeDouble(offset);
        dest.writeSerializable(calibrationDate);
        dest.writeInt(calibrationReadings.size());

        // Writes every stored reading, including those with pH 0 that getCalibrationReadings
        // hides.
        for (CalibrationReading reading : calibrationReadings ) {
            dest.writeFloat(reading.getmVReading());
            dest.writeFloat(reading.getTempReading());
            dest.writeFloat(reading.getpHReading());
        }
    }

    public static class CalibrationReading {

        private final float mVReading;
        private final float tempReading;
        private final float pHReading;

        public CalibrationReading(float millivolt, float temperature, float pH) {
            mVReading = millivolt;
            tempReading = temperature;
            pHReading = pH;
        }

        public float getmVReading() {
            return mVReading;
        }

        public float getTempReading() {
            return tempReading;
        }

        public float getpHReading() {
            return pHReading;
        }

        @Override
        public String toString() {
            return "CalibrationReading{" +
                    "mVReading=" + mVReading +
                    ", tempReading=" + tempReading +
                    ", pHReading=" + pHReading +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PhCalibration{" +
                "slope=" + slope +
                ", offset=" + offset +
                ", calibrationDate=" + calibrationDate +
                ", calibrationReadings=" + calibrationReadings +
                '}';
    }

    public double calibrateMilliVolts(double milliVolts) {
        // Simplifies to (mV - offset) * 100 / slope; e.g. slope 50, offset 10, mV 110 gives 100 *
        // 10000 / 5000 = 200. A slope of 0 gives Infinity or NaN, not an exception.
        return  ((-1 * offset) + milliVolts) * 10000 / (slope * 100);
    }

    public static double parseSlope(byte[] slopeBytes) {
        // Only the first two bytes are read, as a signed big-endian short, and extra bytes are
        // ignored; fewer than two throws BufferUnderflowException. Example: 0x17 0x70 is 6000,
        // giving 60.0.
        short rawSlope = ByteBuffer.wrap(slopeBytes).order(ByteOrder.BIG_ENDIAN).getShort();
        return  rawSlope / 100d;
    }

    public static double parseOffset(byte[] offsetBytes) {
        // The raw value is scaled by 1/1000 and negated, so raw 250 gives -0.25 and raw -200 gives
        // 0.2.
        short rawOffset = ByteBuffer.wrap(offsetBytes).order(ByteOrder.BIG_ENDIAN).getShort();
        return  (( (double) rawOffset / 1000d) * -1);
    }


}
