/*
 * Stand-in for the host framework's LoggedInUsersConditionTokenMatcher: the user search token
 * "loggedin", the users who signed in within the time a session lasts (30 minutes).
 */
package com.inet.usersandgroups.api.user;

import java.util.HashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * Finds the users that are signed in.
 */
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher<GUID> {

    /** How long a sign-in lasts without a request, in milliseconds. */
    public static final long SESSION_TIMEOUT = 30 * 60 * 1000L;

    @Override
    public String getTag() {
        return "loggedin";
    }

    @Override
    public String getDisplayName() {
        return "loggedin";
    }

    @Override
    public SearchExpression createSearchExpression( String value, boolean quote, boolean useGenericLocale ) {
        UserManager manager = UserManager.getInstance();
        long since = System.currentTimeMillis() - SESSION_TIMEOUT;
        Set<String> ids = new HashSet<>();
        SearchCommand active = new SearchCommand( UserManager.TAG_ACTIVE, SearchCondition.SearchTermOperator.Equals, "true" );
        for( GUID id : manager.getSearchEngine().simpleSearch( active ) ) {
            UserAccount account = manager.getUserAccount( id );
            if( account != null && account.getLastAccess() >= since ) {
                ids.add( id.toString() );
            }
        }
        return new SearchCondition( UserManager.TAG_ACCOUNT_ID, SearchCondition.SearchTermOperator.IN, ids );
    }
}
