/*
 * Stand-in for the host framework's UserManager: the user accounts, held in memory, with the
 * current user of each thread (set through UserAccountScope), the known user fields (the standard
 * ones and every registered UserField) and a search index over the accounts.
 */
package com.inet.usersandgroups.api.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * Manages the user accounts.
 */
public class UserManager {

    /** The id of the privileged account, which holds every permission. */
    public static final GUID                PRIVILEGED_ACCOUNT_ID = GUID.generateFor( "usersandgroups.privilegedaccount" );

    /** The search tag of the account ids. */
    public static final String              TAG_ACCOUNT_ID        = "useraccountid";

    /** The search tag of the display names. */
    public static final String              TAG_DISPLAY_NAME      = "useraccountdisplayname";

    private static final UserManager        INSTANCE              = new UserManager();

    private final Map<GUID, UserAccount>    accounts              = new ConcurrentHashMap<>();

    private final IndexSearchEngine<GUID>   searchEngine          = new IndexSearchEngine<>( "users" );

    /**
     * Creates the manager with the privileged account.
     */
    protected UserManager() {
        searchEngine.addTag( new SearchTag( TAG_ACCOUNT_ID, SearchDataType.ID, true, 0 ) );
        searchEngine.addTag( new SearchTag( TAG_DISPLAY_NAME, TextSearchTokenizer.DEFAULT, 1000 ) );
        store( new UserAccount( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator, Collections.emptyMap(), Collections.emptySet(), true ) );
    }

    /**
     * @return the instance
     */
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the instance that also works while the server runs in recovery mode
     */
    public static UserManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /**
     * @param id the id
     * @return the account, null if there is none
     */
    public UserAccount getUserAccount( GUID id ) {
        return id == null ? null : accounts.get( id );
    }

    /**
     * @return the id of the user of the current thread, null if none
     */
    public GUID getCurrentUserAccountID() {
        return UserAccountScope.getCurrentAccountID();
    }

    /**
     * @return the account of the user of the current thread, null if none
     */
    public UserAccount getCurrentUserAccount() {
        return getUserAccount( getCurrentUserAccountID() );
    }

    /**
     * Sets the user of the current thread, as the host's sign-in does for each request.
     * @param account the user, null for none
     */
    public void setCurrentUserAccount( UserAccount account ) {
        UserAccountScope.setCurrentAccountID( account == null ? null : account.getID() );
    }

