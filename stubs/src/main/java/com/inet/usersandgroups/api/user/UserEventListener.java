/*
 * Stand-in for the host framework's UserEventListener: told about the changes of user accounts.
 */
package com.inet.usersandgroups.api.user;

/**
 * Listens to changes of user accounts. Every method does nothing by default.
 */
public interface UserEventListener {

    /**
     * @param userAccount the new account
     */
    default void userAccountCreated( UserAccount userAccount ) {
    }

    /**
     * @param oldAccount the account before the change
     * @param newAccount the account after the change
     */
    default void userAccountUpdated( UserAccount oldAccount, UserAccount newAccount ) {
    }

    /**
     * @param userAccount the account that is about to be deleted
     */
    default void userAccountBeforeDeleted( UserAccount userAccount ) {
    }

    /**
     * @param userAccount the deleted account
     */
    default void userAccountDeleted( UserAccount userAccount ) {
    }
}
