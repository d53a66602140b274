/*
 * Collects the ids of the accounts that HDUsersAndGroups counts as supporters. With a non-blank
 * value, only those users count who also belong to a resource group whose name contains the value,
 * ignoring case. It walks each id that a search command with no conditions returns, loads the
 * account, and reads the user's groups only for the value test.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The user search token "supporter": the supporters, the users who are dispatchers or members of a
 * resource. With a value, the members of the resources whose name contains it.
 */
public class SupporterUserConditionTokenMatcher extends UserConditionTokenMatcher
{
    @Override
    public String getTag()
    {
        return "supporter";
    }

    @Override
    public String getDisplayName()
    {
        return "supporter";
    }

    @Override
    Set<GUID> getAccountIDs( @Nonnull String value )
    {
        // Trimmed and lowered once, so a blank value becomes empty and drops the resource test.
        String name = value.trim().toLowerCase();
        Set<GUID> ids = new HashSet<>();
        UserManager manager = UserManager.getInstance();
        for( GUID id : manager.getSearchEngine().simpleSearch( new SearchCommand( Collections.emptyList() ) ) )
        {
            // The supporter test runs first, so the groups are read only for supporters, and not
            // at all when the value is empty.
            if( HDUsersAndGroups.isSupporter( manager.getUserAccount( id ) ) && ( name.isEmpty() || isMemberOfResourceNamed( id, name ) ) )
            {
                ids.add( id );
            }
        }
        return ids;
    }

    private static boolean isMemberOfResourceNamed( GUID id, String name )
    {
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( id ) )
        {
            // Only groups of the resource type count; the value "net" matches a resource named
            // "Network" but not an ordinary group with that name.
            if( group.getType() == HDUsersAndGroups.RESOURCE && group.getName().toLowerCase().contains( name ) )
            {
                return true;
            }
        }
        // Also reached when the user belongs to no group.
        return false;
    }
}
