/*
 * Adds the reporting part to the shared plug-in manager the way the plug-in does, against a
 * MariaDB test database. It then checks what that part contributes: report functions, servlets, a
 * properties checker, a service method, configuration defaults and the HelpDesk data source. The
 * functions are called by name through an engine from the report cache while a chosen user is
 * current, so their answers follow that user's permissions, group, location and fields. The
 * extensions of each listed type are recorded first; afterwards anything added, and every
 * configuration key set by the test or by init, is removed so later classes in the JVM see the
 * manager and configuration as before. Each test uses its own user ids in the shared database.
 */
package com.inet.helpdesk.plugins.reporting.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The reporting part as the plug-in joins it: registerExtension, then init; the report functions are called by name
 * through an engine of the report cache, as a report formula calls them.
 */
class ReportingServerPluginRegistrationTest {

    /**
     * Name of the test database; it is also the catalog written into the database configuration.
     */
    private static final String          DB      = "hd_test_rp_reporting";

    /**
     * Every extension type that this class or the registration adds to; BEFORE and unregister work
     * through this list, so a type missing here would keep its new extensions after the class.
     */
    private static final Class<?>[]      TYPES   = { UserDefinedFunction.class, PluginServlet.class, PropertiesChecker.class,
                    ServiceMethod.class, UserField.class, TicketFieldDefinition.class, LocationDataAccess.class, ServerValuesConnector.class,
                    TranslationTextConnector.class };

    /**
     * For each type, the extensions registered before this class ran, copied into new lists.
     */
    private static final Map<Class<?>, List<Object>> BEFORE = new HashMap<>();

    private static TestDatabase          db;

    /**
     * Report cache engine; call sends every report function through it.
     */
    private static Engine                engine;

    @BeforeAll
    static void registerAndInit() throws Exception {
        db = TestDatabase.create( DB );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( Class<?> type : TYPES ) {
            BEFORE.put( type, new ArrayList<>( spm.get( type ) ) );
        }
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // A single database entry named HDS with the mysql driver, pointing at the test catalog as
        // root; the HelpDesk data source checked later is derived from it.
        config.put( HDConfigKeys.DB_CONFIGS, "[{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"port\":\"3306\",\"catalog\":\"" + DB
                        + "\",\"user\":\"root\"}]" );
        // Two expander classes separated by a semicolon; after init the key holds only the first,
        // a.B.
        config.put( ReportingServerPluginRegistration.CONFIG_EXPANDER_CLASS_KEY, "a.B; srv.ServerUtilities" );
        // Set before init, and the first test expects 200 to remain, while ROW_LIMIT, which is not
        // set, gets 50000.
        config.put( ConfigKey.STOP_AFTER_PAGE, "200" );
        // Marks these two plug-ins as loaded while the registration runs; unregister resets the
        // list to empty.
        spm.setLoadedPlugins( List.of( "remotegui", "promptdialog" ) );

        // as the plug-in: its fields and lookups, then the two calls on two instances
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        // Translation texts are read through the test database's connection factory.
        spm.register( TranslationTextConnector.class, new TranslationTextConnectorImpl( db.getFactory() ) );
        Tickets.getFieldDefinitionsForRegistration().forEach( field -> spm.register( TicketFieldDefinition.class, field ) );
        // Location lookups are answered directly by the location manager through a lambda.
        spm.register( LocationDataAccess.class, onlyActive -> LocationManager.getInstance().getAllAttributeDisplayNames( onlyActive ) );
        spm.register( ServerValuesConnector.class, new ServerValuesConnectorImpl() );
        // registerExtension and init run on two separate instances, so the test passes only if
        // init works from what the manager holds and not from fields of the registering object.
        new ReportingServerPluginRegistration().registerExtension( spm );
        new ReportingServerPluginRegistration().init( spm );

        // Loads locations and user groups from the database now that the database configuration is
        // in place.
        LocationManager.getInstance().reloadFromDatabase();
        UserGroupVOManager.getInstance().reloadFromDatabase();
        // An engine with empty properties; every call in the tests goes through it.
        engine = Cache.getEngine( "test", new Properties() );
    }

