/*
 * Filters the users list down to supporters. The key and the localized name identify the filter,
 * the type limits it to users, and isIncluded asks HDUsersAndGroups about the account of each
 * GUID.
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
 * The supporters: the users who are dispatchers or members of a resource.
 */
public class SupporterUserFilter implements UserOrGroupFilter
{
    @Override
    public String getKey()
    {
        return "supporter";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.supporter" );
    }

    @Override
    public Type getType()
    {
        return Type.user;
    }

    @Override
    public boolean isIncluded( GUID id )
    {
        // The account is passed on without a null check, also when no account exists for the id,
        // so isSupporter alone decides.
        return HDUsersAndGroups.isSupporter( UserManager.getInstance().getUserAccount( id ) );
    }
}
