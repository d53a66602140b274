/*
 * Manages user accounts for the help desk by wrapping a BaseUserManager that init builds over a
 * HelpDeskUserPersistence and the given search engine. Most methods delegate to that manager and
 * then bump the per-user version in UserVersionManager, reset the license count, or tell the
 * open-order controller about changed users. While no database connection is valid, the master
 * account is served as a temporary in-memory administrator, and its updates go to
 * customDataOfTempMasterUser instead of persistence. init must run once before any delegating
 * call. connectionCreated may arrive before or after init, and both paths hand the connection
 * factory to the persistence.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.login.FirstUserPermissionsHandler;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.persistence.HelpDeskUserPersistence;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.NotificationSettings;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.UserVersionManager;

/**
 * This class handles user data that belong to the core Help-Desk application and not to the plugin.
 */
public class HelpDeskUserManager extends UserManager implements ConnectionCreationListener, LoginListener {

    /**
     * Message bundle used for the license-limit errors thrown by throwIfNoMoreUsersAllowed.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", UserDataConnectorImpl.class);

    /**
     * The GUID of the newly created admin account.
     */
    public static final GUID ADMIN_ACCOUNT_ID = new GUID("sys02qmoxwlwprnnovhrxtx7n");

    /**
     * Handed to the BaseUserManager in init; the constructor rejects null.
     */
    private final UserSearchEngine searchEngine;

    /**
     * Used only in createUserAccount, to grant permissions when isFirstStandardLogin returns true.
     */
    private final FirstUserPermissionsHandler firstUserPermissionsHandler;

    /**
     * Stays null until init; every delegating method calls it, so those methods fail before init,
     * and init refuses to run a second time.
     */
    private BaseUserManager manager;

    /**
     * Created in init; connectionCreated passes the factory to it only if init has already run.
     */
    private HelpDeskUserPersistence userPersistence;

    /**
     * false, if no connection to database exists.
     */
    private boolean connectionEstablished = false;

    /**
     * Initialized lazily by {@link #getConnectionFactory()}.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Just needed for creating master account, if it should exist without database connection, i.e. if {@link #hasConnection()} is false.
     */
    private final MutableUserData customDataOfTempMasterUser = new MutableUserData();

    /**
     * Normal constructor for use by server.
     *
     * @param searchEngine                the search engine for {@link GUID user GUIDs}
     * @param firstUserPermissionsHandler the handler to grant {@link Permission permissions} to the first {@link UserAccountType#Standard} user logged into HelpDesk
     */
    public HelpDeskUserManager(UserSearchEngine searchEngine, FirstUserPermissionsHandler firstUserPermissionsHandler) {
        if (searchEngine == null) {
            throw new IllegalArgumentException("search engine must not be null");
        }
        if (firstUserPermissionsHandler == null) {
            throw new IllegalArgumentException("firstUserPermissionsHandler must not be null");
        }

        this.searchEngine = searchEngine;
        this.firstUserPermissionsHandler = firstUserPermissionsHandler;
    }

    /**
     * The flag alone is not enough: it is never reset, so the factory is also asked each time
     * whether the database connection is still valid.
     */
    private boolean hasConnection() {
        return connectionEstablished && getConnectionFactory().isHelpDeskDatabaseConnectionValid();
    }

    private ConnectionFactory getConnectionFactory() {
        // Looked up on first use and cached; if the lookup yields null, it is retried on the next
        // call.
        if ( connectionFactory == null ) {
            connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        }
        return connectionFactory;
    }

    public void init() throws IOException {
        if (manager != null) {
            throw new IllegalStateException("manager is already initialized");
        }

        // Persistence is created before the manager so that a connection which arrived earlier can
        // be handed over right away; otherwise connectionCreated does it later.
        this.userPersistence = new HelpDeskUserPersistence();

        if ( this.connectionEstablished ) {
            this.userPersistence.connectionCreated( getConnectionFactory() );
        }

        // The anonymous subclass only replaces the search data cache with
        // HelpDeskUserSearchDataCache; everything else is inherited from BaseUserManager.
        this.manager = new BaseUserManager(this.userPersistence, this.searchEngine) {
            protected UserSearchDataCache createSearchDataCache(UserPersistence persistence) {
                return new HelpDeskUserSearchDataCache(persistence);
            }
        };
        this.manager.init();
    }

