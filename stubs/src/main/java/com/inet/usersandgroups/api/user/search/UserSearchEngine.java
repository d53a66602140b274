/*
 * Stand-in for the host framework's UserSearchEngine: the search index over the user accounts, with
 * the token matchers that turn tokens "tag:value" of a search phrase into conditions, the key whose
 * change makes the index be built again, and the veto that may forbid building it.
 */
package com.inet.usersandgroups.api.user.search;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;

/**
 * The search index over the user accounts.
 */
public class UserSearchEngine extends IndexSearchEngine<GUID> implements UserSearchTokens {

    private final List<TokenMatcher> tokenMatchers;

    private final boolean            useOriginalInRecoveryMode;

    private SearchIndexVeto          searchIndexVeto;

    private String                   reindexKey;

    /**
     * @param tokenMatchers the matchers of the tokens "tag:value" of a search phrase
     * @param useOriginalInRecoveryMode whether the index is the one used in recovery mode
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode ) {
        super( useOriginalInRecoveryMode ? "users-recovery" : "users" );
        this.tokenMatchers = new ArrayList<>( tokenMatchers );
        this.useOriginalInRecoveryMode = useOriginalInRecoveryMode;
    }

    /**
     * @return the key of the index; when it differs from the key the stored index was built with, the
     *         index is built again. This base names the index.
     */
    protected String createReindexKey() {
        return getName();
    }

    /**
     * @return the key of the index, created once
     */
    public synchronized String getReindexKey() {
        if( reindexKey == null ) {
            reindexKey = createReindexKey();
        }
        return reindexKey;
    }

    /**
     * @return whether the index is the one used in recovery mode
     */
    public boolean isUseOriginalInRecoveryMode() {
        return useOriginalInRecoveryMode;
    }

    /**
     * @param searchIndexVeto may forbid building the index, null for none
     */
    public void setSearchIndexVeto( SearchIndexVeto searchIndexVeto ) {
        this.searchIndexVeto = searchIndexVeto;
    }

    /**
     * @return whether the index may be built now
     */
    public boolean isIndexingAllowed() {
        return searchIndexVeto == null || !searchIndexVeto.isVetoed( getName() );
    }

    /**
     * @return the token matchers
     */
    public List<TokenMatcher> getTokenMatchers() {
        return new ArrayList<>( tokenMatchers );
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public SearchExpression createSearchExpression( String tag, String value ) {
        for( TokenMatcher matcher : tokenMatchers ) {
            if( matcher instanceof ConditionTokenMatcher && matcher.getTag().equalsIgnoreCase( tag ) ) {
                return ( (ConditionTokenMatcher)matcher ).createSearchExpression( value, false, false );
            }
        }
        return null;
    }
}
