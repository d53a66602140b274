/*
 * Stand-in for the host framework's LoginSettings: one login of a user account, by the login
 * source (for example "system") and the login name in it.
 */
package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * A login of a user account.
 */
public class LoginSettings {

    private final String loginSource;

    private final String loginID;

    private final String data;

    /**
     * @param loginSource the login source, for example "system"
     * @param loginID the login name in the source
     * @param data further data of the source, may be null
     */
    public LoginSettings( String loginSource, String loginID, String data ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.data = data;
    }

    /**
     * @return the login source, for example "system"
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the login name in the source
     */
    public String getLoginID() {
        return loginID;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof LoginSettings && Objects.equals( ( (LoginSettings)obj ).loginSource, loginSource )
                        && Objects.equals( ( (LoginSettings)obj ).loginID, loginID ) && Objects.equals( ( (LoginSettings)obj ).data, data );
    }

    @Override
    public int hashCode() {
        return Objects.hash( loginSource, loginID );
    }
}
