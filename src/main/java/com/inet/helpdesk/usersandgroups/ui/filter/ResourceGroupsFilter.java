/*
 * Filters the groups list down to resource groups. The key and the localized name identify the
 * filter, the type limits it to groups, and isIncluded looks each GUID up in the UserGroupManager.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

/**
 * The groups that are resources.
 */
public class ResourceGroupsFilter implements UserOrGroupFilter
{
    @Override
    public String getKey()
    {
        return "resources";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.resources" );
    }

    @Override
    public Type getType()
    {
        return Type.group;
    }

    @Override
    public boolean isIncluded( GUID id )
    {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
        // A GUID with no group is excluded; for every other group only its type is compared with
        // RESOURCE.
        return group != null && group.getType() == HDUsersAndGroups.RESOURCE;
    }
}
