/*
 * Stand-in for the host framework's UserSearchDataCache: builds the values a user account has in the
 * search index of the user manager and keeps the index filled from the user persistence.
 */
package com.inet.usersandgroups.api.user.search;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;

/**
 * The search data of user accounts.
 */
public class UserSearchDataCache {

    private final UserPersistence persistence;

    private final Set<GUID>       indexed = new HashSet<>();

    /**
     * @param persistence where the accounts are read from
     */
    public UserSearchDataCache( UserPersistence persistence ) {
        this.persistence = persistence;
    }

    /**
     * Replaces the entries of the index with those of the stored accounts.
     * @param engine the index
     */
    public synchronized void fill( IndexSearchEngine<GUID> engine ) {
        for( GUID id : indexed ) {
            engine.remove( id );
        }
        indexed.clear();
        for( Iterator<GUID> ids = persistence.getIteratorOverAllUserAccountIDs(); ids.hasNext(); ) {
            UserAccount account = persistence.getUserAccount( ids.next() );
            if( account != null ) {
                update( engine, account );
            }
        }
    }

    /**
     * Puts the entry of an account into the index.
     * @param engine the index
     * @param account the account
     */
    public synchronized void update( IndexSearchEngine<GUID> engine, UserAccount account ) {
        Map<String, Object> data = createSearchData( account );
        for( String key : data.keySet() ) {
            if( engine.getTag( key ) == null ) {
                UserField<?> field = UsersAndGroups.findUserField( key );
                SearchTag tag = field != null ? field.getSearchTag() : null;
                if( tag != null ) {
                    engine.addTag( tag );
                }
            }
        }
        engine.put( account.getID(), data );
        indexed.add( account.getID() );
    }

    /**
     * Removes the entry of an account from the index.
     * @param engine the index
     * @param id the account
     */
    public synchronized void remove( IndexSearchEngine<GUID> engine, GUID id ) {
        engine.remove( id );
        indexed.remove( id );
    }

    /**
     * The values of an account in the index: its id, display name, kind, state, logins and the
     * values of its fields that have a search tag.
     * @param account the account
     * @return the values by tag key
     */
    protected Map<String, Object> createSearchData( UserAccount account ) {
        Map<String, Object> data = new HashMap<>();
        for( Map.Entry<String, Object> entry : account.getFieldValues().entrySet() ) {
            UserField<?> field = UsersAndGroups.findUserField( entry.getKey() );
            if( field != null && field.getSearchTag() != null ) {
                data.put( entry.getKey(), entry.getValue() );
            }
        }
        data.put( UserManager.TAG_ACCOUNT_ID, account.getID() );
        data.put( UserManager.TAG_DISPLAY_NAME, account.getDisplayName() );
        data.put( UserManager.TAG_ACCOUNT_TYPE, account.getAccountType().name() );
        data.put( UserManager.TAG_ACTIVE, SearchTagActive.valueAsString( account.isActive() ) );
        Set<String> logins = new HashSet<>();
        for( LoginSettings login : account.getLoginSettings() ) {
            logins.add( login.getLoginSource() + ":" + login.getLoginID() );
        }
        data.put( UserManager.TAG_LOGIN_SETTINGS, logins );
        return data;
    }
}
