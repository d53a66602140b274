package com.inet.helpdesk.servlets.rpc.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Creates the answer about a user that the packet handlers send to the desktop client: "id" (the numeric user id),
 * "account" (the id of the account), "name" (the display name), "type", "active", "email", "location" and "group" (the
 * numeric ids of his location and user group).
 */
public class UserResponseCreator
{
    /**
     * @param account the account of the user
     * @return the answer about the user
     */
    public Map<String, Object> createResponse( UserAccount account )
    {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put( "id", HDUsersAndGroups.getUserID( account ) );
        response.put( "account", account.getID().toString() );
        response.put( "name", account.getDisplayName() );
        response.put( "type", account.getAccountType().name() );
        response.put( "active", Boolean.valueOf( account.isActive() ) );
        response.put( "email", account.getValue( UsersAndGroups.FIELD_EMAIL ) );
        response.put( "location", account.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );
        response.put( "group", account.getValue( HDUsersAndGroups.FIELD_GROUP_ID ) );
        return response;
    }
}
