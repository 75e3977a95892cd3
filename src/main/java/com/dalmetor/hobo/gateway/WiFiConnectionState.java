/*
 * Maps the one-byte status codes a gateway returns for a WiFi connection request onto named
 * states, and looks a state up by its code.
 */
package com.dalmetor.hobo.gateway;

import java.util.Arrays;

import java8.util.stream.StreamSupport;

/** Enum representing the possible return states of a gateway WiFi connection request. */
public enum WiFiConnectionState {

    INVALID_PASSWORD((byte) 0x00),
    CONNECTED((byte) 0x01),
    CONNECTION_TIMEOUT((byte) 0x02),
    UNKNOWN((byte) 0x03),
    NETWORK_FOUND((byte) 0x04);
    
    private final byte responseValue;

    WiFiConnectionState(byte responseValue) {
        this.responseValue = responseValue;
    }

    public byte responseValue() {
        return this.responseValue;
    }

    /**
     * Scans the constants for one whose byte, widened, equals the code. For example, 4 returns
     * NETWORK_FOUND, while 5 or any negative code throws IllegalArgumentException with the code in
     * its message.
     */
    public static WiFiConnectionState findResponseCode(short code) {
        return StreamSupport.stream(Arrays.asList(values()))
                            .filter(c -> c.responseValue() == code)
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format(
                                    "No response code for provided code: %s", code)));
    }
}
