package com.inet.helpdesk.usersandgroups.groups;

import com.inet.usersandgroups.api.groups.UserGroupInfo;

import javax.annotation.Nullable;

/**
 * The user group manager of the HelpDesk, which knows the resources by their numeric ids.
 */
public interface IHelpDeskUserGroupManager
{
    /**
     * @param resourceId the numeric id of a resource
     * @return the group of the resource, null if there is none
     */
    @Nullable
    UserGroupInfo getUserGroupInfoForResourceId( int resourceId );
}
