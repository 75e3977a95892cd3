package com.dalmetor.hobo.api;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.dalmetor.hobo.api.pojos.TokenResponse;
import com.dalmetor.hobo.settings.UserPreferences;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;

/**
 * Gets an access token for the ws/* calls with the stored user's name and password as client
 * credentials, and keeps it until shortly before it expires or the stored credentials change.
 */
@Singleton
public class HoboLinkOAuthTokenManager implements OAuthTokenManager {

    private static final Logger LOG = LoggerFactory.getLogger(HoboLinkOAuthTokenManager.class);

    private static final String GRANT_TYPE = "client_credentials";

    /**
     * A token this close to its expiry is replaced, so it does not run out on the way.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 60 * 1000L;

    private final UserPreferences prefs;

    /**
     * The plain builder, without the token interceptor: the token request itself carries no token.
     * A fresh builder per request, because each one is given the base URL.
     */
    private final Provider<Retrofit.Builder> hoboLinkRetrofit;

    private String token;
    private long expiresAtMillis;
    private String tokenCredentials;

    @Inject
    public HoboLinkOAuthTokenManager(final UserPreferences prefs,
                                     @Named("hoboLinkRetrofit") final Provider<Retrofit.Builder> hoboLinkRetrofit) {
        this.prefs = prefs;
        this.hoboLinkRetrofit = hoboLinkRetrofit;
    }

    /**
     * Blocks while a new token is requested, so it must not run on the main thread; the OkHttp
     * interceptor calls it on the request's thread. Empty when no user is stored or the request
     * fails; the call then goes out without a token and the service refuses it.
     */
    @Override
    public synchronized Optional<String> getAccessToken() {
        final String user = prefs.getHoboLinkUser();
        final String password = prefs.getHoboLinkPassword();
        if (user.isEmpty() || password.isEmpty()) {
            LOG.debug("No stored user, no access token.");
            return Optional.empty();
        }

        final String credentials = user + '\n' + password;
        if (token != null && credentials.equals(tokenCredentials)
                && System.currentTimeMillis() < expiresAtMillis - EXPIRY_MARGIN_MILLIS) {
            return Optional.of(token);
        }

        token = null;
        try {
            final TokenResponse response = hoboLinkRetrofit.get()
                    .baseUrl(prefs.getHobolinkURL())
                    .build()
                    .create(OnsetHoboLinkWebservice.class)
                    .requestToken(GRANT_TYPE, user, password)
                    .toBlocking()
                    .first();
            token = response.getAccessToken();
            expiresAtMillis = System.currentTimeMillis() + response.getExpiresIn() * 1000L;
            tokenCredentials = credentials;
            LOG.debug("New access token, valid for {} s.", response.getExpiresIn());
        } catch (RuntimeException e) {
            LOG.warn("Unable to get an access token.", e);
        }
        return Optional.ofNullable(token);
    }
}