    @AfterAll
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static void unregister() throws SQLException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Removes only extensions that are not in the snapshot, so those registered by others
        // stay.
        for( Class type : TYPES ) {
            for( Object extension : spm.get( type ) ) {
                if( !BEFORE.get( type ).contains( extension ) ) {
                    spm.unregister( type, extension );
                }
            }
        }
        spm.setLoadedPlugins( List.of() );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Besides the keys set above, init's values for row limit, reload on new request, row
        // source cache and cache type are cleared by setting each to null.
        for( String key : new String[] { HDConfigKeys.DB_CONFIGS.getKey(), ReportingServerPluginRegistration.CONFIG_EXPANDER_CLASS_KEY,
                        ConfigKey.STOP_AFTER_PAGE.getKey(), ConfigKey.ROW_LIMIT.getKey(), ConfigKey.RELOAD_ON_NEW_REQUEST.getKey(),
                        ConfigKey.ROWSOURCE_CACHE_ENABLED.getKey(), ConfigKey.CACHE_TYPE.getKey() } ) {
            config.put( key, null );
        }
        db.close();
    }

    @AfterEach
    void logout() {
        // No current user carries over into the next test.
        UserManager.getInstance().setCurrentUserAccount( null );
    }

    /**
     * Makes a standard account with a HelpDesk user id, a last name and a group (null for none),
     * gives it exactly the listed permissions, and returns the account as read back after that
     * update.
     */
    private static UserAccount createUser( int userId, String lastName, Integer groupId, Permission... permissions ) {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_USER_ID, Integer.valueOf( userId ) );
        data.put( com.inet.usersandgroups.UsersAndGroups.FIELD_LASTNAME, lastName );
        data.put( HDUsersAndGroups.FIELD_GROUP_ID, groupId );
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permissions ) );
        return UserManager.getInstance().getUserAccount( account.getID() );
    }

    private static Object call( String function, Object... args ) {
        return engine.callFunction( function, args );
    }

    @Test
    void registersFunctionsAndServletsAndInitSetsEngineAndDataSource() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Compared by simple class name, so the function classes do not need to be imported here.
        Set<String> functions = spm.get( UserDefinedFunction.class ).stream().map( f -> f.getClass().getSimpleName() ).collect( Collectors.toSet() );
        assertTrue( functions.containsAll( List.of( "HelpDeskConnector", "ReportRestrictionFunctions", "ReportingFieldFunctions", "ReportingImageFunctions",
                                                    "ReportingTicketFunctions", "ReportingUtilitiesFunctions", "UserDataFunctions", "TextAccess" ) ) );
        assertTrue( spm.get( PluginServlet.class ).stream().map( PluginServlet::getPathSpec ).collect( Collectors.toSet() ).containsAll( Set.of( "/report", "/print" ) ) );
        assertTrue( spm.get( PropertiesChecker.class ).stream().anyMatch( c -> c instanceof HelpDeskPropertiesChecker ) );
        assertTrue( spm.get( ServiceMethod.class ).stream().anyMatch( m -> m instanceof UserHandlerDetails ) );
        // registerExtension replaces the report engine's default language resource.
        assertEquals( "lang.ReportLang", ConfigKey.LANGUAGE_RESOURCE.getDefault() );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        assertEquals( "a.B", config.get( ReportingServerPluginRegistration.CONFIG_EXPANDER_CLASS_KEY ) );
        // The test does not set RELOAD_ON_NEW_REQUEST, CACHE_TYPE or ROW_LIMIT, so their values
        // here come from init.
        assertEquals( "true", config.get( ConfigKey.RELOAD_ON_NEW_REQUEST.getKey() ) );
        assertEquals( "2", config.get( ConfigKey.CACHE_TYPE.getKey() ) );
        assertEquals( "200", config.get( ConfigKey.STOP_AFTER_PAGE.getKey() ) );
        assertEquals( "50000", config.get( ConfigKey.ROW_LIMIT.getKey() ) );

        // The URL keeps its placeholders, and host, port and database are filled in from the data
        // source's properties.
        DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration( "HelpDesk", 4 );
        assertEquals( "jdbc:mysql://{host}:{port}/{database}", ds.getUrl() );
        // A mysql entry uses the MariaDB JDBC driver class together with the report engine's MySQL
        // database class.
        assertEquals( "org.mariadb.jdbc.Driver", ds.getDriverClassname() );
        assertEquals( "com.inet.report.DatabaseMysql", ds.getDatabaseClassname() );
        assertEquals( DB, ds.getProperty( "database" ) );
        assertEquals( "3306", ds.getProperty( "port" ) );

        // a change of the database configuration rewrites the data source; a port that is no number is an instance
        config.put( HDConfigKeys.DB_CONFIGS, "[{\"dbName\":\"HDS\",\"driver\":\"inetdae7\",\"host\":\"db\",\"port\":\"SQLEXPRESS\",\"catalog\":\"other\"}]" );
        // Read again right after the put with no new init call, so the data source follows the
        // configuration change on its own.
        ds = DataSourceConfigurationManager.getDataSourceConfiguration( "HelpDesk", 4 );
        assertEquals( "jdbc:inetdae7", ds.getUrl() );
        assertEquals( "other", ds.getProperty( "database" ) );
        assertEquals( "", ds.getProperty( "port" ) );
        assertEquals( "SQLEXPRESS", ds.getProperty( "instance" ) );

        // the engines of the report cache reach the HelpDesk database through the server's connection factory
        try( Connection con = engine.getConnection( HelpDeskPropertiesChecker.DATASOURCE_NAME ); Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT DATABASE()" ) ) {
            assertTrue( rs.next() );
            // SELECT DATABASE() gives the catalog of the engine's connection, which must be the
            // test database.
            assertEquals( DB, rs.getString( 1 ) );
        }
    }

    @Test
    void restrictionFunctionsAnswerForTheCurrentUser() throws SQLException {
        // add returns the id the new group was given.
        int groupId = UserGroupVOManager.getInstance().add( new UserGroupVO( -1, "Sales", 0, 0, false ) );
        // Boss has REPORTS and OPTIONS and no group, Clerk is in Sales, and Loner has neither a
        // group nor permissions.
        UserAccount boss = createUser( 7101, "Boss", null, HdPermissions.REPORTS, HdPermissions.OPTIONS );
        createUser( 7102, "Clerk", Integer.valueOf( groupId ) );
        createUser( 7103, "Loner", null );
        // Boss becomes supervisor of Sales, which IsSupervisorOf must see for Clerk.
        UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip( 7101, groupId, null );
        UserManager.getInstance().setCurrentUserAccount( boss );

        assertEquals( Boolean.TRUE, call( "HasAccessToReports" ) );
        assertEquals( Boolean.TRUE, call( "hasAccessToOptions" ) );
        assertEquals( Boolean.FALSE, call( "HasAccessToUserManager" ) );
        assertEquals( Boolean.FALSE, call( "HasAccessToInventory" ) );
        // The id is passed as a double here, while the other functions below take an int.
        assertEquals( Boolean.TRUE, call( "IsCurrentUser", 7101.0 ) );
        assertEquals( Boolean.FALSE, call( "IsCurrentUser", 7102.0 ) );
        // A check for another user: Clerk has no REPORTS permission.
        assertEquals( Boolean.FALSE, call( "UserHasPermission", 7102, "reports" ) );
        // An unknown permission key raises an error instead of returning false.
        assertThrows( IllegalArgumentException.class, () -> call( "UserHasPermission", 7101, "nosuchpermission" ) );
        // an unknown key ends the check: it and the later keys stay unanswered
        assertArrayEquals( new Boolean[] { Boolean.TRUE, null, null },
                           (Boolean[])call( "GetUserHasPermissions", 7101, new String[] { "options", "nosuchpermission", "reports" } ) );

        assertEquals( Boolean.TRUE, call( "IsSupervisorOf", 7102 ) );
        // Loner is in no group, so asking about Loner is an error and not false; with no current
        // user, even the question about Clerk is denied.
        assertThrows( IllegalArgumentException.class, () -> call( "IsSupervisorOf", 7103 ) );
        UserManager.getInstance().setCurrentUserAccount( null );
        assertThrows( com.inet.permissions.AccessDeniedException.class, () -> call( "IsSupervisorOf", 7102 ) );

        // Keys and flags are parallel arrays: the flag at a key's index belongs to that key, here
        // true for reports.
        String[] keys = (String[])call( "GetUserPermissionsKeys" );
        Boolean[] flags = (Boolean[])call( "GetNamedUserPermissionsFlags" );
        assertEquals( keys.length, flags.length );
        assertEquals( Boolean.TRUE, flags[List.of( keys ).indexOf( "reports" )] );
        // the host's licence stand-in grants no licence: a plain user count licence
        assertEquals( 0, call( "GetNamedUserLicenseInfo" ) );
    }

    @Test
    void fieldFunctionsFollowTheUserAndTheSettings() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Only subject is visible to end users in this test; finally clears the setting.
        config.put( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS, "[\"subject\"]" );
        try {
            UserManager.getInstance().setCurrentUserAccount( createUser( 7201, "Enduser", null ) );
            // An end user sees only the listed fields, and a null key is not visible.
            assertEquals( Boolean.TRUE, call( "IsFieldVisible", "subject" ) );
            assertEquals( Boolean.FALSE, call( "IsFieldVisible", "statusid" ) );
            assertEquals( Boolean.FALSE, call( "IsFieldVisible", (Object)null ) );
            UserManager.getInstance().setCurrentUserAccount( createUser( 7202, "Dispatcher", null, HdPermissions.DISPATCHER ) );
            // With DISPATCHER, the field hidden from the end user becomes visible.
            assertEquals( Boolean.TRUE, call( "IsFieldVisible", "statusid" ) );

            // The translation is the field definition's display name; an unknown key gives null.
            assertEquals( Tickets.getFieldDefinitionByKey( "subject" ).getDisplayName(), call( "GetFieldTranslation", "subject" ) );
            assertNull( call( "GetFieldTranslation", "nosuchfield" ) );

            // The editor name of user 7202 is "Dispatcher", and an unknown id gives unknownUser.
            assertEquals( "Dispatcher", call( "GetReaStepEditor", 7202 ) );
            assertEquals( "unknownUser", call( "GetReaStepEditor", 7299 ) );
            // Once supporter names are hidden from end users, the function returns false and the
            // editor name becomes empty, even though the current user has DISPATCHER.
            config.put( HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER, "false" );
            assertEquals( Boolean.FALSE, call( "IsSupporterNameDisplayable" ) );
            assertEquals( "", call( "GetReaStepEditor", 7202 ) );
        } finally {
            config.put( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS, null );
            config.put( HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER, null );
        }
    }

    @Test
    void userDataFunctionsReadTheUsersFields() throws SQLException {
        // The location and group are added first so their ids and names can be checked through the
        // current user's data.
        int locationId = LocationManager.getInstance().add( new LocationVO( -1, "Berlin", null, null, null, 0, false ) );
        int groupId = UserGroupVOManager.getInstance().add( new UserGroupVO( -1, "Support", 0, 0, false ) );
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_USER_ID, Integer.valueOf( 7301 ) );
        data.put( com.inet.usersandgroups.UsersAndGroups.FIELD_FIRSTNAME, "Ann" );
        data.put( com.inet.usersandgroups.UsersAndGroups.FIELD_LASTNAME, "Lee" );
        data.put( HDUsersAndGroups.FIELD_LOCATION_ID, Integer.valueOf( locationId ) );
        data.put( HDUsersAndGroups.FIELD_GROUP_ID, Integer.valueOf( groupId ) );
        data.put( HDUsersAndGroups.FIELD_COST_CENTRE, "CC-12" );
        data.put( HDUsersAndGroups.FIELD_DEPARTMENT, "Sales" );
        UserAccount ann = UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
        UserManager.getInstance().setCurrentUserAccount( ann );

        // The functions read the current user's location, group, cost centre and department, and
        // the managers turn the ids into names.
        assertEquals( locationId, call( "GetCurrentUserLocationID" ) );
        assertEquals( "Berlin", call( "GetCurrentUserLocationName" ) );
        assertEquals( groupId, call( "GetCurrentUserGroupID" ) );
        assertEquals( "Support", call( "GetCurrentUserGroupName" ) );
        assertEquals( "CC-12", call( "GetCurrentUserCostCenter" ) );
        assertEquals( "Sales", call( "GetCurrentUserDepartment" ) );
        // Returns the HelpDesk user id 7301 from the user data, not the account id.
        assertEquals( 7301, call( "GetCurrentUserID" ) );
        assertEquals( "Ann Lee", call( "GetUserDisplayName", 7301 ) );
        // The display name can be looked up by HelpDesk user id or by the account id as text; both
        // give first and last name joined by a space, and an unknown id gives an empty string.
        assertEquals( "Ann Lee", call( "GetUserDisplayName", ann.getID().toString() ) );
        assertEquals( "", call( "GetUserDisplayName", 7399 ) );
        // HTML is turned into text with entities decoded; trim ignores any white space around the
        // result.
        assertEquals( "a & b", ( (String)call( "HtmlToText", "<p>a &amp; b</p>" ) ).trim() );
        assertEquals( "Sales", call( "GetUserFieldValue", 7301, "department" ) );
        // An unknown field key gives an empty string, not an error.
        assertEquals( "", call( "GetUserFieldValue", 7301, "nosuchfield" ) );

        UserManager.getInstance().setCurrentUserAccount( null );
        // With no current user the group id is -1 and text fields are empty.
        assertEquals( -1, call( "GetCurrentUserGroupID" ) );
        assertEquals( "", call( "GetCurrentUserDepartment" ) );
    }

    @Test
    void promptUserDetailsLeaveOutAnUnknownId() throws Exception {
        // The details are requested while a user with REPORTS is current.
        UserManager.getInstance().setCurrentUserAccount( createUser( 7401, "Reader", null, HdPermissions.REPORTS ) );
        @SuppressWarnings( "unchecked" )
        ServiceMethod<int[], List<UserHandler.PromptUser>> details = ServerPluginManager.getInstance().get( ServiceMethod.class ).stream()
                        .filter( m -> m instanceof UserHandlerDetails ).findFirst().get();
        // Two ids are requested; the unknown 7499 is left out of the list instead of producing an
        // entry, so only Reader comes back.
        assertEquals( List.of( "Reader" ), details.invoke( null, null, new int[] { 7401, 7499 } ).stream().map( UserHandler.PromptUser::getName ).toList() );
    }
}
