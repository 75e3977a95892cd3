/*
 * Holds one response from the peripheral during a firmware update: a raw response code byte, the
 * echoed command byte and a status code from FWResponseStatusCode. Its fields are final and set
 * only by the constructor, so an instance does not change after it is built.
 */
package com.dalmetor.hobo.connect;

/**
 * This class encapsulates the firmware update process response
 * that is received from the peripheral device.
 */
public class FWResponse {

    private final byte responseCode;
    private final byte commandEcho;
    private final FWResponseStatusCode statusCode;

    public FWResponse(final byte responseCode, final byte commandEcho,
                      final FWResponseStatusCode statusCode) {
        this.responseCode = responseCode;
        this.commandEcho = commandEcho;
        this.statusCode = statusCode;
    }

    public byte getResponseCode() {
        return responseCode;
    }

    public byte getCommandEcho() {
        return commandEcho;
    }

    public FWResponseStatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * The status values a firmware update response can carry; the constant used for a response is
     * whatever the constructor was given.
     */
    public enum FWResponseStatusCode {
        DFU_SUCCESS,
        DFU_INVALID_STATE,
        DFU_NOT_SUPPORTED,
        DFU_DATA_SIZE,
        DFU_CRC_ERROR,
        DFU_OPER_FAILED
    }
}
