/*
 * Stand-in for the host framework's CustomUserAction: an action that the user manager offers for a
 * user account besides its own.
 */
package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * An action on a user account.
 */
public interface CustomUserAction {

    /**
     * @return the key of the action
     */
    String getKey();

    /**
     * @return the name shown, in the thread's client locale
     */
    String getDisplayName();

    /**
     * @param account the account
     * @return whether the current user may run the action on the account
     */
    boolean isAvailable( UserAccount account );

    /**
     * Runs the action.
     * @param account the account
     */
    void execute( UserAccount account );
}
