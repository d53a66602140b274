/*
 * Answers a numeric user id with the user response of the shared UserResponseCreator, or with null
 * when HDUsersAndGroups finds no account for the id. Calls pass the sign-in check of
 * SignedInPacketHandler first.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import java.util.Map;

import javax.annotation.Nullable;

import com.inet.helpdesk.shared.communication.UserDetails;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Answers the desktop client's calls of {@link UserDetails}.
 */
public class UserDetailHandler extends SignedInPacketHandler implements UserDetails
{
    private final UserResponseCreator builder;

    /**
     * @param builder creates the answers about the users
     */
    public UserDetailHandler( UserResponseCreator builder )
    {
        this.builder = builder;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return UserDetails.class;
    }

    @Override
    @Nullable
    public Map<String, Object> getUserDetails( int userId )
    {
        UserAccount account = HDUsersAndGroups.getUserAccount( userId );
        // Null, not an empty map, tells the client that there is no such user.
        return account == null ? null : builder.createResponse( account );
    }
}
