package com.inet.helpdesk.usersandgroups.groups;

import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.UserGroupManagerFactory;

/**
 * Creates the {@link HelpDeskUserGroupManager}, which keeps the resources in the HelpDesk database.
 */
public class HelpDeskUserGroupManagerFactory implements UserGroupManagerFactory
{
    @Override
    public UserGroupManager createManager( boolean useOriginalInRecoveryMode )
    {
        return new HelpDeskUserGroupManager();
    }
}
