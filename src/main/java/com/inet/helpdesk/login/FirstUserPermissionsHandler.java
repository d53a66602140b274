package com.inet.helpdesk.login;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the first user of a new HelpDesk its administrator, so that someone can set it up: the user
 * gets every system permission and becomes a member of the administrators groups.
 */
public class FirstUserPermissionsHandler
{
    /**
     * @param accountID the first user
     * @param userManager the manager of the account
     * @param groupManager the manager of the groups
     */
    public void giveFirstUserAllPermissions( GUID accountID, UserManager userManager, UserGroupManager groupManager )
    {
        userManager.updateUserPermissions( accountID, new HashSet<Permission>( Arrays.asList( Permission.values() ) ), Collections.emptySet() );
        for( UserGroupInfo group : groupManager.getGroups( UsersAndGroups.GROUPTYPE_ADMIN ) )
        {
            Set<GUID> members = new LinkedHashSet<>( group.getMemberIDs() );
            if( members.add( accountID ) )
            {
                groupManager.setGroupMembers( group.getID(), members );
            }
        }
    }
}
