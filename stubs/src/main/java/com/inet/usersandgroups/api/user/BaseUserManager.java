/*
 * Stand-in for the host framework's BaseUserManager: the user manager over a UserPersistence. It
 * checks the values of each write by their fields, stores the accounts in the persistence, keeps the
 * search index current through its UserSearchDataCache and tells the UserEventListeners registered at it
 * and those registered in the ServerPluginManager.
 * The authentication groups reported at sign-in are kept in memory. A search phrase is made of words
 * and, if the search index turns them into expressions (UserSearchTokens), of tokens "tag:value".
 */
package com.inet.usersandgroups.api.user;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchTokens;
import com.inet.usersandgroups.user.search.SearchTagActive;

/**
 * A user manager that stores its accounts in a persistence.
 */
public class BaseUserManager extends UserManager {

    private final UserPersistence                persistence;

    private final IndexSearchEngine<GUID>        searchEngine;

    private final List<UserEventListener>        listeners  = new CopyOnWriteArrayList<>();

    private final Map<GUID, Set<String>>         authGroups = new ConcurrentHashMap<>();

    private final UserAccount                    privileged = new UserAccount( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator,
                                                                               Collections.emptyMap(), Collections.emptySet(), true );

    private UserSearchDataCache                  searchDataCache;

    /**
     * @param persistence where the accounts are stored
     * @param searchEngine the search index over the accounts
     */
    public BaseUserManager( UserPersistence persistence, IndexSearchEngine<GUID> searchEngine ) {
        this.persistence = persistence;
        this.searchEngine = searchEngine;
    }

    /**
     * @param persistence where the accounts are read from
     * @return the cache that builds the search values of the accounts
     */
    protected UserSearchDataCache createSearchDataCache( UserPersistence persistence ) {
        return new UserSearchDataCache( persistence );
    }

    /**
     * Creates the search tags and fills the index from the persistence; the index is filled again
     * whenever the persistence reports that its accounts were replaced.
     */
    public void init() {
        searchEngine.addTag( new SearchTag( TAG_ACCOUNT_ID, SearchDataType.ID, true, 0 ) );
        searchEngine.addTag( new SearchTag( TAG_DISPLAY_NAME, TextSearchTokenizer.DEFAULT, 1000 ) );
        searchEngine.addTag( new SearchTag( TAG_ACCOUNT_TYPE, SearchDataType.ID, false, 0 ) );
        searchEngine.addTag( new SearchTagActive() );
        searchEngine.addTag( new SearchTag( TAG_LOGIN_SETTINGS, new CollectionSearchTokenizer(), 0 ) );
        searchDataCache = createSearchDataCache( persistence );
        persistence.setReloadListener( () -> searchDataCache.fill( searchEngine ) );
        searchDataCache.fill( searchEngine );
        searchDataCache.update( searchEngine, privileged );
    }

    @Override
    public UserAccount getUserAccount( GUID id ) {
        if( id == null ) {
            return null;
        }
        if( PRIVILEGED_ACCOUNT_ID.equals( id ) ) {
            return privileged;
        }
        return persistence.getUserAccount( id );
    }

