/*
 * Adds to a user's permissions those of the active resources above each resource the user belongs
 * to. For every resource group of the account, the walk follows parent ids through
 * UserGroupManager.getGroup until it returns null. Non-resource and inactive ancestors add
 * nothing, but the walk still goes on through them.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives the members of a resource the permissions of the resources above it: the permissions of a
 * resource hold for its sub resources as well.
 */
public class ResourcesPermissionPatcher implements PermissionPatcher
{
    @Override
    public void patchPermissions( UserAccount account, Set<Permission> permissions )
    {
        UserGroupManager manager = UserGroupManager.getInstance();
        for( UserGroupInfo group : manager.getGroupsForUser( account.getID() ) )
        {
            if( group.getType() != HDUsersAndGroups.RESOURCE )
            {
                continue;
            }
            // A fresh set per resource ends the walk if the parent chain loops: for R with parent
            // P whose parent is R, P and R are visited, and the second P stops it.
            Set<UserGroupInfo> seen = new HashSet<>();
            for( UserGroupInfo parent = manager.getGroup( group.getParentID() ); parent != null && seen.add( parent ); parent = manager.getGroup( parent.getParentID() ) )
            {
                // Only active ancestors of the resource type contribute their permissions.
                if( parent.isActive() && parent.getType() == HDUsersAndGroups.RESOURCE )
                {
                    permissions.addAll( parent.getPermissions() );
                }
            }
        }
    }
}
