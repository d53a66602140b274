/*
 * Stand-in for the host framework's SystemPermissionChecker: whether a user holds a system
 * permission. The privileged account and the members of an administrators group hold all; a user
 * holds the permissions given to his account and to the active groups he is a member of, and those
 * the registered PermissionPatchers add; a permission is also held through any permission that extends it (its parent key names it).
 */
package com.inet.permissions;

import java.util.HashSet;
import java.util.Set;

import com.inet.id.GUID;

import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks the system permissions of users.
 */
public class SystemPermissionChecker {

    /**
     * @param permissions the permissions
     * @return whether the current user holds at least one of the permissions; false without a current
     *         user
     */
    public static boolean checkAccess( Permission... permissions ) {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(), permissions );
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
        Set<Permission> held = new HashSet<>( account.getPermissions() );
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) ) {
            if( group.getType() == UsersAndGroups.GROUPTYPE_ADMIN ) {
                return true;
            }
            held.addAll( group.getPermissions() );
        }
        for( PermissionPatcher patcher : ServerPluginManager.getInstance().get( PermissionPatcher.class ) ) {
            patcher.patchPermissions( account, held );
        }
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

    /**
     * @param scope the user to check
     * @param permissions the permissions
     * @return whether the user of the scope holds at least one of the permissions
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission[] permissions ) {
        return hasAnyPermission( scope.getUserAccount(), permissions );
    }
}
