/*
 * Filters the users list down to dispatchers. getKey and getDisplayName identify the filter,
 * getType limits it to users, and isIncluded looks each GUID up in the UserManager and asks
 * HDUsersAndGroups about it.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

/**
 * The users who hold the dispatcher permission.
 */
public class DispatcherUserFilter implements UserOrGroupFilter
{
    @Override
    public String getKey()
    {
        return "dispatcher";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.dispatcher" );
    }

    @Override
    public Type getType()
    {
        return Type.user;
    }

    @Override
    public boolean isIncluded( GUID id )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( id );
        // An id with no account is excluded before the dispatcher check runs.
        return account != null && HDUsersAndGroups.isDispatcher( account );
    }
}
