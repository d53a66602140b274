/*
 * Stand-in for the host framework's UserSearchEngine: the search index over the user accounts, with
 * the token matchers that turn tokens "tag:value" of a search phrase into conditions and the key
 * whose change makes the index be built again.
 */
package com.inet.usersandgroups.api.user.search;

import java.util.List;

import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;

/**
 * The search index over the user accounts.
 */
public class UserSearchEngine extends IndexSearchEngine<GUID> implements UserSearchTokens {

    private String reindexKey;

    /**
     * @param tokenMatchers the matchers of the tokens "tag:value" of a search phrase
     * @param useOriginalInRecoveryMode whether the index is the one used in recovery mode
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode ) {
        super( "users", null, useOriginalInRecoveryMode, GUID.class, true );
        tokenMatchers.forEach( this::addTokenMatcher );
    }

    /**
     * @return the key of the state of the accounts; when it differs from the key the stored index
     *         was built with, the index is built again. This base names the index.
     */
    protected String createReindexKey() {
        return getName();
    }

    /**
     * @return the key of the index, created once
     */
    @Override
    public synchronized String getReindexKey() {
        if( reindexKey == null ) {
            reindexKey = createReindexKey();
        }
        return reindexKey;
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public SearchExpression createSearchExpression( String tag, String value ) {
        for( TokenMatcher matcher : getTokenMatchers() ) {
            if( matcher instanceof ConditionTokenMatcher && matcher.getTag().equalsIgnoreCase( tag ) ) {
                return ( (ConditionTokenMatcher)matcher ).createSearchExpression( value, false, false );
            }
        }
        return null;
    }
}
