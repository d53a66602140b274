/*
 * Turns the token value into a condition on the users' group id field. The IN set holds each user
 * group whose id, written as a number, equals the value, or whose display name contains the value,
 * ignoring case. Unlike the other user tokens here, it builds a search expression directly and
 * loads no accounts.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The user search token "group": the users of the user groups (the field "groupid") whose name
 * contains the value, or of the group with the value as id.
 */
public class GroupUFTM implements ConditionTokenMatcher
{
    @Override
    public String getTag()
    {
        return "group";
    }

    @Override
    public String getDisplayName()
    {
        return "group";
    }

    @Override
    @Nonnull
    public SearchExpression createSearchExpression( @Nonnull String value, boolean quote, boolean useGenericLocale )
    {
        // Lowered once so the name test ignores case; an empty value matches every group that has
        // a name, since every string contains the empty string.
        String name = value.trim().toLowerCase();
        Set<Integer> groups = new HashSet<>();
        for( Map.Entry<Integer, String> group : UserGroupVOManager.getInstance().getAllAttributeDisplayNames( false ).entrySet() )
        {
            // For example, the value "5" matches the group with id 5 and also any group whose name
            // contains "5", such as "Level 5"; a group with a null name can match only by id.
            if( group.getKey().toString().equals( name ) || ( group.getValue() != null && group.getValue().toLowerCase().contains( name ) ) )
            {
                groups.add( group.getKey() );
            }
        }
        // With no match the set is empty, and the IN condition is still built with it.
        return new SearchCondition( HDUsersAndGroups.FIELD_GROUP_ID.getKey(), SearchCondition.SearchTermOperator.IN, groups );
    }
}
