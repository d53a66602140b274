/*
 * Stand-in for the host framework's OauthAccessTokenManager, which gets OAuth access tokens from a
 * sign-in service. This host has no sign-in service: it hands out no token.
 */
package com.inet.oauth.connection.api.token;

import java.util.function.Consumer;

/**
 * Gets OAuth access tokens for refresh tokens.
 */
public class OauthAccessTokenManager {

    /**
     * Gets an access token for a refresh token; a new refresh token would be handed to the saver.
     * @param oauthProvider the OAuth provider
     * @param refreshToken the refresh token
     * @param refreshTokenSaver receives a new refresh token
     * @return the access token
     * @throws IllegalStateException always: this host has no sign-in service
     */
    public static String getAccessToken( String oauthProvider, String refreshToken, Consumer<String> refreshTokenSaver ) {
        throw new IllegalStateException( "No OAuth sign-in service for the provider " + oauthProvider );
    }
}
