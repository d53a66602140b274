package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base {@link ConditionTokenMatcher} for the user condition tokens.
 */
public abstract class UserConditionTokenMatcher implements ConditionTokenMatcher
{

    @Override
    @Nonnull
    public SearchExpression createSearchExpression( @Nonnull String value, boolean quote, boolean useGenericLocale )
    {
        // Every result is restricted to active users, whether or not account ids are found.
        SearchCondition activeUsersCondition = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                                    SearchTagActive.valueAsString( true ) );
        Set<GUID> accountIDs = getAccountIDs( value );
        // Null and an empty set differ. Null drops the account restriction entirely, while an
        // empty set still adds an OR with no conditions to the AND.
        if( accountIDs == null )
        {
            return activeUsersCondition;
        }
        // Any one of the account ids may match. The OR group is then combined by AND with the
        // active-user condition.
        OrSearchExpression condition = new OrSearchExpression();
        for( GUID accountID : accountIDs )
        {
            condition.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.Equals,
                                                accountID.toString() ) );
        }

        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( condition );
        searchExpression.add( activeUsersCondition );

        return searchExpression;
    }

    /**
     * Determines the matching user accounts for the given value.
     *
     * @param value user name
     * @return a set of user guids to search for, {@code null} to restrict the search to active users only.
     */
    @Nullable
    abstract Set<GUID> getAccountIDs( @Nonnull String value );
}
