/*
 * Minimal stand-in for the host framework's UserAccount (the users-and-groups stand-in replaces
 * it): a user with an id and a display name.
 */
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * A user account.
 */
public class UserAccount {

    private final GUID   id;

    private final String displayName;

    /**
     * @param id the id
     * @param displayName the name shown for the user
     */
    public UserAccount( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the name shown for the user
     */
    public String getDisplayName() {
        return displayName;
    }
}
