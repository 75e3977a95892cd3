/*
 * Enumerates the states of a gateway upload and pairs each one with a drawable, a numeric code and
 * a string resource for display. The code lets a state be kept as an int and turned back into a
 * constant by getFromCode, which scans the constants and rejects unknown codes.
 */
package com.dalmetor.hobo.api;

import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum representing the different Gateway upload states.
 */
public enum UploadState {
    /**
     * Codes run from 0 to 6 in declaration order and must stay unique, because getFromCode returns
     * the first match. UploadPending and SelectingRange share both resources, so the UI shows them
     * the same way.
     */
    UploadPending(R.drawable.ic_upload_pending, 0, R.string.upload_state_pending),
    SelectingRange(R.drawable.ic_upload_pending, 1, R.string.upload_state_pending),
    Transmitting(R.drawable.ic_upload_transmitting, 2, R.string.upload_state_transmitting),
    AuthError(R.drawable.ic_upload_auth_error, 3, R.string.upload_state_auth_error),
    Error(R.drawable.ic_upload_error, 4, R.string.upload_state_error_no_retry),
    Finished(R.drawable.ic_upload_done, 5, R.string.upload_state_finished),
    /**
     * GatewayLogger reuses the auth-error icon but has its own string.
     */
    GatewayLogger(R.drawable.ic_upload_auth_error, 6, R.string.upload_state_gateway_logger);

    private static final Logger LOG = LoggerFactory.getLogger(UploadState.class);

    private final int imageResource;
    private final int code;
    private final int stringResource;

    private UploadState(int imageResource, int code, int stringResource) {
        this.imageResource = imageResource;
        this.code = code;
        this.stringResource = stringResource;
    }

    public int imageResource() {
        return imageResource;
    }

    public int code() {
        return code;
    }

    public int stringResource() {
        return stringResource;
    }

    /**
     * Linear search over values(). For example, getFromCode(2) returns Transmitting, while
     * getFromCode(7) logs the code and throws IllegalArgumentException, so callers that read
     * stored codes must handle that exception.
     */
    public static UploadState getFromCode(int code) {
        for(UploadState uploadState : UploadState.values()) {
            if(uploadState.code() == code) {
                return uploadState;
            }
        }

        // return error - throw exception
        LOG.error("Code {} does not correspond to an UploadState!", code);
        throw new IllegalArgumentException("Code does not correspond to an UploadState!");
    }
}
