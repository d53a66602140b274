/*
 * Stand-in for the host framework's LoginSettings: one way a user account signs in, a login source
 * (such as "system" or "master") with the login name in it.
 */
package com.inet.usersandgroups.api.user;

import java.util.Objects;

import com.inet.annotations.JsonData;

/**
 * A login of a user account.
 */
@JsonData
public class LoginSettings {

    private String loginSource;

    private String loginID;

    private String password;

    /**
     * @param loginSource the source that checks the login, e.g. "system"
     * @param loginID the login name
     * @param password the password data the source keeps, null or empty for none
     */
    public LoginSettings( String loginSource, String loginID, String password ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.password = password;
    }

    /**
     * @return the source that checks the login
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the login name
     */
    public String getLoginID() {
        return loginID;
    }

    /**
     * @return the password data, null or empty for none
     */
    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof LoginSettings && Objects.equals( ( (LoginSettings)obj ).loginSource, loginSource )
            && Objects.equals( ( (LoginSettings)obj ).loginID, loginID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( loginSource, loginID );
    }

    @Override
    public String toString() {
        return loginSource + ":" + loginID;
    }
}
