/*
 * Stand-in for the host framework's LoginListener: told when a user has signed in.
 */
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Listens to sign-ins.
 */
public interface LoginListener {

    /**
     * @param userAccount the account that signed in
     * @param loginProcessor the sign-in
     */
    void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor );
}
