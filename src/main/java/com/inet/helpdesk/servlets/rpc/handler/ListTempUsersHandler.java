/*
 * Answers the desktop client with its active temporary users, keyed by account id text and mapped
 * to display names. Calls pass the sign-in check of the superclass first. The handler then asks
 * the search engine of the user manager for accounts whose type tag equals Temp and loads each
 * hit.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import java.util.Map;
import java.util.TreeMap;

import com.inet.helpdesk.shared.communication.TempUsers;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Answers the desktop client's calls of {@link TempUsers}.
 */
public class ListTempUsersHandler extends SignedInPacketHandler implements TempUsers
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return TempUsers.class;
    }

    @Override
    public Map<String, String> listTempUsers()
    {
        UserManager manager = UserManager.getInstance();
        // A TreeMap orders the answer by the id text, not by display name.
        Map<String, String> users = new TreeMap<>();
        SearchCommand temp = new SearchCommand( UserManager.TAG_ACCOUNT_TYPE, SearchCondition.SearchTermOperator.Equals, UserAccountType.Temp.name() );
        for( GUID id : manager.getSearchEngine().simpleSearch( temp ) )
        {
            UserAccount account = manager.getUserAccount( id );
            // A hit whose account no longer exists is null, and inactive temporary accounts are
            // left out as well.
            if( account != null && account.isActive() )
            {
                users.put( id.toString(), account.getDisplayName() );
            }
        }
        return users;
    }
}
