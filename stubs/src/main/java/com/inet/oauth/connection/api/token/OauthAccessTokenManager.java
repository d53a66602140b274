/*
 * Stand-in for the host framework's OauthAccessTokenManager, which gets OAuth access tokens from a
 * sign-in service. This host has no sign-in service: it hands out no token.
 */
package com.inet.oauth.connection.api.token;

import java.util.function.Consumer;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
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
     * Gets an access token for a refresh token that stays valid for at least the given time; a new
     * refresh token would be handed to the saver.
     * @param oauthProvider the OAuth provider
     * @param refreshToken the refresh token
     * @param minValidSeconds the time in seconds the token must stay valid
     * @param refreshTokenSaver receives a new refresh token
     * @return the access token
     * @throws IllegalStateException always: this host has no sign-in service
     */
    public static String getAccessToken( String oauthProvider, String refreshToken, int minValidSeconds, Consumer<String> refreshTokenSaver ) {
        return getAccessToken( oauthProvider, refreshToken, refreshTokenSaver );
    }

    /**
     * Returns the URL to which a provider sends the browser back after the sign-in: below the root
     * URL of the current request, outside a request below the local listener port.
     * @return the redirect URL
     */
    public static String getRedirectUrl() {
        String root = SessionStore.getRootURL();
        if( root == null ) {
            root = "http://localhost:" + ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT ) + "/";
        }
        return root + "oauth/redirect";
    }
}
