/*
 * Reports the licensed limit of named users as a statistical detail of the user manager, read from
 * HdLicenseObserver on each call.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * The number of named users the licence grants; "-" for any number.
 */
public class MaxUserDetails implements StatisticalUserDetails
{
    @Override
    public String getKey()
    {
        return "hdmaxusers";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.details.maxusers" );
    }

    @Override
    public String getValue()
    {
        int max = HdLicenseObserver.getMaxUsers();
        // A negative limit stands for no limit and is shown as "-"; for example -1 gives "-" and
        // 25 gives "25".
        return max < 0 ? "-" : String.valueOf( max );
    }
}
