/*
 * Stand-in for the host framework's OauthAccessTokenManager, which gets OAuth access tokens from a
 * sign-in service. This host has no sign-in service: it hands out no token. The sign-in service
 * would send the user back below the root address of the server.
 */
package com.inet.oauth.connection.api.token;

import java.util.function.Consumer;

import com.inet.http.servlet.SessionStore;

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

    /**
     * Gets an access token for a refresh token that stays valid for at least the given time.
     * @param oauthProvider the OAuth provider
     * @param refreshToken the refresh token
     * @param minValiditySeconds the time in seconds the token must stay valid
     * @param refreshTokenSaver receives a new refresh token
     * @return the access token
     * @throws IllegalStateException always: this host has no sign-in service
     */
    public static String getAccessToken( String oauthProvider, String refreshToken, int minValiditySeconds, Consumer<String> refreshTokenSaver ) {
        return getAccessToken( oauthProvider, refreshToken, refreshTokenSaver );
    }

    /**
     * @return the address the sign-in service sends the user back to: below the root address of the
     *         server as the current request reached it; "" outside a request
     */
    public static String getRedirectUrl() {
        String root = SessionStore.getRootURL();
        return root == null ? "" : root + "oauth/redirect";
    }
}
