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
}
