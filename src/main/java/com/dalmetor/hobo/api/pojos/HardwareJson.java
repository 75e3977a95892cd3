/*
 * Identifies one logger by product code, serial number and firmware version. uploadLogger sends it
 * as the PUT body and parses the server's reply back into the same type.
 */
package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

public class HardwareJson {

    @SerializedName("product_code")
    private String productCode;

    @SerializedName("serial_number")
    private String serialNumber;

    @SerializedName("firmware_version")
    private String firmwareVersion;

    public HardwareJson(final String productCode, final String serialNumber, final String firmwareVersion) {

        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;

    }
}
