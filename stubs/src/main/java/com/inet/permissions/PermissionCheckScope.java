/*
 * Stand-in for the host framework's PermissionCheckScope: the user whose system permissions a
 * check looks at.
 */
package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The user of a permission check.
 */
public class PermissionCheckScope {

    private final UserAccount account;

    /**
     * @param account the user to check
     */
    public PermissionCheckScope( UserAccount account ) {
        this.account = account;
    }

    /**
     * @return the user to check
     */
    public UserAccount getUserAccount() {
        return account;
    }
}
