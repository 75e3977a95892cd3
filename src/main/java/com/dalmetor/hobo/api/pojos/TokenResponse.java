package com.dalmetor.hobo.api.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OAuth token request.
 */
public class TokenResponse {

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Seconds the token stays valid from the time it was issued.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
