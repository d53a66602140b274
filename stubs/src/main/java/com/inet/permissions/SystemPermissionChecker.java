/*
 * Stand-in for the host framework's SystemPermissionChecker: whether a user holds a system
 * permission. The privileged account holds all; a permission is also held through any permission
 * that extends it (its parent key names it).
 */
package com.inet.permissions;

import java.util.Set;

import com.inet.id.GUID;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks the system permissions of users.
 */
public class SystemPermissionChecker {

    /**
     * @param permission the permission
     * @return whether the current user holds the permission; false without a current user
     */
    public static boolean checkAccess( Permission permission ) {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(), new Permission[] { permission } );
    }

    /**
     * @param account the user, may be null
     * @param permissions the permissions
     * @return whether the user holds at least one of the permissions
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        if( account == null ) {
            return false;
        }
        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( account.getID() ) ) {
            return true;
        }
        Set<Permission> held = account.getPermissions();
        for( Permission permission : permissions ) {
            if( held.contains( permission ) ) {
                return true;
            }
            for( Permission h : held ) {
                if( permission.getKey().equals( h.getParentKey() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param accountID the id of the user, may be null
     * @param permissions the permissions
     * @return whether the user holds at least one of the permissions; false for an unknown user
     */
    public static boolean hasAnyPermission( GUID accountID, Permission... permissions ) {
        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return true;
        }
        return hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), permissions );
    }
}
