package com.dalmetor.hobo.api;

import com.google.gson.annotations.SerializedName;

/**
 * One account the signed-in user belongs to, as the sign-in answer lists it. Filled by Gson.
 */
public class HoboLinkAccount {

    /**
     * The account's pass key, used for loggers when the user has none of their own.
     */
    @SerializedName("passkey")
    private int passkey;

    private HoboLinkAccount() {
    }

    public int passkey() {
        return passkey;
    }
}
