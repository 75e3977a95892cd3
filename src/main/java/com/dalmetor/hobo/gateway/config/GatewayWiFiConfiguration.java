/*
 * Holds the SSID and password used to join a gateway to WiFi.
 */
package com.dalmetor.hobo.gateway.config;

public class GatewayWiFiConfiguration {

    private String wifiSSID;
    private String wifiPassword;

    public GatewayWiFiConfiguration(final String wifiSSID, final String wifiPassword) {
        this.wifiSSID = wifiSSID;
        this.wifiPassword = wifiPassword;
    }

    public String getWifiSSID() { return wifiSSID; }

    public String getWifiPassword() { return wifiPassword; }

    /**
     * Only the SSID is checked, so an empty password passes. A null SSID throws
     * NullPointerException.
     */
    public boolean validWifiConfig() {
        return !wifiSSID.isEmpty();
    }
}
