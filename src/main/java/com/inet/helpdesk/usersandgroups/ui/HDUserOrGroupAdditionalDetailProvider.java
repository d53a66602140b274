package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the numeric ids of the old data model in the details of the user manager: the user id of a
 * user and the resource id of a resource, by which the reports and the desktop client know them.
 */
public class HDUserOrGroupAdditionalDetailProvider implements UserOrGroupAdditionalDetailProvider
{
    @Override
    public Map<String, String> getUserDetails( UserAccount account )
    {
        Map<String, String> details = new LinkedHashMap<>();
        Integer userID = HDUsersAndGroups.getUserID( account );
        if( userID != -1 )
        {
            details.put( HDUsersAndGroups.FIELD_USER_ID.getLabel(), userID.toString() );
        }
        return details;
    }

    @Override
    public Map<String, String> getGroupDetails( UserGroupInfo group )
    {
        Map<String, String> details = new LinkedHashMap<>();
        if( group.getType() == HDUsersAndGroups.RESOURCE )
        {
            Integer resourceID = group.getValue( HDUsersAndGroups.RES_FIELD_ID );
            if( resourceID != null )
            {
                details.put( HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( HDUsersAndGroups.RES_FIELD_ID.getKey() ), resourceID.toString() );
            }
        }
        return details;
    }
}
