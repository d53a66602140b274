/*
 * Stand-in for the host framework's PermissionPatcher: adds to the system permissions a user holds,
 * for permissions that come from somewhere else than his account and his groups. The permission
 * checker applies every registered patcher.
 */
package com.inet.usersandgroups.api.ui.fields;

import java.util.Set;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Patches the permissions of a user.
 */
public interface PermissionPatcher {

    /**
     * @param account the user
     * @param permissions the permissions the user holds through his account and groups; add to them
     */
    void patchPermissions( UserAccount account, Set<Permission> permissions );
}