    @Override
    public UserAccount createUserAccount(UserAccountType type, MutableUserData userData) {
        // Administrator accounts bypass the named-user license limit; every other type is checked
        // first.
        if ( type != UserAccountType.Administrator ) {
            throwIfNoMoreUsersAllowed( false );
        }

        // A null userData passes this check and goes straight to the manager.
        if (userData != null && userData.containsField(HDUsersAndGroups.FIELD_USER_ID)) {
            String msg = String.format("User account could not be created because field \"%s\" is already defined", HDUsersAndGroups.FIELD_USER_ID.getKey());
            throw new IllegalArgumentException(msg);
        }

        UserAccount account = this.manager.createUserAccount(type, userData);
        UserVersionManager.getInstance().incUserVersion(account.getID());

        // This runs after the new account has been created, so the count in isFirstStandardLogin
        // is taken with that account already existing.
        if ( isFirstStandardLogin( type ))
        { // the first standard user of HelpDesk gets all permissions.
            this.firstUserPermissionsHandler.giveFirstUserAllPermissions(account.getID(), this, UserGroupManager.getInstance());
        }
        // Resets the cached license count because the number of users has just changed.
        HdLicenseObserver.resetLicenseCount();
        activateSystemNotificationForEmail( account );
        return account;
    }

    /**
     * Activates system notifications for email as default.
     * @param account The newly generated account.
     */
    private void activateSystemNotificationForEmail(UserAccount account )
    {
        // user are default subscribe for system notifications per email:
        Map<String, Map<String,Boolean>> activeStatesMap = new HashMap<>();

        Map<String,Boolean> map = new HashMap<>();
        map.put( "notificationdispatcher.email", Boolean.TRUE);
        activeStatesMap.put( "system", map);

        NotificationSettings settings = new NotificationSettings(activeStatesMap, true);

        // Uses the functional overload, which replaces the whole settings value regardless of the
        // old one and adds no further version increment.
        updateUserData( account.getID(), UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, old -> new Json().toJson( settings ));
    }

    private void throwIfNoMoreUsersAllowed(boolean reactivating) throws IllegalStateException {
        // A negative maximum, such as -1, means no limit. With a maximum of 10, a count of 9
        // passes and a count of 10 throws. The flag only selects the message for creation or
        // reactivation.
        int userCount = HdLicenseObserver.getCountOfNamedUsers(this);
        if ( HdLicenseObserver.getMaxUsers() >-1 && userCount >= HdLicenseObserver.getMaxUsers() ) {
            throw new IllegalStateException(reactivating ? MSG.getMsg("error.maxusers.exceeded.reactivate")
                : MSG.getMsg("error.maxusers.exceeded.newuser"));
        }
    }

    private boolean isFirstStandardLogin(UserAccountType accounttype) {
        if ( accounttype != UserAccountType.Standard )
            return false;

        // Once the master or the admin account has a non-zero last access, no later standard user
        // counts as first.
        UserAccount masterAccount = getUserAccount( MASTER_ACCOUNT_ID );
        if ( masterAccount != null && masterAccount.getLastAccess() != 0 )
            return false;
        UserAccount adminAccount = getUserAccount( ADMIN_ACCOUNT_ID );
        if ( adminAccount != null && adminAccount.getLastAccess() != 0 )
            return false;

        SearchCommand command = new SearchCommand( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Standard.name() );
        // A limit of 3 is enough to tell whether more than two standard accounts exist: 1 or 2
        // results return true, and 3 returns false.
        command.setResultLimit( 3 );
        SearchResult<GUID> result = getSearchEngine().search( command );
        int count = result.getEntries().size();
        return count <=2;
    }

    @Override
    public void updateUserData(GUID accountID, MutableUserData userData) {
        // Without a connection, master account updates are merged field by field into the
        // in-memory data and never reach persistence; this return comes before the FIELD_USER_ID
        // check.
        if (!hasConnection() && MASTER_ACCOUNT_ID.equals(accountID)) {
            synchronized (this.customDataOfTempMasterUser) {
                userData.getIncludedFields().forEach(field -> this.customDataOfTempMasterUser.put(field, userData.get(field)));
            }
            return;
        }
        if (userData != null && userData.containsField(HDUsersAndGroups.FIELD_USER_ID)) {
            String msg = String.format("Data of user account with ID \"%s\" could not be updated because field \"%s\" may not be redefined", accountID, HDUsersAndGroups.FIELD_USER_ID.getKey());
            throw new IllegalArgumentException(msg);
        }

        this.manager.updateUserData(accountID, userData);
        UserVersionManager.getInstance().incUserVersion(accountID);
        
        // Open orders are notified only when the location, group or configured Freiauswahl field
        // is part of the update; the Freiauswahl check is skipped when no such field is
        // configured.
        OpenOrderController ooc = ServerUtilities.getOpenOrderController();
        UserField<?> freiauswahlUserField = ooc.getFreiauswahlUserField();
        boolean changeOfSelectedFreiauswahlField = freiauswahlUserField != null && userData.containsField(freiauswahlUserField);
        if ( changeOfSelectedFreiauswahlField || userData.containsField(HDUsersAndGroups.FIELD_LOCATION_ID) || userData.containsField(HDUsersAndGroups.FIELD_GROUP_ID) ) {
            ooc.notifyUserChangeToOrders(accountID);
        }
    }

