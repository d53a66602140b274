/*
 * Reports, as a statistical detail of the user manager, how many users currently count against the
 * named user licence, as given by HdLicenseObserver.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * The number of named users, who need a named user licence.
 */
public class NamedUserDetails implements StatisticalUserDetails
{
    @Override
    public String getKey()
    {
        return "hdnamedusers";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.details.namedusers" );
    }

    @Override
    public String getValue()
    {
        // Nothing is cached here, so each read shows the count at that moment.
        return String.valueOf( HdLicenseObserver.getCurrentActiveUserCount() );
    }
}
