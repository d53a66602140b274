/*
 * Filters the users list down to the accounts HdLicenseObserver counts as named users. The key and
 * the localized name identify the filter, and the type limits it to users.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import srv.HdLicenseObserver;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

/**
 * The named users, who need a named user licence (see {@link HdLicenseObserver#isNamedUser(UserAccount)}).
 */
public class NamedUserFilter implements UserOrGroupFilter
{
    @Override
    public String getKey()
    {
        return "nameduser";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.nameduser" );
    }

    @Override
    public Type getType()
    {
        return Type.user;
    }

    @Override
    public boolean isIncluded( GUID id )
    {
        // The looked-up account is passed on as it is, also when no account exists for the id, so
        // HdLicenseObserver alone decides.
        return HdLicenseObserver.isNamedUser( UserManager.getInstance().getUserAccount( id ) );
    }
}
