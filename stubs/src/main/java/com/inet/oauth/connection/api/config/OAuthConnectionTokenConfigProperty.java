/*
 * Stand-in for the host framework's OAuthConnectionTokenConfigProperty: a field of the configuration
 * whose value is the refresh token an OAuth sign-in gives; the client starts the sign-in with the
 * additional parameters, each read from the field of the dialog it names.
 */
package com.inet.oauth.connection.api.config;

import java.util.HashMap;
import java.util.Map;

import com.inet.config.structure.model.ConfigProperty;

/**
 * The field of an OAuth refresh token.
 */
public class OAuthConnectionTokenConfigProperty extends ConfigProperty {

    private final HashMap<String, String> additionalOAuthParameter;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param value the refresh token
     * @param additionalOAuthParameter the parameters of the sign-in by name, each value the key of the field that gives it
     */
    public OAuthConnectionTokenConfigProperty( int sortId, String key, String value, Map<String, String> additionalOAuthParameter ) {
        super( sortId, key, "OAuthConnectionToken", null, value, null, null );
        this.additionalOAuthParameter = new HashMap<>( additionalOAuthParameter );
    }

    /**
     * @return the parameters of the sign-in by name, each value the key of the field that gives it
     */
    public Map<String, String> getAdditionalOAuthParameter() {
        return additionalOAuthParameter;
    }
}
