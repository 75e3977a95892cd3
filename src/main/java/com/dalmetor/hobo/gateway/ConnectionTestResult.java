/*
 * Maps the one-byte result codes a gateway reports for a network connection test onto named
 * values, and looks a value up by its code.
 */
package com.dalmetor.hobo.gateway;

import java.util.Arrays;

import java8.util.stream.StreamSupport;

/** Enum representing the result of a network connection test from a gateway. */
public enum ConnectionTestResult {

    PENDING((byte) 0x00),
    SUCCESS((byte) 0x01),
    FAILURE((byte) 0x02);

    private final byte responseValue;

    ConnectionTestResult(byte responseValue) {
        this.responseValue = responseValue;
    }

    public byte responseValue() {
        return this.responseValue;
    }

    /**
     * Compares the short code with each constant's byte after widening. For example, 2 returns
     * FAILURE, while 3 or any negative code throws IllegalArgumentException.
     */
    public static ConnectionTestResult findResultCode(short code) {
        return StreamSupport.stream(Arrays.asList(values()))
                .filter(c -> c.responseValue() == code)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "No response code for provided code: %s", code)));
    }
}
