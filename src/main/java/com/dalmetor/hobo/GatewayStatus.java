/*
 * Holds a fixed snapshot of a gateway's state, assembled with a Builder that supplies defaults for
 * unset fields. onSaveInstanceState writes the snapshot to an Android Bundle, and the Bundle
 * constructor rebuilds it from the same keys. Enums are stored by ordinal, so the two must stay in
 * step and the enum constants must keep their order. The configured and running flags are combined
 * into a ConfiguredState on request, and the nested enums supply string resources for display.
 */
package com.dalmetor.hobo;

import android.os.Bundle;

import com.dalmetor.hobo.GatewayAdvertisement.ConfiguredState;
import com.dalmetor.hobo.GatewayAdvertisement.NetworkState;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalmetor.hobo.GatewayStatus.GatewayStatusIdentifier.GATEWAY_OK;
import static java8.util.Optional.empty;
import static java8.util.Optional.ofNullable;

public class GatewayStatus {

    private static final Logger LOG =
            LoggerFactory.getLogger(GatewayStatus.class);

    private final String gatewayName;
    private final boolean configured;
    private final boolean running;
    private final NetworkState networkState;
    private final NetworkType networkType;
    private final DateTime lastLoggerOffload;
    private final DateTime lastITCContact;
    private final short numberLoggersInRange;
    private final GatewayStatusIdentifier status;
    /**
     * Empty unless a version was supplied; the Bundle constructor turns a missing key into empty
     * rather than null.
     */
    private final Optional<String> firmwareVersion;

    public static Builder builder() {
        return new Builder();
    }