    /**
     * Creates an active account. Each value is checked by its field.
     * @param type the kind of account
     * @param userData the values
     * @return the new account
     * @throws com.inet.usersandgroups.api.FieldValidationException if a value is not valid
     */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData ) {
        Map<String, Object> values = new HashMap<>();
        putAll( values, userData );
        return store( new UserAccount( GUID.generateNew(), type, values, Collections.emptySet(), true ) );
    }

    /**
     * Changes field values of an account. Each value is checked by its field.
     * @param id the id of the account
     * @param userData the changed values
     * @throws IllegalArgumentException if there is no such account
     */
    public void updateUserData( GUID id, MutableUserData userData ) {
        UserAccount old = existing( id );
        Map<String, Object> values = new HashMap<>( old.getValues() );
        putAll( values, userData );
        store( new UserAccount( id, old.getAccountType(), values, old.getPermissions(), old.isActive() ) );
    }

    /**
     * Sets the system permissions given to an account.
     * @param id the id of the account
     * @param permissions the permissions
     * @throws IllegalArgumentException if there is no such account
     */
    public void updateUserPermissions( GUID id, Set<Permission> permissions ) {
        UserAccount old = existing( id );
        store( new UserAccount( id, old.getAccountType(), old.getValues(), new HashSet<>( permissions ), old.isActive() ) );
    }

    /**
     * @param key the key of a user field
     * @return the standard or registered user field with the key, null if none
     */
    @SuppressWarnings( "rawtypes" )
    public UserField getField( String key ) {
        for( UserField<?> field : UsersAndGroups.getStandardFields() ) {
            if( field.getKey().equals( key ) ) {
                return field;
            }
        }
        for( UserField<?> field : DynamicExtensionManager.getInstance().get( UserField.class ) ) {
            if( field.getKey().equals( key ) ) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the search index over the accounts: the id, the display name and the searchable
     *         field values
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void putAll( Map<String, Object> values, MutableUserData userData ) {
        for( UserField field : userData.getIncludedFields() ) {
            Object value = userData.get( field );
            field.validate( value );
            values.put( field.getKey(), value );
        }
    }

    private UserAccount existing( GUID id ) {
        UserAccount account = accounts.get( id );
        if( account == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        return account;
    }

    private UserAccount store( UserAccount account ) {
        accounts.put( account.getID(), account );
        Map<String, Object> indexed = new HashMap<>();
        for( Map.Entry<String, Object> entry : account.getValues().entrySet() ) {
            UserField<?> field = getField( entry.getKey() );
            if( field != null && field.getSearchTag() != null ) {
                searchEngine.addTag( field.getSearchTag() );
                indexed.put( entry.getKey(), entry.getValue() );
            }
        }
        indexed.put( TAG_ACCOUNT_ID, account.getID() );
        indexed.put( TAG_DISPLAY_NAME, account.getDisplayName() );
        searchEngine.put( account.getID(), indexed );
        return account;
    }

    private final Map<GUID, java.util.List<LoginSettings>> logins = new ConcurrentHashMap<>();

    /**
     * Searches the accounts.
     * @param query words that each start a word of the display name; empty for all accounts
     * @param conditions expressions all hits must fulfil
     * @param boosting expressions whose hits come first
     * @param maxResults the most hits returned
     * @param searchID the name of the search
     * @return the hits ordered by display name, boosted ones first
     */
    public com.inet.search.SearchResult<GUID> search( String query, java.util.List<com.inet.search.command.SearchExpression> conditions,
                                                      java.util.List<com.inet.search.command.SearchExpression> boosting, int maxResults,
                                                      com.inet.search.command.SearchID searchID ) {
        java.util.Collection<String> words = TextSearchTokenizer.DEFAULT.tokenize( query == null ? "" : query );
        Set<GUID> boosted = boosting.isEmpty() ? Collections.emptySet()
                        : searchEngine.simpleSearch( new com.inet.search.command.SearchCommand( boosting ) );
        java.util.List<UserAccount> hits = new java.util.ArrayList<>();
        for( GUID id : searchEngine.simpleSearch( new com.inet.search.command.SearchCommand( conditions ) ) ) {
            UserAccount account = accounts.get( id );
            java.util.Collection<String> tokens = TextSearchTokenizer.DEFAULT.tokenize( account == null ? "" : account.getDisplayName() );
            if( account != null && words.stream().allMatch( w -> tokens.stream().anyMatch( t -> t.toLowerCase().startsWith( w.toLowerCase() ) ) ) ) {
                hits.add( account );
            }
        }
        hits.sort( ( a, b ) -> {
            int boost = Boolean.compare( boosted.contains( b.getID() ), boosted.contains( a.getID() ) );
            return boost != 0 ? boost : String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
        } );
        java.util.List<com.inet.search.SearchResultEntry<GUID>> entries = new java.util.ArrayList<>();
        for( UserAccount account : hits.subList( 0, Math.min( maxResults, hits.size() ) ) ) {
            entries.add( new com.inet.search.SearchResultEntry<>( account.getID() ) );
        }
        return new com.inet.search.SearchResult<>( entries, hits.size() > maxResults );
    }

    /**
     * Adds and removes logins of an account.
     * @param accountID the id of the account
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     * @param toEventLog whether the change is logged
     */
    public void updateLoginSettings( GUID accountID, java.util.List<LoginSettings> settingsToAdd, java.util.List<LoginSettings> settingsToRemove,
                                     boolean toEventLog ) {
        existing( accountID );
        logins.compute( accountID, ( id, old ) -> {
            java.util.List<LoginSettings> list = new java.util.ArrayList<>( old == null ? java.util.List.of() : old );
            list.removeAll( settingsToRemove );
            list.addAll( settingsToAdd );
            return java.util.List.copyOf( list );
        } );
    }

    java.util.List<LoginSettings> loginSettingsOf( GUID accountID ) {
        return logins.getOrDefault( accountID, java.util.List.of() );
    }
}