    /**
     * @param ids the ids
     * @return the accounts of the ids that exist, in the order of the ids
     */
    public List<UserAccount> getUserAccounts( List<GUID> ids ) {
        List<UserAccount> result = new ArrayList<>();
        for( GUID id : ids ) {
            UserAccount account = getUserAccount( id );
            if( account != null ) {
                result.add( account );
            }
        }
        return result;
    }

    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData ) {
        Map<String, Object> values = new HashMap<>();
        putAll( values, userData );
        long now = System.currentTimeMillis();
        UserAccount account = persistence.storeUserAccount( UserAccount.create( GUID.generateNew(), type, true, now, 0, now, values,
                                                                                Collections.emptyList(), Collections.emptySet() ) );
        searchDataCache.update( searchEngine, account );
        fire( l -> l.userAccountCreated( account ) );
        return account;
    }

    @Override
    public void updateUserData( GUID id, MutableUserData userData ) {
        UserAccount old = existing( id );
        Map<String, Object> values = new HashMap<>( old.getValues() );
        putAll( values, userData );
        store( old, old.isActive(), values, old.getLoginSettings(), old.getPermissions(), old.getLastAccess() );
    }

    /**
     * Changes one value of an account. The value is checked by its field.
     * @param <VALUE> the type of the value
     * @param id the account
     * @param field the field
     * @param func gives the new value from the old one
     */
    public <VALUE> void updateUserData( GUID id, UserField<VALUE> field, Function<VALUE, VALUE> func ) {
        UserAccount old = existing( id );
        VALUE value = func.apply( old.getValue( field ) );
        field.validate( value );
        Map<String, Object> values = new HashMap<>( old.getValues() );
        values.put( field.getKey(), value );
        store( old, old.isActive(), values, old.getLoginSettings(), old.getPermissions(), old.getLastAccess() );
    }

    @Override
    public void updateUserPermissions( GUID id, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        UserAccount old = existing( id );
        Set<Permission> permissions = new HashSet<>( old.getPermissions() );
        if( permissionsToRemove != null ) {
            permissions.removeAll( permissionsToRemove );
        }
        if( permissionsToAdd != null ) {
            permissions.addAll( permissionsToAdd );
        }
        store( old, old.isActive(), old.getValues(), old.getLoginSettings(), permissions, old.getLastAccess() );
    }

    @Override
    public void updateLoginSettings( GUID id, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove, boolean toEventLog ) {
        UserAccount old = existing( id );
        Set<LoginSettings> logins = new LinkedHashSet<>( old.getLoginSettings() );
        if( settingsToRemove != null ) {
            logins.removeAll( settingsToRemove );
        }
        if( settingsToAdd != null ) {
            logins.addAll( settingsToAdd );
        }
        store( old, old.isActive(), old.getValues(), new ArrayList<>( logins ), old.getPermissions(), old.getLastAccess() );
    }

    /**
     * Removes the values of fields from the accounts.
     * @param removedFields the fields whose values are removed
     * @param accountIDs gives the ids of the accounts that may have values of the fields
     */
    public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields, Supplier<Iterator<GUID>> accountIDs ) {
        for( Iterator<GUID> ids = accountIDs.get(); ids.hasNext(); ) {
            UserAccount old = getUserAccount( ids.next() );
            if( old != null ) {
                Map<String, Object> values = new HashMap<>( old.getValues() );
                for( UserField<?> field : removedFields ) {
                    values.remove( field.getKey() );
                }
                store( old, old.isActive(), values, old.getLoginSettings(), old.getPermissions(), old.getLastAccess() );
            }
        }
    }

    @Override
    public void deleteUserAccount( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null || PRIVILEGED_ACCOUNT_ID.equals( id ) ) {
            return;
        }
        fire( l -> l.userAccountBeforeDeleted( account ) );
        persistence.deleteUserAccount( id );
        authGroups.remove( id );
        searchDataCache.remove( searchEngine, id );
        fire( l -> l.userAccountDeleted( account ) );
    }

    @Override
    public void setUserAccountActive( GUID id ) {
        UserAccount old = existing( id );
        store( old, true, old.getValues(), old.getLoginSettings(), old.getPermissions(), old.getLastAccess() );
    }

    @Override
    public void setUserAccountInactive( GUID id ) {
        UserAccount old = existing( id );
        store( old, false, old.getValues(), old.getLoginSettings(), old.getPermissions(), old.getLastAccess() );
    }

    @Override
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        for( GUID id : persistence.getUserAccountIDs( new LoginSettings( loginSource, loginID, null ) ) ) {
            UserAccount account = persistence.getUserAccount( id );
            if( account != null && account.isActive() ) {
                return account;
            }
        }
        return null;
    }

    /**
     * @param accountID the account
     * @return the logins of other active accounts that are also logins of the account
     */
    public List<LoginSettings> findConflictingLoginSettings( GUID accountID ) {
        List<LoginSettings> conflicts = new ArrayList<>();
        UserAccount account = existing( accountID );
        for( LoginSettings login : account.getLoginSettings() ) {
            for( GUID other : persistence.getUserAccountIDs( login ) ) {
                UserAccount otherAccount = persistence.getUserAccount( other );
                if( !other.equals( accountID ) && otherAccount != null && otherAccount.isActive() && !conflicts.contains( login ) ) {
                    conflicts.add( login );
                }
            }
        }
        return conflicts;
    }

    /**
     * Records a sign-in: the time of the last access and the authentication groups the login source
     * reports.
     * @param userAccount the account that signed in
     * @param loginProcessor the sign-in
     */
    public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor ) {
        UserAccount old = existing( userAccount.getID() );
        authGroups.put( old.getID(), new HashSet<>( loginProcessor.getAuthGroupNames() ) );
        store( old, old.isActive(), old.getValues(), old.getLoginSettings(), old.getPermissions(), System.currentTimeMillis() );
    }

    /**
     * @param accountID the account
     * @param loginID the login name
     * @param loginSource the source of the login
     * @return a sign-in without a session and without authentication groups
     */
    public LoginProcessor getNonSessionLoginProcessor( GUID accountID, String loginID, String loginSource ) {
        return new LoginProcessor( accountID, loginSource, loginID, Collections.emptySet() );
    }

    /**
     * @param authGroupName the name of an authentication group
     * @return the accounts whose last sign-in reported the group
     */
    public Set<GUID> getAuthGroupMemberIDs( String authGroupName ) {
        Set<GUID> ids = new HashSet<>();
        authGroups.forEach( ( id, names ) -> {
            if( names.contains( authGroupName ) ) {
                ids.add( id );
            }
        } );
        return ids;
    }

    /**
     * @param accountID the account
     * @return the authentication groups its last sign-in reported
     */
    public Set<String> getAuthGroupsForUser( GUID accountID ) {
        return new HashSet<>( authGroups.getOrDefault( accountID, Collections.emptySet() ) );
    }

    /**
     * @param accountID the account whose authentication groups are forgotten
     */
    public void clearUserAuthGroupNames( GUID accountID ) {
        authGroups.remove( accountID );
    }

    @SuppressWarnings( "rawtypes" )
    @Override
    public UserField getField( String key ) {
        return UsersAndGroups.findUserField( key );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions,
                                      int maxResults, SearchID searchID ) {
        List<SearchExpression> expressions = new ArrayList<>( additionalExpressions );
        List<String> words = new ArrayList<>();
        for( String part : ( phrase == null ? "" : phrase ).trim().split( "\\s+" ) ) {
            int colon = part.indexOf( ':' );
            SearchExpression token = colon > 0 && searchEngine instanceof UserSearchTokens
                            ? ( (UserSearchTokens)searchEngine ).createSearchExpression( part.substring( 0, colon ), part.substring( colon + 1 ) ) : null;
            if( token != null ) {
                expressions.add( token );
            } else {
                words.addAll( TextSearchTokenizer.DEFAULT.tokenize( part ) );
            }
        }
        Set<GUID> ids = searchEngine.simpleSearch( new SearchCommand( expressions ) );
        Set<GUID> boosted = boostingExpressions.isEmpty() ? Collections.emptySet() : searchEngine.simpleSearch( new SearchCommand( boostingExpressions ) );
        List<UserAccount> hits = new ArrayList<>();
        for( GUID id : ids ) {
            UserAccount account = getUserAccount( id );
            if( account != null && matchesWords( account, words ) ) {
                hits.add( account );
            }
        }
        hits.sort( ( a, b ) -> {
            int boost = Boolean.compare( boosted.contains( b.getID() ), boosted.contains( a.getID() ) );
            return boost != 0 ? boost : String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
        } );
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for( UserAccount account : hits.subList( 0, Math.min( maxResults, hits.size() ) ) ) {
            entries.add( new SearchResultEntry<>( account.getID() ) );
        }
        return new SearchResult<>( entries, hits.size() > maxResults );
    }

    /**
     * @param account an account
     * @param words the words of a search phrase, in lower case
     * @return whether each word starts a word of the display name or of a text value of the account
     */
    private static boolean matchesWords( UserAccount account, List<String> words ) {
        List<String> tokens = new ArrayList<>( TextSearchTokenizer.DEFAULT.tokenize( account.getDisplayName() ) );
        for( Object value : account.getValues().values() ) {
            if( value instanceof String ) {
                tokens.addAll( TextSearchTokenizer.DEFAULT.tokenize( value ) );
            }
        }
        for( LoginSettings login : account.getLoginSettings() ) {
            tokens.addAll( TextSearchTokenizer.DEFAULT.tokenize( login.getLoginID() ) );
        }
        for( String word : words ) {
            if( tokens.stream().noneMatch( t -> t.toLowerCase().startsWith( word ) ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( UserEventListener listener ) {
        listeners.remove( listener );
    }

    @Override
    public InputStream getBinaryData( GUID id, BinaryDataKey key ) {
        return persistence.getBinaryData( id, key );
    }

    @Override
    public void storeBinaryData( GUID id, BinaryDataKey key, InputStream in, int length ) {
        existing( id );
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream( Math.max( length, 0 ) );
            in.transferTo( out );
            persistence.storeBinaryData( id, key, out.toByteArray() );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public void deleteBinaryData( GUID id, BinaryDataKey key ) {
        persistence.deleteBinaryData( id, key );
    }

    /**
     * @param key the kind of data
     * @return the ids of the accounts with data of that kind
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        return persistence.getIteratorOverUserAccountIDs( key );
    }

    /**
     * @param accountID the account
     * @return the number of bytes of all binary data of the account
     */
    public long getAccountFileSize( GUID accountID ) {
        long size = 0;
        for( BinaryDataKey key : persistence.getBinaryDataKeys( accountID ) ) {
            size += read( persistence.getBinaryData( accountID, key ) ).length;
        }
        return size;
    }

    /**
     * @param accountID the account
     * @return the binary data of the account, each with the name of its kind
     */
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountID ) {
        List<Map.Entry<String, InputStream>> entries = new ArrayList<>();
        for( BinaryDataKey key : persistence.getBinaryDataKeys( accountID ) ) {
            entries.add( new AbstractMap.SimpleEntry<>( key.getKey(), persistence.getBinaryData( accountID, key ) ) );
        }
        return entries.iterator();
    }

    private static byte[] read( InputStream in ) {
        if( in == null ) {
            return new byte[0];
        }
        try( InputStream stream = in ) {
            return stream.readAllBytes();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void putAll( Map<String, Object> values, MutableUserData userData ) {
        if( userData == null ) {
            return;
        }
        for( UserField field : userData.getIncludedFields() ) {
            Object value = userData.get( field );
            field.validate( value );
            values.put( field.getKey(), value );
        }
    }

    private UserAccount existing( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null || PRIVILEGED_ACCOUNT_ID.equals( id ) ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        return account;
    }

    private void store( UserAccount old, boolean active, Map<String, Object> values, Collection<LoginSettings> logins, Set<Permission> permissions,
                        long lastAccess ) {
        UserAccount account = persistence.storeUserAccount( UserAccount.create( old.getID(), old.getAccountType(), active, old.getCreationTime(),
                                                                                lastAccess, System.currentTimeMillis(), values,
                                                                                new ArrayList<>( logins ), permissions ) );
        searchDataCache.update( searchEngine, account );
        fire( l -> l.userAccountUpdated( old, account ) );
    }

    /**
     * Tells the listeners registered at this manager and those registered as extensions in the
     * ServerPluginManager, each once.
     */
    private void fire( Consumer<UserEventListener> event ) {
        Set<UserEventListener> all = new LinkedHashSet<>( listeners );
        all.addAll( ServerPluginManager.getInstance().get( UserEventListener.class ) );
        for( UserEventListener listener : all ) {
            event.accept( listener );
        }
    }
}
