package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Set;

/**
 * Gives every supporter the permissions of the predefined group of the supporters and every end user
 * those of the group of the end users. A supporter holds the dispatcher permission or is a member of
 * a resource.
 */
public class SupportersPermissionPatcher implements PermissionPatcher
{
    @Override
    public void patchPermissions( UserAccount account, Set<Permission> permissions )
    {
        boolean supporter = permissions.contains( HdPermissions.DISPATCHER ) || HDUsersAndGroups.isResourceMember( account );
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( supporter ? HDUsersAndGroups.GROUPID_SUPPORTERS : HDUsersAndGroups.GROUPID_ENDUSERS );
        if( group != null && group.isActive() )
        {
            permissions.addAll( group.getPermissions() );
        }
    }
}