    private GatewayStatus(String gatewayName, boolean configured, boolean running,
                         NetworkState networkStatus, NetworkType networkType,
                         DateTime lastLoggerOffload, DateTime lastITCContact,
                         short numberLoggers, GatewayStatusIdentifier status,
                         Optional<String> firmwareVersion) {
        this.gatewayName = gatewayName;
        this.configured = configured;
        this.running = running;
        this.networkState = networkStatus;
        this.networkType = networkType;
        this.lastLoggerOffload = lastLoggerOffload;
        this.lastITCContact = lastITCContact;
        this.numberLoggersInRange = numberLoggers;
        this.status = status;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Restores the state written by onSaveInstanceState, reading each key with the same type it
     * was stored with.
     */
    public GatewayStatus(Bundle savedState) {
        gatewayName = savedState.getString("gatewayName");
        configured = savedState.getBoolean("configured");
        running = savedState.getBoolean("running");
        // Enums come back by ordinal as an index into values(), so an ordinal outside the current
        // constants throws ArrayIndexOutOfBoundsException.
        networkState = NetworkState.values()[savedState.getInt("networkState")];
        networkType = NetworkType.values()[savedState.getInt("networkType")];
        LOG.debug("Retrieving lastLoggerTime of :{}", savedState.getLong("lastLoggerOffload"));
        // Times are restored in UTC from epoch milliseconds, which keeps the saved instant even if
        // the original carried another zone.
        lastLoggerOffload = new DateTime(savedState.getLong("lastLoggerOffload"), DateTimeZone.UTC);
        lastITCContact = new DateTime(savedState.getLong("lastITCContact"), DateTimeZone.UTC);
        numberLoggersInRange = savedState.getShort("numberLoggersInRange");
        // When status was null at save time no key was written, so getInt returns 0 and the status
        // restores as GATEWAY_OK, the first constant.
        status = GatewayStatusIdentifier.values()[savedState.getInt("status")];
        firmwareVersion = ofNullable(savedState.getString("firmwareVersion"));
    }

    public String gatewayName() { return gatewayName; }
    public boolean configured() {
        return configured;
    }
    public boolean running() {
        return running;
    }
    public NetworkState networkState() { return networkState; }
    public NetworkType networkType() { return networkType; }
    public DateTime lastLoggerOffload() { return lastLoggerOffload; }
    public DateTime lastITCContact() { return lastITCContact; }
    public short numberLoggersInRange() { return numberLoggersInRange; }
    /**
     * Uses the same precedence as ConfiguredState.parse: configured false gives NOT_CONFIGURED
     * even when running is true; otherwise running chooses RUNNING or STOPPED.
     */
    public ConfiguredState configuredState() { return
            !configured ? ConfiguredState.NOT_CONFIGURED :
            !running    ? ConfiguredState.STOPPED        :
                          ConfiguredState.RUNNING; }
    public Optional<String> firmwareVersion() { return firmwareVersion; }

    /**
     * Writes every field under the keys the Bundle constructor reads. networkState, networkType
     * and both times must be non-null here, since ordinal() and getMillis() are called on them.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString("gatewayName", gatewayName);
        bundle.putBoolean("configured", configured);
        bundle.putBoolean("running", running);
        bundle.putInt("networkState", networkState.ordinal());
        bundle.putInt("networkType", networkType.ordinal());
        LOG.debug("Storing lastLoggerTime of :{}", lastLoggerOffload.getMillis());
        bundle.putLong("lastLoggerOffload", lastLoggerOffload.getMillis());
        bundle.putLong("lastITCContact", lastITCContact.getMillis());
        bundle.putShort("numberLoggersInRange", numberLoggersInRange);
        if (status != null) {
            bundle.putInt("status", status.ordinal());
        }
        // An empty version writes no key, which the restoring constructor reads back as empty.
        firmwareVersion.ifPresent(v -> bundle.putString("firmwareVersion", v));
    }

    /**
     * Unset fields default to not configured, not running, UNKNOWN network type, zero loggers,
     * GATEWAY_OK and no firmware version. Name, network state and both times stay null unless set.
     */
    public static final class Builder {
        private String gatewayName;
        private boolean configured = false;
        private boolean running = false;
        private NetworkState networkState;
        private NetworkType networkType = NetworkType.UNKNOWN;
        private DateTime lastLoggerOffload;
        private DateTime lastITCContact;
        private short numberLoggersInRange = 0;

        private GatewayStatusIdentifier status = GATEWAY_OK;

        private Optional<String> firmwareVersion = empty();

        public Builder gatewayName(String name) {
            gatewayName = name;
            return this;
        }
        public Builder configured(boolean configured) {
            this.configured = configured;
            return this;
        }
        public Builder running(boolean running) {
            this.running = running;
            return this;
        }
        public Builder networkState(NetworkState networkState) {
            this.networkState = networkState;
            return this;
        }
        public Builder networkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }
        public Builder lastLoggerOffload(DateTime lastLoggerOffload) {
            this.lastLoggerOffload = lastLoggerOffload;
            return this;
        }
        public Builder lastITCContact(DateTime lastITCContact) {
            this.lastITCContact = lastITCContact;
            return this;
        }
        public Builder numberLoggersInRange(short numLoggers) {
            this.numberLoggersInRange = numLoggers;
            return this;
        }
        public Builder status(GatewayStatusIdentifier status) {
            this.status = status;
            return this;
        }
        public Builder firmwareVersion(Optional<String> firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        /**
         * Passes the fields through unchecked, so the caller must meet the non-null needs of
         * onSaveInstanceState.
         */
        public GatewayStatus build() {
            return new GatewayStatus(gatewayName, configured, running, networkState, networkType,
                                   lastLoggerOffload, lastITCContact, numberLoggersInRange, status,
                                   firmwareVersion);
        }
    }

    /**
     * The order of these constants is part of the saved Bundle format, because the type is stored
     * by ordinal.
     */
    public enum NetworkType {
        ETHERNET(R.string.ethernet),
        WIFI(R.string.wifi),
        UNKNOWN(R.string.empty);

        public int stringResource() {
            return stringResource;
        }

        private final int stringResource;

        NetworkType(int stringResource) {
            this.stringResource = stringResource;
        }
    }

    /**
     * Also stored by ordinal, so the order is part of the saved format; GATEWAY_OK must stay first
     * because a missing status key restores as ordinal 0.
     */
    public enum GatewayStatusIdentifier {
        GATEWAY_OK(R.string.empty),
        REPEATED_GATT_FAILURES(R.string.empty),
        ADV_PROCESSING_STOPPED(R.string.empty),
        UNABLE_TO_UPLOAD(R.string.upload_failure_gateway_status),
        LOGGER_CORRUPT_HEADER(R.string.logger_error_gateway_status),
        DATE_TIME_INVALID(R.string.date_time_gateway_status),
        STOPPED(R.string.stopped);

        private final int stringResource;

        GatewayStatusIdentifier(int stringResource) {
            this.stringResource = stringResource;
        }

        public int stringResource() {
            return stringResource;
        }
    }
}
