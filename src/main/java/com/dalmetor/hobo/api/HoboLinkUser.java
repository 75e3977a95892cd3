package com.dalmetor.hobo.api;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in user as the sign-in answer describes it. Immutable: Gson fills the fields of a
 * new instance, and changed copies are made with the builder.
 */
public class HoboLinkUser {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("userID")
    private long userID;

    /**
     * 0 when the user has no pass key of their own; the first account's is used then.
     */
    @SerializedName("passkey")
    private int passkey;

    @SerializedName("accounts")
    private List<HoboLinkAccount> accounts;

    /**
     * Used by Gson.
     */
    private HoboLinkUser() {
    }

    private HoboLinkUser(final Builder builder) {
        this.username = builder.username;
        this.password = builder.password;
        this.userID = builder.userID;
        this.passkey = builder.passkey;
        this.accounts = builder.accounts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public long userID() {
        return userID;
    }

    public int passkey() {
        return passkey;
    }

    /**
     * Never null; empty when the answer listed no accounts.
     */
    public List<HoboLinkAccount> accounts() {
        return accounts == null ? ImmutableList.<HoboLinkAccount>of() : ImmutableList.copyOf(accounts);
    }

    public static final class Builder {
        private String username;
        private String password;
        private long userID;
        private int passkey;
        private List<HoboLinkAccount> accounts;

        private Builder() {
        }

        /**
         * Takes every field of the given user; later setters replace single fields.
         */
        public Builder copy(final HoboLinkUser user) {
            this.username = user.username;
            this.password = user.password;
            this.userID = user.userID;
            this.passkey = user.passkey;
            this.accounts = user.accounts();
            return this;
        }

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        public HoboLinkUser build() {
            return new HoboLinkUser(this);
        }
    }
}
