/*
 * Stand-in for the host framework's UserManager: the user accounts, with the current user of each
 * thread (set through UserAccountScope), the known user fields (the standard ones and every
 * registered UserField) and a search index over the accounts. The instance is the manager that the
 * registered UserManagerFactory creates; without a factory it is a BaseUserManager that holds the
 * accounts in memory. The server does not run in recovery mode, so the recovery-enabled instance is
 * the normal one.
 */
package com.inet.usersandgroups.api.user;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.persistence.MemoryUserPersistence;

/**
 * Manages the user accounts.
 */
public abstract class UserManager {

    /** The id of the privileged account, which holds every permission. */
    public static final GUID     PRIVILEGED_ACCOUNT_ID = GUID.generateFor( "usersandgroups.privilegedaccount" );

    /** The id of the master account, the administrator of a new installation. */
    public static final GUID     MASTER_ACCOUNT_ID     = GUID.generateFor( "usersandgroups.masteraccount" );

    /** The search tag of the account ids. */
    public static final String   TAG_ACCOUNT_ID        = "useraccountid";

    /** The search tag of the display names. */
    public static final String   TAG_DISPLAY_NAME      = "useraccountdisplayname";

    /** The search tag of the kind of account, the name of its {@link UserAccountType}. */
    public static final String   TAG_ACCOUNT_TYPE      = "useraccounttype";

    /** The search tag of the state of the account ("true" for active, "false" for deactivated). */
    public static final String   TAG_ACTIVE            = "active";

    /** The search tag of the logins, each "source:login name". */
    public static final String   TAG_LOGIN_SETTINGS    = "loginsettings";

    private static UserManager        defaultInstance;

    private static UserManagerFactory factory;

    private static UserManager        factoryInstance;

    /**
     * @return the instance: the manager of the registered factory, else the one held in memory
     */
    public static UserManager getInstance() {
        List<UserManagerFactory> factories = ServerPluginManager.getInstance().get( UserManagerFactory.class );
        synchronized( UserManager.class ) {
            if( factories.isEmpty() ) {
                factory = null;
                factoryInstance = null;
                if( defaultInstance == null ) {
                    BaseUserManager manager = new BaseUserManager( new MemoryUserPersistence(), new IndexSearchEngine<>( "users" ) );
                    manager.init();
                    defaultInstance = manager;
                }
                return defaultInstance;
            }
            if( factory != factories.get( 0 ) ) {
                factory = factories.get( 0 );
                factoryInstance = null;
                factoryInstance = factory.createManager( false, null );
            }
            return factoryInstance;
        }
    }

    /**
     * @return the instance that also works while the server runs in recovery mode
     */
    public static UserManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @param id the id
     * @return the account, null if there is none
     */
    public abstract UserAccount getUserAccount( GUID id );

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
    public abstract UserAccount createUserAccount( UserAccountType type, MutableUserData userData );

    /**
     * Creates an active account with logins.
     * @param type the kind of account
     * @param userData the values
     * @param logins the logins of the account
     * @return the new account
     */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData, LoginSettings... logins ) {
        UserAccount account = createUserAccount( type, userData );
        updateLoginSettings( account.getID(), Arrays.asList( logins ), Collections.emptyList(), true );
        return getUserAccount( account.getID() );
    }

    /**
     * Changes field values of an account. Each value is checked by its field.
     * @param id the id of the account
     * @param userData the changed values
     * @throws IllegalArgumentException if there is no such account
     */
    public abstract void updateUserData( GUID id, MutableUserData userData );

    /**
     * Gives and takes system permissions of an account.
     * @param id the id of the account
     * @param permissionsToAdd the permissions to give
     * @param permissionsToRemove the permissions to take
     * @throws IllegalArgumentException if there is no such account
     */
    public abstract void updateUserPermissions( GUID id, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove );

    /**
     * Sets the system permissions given to an account.
     * @param id the id of the account
     * @param permissions the permissions
     * @throws IllegalArgumentException if there is no such account
     */
    public void updateUserPermissions( GUID id, Set<Permission> permissions ) {
        UserAccount account = getUserAccount( id );
        if( account == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        Set<Permission> remove = new HashSet<>( account.getPermissions() );
        remove.removeAll( permissions );
        updateUserPermissions( id, permissions, remove );
    }

    /**
     * Adds and removes logins of an account.
     * @param id the id of the account
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     * @param toEventLog whether the change is written to the event log
     */
    public abstract void updateLoginSettings( GUID id, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove, boolean toEventLog );

    /**
     * Adds and removes logins of an account and writes the change to the event log.
     * @param id the id of the account
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     */
    public void updateLoginSettings( GUID id, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        updateLoginSettings( id, settingsToAdd, settingsToRemove, true );
    }

    /**
     * @param id the account to delete; an unknown id does nothing
     */
    public abstract void deleteUserAccount( GUID id );

    /**
     * @param id the account to activate
     */
    public abstract void setUserAccountActive( GUID id );

    /**
     * @param id the account to deactivate
     */
    public abstract void setUserAccountInactive( GUID id );

    /**
     * @param loginSource the source of the login, e.g. "system"
     * @param loginID the login name
     * @return the active account with the login, null if there is none
     */
    public abstract UserAccount findActiveUserAccount( String loginSource, String loginID );

    /**
     * @param key the key of a user field
     * @return the standard or registered user field with the key, null if none
     */
    @SuppressWarnings( "rawtypes" )
    public abstract UserField getField( String key );

    /**
     * @return the search index over the accounts
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * Searches the accounts.
     * @param phrase words each of which a text value of the account must start with, or "tag:value"
     *            tokens; "" for all accounts
     * @param additionalExpressions expressions all hits must fulfil
     * @param boostingExpressions expressions whose hits come first
     * @param maxResults the most hits returned
     * @param searchID the name of the search
     * @return the hits ordered by display name, boosted ones first
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions,
                                               int maxResults, SearchID searchID );

    /**
     * @param listener told about the changes of accounts
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * @param id the account
     * @param key the kind of data
     * @return the data, null if the account has none
     */
    public abstract InputStream getBinaryData( GUID id, BinaryDataKey key );

    /**
     * @param id the account
     * @param key the kind of data
     * @param in the data
     * @param length the number of bytes
     */
    public abstract void storeBinaryData( GUID id, BinaryDataKey key, InputStream in, int length );

    /**
     * @param id the account
     * @param key the kind of data
     */
    public abstract void deleteBinaryData( GUID id, BinaryDataKey key );

    /**
     * @return the ids of all accounts
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs() {
        IndexSearchEngine<GUID> engine = getSearchEngine();
        return engine.createIdsIterator( engine.getTag( TAG_ACCOUNT_ID ), true );
    }
}
