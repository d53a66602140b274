/*
 * Runs the full-text search of the user manager, loads the account of each hit and answers at most
 * maxResults of them as user responses. An optional filter key picks a user filter from the
 * plug-in manager, and every answered account must pass it.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.inet.helpdesk.shared.communication.UserSearch;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Answers the desktop client's calls of {@link UserSearch}: the search of the user manager, narrowed by a user filter
 * registered in the plug-in manager.
 */
public class UserSearchHandler extends SignedInPacketHandler implements UserSearch
{
    private final ServerPluginManager spm;

    private final UserResponseCreator builder;

    /**
     * @param spm the plug-in manager with the user filters
     * @param builder creates the answers about the users
     */
    public UserSearchHandler( ServerPluginManager spm, UserResponseCreator builder )
    {
        this.spm = spm;
        this.builder = builder;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return UserSearch.class;
    }

    @Override
    public List<Map<String, Object>> searchUsers( String phrase, @Nullable String filterKey, int maxResults )
    {
        UserOrGroupFilter filter = null;
        if( filterKey != null )
        {
            // Only filters of type user can match, and the first one with an equal key wins. An
            // unknown key fails the whole call with IllegalArgumentException before any search
            // runs.
            filter = spm.get( UserOrGroupFilter.class ).stream().filter( f -> f.getType() == Type.user && f.getKey().equals( filterKey ) ).findFirst()
                        .orElseThrow( () -> new IllegalArgumentException( "There is no user filter " + filterKey ) );
        }
        List<Map<String, Object>> users = new ArrayList<>();
        UserManager manager = UserManager.getInstance();
        // The search itself is unbounded, since the filter and the limit are applied afterwards,
        // hit by hit.
        for( SearchResultEntry<GUID> entry : manager.search( phrase, new ArrayList<>(), new ArrayList<>(), Integer.MAX_VALUE, new SearchID( "desktopclient" ) ).getEntries() )
        {
            UserAccount account = manager.getUserAccount( entry.getId() );
            // Once the limit is reached, the loop still walks the remaining hits but adds none. A
            // maxResults of zero or less gives an empty list. Example: with maxResults 10 and a
            // filter that keeps every other hit, the answer holds the passing accounts among about
            // the first 20 hits.
            if( users.size() < maxResults && account != null && ( filter == null || filter.isIncluded( account.getID() ) ) )
            {
                users.add( builder.createResponse( account ) );
            }
        }
        return users;
    }
}
