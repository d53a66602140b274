package com.inet.helpdesk.shared.communication;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The data of a user for the desktop client.
 */
public interface UserDetails
{
    /**
     * @param userId the numeric id of a user
     * @return the user as the user response of the server, null if there is none
     */
    @Nullable
    Map<String, Object> getUserDetails( int userId );
}
