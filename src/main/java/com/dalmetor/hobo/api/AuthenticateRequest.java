package com.dalmetor.hobo.api;

import com.google.gson.annotations.SerializedName;

/**
 * The credentials entered by the user; sent as the JSON body of the sign-in request.
 */
public class AuthenticateRequest {

    @SerializedName("user")
    private final String user;

    @SerializedName("password")
    private final String password;

    public AuthenticateRequest(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }
}
