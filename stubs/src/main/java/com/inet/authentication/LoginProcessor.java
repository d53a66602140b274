/*
 * Stand-in for the host framework's LoginProcessor: the sign-in of one user through one login
 * source, with the authentication groups the source reports for the user.
 */
package com.inet.authentication;

import java.util.Collections;
import java.util.Set;

import com.inet.id.GUID;

/**
 * A sign-in.
 */
public class LoginProcessor {

    private final GUID        accountID;

    private final String      loginSource;

    private final String      loginID;

    private final Set<String> authGroupNames;

    /**
     * @param accountID the account that signs in, null if not known yet
     * @param loginSource the source of the login
     * @param loginID the login name
     * @param authGroupNames the names of the groups the source reports for the user
     */
    public LoginProcessor( GUID accountID, String loginSource, String loginID, Set<String> authGroupNames ) {
        this.accountID = accountID;
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.authGroupNames = authGroupNames == null ? Collections.emptySet() : Collections.unmodifiableSet( authGroupNames );
    }

    /**
     * @return the account that signs in, null if not known yet
     */
    public GUID getAccountID() {
        return accountID;
    }

    /**
     * @return the source of the login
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
     * @return the names of the groups the source reports for the user
     */
    public Set<String> getAuthGroupNames() {
        return authGroupNames;
    }
}
