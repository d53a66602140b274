/*
 * Stand-in for the host framework's OAuthConnectionTokenConfigProperty: a field of a configuration
 * page that holds the refresh token the user gets by signing in at an OAuth provider; the
 * additional parameters name the fields whose values go with the sign-in request.
 */
package com.inet.oauth.connection.api.config;

import java.util.Map;

import com.inet.config.structure.model.ConfigProperty;

/**
 * A field that holds a token obtained by signing in at an OAuth provider.
 */
public class OAuthConnectionTokenConfigProperty extends ConfigProperty {

    private final Map<String, String> additionalOAuthParameter;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param value the token shown
     * @param additionalOAuthParameter the parameters of the sign-in request, each naming the field
     *            whose value it takes
     */
    public OAuthConnectionTokenConfigProperty( int sortId, String key, String value, Map<String, String> additionalOAuthParameter ) {
        super( sortId, key, "OAuthConnectionToken", null, value, null, null );
        this.additionalOAuthParameter = additionalOAuthParameter;
    }
}
