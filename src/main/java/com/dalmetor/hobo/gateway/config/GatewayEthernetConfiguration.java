/*
 * Immutable holder for a gateway's Ethernet settings: MAC address, DHCP flag, IP address, subnet
 * mask, router and DNS list. validEthernetConfig judges completeness from the four address strings
 * alone.
 */
package com.dalmetor.hobo.gateway.config;

import org.json.JSONArray;

public class GatewayEthernetConfiguration {

    private String macAddress;
    private boolean dhcpEnabled;
    private String ipAddress;
    private String subnetMask;
    private String routerAddress;
    private JSONArray dnsAddresses;

    public GatewayEthernetConfiguration(
            final String macAddress, final boolean dhcpEnabled, final String ipAddress,
            final String subnetMask, final String routerAddress, final JSONArray dnsAddresses)
    {
        this.macAddress = macAddress;
        this.dhcpEnabled = dhcpEnabled;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.routerAddress = routerAddress;
        this.dnsAddresses = dnsAddresses;
    }

    public String macAddress() { return macAddress; }

    public boolean dhcpEnabled() { return dhcpEnabled; }

    public String ipAddress() { return ipAddress; }

    public String subnetMask() { return subnetMask; }

    public String routerAddress() { return routerAddress; }

    public JSONArray dnsAddresses() { return dnsAddresses; }

    /**
     * Passes only when all four strings are non-empty. The DHCP flag and DNS list are not
     * consulted, and a null string throws NullPointerException instead of returning false.
     */
    public boolean validEthernetConfig() {
        return !macAddress.isEmpty() &&
                !ipAddress.isEmpty() &&
                !subnetMask.isEmpty() &&
                !routerAddress.isEmpty();
    }
}
