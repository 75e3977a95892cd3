package com.dalmetor.hobo.commands.gateway;

import android.support.annotation.StringRes;

import com.dalmetor.hobo.R;

import java.util.Arrays;

import java8.util.Optional;

/**
 * The two-byte result code a gateway puts in bytes 2 and 3 of every answer. OK is 00 00. Both error
 * codes have a non-zero first byte, so commands that test only byte 2 for an error agree with
 * fromCode.
 */
public enum GatewayResponseCode {
    OK(new byte[]{0x00, 0x00}, R.string.success),
    ERROR(new byte[]{0x01, 0x00}, R.string.configure_gateway_error),
    ERROR_SAVING(new byte[]{0x02, 0x00}, R.string.error_saving_network_settings_message);

    private final byte[] code;
    private final int stringResource;

    GatewayResponseCode(final byte[] code, @StringRes final int stringResource) {
        this.code = code;
        this.stringResource = stringResource;
    }

    /**
     * Looks up the code held in the two given bytes. Any other length or an unknown code gives
     * an empty result.
     */
    public static Optional<GatewayResponseCode> fromCode(final byte[] responseCode) {
        for (GatewayResponseCode value : values()) {
            if (Arrays.equals(value.code, responseCode)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * The message shown to the user for this result.
     */
    @StringRes
    public int getStringResource() {
        return stringResource;
    }
}
