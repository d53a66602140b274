/*
 * Minimal stand-in for the host framework's UserManager (the users-and-groups stand-in replaces
 * it): it knows the user whom the current thread serves.
 */
package com.inet.usersandgroups.api.user;

/**
 * The user manager.
 */
public class UserManager {

    private static final UserManager         INSTANCE = new UserManager();

    private final ThreadLocal<UserAccount> current  = new ThreadLocal<>();

    /**
     * @return the instance
     */
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the user whom the current thread serves, null if none is signed in
     */
    public UserAccount getCurrentUserAccount() {
        return current.get();
    }

    /**
     * Sets the user whom the current thread serves (done by the sign-in of a request).
     * @param account the user, null for none
     */
    public void setCurrentUserAccount( UserAccount account ) {
        current.set( account );
    }
}