    /**
     * Unlike the other overload, this one neither increments the user version nor notifies open
     * orders.
     */
    public <VALUE> void updateUserData(GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> func) {
        this.manager.updateUserData(accountID, field, func);
    }

    public void updateLoginSettings(GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove, boolean toEventLog) {
        this.manager.updateLoginSettings(accountID, settingsToAdd, settingsToRemove, toEventLog);
        UserVersionManager.getInstance().incUserVersion(accountID);
    }

    @Override
    public void updateUserPermissions(GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove) {
        // Permission changes also reset the license count after the version bump.
        this.manager.updateUserPermissions(accountID, permissionsToAdd, permissionsToRemove);
        UserVersionManager.getInstance().incUserVersion(accountID);

        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * Delete all persisted values belonging to those {@link UserField custom user fields} that are not currently in ServerPluginManager.
     * @param removedFields   {@link UserField custom user fields} to delete values of
     */
    public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedFields ) {
        // The ID iterator is supplied lazily, so persistence is queried only when the manager asks
        // for it.
        this.manager.deleteValuesOfRemovedCustomFields( removedFields, () -> this.userPersistence.getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields(removedFields) );
    }

    @Override
    public void deleteUserAccount(GUID accountID) {
        // The admin account can never be deleted; the error text is localized with the calling
        // thread's locale.
        if ( ADMIN_ACCOUNT_ID.equals( accountID ) ) {
            throw new IllegalArgumentException( HDFieldDisplayNameProvider.MSG.getMsg( ClientLocale.getThreadLocale(), "forbiddenaccountdeletion.administrator"));
        }
        UserAccount account = this.manager.getUserAccount( accountID );
        // Deleting an unknown account is a silent no-op rather than an error.
        if (null == account) {
            return ;
        }
        final String sperrvermerk = account.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        // Any non-null lock note blocks deletion; the note is HTML-encoded before it goes into the
        // exception message.
        if ( sperrvermerk != null) {
            throw new IllegalArgumentException( "Cannot delete because user is LOCKED: " + StringFunctions.encodeHTML(sperrvermerk));
        }

        // The account will be deleted in the following call! 
        this.manager.deleteUserAccount(accountID);
        // Versions are removed rather than incremented, since the account no longer exists; the
        // license count and open orders are then updated.
        UserVersionManager.getInstance().removeVersions(accountID);

        HdLicenseObserver.resetLicenseCount();

        ServerUtilities.getOpenOrderController().notifyUserChangeToOrders(accountID);
    }

    @Override
    public void setUserAccountActive(GUID accountID) {
        // Reactivation is checked against the license limit for every account type, unlike
        // creation, which exempts administrators.
        throwIfNoMoreUsersAllowed( true );
        this.manager.setUserAccountActive(accountID);
        UserVersionManager.getInstance().incUserVersion(accountID);
        HdLicenseObserver.resetLicenseCount();
    }

    @Override
    public void setUserAccountInactive(GUID accountID) {
        this.manager.setUserAccountInactive(accountID);
        UserVersionManager.getInstance().incUserVersion(accountID);
        HdLicenseObserver.resetLicenseCount();
    }

