/*
 * Describes a gateway found by scanning, built with a fluent builder that is copied on build, so
 * later changes to the builder leave a built advertisement as it was. Device fields go to the
 * Advertisement base class. The configured and network states stay on the copied builder and are
 * read back through accessors. The nested enums turn a status byte into those states and map each
 * state to display resources, and getStatus shows the text for the configured state.
 */
package com.dalmetor.hobo;

import android.content.Context;

import static com.dalmetor.hobo.OnsetUtil.isBitSet;

public class GatewayAdvertisement extends Advertisement {

    /**
     * Holds the copy made in build(), not the builder instance the caller keeps; both state
     * accessors read from it.
     */
    private final GatewayAdvertisementBuilder builder;

    public static GatewayAdvertisementBuilder newBuilder() {
        return new GatewayAdvertisementBuilder();
    }

    private GatewayAdvertisement(GatewayAdvertisementBuilder builder) {
        super(builder.deviceName, builder.deviceSerial, builder.deviceModel, builder.statusByte,
                builder.isDeviceLocked, builder.scaledRSSI, builder.isDFUDevice);
        this.builder = builder;
    }

    /**
     * Returns whatever the builder was given, since nothing here derives it from the status byte;
     * callers set it, for example from ConfiguredState.parse.
     */
    public ConfiguredState configuredState() {
        return builder.configuredState;
    }

    public NetworkState networkState() {
        return builder.networkState;
    }

    @Override
    public AdvertisementType type() {
        return AdvertisementType.GATEWAY;
    }

    @Override
    public String getStatus(Context context) {
        // Needs configuredState to have been set on the builder, because the string resource is
        // looked up on it.
        return context.getString(configuredState().stringResource());
    }

    public enum NetworkState {
        NO_INTERNET(R.drawable.ic_upload_error, R.string.no_internet),
        UNSTABLE(R.drawable.ic_unstable_network, R.string.lost_internet),
        STABLE(R.drawable.ic_upload_done, R.string.good_internet),
        INVALID_AUTH(R.drawable.ic_upload_auth_error, R.string.auth_error);

        private final int imageResource;
        private final int stringResource;

        NetworkState(int imageResource, int stringResource) {
            this.imageResource = imageResource;
            this.stringResource = stringResource;
        }

        public int imageResource() { return imageResource; }
        public int stringResource() {
            return stringResource;
        }

        /**
         * Reads bits 2 and 3 of the status. For 0x0B (binary 1011) the shift gives 10, which is 2,
         * so the result is STABLE. The mask keeps only two bits, so a negative byte that
         * sign-extends on the shift still gives 0 to 3, and 3 falls through to INVALID_AUTH.
         */
        public static NetworkState parse(byte status) {
            int adjustedByte = (status >> 2) & 0x03;
            return adjustedByte == 0 ? NO_INTERNET :
                    adjustedByte == 1 ? UNSTABLE :
                            adjustedByte == 2 ? STABLE :
                                    INVALID_AUTH;
        }
    }

    public enum ConfiguredState {
        NOT_CONFIGURED(R.string.not_configured),
        RUNNING(R.string.running),
        STOPPED(R.string.stopped);

        private final int stringResource;

        ConfiguredState(int stringResource) {
            this.stringResource = stringResource;
        }

        public int stringResource() { return stringResource; }

        /**
         * Not configured takes precedence: when index 0 is not set, the result is NOT_CONFIGURED
         * whatever index 1 says; otherwise index 1 chooses between RUNNING and STOPPED.
         */
        public static ConfiguredState parse(byte status) {
            boolean isConfigured = isBitSet(status, 0);
            boolean isRunning = isBitSet(status, 1);
            return !isConfigured ? NOT_CONFIGURED :
                    !isRunning ? STOPPED :
                RUNNING;
        }
    }

    /**
     * Collects fields through chained setters; any field left unset keeps its Java default of
     * null, 0 or false.
     */
    public static final class GatewayAdvertisementBuilder implements Cloneable {
        private String deviceName;
        private String deviceSerial;
        private String deviceModel;
        private int scaledRSSI;
        private boolean isDeviceLocked;
        private byte statusByte;
        private boolean isDFUDevice;
        private ConfiguredState configuredState;
        private NetworkState networkState;

        private GatewayAdvertisementBuilder() {
        }

        public GatewayAdvertisementBuilder name(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public GatewayAdvertisementBuilder serial(String deviceSerial) {
            this.deviceSerial = deviceSerial;
            return this;
        }

        public GatewayAdvertisementBuilder model(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public GatewayAdvertisementBuilder locked(boolean isDeviceLocked) {
            this.isDeviceLocked = isDeviceLocked;
            return this;
        }

        public GatewayAdvertisementBuilder status(byte statusByte) {
            this.statusByte = statusByte;
            return this;
        }

        public GatewayAdvertisementBuilder rssi(int scaledRSSI) {
            this.scaledRSSI = scaledRSSI;
            return this;
        }

        public GatewayAdvertisementBuilder isDFUDevice(boolean isDFUDevice) {
            this.isDFUDevice = isDFUDevice;
            return this;
        }

        public GatewayAdvertisementBuilder configuredState(ConfiguredState configuredState) {
            this.configuredState = configuredState;
            return this;
        }

        public GatewayAdvertisementBuilder networkState(NetworkState networkState) {
            this.networkState = networkState;
            return this;
        }

        /**
         * Builds from a field-by-field clone, so one builder can produce several advertisements
         * and later setter calls do not reach those already built. Every field is a string,
         * primitive or enum, so a shallow copy separates them fully.
         */
        public GatewayAdvertisement build() {
            try {
                return new GatewayAdvertisement((GatewayAdvertisementBuilder) clone());
            } catch (CloneNotSupportedException e) {
                // The builder implements Cloneable, so this exception is not expected; it is
                // rethrown unchecked rather than declared by build().
                throw new AssertionError("LoggerAdvertisementBuilder is cloneable", e);
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
