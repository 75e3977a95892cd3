package com.dalmetor.hobo;

import java.util.Comparator;

/**
 * This ordering puts problem gateways first: not configured, then stopped, then gateways without a
 * stable connection.
 */
public class GatewaySorter implements Comparator<HoboDevice> {

    private DeviceAdvertisementManager advertisementManager;

    public GatewaySorter(DeviceAdvertisementManager advertisementManager) {
        this.advertisementManager = advertisementManager;
    }

    /**
     * Compares two gateways by their advertisements: gateways that are not
     * configured come first, then stopped ones, then ones with no or an
     * unstable internet connection. Devices without gateway advertisements
     * compare as equal.
     *
     * @param lhs first Gateway
     * @param rhs second Gateway
     * @return -1 if lhs comes first, 0 if equal, 1 if rhs comes first
     */
    @Override
    public int compare(HoboDevice lhs, HoboDevice rhs) {
        Advertisement lhsAdvertisement = advertisementManager.getAdvertisement(lhs);
        Advertisement rhsAdvertisement = advertisementManager.getAdvertisement(rhs);

        if (lhsAdvertisement instanceof GatewayAdvertisement
                && rhsAdvertisement instanceof GatewayAdvertisement) {
            GatewayAdvertisement lhsGateway = (GatewayAdvertisement) lhsAdvertisement;
            GatewayAdvertisement rhsGateway = (GatewayAdvertisement) rhsAdvertisement;

            // The arguments are swapped, so true sorts before false. If lhs is not configured and
            // rhs is configured, compare(false, true) gives -1 and lhs comes first.
            int compareResult = Boolean.compare(notConfigured(rhsGateway), notConfigured(lhsGateway));
            if (compareResult != 0) return compareResult;
            compareResult = Boolean.compare(stopped(rhsGateway), stopped(lhsGateway));
            if (compareResult != 0) return compareResult;
            return Boolean.compare(noInternet(rhsGateway), noInternet(lhsGateway));
        }

        return 0;
    }

    private boolean notConfigured(GatewayAdvertisement gateway) {
        return gateway.configuredState() == GatewayAdvertisement.ConfiguredState.NOT_CONFIGURED;
    }

    private boolean stopped(GatewayAdvertisement gateway) {
        return gateway.configuredState() == GatewayAdvertisement.ConfiguredState.STOPPED;
    }

    /**
     * UNSTABLE counts as no internet here, but INVALID_AUTH does not.
     */
    private boolean noInternet(GatewayAdvertisement gateway) {
        return gateway.networkState() == GatewayAdvertisement.NetworkState.NO_INTERNET
                    || gateway.networkState() == GatewayAdvertisement.NetworkState.UNSTABLE;
    }
}
