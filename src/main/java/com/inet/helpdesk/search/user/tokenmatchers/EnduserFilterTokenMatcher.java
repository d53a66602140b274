/*
 * Collects the ids of the user accounts that are not supporters. It loads each id that a search
 * command with no conditions returns and checks it with HDUsersAndGroups. The value of the token
 * plays no part in the result.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The user search token "enduser": the end users, the users who are not supporters. The value is not
 * used.
 */
public class EnduserFilterTokenMatcher extends UserConditionTokenMatcher
{
    @Override
    public String getTag()
    {
        return "enduser";
    }

    @Override
    public String getDisplayName()
    {
        return "enduser";
    }

    @Override
    Set<GUID> getAccountIDs( @Nonnull String value )
    {
        Set<GUID> ids = new HashSet<>();
        UserManager manager = UserManager.getInstance();
        // The command is built with an empty list, so no condition narrows the ids here; each id
        // is then loaded to test it.
        for( GUID id : manager.getSearchEngine().simpleSearch( new SearchCommand( Collections.emptyList() ) ) )
        {
            UserAccount account = manager.getUserAccount( id );
            // Ids whose account cannot be loaded are skipped instead of being counted as end
            // users.
            if( account != null && !HDUsersAndGroups.isSupporter( account ) )
            {
                ids.add( id );
            }
        }
        return ids;
    }
}
