/*
 * Adds a bearer token to outgoing OkHttp requests: on each request it asks OAuthTokenManager for
 * the current access token and, if one is present, sends a copy of the request with an
 * Authorization header; otherwise the request proceeds unchanged.
 */
package com.dalmetor.hobo.api;

import com.google.inject.Inject;

import java.io.IOException;

import java8.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthTokenInterceptor implements Interceptor {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthTokenInterceptor.class);
    private final OAuthTokenManager oauthTokenManager;

    @Inject
    public OAuthTokenInterceptor(final OAuthTokenManager oauthTokenManager) {
        this.oauthTokenManager = oauthTokenManager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        LOG.trace("Intercepting Request, checking for token.");
        Request originalRequest = chain.request();
        Optional<String> currentToken = oauthTokenManager.getAccessToken();

        return chain.proceed(
                currentToken.map(token -> originalRequest.newBuilder()
                        .header("Authorization", "Bearer " + token)
                        .build())
                        .orElse(originalRequest)
        );
    }
}
