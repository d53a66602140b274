/*
 * Stand-in for the host framework's UserAccountScope: runs code of the current thread as another
 * user until the scope is closed.
 */
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * A scope in which the current thread acts as a given user.
 */
public class UserAccountScope implements java.io.Closeable {

    private static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final GUID                     previous;

    private UserAccountScope( GUID accountID ) {
        previous = CURRENT.get();
        CURRENT.set( accountID );
    }

    /**
     * @param accountID the user, null for no user
     * @return the scope; close it to return to the previous user
     */
    public static UserAccountScope create( GUID accountID ) {
        return new UserAccountScope( accountID );
    }

    /**
     * @return a scope of the privileged account
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * @return the user of the current thread, null if none
     */
    /**
     * Sets the account of the current thread outside a scope, as the host does for each request.
     * @param accountID the account, null for none
     */
    static void setCurrentAccountID( GUID accountID ) {
        CURRENT.set( accountID );
    }

    static GUID getCurrentAccountID() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        CURRENT.set( previous );
    }
}
