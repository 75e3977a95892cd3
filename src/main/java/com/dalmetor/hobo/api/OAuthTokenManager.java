/*
 * Supplies the optional OAuth access token that OAuthTokenInterceptor reads per request.
 */
package com.dalmetor.hobo.api;

import java8.util.Optional;

public interface OAuthTokenManager {
    Optional<String> getAccessToken();
}