    @Override
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key ) {
        // The temporary master account has no binary data, so null is returned without consulting
        // the manager.
        if (!hasConnection() && MASTER_ACCOUNT_ID.equals(accountID)) {
            return null;
        }
        return this.manager.getBinaryData(accountID, key);
    }

    @Override
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream in, int length ) {
        this.manager.storeBinaryData(accountID, key, in, length);
    }

    @Override
    public void deleteBinaryData( GUID accountID, BinaryDataKey key ) {
        this.manager.deleteBinaryData(accountID, key);
    }

    @Override
    public UserAccount getUserAccount( GUID accountID ) {
        // PRIVILEGED_ACCOUNT_ID is compared by reference; any other reference equal to
        // MASTER_ACCOUNT_ID gets a freshly built temporary account while there is no connection.
        if ( PRIVILEGED_ACCOUNT_ID != accountID && !hasConnection() && MASTER_ACCOUNT_ID.equals(accountID) ) {
            return createTempMasterAccount();
        }
        return this.manager.getUserAccount( accountID );
    }

    public List<UserAccount> getUserAccounts( List<GUID> accountIDs ) {
        return this.manager.getUserAccounts(accountIDs);
    }

    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        return this.manager.getIteratorOverUserAccountIDs( key );
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        this.manager.registerListener(listener);
    }

    public void unregisterListener( UserEventListener listener ) {
        this.manager.unregisterListener(listener);
    }

    @Override
    public UserField<Object> getField(String fieldKey) {
        return this.manager.getField(fieldKey);
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID ) {
        return this.manager.search(phrase, additionalExpressions, boostingExpressions, maxResults, searchID);
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return this.manager.getSearchEngine();
    }

    @Override
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        // Source and ID are matched exactly and case-sensitively: "master" and "Master".
        if ( "master".equals( loginSource ) && "Master".equals( loginID ) && !hasConnection() ) {
            return createTempMasterAccount();
        }
        return this.manager.findActiveUserAccount(loginSource, loginID);
    }

    /**
     * Builds a new account on each call, with the current time as both timestamps, Administrator
     * type, a single master/Master login setting and an empty set as the last argument.
     */
    private UserAccount createTempMasterAccount() {
        long currentTimeMillis = System.currentTimeMillis();
        List<LoginSettings> loginSettings = new ArrayList<>();
        loginSettings.add( new LoginSettings("master", "Master", "") );

        List userFields = DynamicExtensionManager.getInstance().get(UserField.class);
        // FIELD_USER_ID is removed from the field list, so the copied custom data never carries a
        // user ID.
        userFields.remove(HDUsersAndGroups.FIELD_USER_ID);
        MutableUserData userData;
        synchronized ( this.customDataOfTempMasterUser ) {
            userData = this.customDataOfTempMasterUser.copyWithSpecifiedFieldsOnly( userFields, true );
        }
        return UserAccount.createForActiveUser( MASTER_ACCOUNT_ID, UserAccountType.Administrator, currentTimeMillis, currentTimeMillis, userData, loginSettings, Collections.emptySet());
    }

    public void userLoggedIn(UserAccount userAccount, LoginProcessor loginProcessor) {
        // Without a connection the login is only logged as a warning; the manager is not called
        // and the license count stays unchanged.
        if ( !hasConnection() ) {
            HDLogger.warn( "Cannot update current User's authentication groups because connection to the database is not established." );
            return;
        }
        this.manager.userLoggedIn(userAccount, loginProcessor);
        HdLicenseObserver.resetLicenseCount();
    }

    public LoginProcessor getNonSessionLoginProcessor( GUID accountID, String loginID, String loginSource ) {
        return this.manager.getNonSessionLoginProcessor(accountID, loginID, loginSource);
    }

    @Override
    public void connectionCreated() {
        this.connectionEstablished = true;
        // If init has not run yet, persistence does not exist; init then passes the factory itself
        // because the flag is already set.
        if ( this.userPersistence != null ) {
            this.userPersistence.connectionCreated( getConnectionFactory() );
        }
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * @param authGroupName
     * @return the {@link GUID user GUIDs} that are members of the specified {@code authGroupName}
     */
    public Set<GUID> getAuthGroupMemberIDs(String authGroupName) {
        return this.manager.getAuthGroupMemberIDs(authGroupName);
    }

    /**
     * @param accountID the {@link GUID GUID} of the user whose authGroupNames are to be found
     * @return {@link Set} that contains no duplicates, but may contain one or more empty {@link String Strings}
     */
    public Set<String> getAuthGroupsForUser(GUID accountID) {
        return this.manager.getAuthGroupsForUser(accountID);
    }

    /**
     * Compare the specified user account with all active user accounts that
     * have the same source and ID to check for conflicting login settings.
     *
     * @param accountID the {@link GUID} of the account to check.
     * @return The conflicting {@link LoginSettings} of other accounts to the
     *         specified login settings.
     */
    public List<LoginSettings> findConflictingLoginSettings(GUID accountID) {
        return manager.findConflictingLoginSettings(accountID);
    }

    /**
     * Calculates the file size of all the attachments of the given user.
     * @param accountId user whom files shall be calculated
     * @return The number of bytes of all files of this user
     */
    public long getAccountFileSize( GUID accountId ) {
        return this.manager.getAccountFileSize( accountId );
    }

    /**
     * Returns an iterator over the binary data of the given user.
     *
     * @param accountID
     * @return Entry(hdds relation, inputstream)
     */
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator(GUID accountID) {
        return this.manager.getBinaryDataIterator( accountID);
    }

    /**
     * Clear the list of AuthGroupNames for this user.
     *
     * @param accountID
     */
    public void clearUserAuthGroupNames( GUID accountID ) {
        this.manager.clearUserAuthGroupNames(accountID);
    }


}
