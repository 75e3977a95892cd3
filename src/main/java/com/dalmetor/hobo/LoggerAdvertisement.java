/*
 * Describes a logger's advertisement, created only through a fluent builder whose fields are
 * snapshotted when build() runs. The superclass receives the name, serial, model, status byte,
 * lock flag, scaled RSSI and DFU flag. The logger-specific flags and sensor values are read back
 * from the stored builder copy. getStatus turns the four low status flags into a localized status
 * text.
 */
package com.dalmetor.hobo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LoggerAdvertisement extends Advertisement {

    /**
     * Private clone taken at build time, so setter calls made on the original builder after
     * build() do not change this advertisement.
     */
    private final LoggerAdvertisementBuilder builder;

    public static LoggerAdvertisementBuilder newBuilder() {
        return new LoggerAdvertisementBuilder();
    }

    private LoggerAdvertisement(LoggerAdvertisementBuilder builder) {
        super(builder.deviceName, builder.deviceSerial, builder.deviceModel, builder.statusByte,
            builder.isDeviceLocked, builder.scaledRSSI, builder.isDFUDevice);
        this.builder = builder;
    }

    @Override
    public AdvertisementType type() {
        return AdvertisementType.LOGGER;
    }

    @Override
    public String getStatus(Context context) {
        // Text is built in two stages: a "configured" prefix when any of flags 1 to 3 is set, then
        // exactly one state label chosen by priority.
        boolean isConfigured = false;
        String status = "";

        boolean isJustPowered = OnsetUtil.isBitSet(builder.statusByte, 0);
        boolean isLogging = OnsetUtil.isBitSet(builder.statusByte, 1);
        boolean isDelaying = OnsetUtil.isBitSet(builder.statusByte, 2);
        boolean isWaiting = OnsetUtil.isBitSet(builder.statusByte, 3);
        if (isLogging || isDelaying || isWaiting) {
            isConfigured = true;
        }

        // Only the logging branch keeps the prefix; the others assign status outright. For
        // example, flags 1 and 2 both set give "configured, logging", while flag 2 alone gives
        // just the delayed-start label.
        if (isConfigured) {
            status = context.getString(R.string.configured);
        }
        if (isLogging) {
            if (status.length() > 0) {
                status = status + ", ";
            }
            status = status + context.getString(R.string.status_logging);
        } else if (isDelaying) {
            status = context.getString(R.string.status_awaiting_delayed);
        } else if (isWaiting) {
            status = context.getString(R.string.status_awaiting_button_start);
        } else if (isJustPowered) {
            status = context.getString(R.string.status_power_reset);
        } else {
            status = context.getString(R.string.stopped);
        }
        return status;
    }

    public boolean isReadOut() {
        return builder.isReadOut;
    }

    /**
     * Returns the list copied in sensorValues(), or null if that setter was never called.
     */
    public List<Number> getSensorValues() {
        return builder.sensorValues;
    }

    public boolean isDeviceAlarming() {
        return builder.isDeviceAlarming;
    }

    public boolean isPickMe() {
        return builder.pickMe;
    }

    public boolean isUsbPowered() { return builder.isUsbPowered; }

    public boolean isUsbConnected() { return builder.isUsbConnected; }

    /**
     * Implements Cloneable so that build() can hand the advertisement a copy of itself; every
     * setter returns this for chaining.
     */
    public static final class LoggerAdvertisementBuilder implements Cloneable {

        private String deviceName;
        private String deviceSerial;
        private String deviceModel;
        private byte statusByte;
        private boolean isDeviceAlarming;
        private boolean pickMe;
        private boolean isDFUDevice;
        private boolean isDeviceLocked;
        private boolean isReadOut;
        private boolean isUsbPowered;
        private boolean isUsbConnected;
        private int scaledRSSI;
        private List<Number> sensorValues;

        private LoggerAdvertisementBuilder() {
        }

        public LoggerAdvertisementBuilder name(String name) {
            this.deviceName = name;
            return this;
        }

        public LoggerAdvertisementBuilder serial(String serial) {
            this.deviceSerial = serial;
            return this;
        }

        public LoggerAdvertisementBuilder model(String model) {
            this.deviceModel = model;
            return this;
        }

        public LoggerAdvertisementBuilder status(byte status) {
            this.statusByte = status;
            return this;
        }

        public LoggerAdvertisementBuilder alarming(boolean isDeviceAlarming) {
            this.isDeviceAlarming = isDeviceAlarming;
            return this;
        }

        public LoggerAdvertisementBuilder pickMe(boolean pickMe) {
            this.pickMe = pickMe;
            return this;
        }

        public LoggerAdvertisementBuilder locked(boolean isDeviceLocked) {
            this.isDeviceLocked = isDeviceLocked;
            return this;
        }

        public LoggerAdvertisementBuilder readOut(boolean isReadOut) {
            this.isReadOut = isReadOut;
            return this;
        }

        public LoggerAdvertisementBuilder sensorValues(List<Number> sensorValues) {
            // The caller's list is copied, so later changes to it do not reach the builder; a null
            // argument throws here.
            this.sensorValues = new ArrayList<>(sensorValues);
            return this;
        }

        public LoggerAdvertisementBuilder rssi(int scaledRSSI) {
            this.scaledRSSI = scaledRSSI;
            return this;
        }

        public LoggerAdvertisementBuilder usbPowered(boolean isUsbPowered) {
            this.isUsbPowered = isUsbPowered;
            return this;
        }

        public LoggerAdvertisementBuilder usbConnected(boolean isUsbConnected) {
            this.isUsbConnected = isUsbConnected;
            return this;
        }

        public LoggerAdvertisementBuilder isDFUDevice(boolean isDFUDevice) {
            this.isDFUDevice = isDFUDevice;
            return this;
        }

        /**
         * clone() is shallow, so the built advertisement shares the sensor list object with this
         * builder until sensorValues() is called again and assigns a new list.
         */
        public LoggerAdvertisement build() {
            try {
                return new LoggerAdvertisement((LoggerAdvertisementBuilder) clone());
            } catch (CloneNotSupportedException e) {
                // Unreachable in practice because this class implements Cloneable; wrapping the
                // checked exception keeps build() free of a throws clause.
                throw new AssertionError("LoggerAdvertisementBuilder is cloneable", e);
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

}
